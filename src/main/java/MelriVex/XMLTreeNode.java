package MelriVex;
// SKELETON: to be written
import javax.swing.tree.TreeNode; import java.util.Enumeration;
public class XMLTreeNode implements TreeNode {
	public String getText(){return null;} public String getAttribute(String n){return null;}
	public TreeNode getChildAt(int i){return null;} public int getChildCount(){return 0;} public TreeNode getParent(){return null;}
	public int getIndex(TreeNode n){return -1;} public boolean getAllowsChildren(){return true;} public boolean isLeaf(){return true;}
	public Enumeration<? extends TreeNode> children(){return java.util.Collections.emptyEnumeration();}
}
