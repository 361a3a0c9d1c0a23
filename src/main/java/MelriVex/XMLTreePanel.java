/*
 * Builds a panel with a JTree over an XMLTreeModel, a title row holding expand, help and close
 * buttons, and a read-only field along the bottom. Selecting a node shows its text in that field.
 * When the trimmed text is not blank, Library plus that text is passed to env.inputFile. A
 * right-click selects the row under the pointer and expands its whole subtree through expandAll.
 * setDocument hands the parsed XML to the model, and expand opens every row.
 */
package MelriVex;

import TAD.Images;
import TAD.MyButton;
import TAD.TRAD;
import TAD.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

public class XMLTreePanel extends JPanel{
	
	private JTree tree;
	private XMLTreeModel model;
	private TRAD env;
	private Utility util;
	private JButton closeButton;
	
	public XMLTreePanel(final TRAD env, final String Library, JButton closeButton, String title){
		super();
		this.env=env;
		this.util=new Utility(env);
		this.closeButton=closeButton;
		
		env.frame.getFont().getSize();
        // Icons are scaled to 2.2 times the effective font size, so they grow with the text.
        ImageIcon openi=Images.ScaledIcon(env.getTRADicons()+"open.png",(int)(env.effectiveFontSize*2.2));
        ImageIcon helpi=Images.ScaledIcon(env.getTRADicons()+"question.gif",(int)(env.effectiveFontSize*2.2));
    
        this.setLayout(new BorderLayout());
		
		model=new XMLTreeModel();
		tree = new JTree();
		tree.setModel(model);
		
        // A JTree is not registered with the tooltip manager by default, so without this call the
        // renderer's PopUp tooltips would not appear.
        ToolTipManager.sharedInstance().registerComponent(tree);
        
        CustomDefaultTreeCellRenderer cellRenderer = new CustomDefaultTreeCellRenderer();
        // Every leaf row uses the environment's born image.
        ImageIcon leafyIcon = new ImageIcon(env.images.born);
        cellRenderer.setLeafIcon(leafyIcon);
        tree.setCellRenderer(cellRenderer);
        
        tree.setShowsRootHandles(true);
        tree.setEditable(false);
		
		MouseAdapter mouseListener = new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// getRowForLocation gives -1 when the click is not on a row, and such clicks
					// are ignored.
					int row = tree.getRowForLocation(e.getX(), e.getY());

					if (row != -1) {
						tree.setSelectionRow(row);
						TreePath[] selectionPaths = tree.getSelectionPaths();
						for (TreePath treePath : selectionPaths) {
							expandAll(tree, treePath, true);
						}
					}
				}
			}
		};
		tree.addMouseListener(mouseListener);
		
        JScrollPane scrollPane = new JScrollPane(tree);
        // Preferred size is 330×550 scaled by env.expand.
        scrollPane.setPreferredSize(new Dimension((int)(330*env.expand),(int)(550*env.expand)));
		this.add(scrollPane,BorderLayout.CENTER);
		
		final JTextField name = new JTextField();
		name.setEditable(false);
		name.setBackground(env.bgcolor);
		name.setFont(env.buttonFont);
        this.add(name,BorderLayout.SOUTH);
        
        MyButton expandButton=new MyButton(openi,openi,openi);
        expandButton.setToolTipText(env.dict.get("expand all nodes"));
        expandButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent ae){
                expand();
               
            } 
        });
        
        MyButton help=new MyButton(helpi,helpi,helpi);
        help.setToolTipText(env.dict.get("help"));
        help.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent ae){
        		util.help(Library, "index.htm");
            } 
        });
        
        JPanel buttonPanel=new JPanel();
        buttonPanel.setBackground(env.bgcolor);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(expandButton);
		buttonPanel.add(help);
		// Puts the close button from the owning dialog in the title row, so it closes that dialog.
		buttonPanel.add(closeButton);
		
		JPanel titlePanel=new JPanel();
		titlePanel.setLayout(new BorderLayout());
		JLabel titleLabel=new JLabel(title);
		titleLabel.setBackground(env.bgcolor);
		titleLabel.setOpaque(true);
		titlePanel.add(titleLabel,BorderLayout.CENTER);
		titlePanel.add(buttonPanel,BorderLayout.EAST);
		this.add(titlePanel,BorderLayout.NORTH);
        
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event) {
				// Only XMLTreeNode selections are handled.
				if (event.getPath().getLastPathComponent() instanceof XMLTreeNode) {
					XMLTreeNode selectedElement = (XMLTreeNode) event.getPath().getLastPathComponent();
					selectedElement.getAttribute("name");
					String nodeText=selectedElement.getText();
					name.setText(nodeText);
					String inputFile=nodeText.trim();
					// Nodes with blank text update the field but open nothing.
					if(inputFile!=null && !inputFile.equals("")){
						env.inputFile(Library+inputFile);
					}
				}
			}
		});
		
	}
	
	public void setDocument(Document doc){
		model.setDocument(doc);
	}

	public Document getDocument(){
		return model.getDocument();
	}
	
	public void expand(){
		// getRowCount is re-read on each pass, so children revealed by expanding a row are reached
		// later in the same loop. If the root has two collapsed children at rows 1 and 2,
		// expanding row 1 adds its children below it, and the loop goes on to them.
		for(int row=0;row<tree.getRowCount();row++){
			tree.expandRow(row);
		}
	}

	public void collapse(){
		// Collapses from the last row up, so collapsing a row does not shift the indexes of rows
		// still to be visited.
		for(int row = tree.getRowCount() - 1; row >= 0; row--){
			tree.collapseRow(row);
		}
	}
	
	/**
	 * Walks the subtree depth-first through pathByAddingChild, then expands or collapses each node
	 * after its children.
	 */
	public void expandAll(JTree tree, TreePath parent, boolean expand){
        // Traverse children
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        if(node.getChildCount() >= 0){
            for(Enumeration e = node.children(); e.hasMoreElements();){
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand);
            }
        }

        // Expansion or collapse must be done bottom-up
        if(expand){
            tree.expandPath(parent);
        }else{
            tree.collapsePath(parent);
        }
	}
	
}
