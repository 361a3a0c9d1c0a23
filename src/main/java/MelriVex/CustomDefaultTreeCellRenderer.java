/*
 * Renders tree rows with a tooltip taken from the node's PopUp attribute. A selected row shows the
 * node's text at a fixed 600×20 preferred size.
 */
package MelriVex;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

class CustomDefaultTreeCellRenderer extends DefaultTreeCellRenderer {

	public String PopUp;
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus){
		
		super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, hasFocus);
  
        TreePath path = tree.getPathForRow(row);
        
        if (path != null){
            // Looks up the node through the row's path, not the node argument, and casts it to
            // XMLTreeNode.
            XMLTreeNode targetNode = (XMLTreeNode) path.getLastPathComponent();
            PopUp=targetNode.getAttribute("PopUp");
            // Clears the tooltip when the attribute is absent, so the previous row's text is not
            // reused.
            if(PopUp==null){
            	this.setToolTipText(null);
            }else{
            	this.setToolTipText(PopUp);
            }
            if(sel){
            	this.setText(targetNode.getText());
            	this.setPreferredSize(new Dimension(600,20));
            }
        }
        return this;
	}

}
