package MelriVex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node of the DandD library tree. It wraps one element of the library index:
 * its child elements are its children, its own text is the path of a DandD file
 * (relative to the library), and its "name" attribute is its label.
 */
public class XMLTreeNode implements TreeNode {

	private Element element;
	private XMLTreeNode parent;
	private ArrayList<XMLTreeNode> children;

	XMLTreeNode(Element element, XMLTreeNode parent){
		this.element=element;
		this.parent=parent;
	}

	Element getElement(){
		return element;
	}

	private ArrayList<XMLTreeNode> getChildren(){
		if(children==null){
			children=new ArrayList<XMLTreeNode>();
			NodeList nl=element.getChildNodes();
			for(int i=0;i<nl.getLength();i++){
				if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					children.add(new XMLTreeNode((Element)nl.item(i),this));
				}
			}
		}
		return children;
	}

	/**
	 * Returns the text directly inside the element (not that of its child elements); "" when none.
	 */
	public String getText(){
		StringBuilder sb=new StringBuilder();
		NodeList nl=element.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			short type=nl.item(i).getNodeType();
			if(type==Node.TEXT_NODE || type==Node.CDATA_SECTION_NODE){
				sb.append(nl.item(i).getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the value of the attribute, or null when the element does not have it.
	 */
	public String getAttribute(String name){
		if(!element.hasAttribute(name)) return null;
		return element.getAttribute(name);
	}

	@Override
	public String toString(){
		String name=getAttribute("name");
		if(name!=null) return name;
		String text=getText().trim();
		if(!text.equals("")) return text;
		return element.getNodeName();
	}

	public TreeNode getChildAt(int i){
		return getChildren().get(i);
	}

	public int getChildCount(){
		return getChildren().size();
	}

	public TreeNode getParent(){
		return parent;
	}

	public int getIndex(TreeNode n){
		return getChildren().indexOf(n);
	}

	public boolean getAllowsChildren(){
		return true;
	}

	public boolean isLeaf(){
		return getChildren().isEmpty();
	}

	public Enumeration<? extends TreeNode> children(){
		return Collections.enumeration(getChildren());
	}
}
