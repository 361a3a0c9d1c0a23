/*
 * Shows the relations (data tables) held in env as a JTree inside a dialog, either as a flat list
 * in array order ("by time") or nested by the parts of their short names ("by tree"). Each call to
 * set() disposes the previous dialog and builds a new one, and the order button flips
 * dataTableOrder and calls set() again. Both tree builders fill the index array, which maps each
 * visible tree row to a position in env.relations and its name arrays. The click, remove and
 * renderer classes read that array, and selectedRows remembers the last single selection so a
 * repeated click can be told apart from a switch to another relation. Removal deletes Relation
 * elements from the document and then asks env to refresh through updateRelationTaskStart.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DataTables{
  TRAD env;
  JFrame frame;
  Utility util;
  /**
   * Replaced in the constructor by env.options, then passed to showOptionDialog as the yes/no
   * button labels, with options[0] as the default.
   */
  Object[] options= new Object[2];
  JTree dataTableTree;
  /**
   * Tree rows of the last single-row selection, or the preselected current row;
   * DataTableMouseAdapter compares new clicks against it.
   */
  int[] selectedRows;
  /**
   * Position of env.currentRelationId in env.relations, recomputed by set(); it stays 0 when the
   * id is not found.
   */
  int currentRelationIndex=0;
  JButton dataTableOption;
  DataTableMouseAdapter dataTableMouseAdapter= new DataTableMouseAdapter();
  JScrollPane dataTableTreeSp;
  Dimension dataTableTreeSpSize;
  MyJDialog  dataTableDialog;
  /**
   * Holds either "by time" or "by tree" and chooses which builder set() calls.
   */
  String dataTableOrder="by tree";
  /**
   * Maps visible tree row to relation position; null until the first tree is built, then replaced
   * on every rebuild.
   */
  int[] index= null;

  DataTables(TRAD env, JFrame frame){
    this.env=env;
    this.frame=frame;
    util= env.util;
    this.options= env.options;
    // Scales with env.expand; for example an expand of 1.5 gives a 180 by 150 preferred size.
    dataTableTreeSpSize=new Dimension((int)(120.0*env.expand),(int)(100.0*env.expand));
  }
  /**
   * The whole dialog is rebuilt, because the tree and the button icons for the new order are
   * created only inside set().
   */
  private ActionListener myActionListener=new ActionListener(){
    public void actionPerformed(ActionEvent e){
        if(dataTableOrder.equals("by time")){
	    dataTableOrder="by tree";
	}else{
	    dataTableOrder="by time";
	}
	set();
	
      }
      };
      
  /**
   * Rebuilds the dialog and returns env.currentRelationId as it was on entry, before the reset
   * below may change it; with no relations it only relabels the menu.
   */
  public
    String set(){	  
    String currentRelationId=env.currentRelationId;
	if(env.relations==null || env.relations.length==0){
	    env.topPanel.relationMenu.setText("DataTables");
	    return currentRelationId;
	}
	boolean flag=false;
	// The old dialog's visibility is kept in flag, so the rebuilt dialog is shown only if the old
	// one was showing.
	if(dataTableDialog != null){
	    flag= dataTableDialog.isVisible();
	    dataTableDialog.setVisible(false);
	    dataTableDialog.dispose();
	}
	dataTableDialog=new MyJDialog(frame, env); 
	JPanel contentPanel= dataTableDialog.getContentPanel(1);
	
	dataTableDialog.setLayout(new BorderLayout());
	if(env.topPanel.relationMenu.isVisible() & env.txpPanel.isVisible()){
	    dataTableDialog.setLocation(env.topPanel.relationMenu.getLocationOnScreen().x,env.frame.getY()+env.topPanel.getHeight());
	}
	
	// The normal icon shows the current order and the rollover icon shows the order a click will
	// switch to.
	if(dataTableOrder.equals("by time")){
	    dataTableOption=new JButton(env.images.ScaledIcon(env.images.time,1.2f));
	    dataTableOption.setRolloverIcon(env.images.ScaledIcon(env.images.dendro,1.2f));
	}else{
	    dataTableOption=new JButton(env.images.ScaledIcon(env.images.dendro,1.2f));
	    dataTableOption.setRolloverIcon(env.images.ScaledIcon(env.images.time,1.2f));
	}
	

	dataTableOption.setBorder(new BevelBorder(BevelBorder.LOWERED));
	dataTableOption.setToolTipText(env.dict.get("display option"));
	
	// With no current relation, or after a relation change, the last relation becomes current and
	// the warp order menu is reset.
	if(env.currentRelationId == null  || env.relationChange){
	    env.currentRelationId=env.relations[env.relations.length-1];
	    env.topPanel.resetOrderOfWarpsMenu(
						     0
						     );
	    env.relationChange=false;
	}
	currentRelationIndex=0;
	if(env.currentRelationId != null){
	    for(int ii=0; ii < env.relations.length;ii++){
		if(env.currentRelationId.equals(env.relations[ii])){
		    currentRelationIndex=ii;
		    break;
		}
	    }
	}
	
	// Without any Relation element the plot panel is hidden and the method returns before a tree
	// is built, leaving the new dialog empty and unpacked.
	NodeList relList=env.doc.getElementsByTagName("Relation");
	if(relList.item(0) == null){
	    env.txpPanel.setVisible(false);
	    return currentRelationId;
	}
	// Refreshes env.relations and the name arrays that the tree builders read;
	// currentRelationIndex was found in the arrays as they were before this refresh.
	env.updateRelationAndNames(relList);
	String longName="";
	String shortName="";
	for(int i=0; i<env.relations.length;i++){
	    if(env.currentRelationId.equals(env.relations[i])){
		shortName=env.relationShortNames[i];
	    }
	}

	DefaultMutableTreeNode node= new DefaultMutableTreeNode("root");
	if(dataTableOrder.equals("by time")){
	    dataTableTree= byTimeTree(node);
	}else if(dataTableOrder.equals("by tree")){
	    dataTableTree= relativesTree(node);
	}

	// Discontiguous selection lets several rows be chosen for removal, while the click handler
	// acts only on a single selected row.
	dataTableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

	
	JButton dataVectors = new JButton(env.images.ScaledIcon(env.images.warp,1.2f));
	dataVectors.setBackground(env.bgcolor);
	dataVectors.setToolTipText(env.dict.get("Attributes of  Data Vectors"));
	dataVectors.setBorder(new BevelBorder(BevelBorder.RAISED));
	dataVectors.addMouseListener(new MouseAdapter(){
		public void mouseClicked(MouseEvent e){
		    env.topPanel.EditDataVectors();
		}
	    });
	JButton remove= new JButton(env.images.ScaledIcon(env.images.remove,1.1f));
	remove.setBackground(env.bgcolor);
	remove.setToolTipText(env.dict.get("remove data table"));
	RemoveMouseAdapter rm= new RemoveMouseAdapter();
	// Each rebuild creates a new remove adapter holding the index array that the chosen builder
	// has just made.
	rm.setIndex(index);
	remove.addMouseListener(rm);
	
	remove.setBorder(new BevelBorder(BevelBorder.LOWERED));
	dataTableTreeSp=  new JScrollPane(dataTableTree);
	dataTableTreeSp.setPreferredSize(dataTableTreeSpSize);
	JPanel option=new JPanel();
	option.setLayout(new GridBagLayout());
	GridBagConstraints c= new GridBagConstraints();
	option.setBackground(env.bgcolor);
	c.gridx=0;
	c.insets=new Insets(2,3,0,2);
	option.add(dataVectors,c);
	c.gridx++;
	option.add(remove,c);
	c.gridx++;
	option.add(dataTableOption,c);
	
	JPanel jp=dataTableDialog.getHeaderPanel(option);
	JLabel title=new JLabel(env.images.ScaledIcon(env.images.dataTables,2.0f));
	jp.add(title,BorderLayout.WEST);
	contentPanel.add(jp,BorderLayout.NORTH);
	contentPanel.add(dataTableTreeSp,BorderLayout.CENTER);
	dataTableDialog.add(contentPanel);
	dataTableDialog.pack();
	// The dialog is placed under the relation menu and given the saved visibility only when both
	// the menu and the plot panel are visible; otherwise it stays hidden.
	if(env.topPanel.relationMenu != null & env.txpPanel !=null){
	    if(env.topPanel.relationMenu.isVisible() &  env.txpPanel.isVisible()){
		dataTableDialog.setLocation(env.topPanel.relationMenu.getLocationOnScreen().x,env.frame.getY()+env.topPanel.getHeight());
		dataTableDialog.setVisible(flag);
		dataTableDialog.requestFocusInWindow();
	    }
	}

	
	dataTableOption.addActionListener(myActionListener);	
	// The same adapter instance is added to each new tree; its index was set by the builder above.
	dataTableTree.addMouseListener(dataTableMouseAdapter);
	return currentRelationId;
    }

  /**
   * Adds one leaf per long name in array order, so tree row i is relation i and index is filled as
   * the identity map.
   */
  JTree byTimeTree(DefaultMutableTreeNode node){
    index=new int[env.relations.length];
     for(int i=0; i<env.relationLongNames.length;i++){
       index[i]=i;
       node.add(new DefaultMutableTreeNode(env.relationLongNames[i]));
     }
     dataTableMouseAdapter.setIndex(index);
     dataTableTree= new JTree(node);
     TreeCellRenderer tcr=new ByTimeTreeRenderer(env.relationShortNames);
     dataTableTree.setCellRenderer(tcr);
     ToolTipManager.sharedInstance().registerComponent(dataTableTree);
     dataTableTree.setRootVisible(false);
     dataTableTree.setBackground(env.bgcolor2);
     // Preselecting the current row and recording it in selectedRows makes a first click on it
     // count as a repeat, not a switch.
     dataTableTree.setSelectionRow(currentRelationIndex);
     selectedRows = new int[1];
     selectedRows[0]=currentRelationIndex;
     // When editing ends with Enter, the text becomes the long name of env.currentRelationId, not
     // of the edited row, and the titles are refreshed.
     dataTableTree.setEditable(true);
     JTextField dataTextField = new JTextField(15);
     ActionListener actionListener2 = new ActionListener(){
	 public void actionPerformed(ActionEvent e) {
	   String text= e.getActionCommand();
	   // The LongName attribute holds IDREFS with one id per language; env.getLanguageNumber()
	   // picks which id's text is overwritten.
	   String longNameKey=util.getIDREFS(env.docEId.getElement(env.currentRelationId).getAttribute("LongName"))[env.getLanguageNumber()];
	   env.docEId.setNodeValue(longNameKey, text);
	   env.rel.setTitle();
	   env.getTextilePlot().getTitleRegion().setTitle(text);
	   env.txpPanel.repaint();
	 }
       };
     dataTextField.addActionListener(actionListener2);
     DefaultCellEditor dne2 = new DefaultCellEditor(dataTextField);
     dataTableTree.setCellEditor(dne2);
     return dataTableTree;
  }


  /**
   * MakeTree merges relations whose split short names share leading parts into nested nodes, so
   * one relation may sit under another's node.
   */
  JTree relativesTree(DefaultMutableTreeNode node){
     MakeTree mt= new MakeTree(node, index, env.relationShortNames, env.relationLongNames);
     for(int i=0; i< env.relationShortNames.length;i++){
       mt.make(i);
     }

     dataTableTree= new JTree(node){
	   // tooltip: the short name parts joined up to the nearest ancestor with a long name
	   public String getToolTipText(MouseEvent evt) {
	     MyUserObject muo;
	     String operation="";
	     TreePath tp=getPathForLocation( evt.getX(),evt.getY());
	     Object object=null;
	     if(tp != null){
	       object = tp.getLastPathComponent();
	     }else{
	       return null;
	     }
	     if(object != null){
	       DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;
	       muo=(MyUserObject)node.getUserObject();
	       operation=muo.operation;
	       // Walks from the parent up, adding each ancestor's part in front until an ancestor with
	       // a long name is reached; the root holds a plain String and is skipped. For a path a,
	       // b, c where a has a long name, the tooltip is "bc".
	       for(int i=tp.getPathCount()-2;i>-1;i--){
		 node=(DefaultMutableTreeNode)tp.getPathComponent(i);
		 object=node.getUserObject();
		 if(!(object instanceof MyUserObject)){
		   continue;
		 }else{
		   muo=(MyUserObject)object;
		   if(muo.LongName!=null){
		     return operation;
		   }
		   operation=muo.operation+operation;
		 }
	       }
	       return operation;
	     }else{
	       return null;
	     }
           }
	 };

     dataTableTree.setRootVisible(false);

     dataTableTree.setBackground(env.bgcolor2);
     // getRowCount grows as rows expand, and rows that appear are visited later in the same loop,
     // so every level ends up expanded.
     for(int i=0;i<dataTableTree.getRowCount();i++){
       dataTableTree.expandRow(i);
     }

     int jtreeRowCount= dataTableTree.getRowCount();
     // Each node's row is the relation that created it, so a shared prefix node maps to the first
     // relation that passed through it.
     index = new int[jtreeRowCount];
     MyUserObject muo;
     for(int i=0; i< jtreeRowCount;i++){
       TreePath tp=dataTableTree.getPathForRow(i);
       node = (DefaultMutableTreeNode) tp.getLastPathComponent();
       muo=(MyUserObject)node.getUserObject();
       index[i]=muo.row;
     }
     // Selects the first visible row whose relation is the current one.
     for(int i=0; i< jtreeRowCount;i++){
       if(index[i]==currentRelationIndex){
	 dataTableTree.setSelectionRow(i);
	 selectedRows = new int[1];
	 selectedRows[0]=i;
	 break;
       }
     }
     dataTableTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
     dataTableMouseAdapter.setIndex(index);
     TreeCellRenderer tcr=new RelativesTreeCellRenderer(index, env.relationLongNames);
     dataTableTree.setCellRenderer(tcr);
     ToolTipManager.sharedInstance().registerComponent(dataTableTree);     
     dataTableTree.setEditable(true);
     JTextField dataTextField = new JTextField(15);
     ActionListener actionListener2 = new ActionListener(){
	 public void actionPerformed(ActionEvent e) {
	   String text= e.getActionCommand();
	   String longNameKey=util.getIDREFS(env.docEId.getElement(env.currentRelationId).getAttribute("LongName"))[env.getLanguageNumber()];
	   env.docEId.setNodeValue(longNameKey, text);
	   env.rel.setTitle();
	   env.getTextilePlot().getTitleRegion().setTitle(text);
	   env.txpPanel.repaint();
	   // Unlike the by-time editor, this one also starts a relation update after the title change.
	   env.updateRelationTaskStart(false);
	 }
       };
     dataTextField.addActionListener(actionListener2);
     DefaultCellEditor dne2 = new DefaultCellEditor(dataTextField);
     dataTableTree.setCellEditor(dne2);

     // Relations with the same split short name end on the same node, which leaves fewer rows than
     // relations.
     if(dataTableTree.getRowCount()<env.relationShortNames.length){
       JOptionPane.showMessageDialog(null,env.dict.get("duplicated short names"),env.dict.get("Warning"),JOptionPane.ERROR_MESSAGE);
     }
     return dataTableTree;
  }

  class RemoveMouseAdapter extends MouseAdapter{
      int[] index;
      public void setIndex(int[] index){
	  this.index=index;
      }
      public void mouseClicked(MouseEvent e){
	  int rows[]=dataTableTree.getSelectionRows();
	  if(rows == null){
	      return;
	  }
	  // Refusing to remove every row keeps at least one relation in the document.
	  if(rows.length == dataTableTree.getRowCount()){
	      JOptionPane.showMessageDialog(null,
					    env.dict.get("No Empty Relations"),
					    env.dict.get("Operation Error"),
					    JOptionPane.ERROR_MESSAGE);
	      return;
	  }

	  // Set to true below only when the current relation is removed; it decides which
	  // updateRelationTaskStart overload runs.
	  env.relationChange=false;// set later

	  for(int j=0;j<rows.length;j++){
	      int ii=rows[j];
	      String rl=env.relationLongNames[index[ii]];
	      String shortName= env.relationShortNames[index[ii]];
	      // A top-level name is refused when isChild does not count exactly one match; for example
	      // "a" among {"a","a.b"} counts two.
	      if(shortName.indexOf('.')==-1 && isChild(shortName, env.relationShortNames)){//top
		  JOptionPane.showMessageDialog(null,
						env.dict.get("No Orphan"),
						env.dict.get("Operation Error"),
						JOptionPane.ERROR_MESSAGE);
		  continue; 
	      }
	      int choice=JOptionPane.showOptionDialog(frame,
						      (Object)env.dict.get("Remove"),
						      rl,
						      JOptionPane.YES_NO_OPTION,
						      JOptionPane.QUESTION_MESSAGE,
						      null,
						      options,
						      options[0]
						      );
	      
	      if(choice == JOptionPane.YES_OPTION){
		  String currentRelId;
		  if(index[ii]>=env.relations.length){//empty relation
		  }else{
		      currentRelId= env.relations[index[ii]];
		      Element rel= env.docEId.getElement(currentRelId);
		      NodeList relList= env.doc.getElementsByTagName("Data");
		      // The relation element is detached from the first Data element and dropped from the
		      // docEId lookup.
		      Node dt = relList.item(0); 
		      dt.removeChild(rel);
		      env.docEId.remove(currentRelId);
		      if(currentRelId.equals(env.currentRelationId)){
			  env.relationChange=true;
		      }
		  }
	      }
	  }
	  if(env.relationChange){
	      env.updateRelationTaskStart();
	  }else{
	      env.updateRelationTaskStart(false);
	  }
      }
  }


  /**
   * Counts names equal to str or starting with str plus "."; any count other than one returns
   * true, including zero when str is absent.
   */
  boolean isChild(String str, String[] shortNames){
      int count=0;
      for(int i=0; i< shortNames.length;i++){
	  if(shortNames[i].equals(str) || shortNames[i].startsWith(str+".")){
	      count++;
	  }
      }
      if(count==1){
	  return false;
      }
      return true;
  }

  /**
   * Node payload: operation is the short-name part at depth, row is the relation that created the
   * node, and LongName is set only where some relation's path ends, so toString shows the long
   * name there.
   */
  class MyUserObject{
    String operation;//display string
    int row;
    int depth;
    String LongName=null;
    
    MyUserObject(String[] shortNames, int row, int depth){
      operation=shortNames[depth];
      this.row=row;
      this.depth=depth;
    }
    MyUserObject(String[] shortNames, int row, int depth,String LongName){
      operation=shortNames[depth];
      this.row=row;
      this.depth=depth;
      this.LongName=LongName;
    }
    public String toString(){
      return LongName!=null ? LongName : operation;
    }
  }

  /**
   * Builds a prefix tree from split short names; depth and LongName are per-call state reset by
   * make(), so calls must run one at a time.
   */
  class MakeTree{
    DefaultMutableTreeNode root;
    int[] index;
    String[] relationShortNames;
    String[] relationLongNames;
    String LongName;
    int depth;
    
    MakeTree(DefaultMutableTreeNode root, int[] index, String[] relationShortNames, String[] relationLongNames){
      this.root=root;
      this.index=index;
      this.relationShortNames=relationShortNames;
      this.relationLongNames=relationLongNames;
    }
    
    
    public void make(int row){
      LongName=relationLongNames[row];
      
      String[] skindexs= new String[1];
      ArrayList<String> skindexsList=util.splitShortName(relationShortNames[row]);
      skindexs=skindexsList.toArray(skindexs);
      
      depth=0;
      f(skindexs,root,row);
      
        
    }
    
    
    /**
     * At each depth it reuses the child with the same part (the last match wins) or adds a new
     * one, then recurses one level deeper. Adding [a,b] then [a,c] gives a with children b and c.
     */
    private void f(String[] shortNames,DefaultMutableTreeNode node, int row){
      if(depth>=shortNames.length){
	return;
      }
      
      DefaultMutableTreeNode node2;
      DefaultMutableTreeNode node3;
      node2=null;
      for(int i=0;i<node.getChildCount();i++){
	node3=(DefaultMutableTreeNode)node.getChildAt(i);
	if(((MyUserObject)node3.getUserObject()).operation.equals(shortNames[depth])){
	  node2=node3;
	}
      }
      
      if(node2 == null){
	if(depth==shortNames.length-1){
	  node2=new DefaultMutableTreeNode(new MyUserObject(shortNames,row,depth,LongName));
	}else{
	  node2=new DefaultMutableTreeNode(new MyUserObject(shortNames,row,depth));
	}
	node.add(node2);
      }else{
	Object obj= node2.getUserObject();
	// A node reached as the end of a path gets a long name only if it has none, so with duplicate
	// names the first relation's long name and row stay.
	if(((MyUserObject)obj).LongName==null & depth==shortNames.length-1)	{
	  ((MyUserObject)obj).LongName=LongName;
	  node2.setUserObject(obj);
        }
      }
      depth++;
      f(shortNames,node2,row);
    }
  }
  
  /**
   * Acts only on a single selected row: a single click on the previous row shows the plot panel,
   * and a click on another row makes that row's relation current.
   */
  class DataTableMouseAdapter extends MouseAdapter{
    int[] index;
    public void setIndex(int[] index){
      this.index=index;
    }
    public void mouseClicked(MouseEvent e){
      JTree jt=(JTree)e.getSource();
      final int[] rows=jt.getSelectionRows();
      if(rows == null){
	return;
      }
      if(rows.length==1){
	if(selectedRows!=null && selectedRows.length==1){
	  if(selectedRows[0] == rows[0]){
	    if(e.getClickCount()==1){//avoid unnecessary changes due to double mouse click
	      env.setTextilePlotPanel();
	    }
	  }else{
	    env.relationChange=false;
	    // index turns the tree row into the relation position.
	    env.currentRelationId=env.relations[index[rows[0]]];
	    env.updateRelationTaskStart(env.currentRelationId,true);
	  }
	}
	selectedRows= new int [rows.length];
	for(int ii=0; ii<rows.length;ii++){
	  selectedRows[ii]=rows[ii];
	}
	
      }
    }
  }
  
  
  
  
  /**
   * Uses the short name at the same position as each row's tooltip, which matches only because
   * by-time rows follow array order; icons are removed.
   */
  class ByTimeTreeRenderer extends DefaultTreeCellRenderer{
    String[] toolTips;
    ByTimeTreeRenderer(String[] toolTips){
      this.toolTips=toolTips;
      super.setBackgroundNonSelectionColor(env.bgcolor2);
    }
    public Component getTreeCellRendererComponent(
  						JTree tree,
  						Object value,
  						boolean sel,
  						boolean expanded,
  						boolean leaf,
  						int row,
  						boolean hasFocus) {
      Component component= super.getTreeCellRendererComponent(
  							      tree, value, sel,
  							      expanded, leaf, row,
  							      hasFocus);
      // Rows outside the array leave the tooltip from the last rendered cell, since the renderer
      // component is reused.
      boolean b= (row >-1) & (row < toolTips.length);
      if(b){
        setToolTipText(toolTips[row]);
      }
      setIcon(null);
      return component;
    }
  }
  /**
   * Returns itself and paints by hand: a light blue fill when selected, the background colour
   * otherwise, and black text with its baseline at the menu font size.
   */
  class RelativesTreeCellRenderer extends DefaultTreeCellRenderer{
    private boolean isSelected;
    int[] index;
    String[] LongNames;
    RelativesTreeCellRenderer(int[] index, String[] LongNames){
      this.index=index;
      this.LongNames=LongNames;
    }
    public Component getTreeCellRendererComponent(
  						JTree tree,
  						Object value,
  						boolean sel,
  						boolean expanded,
  						boolean leaf,
  						int row,
  						boolean hasFocus) {
      isSelected=sel;
      Object obj=((DefaultMutableTreeNode)value).getUserObject();
      // For row -1 the text is not set, so the previous cell's text is kept.
      if(row >-1){
	setText(obj.toString());
      }
      return this;
    }
    protected void paintComponent(Graphics g ){

      if(isSelected){
	g.setColor(new Color(200, 200, 255));
      }else{
	g.setColor(env.bgcolor2);
      }                
      g.fillRect(0, 0, this.getWidth(),this.getHeight()+2);
      g.setColor(Color.black);
      g.drawString(getText(),0,env.menuFont.getSize());


    }
  }


}
