/*
 * Provides a non-focusable 30×30 button that shows the "on" icon while hovered, with empty-border
 * margins that center the icon. init works out those margins from the on icon's size.
 */
package TAD;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

class RolloverButton extends JButton
{
	private ImageIcon on, off, not;
	private int width = 30;
	private int height = 30;
	private int left_mgn, right_mgn, top_mgn, bot_mgn;
 
	RolloverButton(){}

	RolloverButton(ImageIcon img)
	{
		this.on = img;
		this.off = img;
		this.not = img;
		init();
	}
 
	RolloverButton(ImageIcon on, ImageIcon off, ImageIcon not)
	{
		this.on = on;
		this.off = off;
		this.not = not;
		init();
	}
 
	public void init()
	{
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(this.width, this.height));
		setIcon(off);
		setRolloverIcon(on);
		setDisabledIcon(not);
		setContentAreaFilled(false);
		setFocusable(false);
		setRolloverEnabled(true);
 
		// Any odd pixel goes right and down, e.g. a 24px icon gives 3 on each side (3+24+3=30).
		left_mgn = (width - on.getIconWidth())/2;
		right_mgn = width - on.getIconWidth() - left_mgn;
		top_mgn = (height - on.getIconHeight())/2;
		bot_mgn = height - on.getIconHeight() - top_mgn;
 		setBorder(BorderFactory.createEmptyBorder(top_mgn, left_mgn, bot_mgn, right_mgn));
	}
 
	/**
	 * Only the preferred size changes; the layout manager sets the real bounds.
	 */
	public void setSize(Dimension dim){
		setPreferredSize(dim);
	}
}
