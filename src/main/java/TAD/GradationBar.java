/*
 * Paints a vertical colour bar running from y 0 to 6*mag at x 2*mag, 3*mag wide. With vector
 * graphics on, it draws thin horizontal lines and skips colours that would land within one pixel
 * of each other. Otherwise it fills the bar with a single linear gradient.
 */
package TAD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

class GradationBar extends JPanel {
	
	float width;
	TextilePlotOptions txpOptions;
	
	Color colors[];
	float delta;
	float startX, startY, endX, endY;

	GradationBar(Color[] colors, TRAD env, float mag) {
		txpOptions = env.getTextilePlotOptions();
		width = 3 * mag;
		startX = 2 * mag;
		startY = 0;
		endX = startX;
		endY = 6 * mag;
		this.colors = colors;
		// Vertical distance per colour step; with mag 10 and 121 colours, 60/120 gives 0.5.
		delta = (endY - startY) / (colors.length - 1);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;

		if (txpOptions.vectorGraphics) {
			BasicStroke stroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_BEVEL);
			float offset=0;

			g2.setStroke(stroke);
			float y=startY;
			for (int i = 0; i < colors.length; i++) {
				// Colours accumulate until at least one pixel of spacing is reached; with delta
				// 0.5, every second colour is drawn, one pixel apart.
				if (offset < 1.0f) {
					offset += delta;
				} else {
					y += offset;
					offset=0;
					g2.setPaint(colors[i]);
					g2.drawLine((int)startX, (int)y, (int)(startX+width), (int)y);
					offset += delta;
				}
			}
		} else {
			final int total = colors.length;
			final float[] fractions = new float[total];
			if(total > 1) {
				for (int i = 0; i < total; i++) {
					// Stops are spread evenly; with 4 colours they fall at 0, 1/3, 2/3 and 1.
					fractions[i] = (float)i / (float)(total-1);
				}
			} else {
				fractions[0] = 0f;
			}

			LinearGradientPaint l = new LinearGradientPaint(
					startX, startY, endX, endY, fractions, colors);
			Line2D.Float line = new Line2D.Float(startX, startY, endX, endY);
			
			g2.setPaint(l);
			g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			g2.draw(line);
		}

	}
}
