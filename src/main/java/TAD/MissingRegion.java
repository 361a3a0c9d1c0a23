/*
 * Transparent layered pane that draws a circle labelled "NA" for each missing-value node. Node x
 * positions go through the plot's x transform. Radii are scaled by the warp layer's height, which
 * is initialised first if it is still zero. The pane's height is fixed in the constructor from the
 * largest radius.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JLayeredPane;

class MissingRegion extends JLayeredPane{
	private TRAD env;
	private TextilePlot txp;
	private MissingNode node[];
	private Color color [];
	private Color defaulttcolor; 
	private String tfont = "Century Gothic";
	private double height ;
	double wax, wbx, way, wby;
	
	MissingRegion(TRAD	_env){
		env = _env;
	}
	
	/**
	 * txp must be assigned before setWindowSize(), which reads txp's parallel-coordinate range.
	 */
	MissingRegion(MissingNode nodes[], TextilePlot txp, int parallelcoHeight, String usersfont, TRAD e){
		env = e;
		this.txp = txp;
		this.node = nodes;
		tfont = usersfont;
		setWindowSize();
		
		setOpaque(false);
		double maxr = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < nodes.length;  i++ ){
			maxr = Math.max(maxr, nodes[i].getR());
		}
		
		// Height is 1.75 times the largest radius times the frame height. For example, maxr 0.1
		// with a 600-pixel frame gives 105. A nonzero height is raised to at least
		// parallelcoHeight, and a zero height stays zero.
		height =   2.5 * maxr * e.frame.getHeight() * 0.7f;
		if(height != 0){
			height = Math.max(height, parallelcoHeight);
		}
		defaulttcolor = env.getTextilePlotOptions().getNodeColor();
	}

	private int translate = 0;

	public void	setTranslate(int y){
		translate = y;
	}
	
	public int getRegionHeight(){
		return (int) Math.ceil(height);
	}
	
	protected void paintComponent(Graphics g) {
        if(node == null ||node.length ==0){
        	return ;
        }

        PlotRegion pl = txp.getPlotRegion();
        if( pl.getWarpLayer().getHeight() == 0){
        	pl.init();
        }
        double t = pl.getWarpLayer().getHeight();
          
		super.paintComponent(g);	
		// The plot margins are converted to window units for txp.setXY. The tta and ttb values
		// then fold the window into txp's ax/bx and ay/by as one linear map.
		double by = (txp.getPlotBottomMargin() - way)/wby;
		double uy = (txp.getPlotTopMargin()    - way)/wby;
		txp.setXY(getSize(), by, uy );	
		double ttax = txp.ax -  wax * txp.bx/ wbx;
		double ttbx = txp.bx/wbx;
		double ttay = txp.ay -  way * txp.by / wby;
		double ttby = txp.by/wby;

		
        Graphics2D g2d = (Graphics2D)g;
        g2d.translate(0,translate);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, env.getTextilePlotOptions().missingCompositeAlpha));
		color = txp.getVisualAnalogue().getMissingNodeColors();
		for (int i = 0 ; i < node.length; i++){
			// Each circle is centred at the mapped x and at half the pane height, with radius
			// getR() times the warp-layer height t.
			Ellipse2D node_shape = new Ellipse2D.Double( ttax  +  node[i].getX() * ttbx -  node[i].getR() * t,  getHeight()/ 2 - node[i].getR() * t, node[i].getR() * 2.0 * t , node[i].getR() * 2.0 * t);	
			
			Color c = defaulttcolor;
			// A per-node colour, indexed by node position, overrides the default node colour when
			// it is present.
			if(color != null && color[i] != null){
				c = color[i];
			}
			g2d.setPaint(c);
			g2d.fill(node_shape);
			g2d.setPaint(Color.gray);
			g2d.draw(node_shape);
		}

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2d.setFont(new Font(tfont, Font.PLAIN, env.getTextilePlotOptions().getFontSize()) );
		g2d.setPaint(env.getTextilePlotOptions().getMissingRegionColor());
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		
		for(int i = 0; i < node.length; i++ ){
			// "NA" is centred horizontally on each node, with its baseline half the font size
			// below the pane's middle.
			g2d.drawString("NA", (float) ( ttax + node[i].getX() * ttbx) - g2d.getFontMetrics().stringWidth("NA")/ 2, (float) (getHeight()/ 2) + txp.getOptions().getFontSize()/2);
		}
		
		g2d.setPaint(Color.BLACK);

	}
	
	public void setWindowSizeOld(){
	   wax = 0;
	   wbx = 1;
	   way = 0;
	   wby = 1;
	}
	
	public void setWindowSize(double wax, double wbx, double way, double wby){
		  this.wax = wax;
		  this.wbx = wbx;
		  this.way = way;
		  this.wby = wby;
	}
	
	/**
	 * The x window is the identity. The y window starts at the range's lower bound and spans its
	 * width, so a range of [2, 7] gives way 2 and wby 5.
	 */
	public void setWindowSize(){
	   wax = 0;
	   wbx = 1;
	   double [] yrange = txp.getParallelCoordinate().getCoordinateRange();
	   double diffy = (yrange[1] - yrange[0]);
	   way = yrange[0];
	   wby = diffy;
	}
}
