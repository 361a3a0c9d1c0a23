/*
 * Draws a progress bar on a transparent text field: setValue stores the value and repaints, and
 * paintComponent fills a cyan bar from the left edge.
 */
package TAD;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

public class MyProgressBar extends JTextField {
	int start, end, value;
	
	MyProgressBar(int start, int end) {
		super();
		this.start= start;
		this.end= end;
		setBackground(Color.black);
		setOpaque(false);
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2= (Graphics2D) g;
		g2.setColor(Color.cyan);
		// The bar's width scales by value/(end-start): a width of 200, end-start of 100 and value
		// of 25 give 50 pixels.
		g2.fillRect(0, 0, getWidth()*value/(end-start), getHeight());
	}
	
	public void setValue(int v) {
		value= v;
		super.repaint();
	}
	
	public void setString(String u) {
	}
	
	public void setStringPainted(boolean b) {
	}
}
