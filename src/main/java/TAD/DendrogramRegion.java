/*
 * A transparent panel that paints a dendrogram over a textile plot. On each repaint it reads the
 * plot's margins and axis transform from txp, adjusts them by the window set through
 * setWindowSize, and passes the result to dend in the colour chosen in env.
 */
package TAD;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;


public class DendrogramRegion extends JPanel{
    private Dendrogram_2 dend;
    TextilePlot txp;
    TRAD env;
    double wax,wbx,way,wby;
    
    DendrogramRegion () {
    	setWindowSize ();
    	setOpaque (false);
    }

    DendrogramRegion (Dendrogram_2 dend, TextilePlot txp, TRAD env) {
    	this.dend = dend;
    	this.txp = txp;
    	this.env = env;
    	setWindowSize ();
    	setOpaque (false);
    }

    protected void paintComponent (Graphics g) {
    	super.paintComponent (g);

    	Graphics2D g2 = (Graphics2D) g;
    	g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	// Plot margins are mapped into window units as (margin - way) / wby; with the default
    	// window (0, 1) they pass through unchanged.
    	double wByMax = (txp.getPlotBottomMargin () - way) / wby;
    	double wByMin = (txp.getPlotTopMargin () - way) / wby;
    	txp.setXY (getSize (), wByMax, wByMin);

    	// Composes the window with the plot's x transform, so a dendrogram x maps to txp.ax +
    	// txp.bx * (x - wax) / wbx.
    	double ax = txp.ax - wax * txp.bx / wbx;
    	double bx = txp.bx / wbx;
    	double ay = txp.ay - way * txp.by / wby;
    	double by = txp.by / wby;

    	g2.setColor (env.getTextilePlotOptions().getDendrogramColor ());
    	// The leaves sit a third of the font size above the panel's bottom edge.
    	dend.drawDendrogram (g2, ax, bx, getHeight() - txp.getOptions().getFontSize() / 3);
    }
    
public void setWindowSize () {
	wax = 0.0;
	wbx = 1.0;
	way = 0.0;
	wby = 1.0;
}
/**
 * wbx and wby are used as divisors in paintComponent, so they must be nonzero.
 */
public void setWindowSize (double a, double b, double c, double d) {
	wax = a;
	wbx = b;
	way = c;
	wby = d;
}


}
