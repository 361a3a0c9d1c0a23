package TAD;

import java.awt.Graphics;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

class TxpPanel extends JPanel {

   private TRAD env;

	 TxpPanel(TRAD env) {
	    this.env = env;
	    setOpaque(true);
		  setLayout(new GridBagLayout());
			
      setBorder(new CompoundBorder(
         new CompoundBorder(
            new MatteBorder(0,1,0,0,env.bordercolor),
            new MatteBorder(0,0,0,1,env.bordercolor)
            ),
         new CompoundBorder(
            new MatteBorder(1,0,0,0,env.bordercolor),
            new MatteBorder(0,0,1,0,env.bordercolor)      
         )
      ));
	} //end of ctor

    
protected void paintComponent(java.awt.Graphics g) {
   super.paintComponent(g);
	 g.setColor(env.getTextilePlotOptions().getBackgroundColor());
   g.fillRect(0,0,getWidth(),getHeight());
} // end of paintComponent

} // end of class
