package TAD;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Zoomed view of the screen inside the round window of the Magnifier.
 * The screen is taken once, before the Magnifier shows itself, so that it does not magnify its own window.
 */
@SuppressWarnings("serial")
class MagnifierPanel extends JPanel {
	private static final int ZOOM=2;
	private BufferedImage screen=null;
	private int size;
	private int x, y; // upper left corner of the window on the screen

	MagnifierPanel(int size) {
		this.size=size;
		try {
			screen=new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	void setMagnifierSize(int size) {
		this.size=size;
		repaint();
	}

	void setMagnifierLocation(int x, int y) {
		this.x=x;
		this.y=y;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (screen==null) return;
		Graphics2D g2=(Graphics2D)g;
		int half=size/(2*ZOOM);
		int cx=x+size/2, cy=y+size/2; // centre of the window
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(screen,0,0,size,size,cx-half,cy-half,cx+half,cy+half,null);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(3.0f));
		g2.setPaint(Color.gray);
		g2.draw(new Ellipse2D.Double(1,1,size-3,size-3));
	}
}
