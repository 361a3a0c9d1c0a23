package MelriVex;
// SKELETON: to be written
import javax.swing.tree.*; import javax.swing.event.*; import org.w3c.dom.Document;
public class XMLTreeModel implements TreeModel {
	public void setDocument(Document d){} public Document getDocument(){return null;}
	public Object getRoot(){return null;} public Object getChild(Object p,int i){return null;} public int getChildCount(Object p){return 0;}
	public boolean isLeaf(Object n){return true;} public void valueForPathChanged(TreePath p,Object v){} public int getIndexOfChild(Object p,Object c){return -1;}
	public void addTreeModelListener(TreeModelListener l){} public void removeTreeModelListener(TreeModelListener l){}
}
