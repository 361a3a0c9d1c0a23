/*
 * Adapts a DOM document to Swing's TreeModel. setDocument wraps the document element in a new
 * XMLTreeNode root and notifies the listeners. The query methods cast their arguments to
 * XMLTreeNode and pass the call on to it. Edits from the view are ignored.
 */
package MelriVex;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

/**
 * Tree model of the DandD library index: the document element is the root and
 * every element below it is an XMLTreeNode.
 */
public class XMLTreeModel implements TreeModel {

	private Document doc;
	private XMLTreeNode root;
	private ArrayList<TreeModelListener> listeners=new ArrayList<TreeModelListener>();

	public void setDocument(Document doc){
		this.doc=doc;
		if(doc==null || doc.getDocumentElement()==null){
			root=null;
		}else{
			// The root has no parent node, and its child elements are wrapped only when first
			// asked for.
			root=new XMLTreeNode(doc.getDocumentElement(),null);
		}
		// A null path tells listeners the whole tree is gone; otherwise the root path marks
		// everything below it as changed.
		TreeModelEvent event=new TreeModelEvent(this,root==null ? (TreePath)null : new TreePath(root));
		// Iterating over a copy lets a listener add or remove listeners while being notified,
		// without a ConcurrentModificationException.
		for(TreeModelListener l : new ArrayList<TreeModelListener>(listeners)){
			l.treeStructureChanged(event);
		}
	}

	public Document getDocument(){
		return doc;
	}

	public Object getRoot(){
		return root;
	}

	public Object getChild(Object parent, int index){
		return ((XMLTreeNode)parent).getChildAt(index);
	}

	public int getChildCount(Object parent){
		return ((XMLTreeNode)parent).getChildCount();
	}

	public boolean isLeaf(Object node){
		return ((XMLTreeNode)node).isLeaf();
	}

	public void valueForPathChanged(TreePath path, Object newValue){
		// the library tree is not editable
	}

	public int getIndexOfChild(Object parent, Object child){
		// TreeModel asks for -1 on null, and indexOf also gives -1 for a child not under this
		// parent.
		if(parent==null || child==null) return -1;
		return ((XMLTreeNode)parent).getIndex((XMLTreeNode)child);
	}

	public void addTreeModelListener(TreeModelListener l){
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l){
		listeners.remove(l);
	}
}
