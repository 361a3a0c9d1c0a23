package TAD;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.w3c.dom.Element;

public class ToolBar extends JPanel 
      {
       private TRAD env;
       private Utility util;
       boolean debug = false;
       TextilePlotOptions txpOptions;
       protected int numberOfTools = 4;

  public static int WEFT = 0;
  public static int WARP = 1;
  public static int MOVE = 2;
  public static int NO   = 3; // no select
  
      private String iconsDir ;
      private String[] iconFiles = new String[3];
  
   public String[] tooltips = new String[3];

   private JTextField textField;
   private JTextField textField2;
      
   public int selectedTool=-1;
   private boolean visible=false;
   private JButton[] buttons;
   private MouseEvent start;

  
   ToolBar(TRAD env) {
       this.env = env;
       txpOptions = env.getTextilePlotOptions();

       iconsDir = env.getTRADicons();

       // In the same sequence as the tools. CAUTION !

       iconFiles[0]   = iconsDir+"toolbar/weft.gif";
       iconFiles[1]   = iconsDir+"toolbar/warp.gif";
       iconFiles[2]   = iconsDir+"toolbar/shift.png";
    
       selectedTool = env.DefaultTool;

      this.env = env;
      util = new Utility(env);
      

       tooltips[0]=env.dict.get("Weft Operation")+" Ctrl-E";
       tooltips[1]=env.dict.get("Warp Operation")+" Ctrl-R";
       tooltips[2]=env.dict.get("Shift Warp")+" Ctrl-T";
   
      setBackground(env.bgcolor);
      setOpaque(true);
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setOpaque(false);
      buttons = new JButton[numberOfTools];
      
      c.insets = new Insets(1, 1, 1, 1);
      c.gridwidth=1;
      c.gridy=0;
      for (int i = 0; i < numberOfTools-1; i++) {
          ImageIcon icon=Images.ScaledIcon(iconFiles[i],(int)(env.effectiveFontSize*1.8));
          buttons[i] =  
            new JButton(icon){
	              
             public Point getToolTipLocation(MouseEvent e) { 
		              return new Point(e.getX() + 5, e.getY()+5); 
		            }
	            } ;
          
          c.gridx=i;
          c.gridy=0;
          buttons[i].setFocusable(false);
          buttons[i].setContentAreaFilled(false);
          buttons[i].setOpaque(true);
          buttons[i].setBorder(new BevelBorder(BevelBorder.RAISED));
          if (i==selectedTool) {
              buttons[i].setBackground(new Color(230,230,230));
          } else {
              buttons[i].setBackground(new Color(150,150,150));
          }
          panel.add(buttons[i],c);
          
          buttons[i].setName(String.valueOf(i));
          buttons[i].setToolTipText(tooltips[i]);
         
         buttons[i].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
	        JButton source = (JButton)e.getSource();
            selectTool(Integer.parseInt(source.getName()));
          }
         });
         
       }
      add(panel);
      super.setVisible(false);
    }   

    public int getSelectedTool()
    {
        return selectedTool;
    }

    
    public boolean getVisible() {
        return visible;
    }
    
    boolean isOrderChanged(int[] order) {
	      for (int i=0;i<order.length;i++)
          if (order[i] != i) return true;
        return false;
	  }

    
 public
 void selectTool(int tool)
   {
        if (txpOptions.plotLevel == txpOptions.NOPLOT) return;
        if (selectedTool == MOVE & tool != MOVE) {
            TextilePlot tp = env.getTextilePlot();
            if (tp != null) {
                int[] order = tp.getVisualAnalogue().getOrderOfWarps();

	              if (order != null) {
                    // if the order of warps changed !
                    
                    if (isOrderChanged(order))
                        reflectOrderOfWarps(order);

	              }
            }
        }
       
    if (selectedTool > -1 && selectedTool != NO) {
     buttons[selectedTool].setBorder(new BevelBorder(BevelBorder.RAISED));
     buttons[selectedTool].setBackground(new Color(150,150,150));
    }
    
	    if (tool > -1 && tool != NO) {
        buttons[tool].setBackground(new Color(230,230,230));
		  
        if (tool == WEFT) env.helpFile="WeftsTool.htm";
        if (tool == WARP) env.helpFile="warp_tool.htm";
        if (tool == MOVE) env.helpFile="Warp_move_tool.htm";

      }
	    env.getVisualOperation().changeTool(selectedTool,tool);
      
      if (tool > -1) selectedTool = tool;

   }

  
 public void setVisible(boolean b) 
  {
  super.setVisible(b); 
  visible=b;
  }

  public void showDialogue(Component relativeto)
{
setVisible(true);
}

  public void reflectOrderOfWarps(int[] order) {
    if (env.rel == null) 
      		return;
	    if (env.rel.getNumberOfMainVectors() != 0) {
        String relationId = env.rel.getRelationId();
        
        if (relationId.equals(""))
	        return;
        
        Element r = env.docEId.getElement(relationId);
	      if (r == null)
	        return;
        String was = r.getAttribute("Columns").trim();
	      if (was==null)
	        return;
        
        // the new relation for the reflected level order
	      String shortName = util.getNewRelationShortName(env.rel,"o");
 
        String[] originalOrder = Utility.getIDREFS(was);

          // frequency columns stay in place, the other columns
          // are rearranged in the new order
       StringBuffer sb = new StringBuffer();
	      int j=0;
	      for (int i=0;i<originalOrder.length;i++) {
	        String id = originalOrder[i];
	        Element column = env.docEId.getElement(id);
	        if (column.getAttribute("DataType").equals("Frequency"))
            sb.append(originalOrder[i]).append(" ");
	        else {
            sb.append(originalOrder[order[j]]).append(" ");
            j++;
	        }
	      }
	      String now = sb.toString();

         if ( now.trim().equals(was)) return;
 
        String longName=util.getNewRelationLongNameAttr(env.rel,env.dict.get("OrderOfWarps"), env.dict.get("Save order of warps ?"),env.dict.get("Longname of new data table"));
        if (longName == null) return;
 
      Element relation = util.cloneRelation(r,shortName,longName);

      relation.setAttribute("Columns",now.trim());
    
      env.Data.appendChild(relation);
      env.docChange = true;

    // cascading commands 

        if (env.setRelations().equals("")) {
	          // for dataTables
            util.Stamp(relation);
	          env.relationChange=true;
            env.dataTables.set();
	      } else {
          JOptionPane.showMessageDialog( env.frame, env.dict.get("Error in setRelations() called from columnSelection()"),env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
	      }
      }
  }
} // end of class
