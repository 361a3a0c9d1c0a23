/*
 * Provides a fixed-size 27×27 icon button whose border insets center the icon, with bevel borders
 * for pressed and raised looks. init works out the margins, which every border factory depends on.
 * Calling setRaised() registers mouse handlers: hover fills the content area, a press draws the
 * sunken bevel, and a click or exit restores the flat margin border.
 */
package TAD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class RaisedButton extends JButton
{
	private ImageIcon on, off, not;
	private UIDefaults defs = UIManager.getLookAndFeelDefaults();
	private MouseAdapter ma;
	/**
	 * Fixed button size; the margins make the icon plus border fill exactly this many pixels.
	 */
	private int width = 27;
	private int height = 27;
	private int left_mgn, right_mgn, top_mgn, bot_mgn;
 
	RaisedButton(){}

	RaisedButton(ImageIcon img)
	{
		this.on = img;
		this.off = img;
		this.not = img;
		init();
	}
 
	RaisedButton(ImageIcon on, ImageIcon off, ImageIcon not)
	{
		this.on = on;
		this.off = off;
		this.not = not;
		init();
	}
 
	public Border createPressedBevelBorder(){
		// Each bevel takes 1px per side, so every inset is the margin minus 1 and the icon stays
		// in the same place.
		return new CompoundBorder(new CompoundBorder(
				new MatteBorder(1, 1, 0, 0, defs.getColor("Button.shadow")),
				new MatteBorder(0, 0, 1, 1, defs.getColor("Button.highlight"))),
				new EmptyBorder(top_mgn - 1, left_mgn - 1, bot_mgn - 1, right_mgn - 1));
	}

	public Border createRaisedBevelBorder(){
		return new CompoundBorder(new CompoundBorder(
				new MatteBorder(0, 0, 1, 1, defs.getColor("Button.shadow")),
				new MatteBorder(1, 1, 0, 0, defs.getColor("Button.highlight"))),
				new EmptyBorder(top_mgn - 1, left_mgn - 1, bot_mgn - 1, right_mgn - 1));
	}

	public Border createRolloverBorder(){
		return new CompoundBorder(
				new EmptyBorder(0, 0, 0, 0),
				new EmptyBorder(top_mgn, left_mgn, bot_mgn, right_mgn));
	}
 
	public void init()
	{
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(this.width, this.height));
		setIcon(off);
		setRolloverIcon(on);
		setDisabledIcon(not);
		setContentAreaFilled(false);
 
		// Any odd pixel goes to the right and bottom, e.g. a 16px icon gives left 5 and right 6
		// (5+16+6=27).
		left_mgn = (width - on.getIconWidth())/2;
		right_mgn = width - on.getIconWidth() - left_mgn;
		top_mgn = (height - on.getIconHeight())/2;
		bot_mgn = height - on.getIconHeight() - top_mgn;
 
		setBorder(BorderFactory.createEmptyBorder(top_mgn, left_mgn, bot_mgn, right_mgn));
	}
 
	public void setPressed(){
		setBorder(createPressedBevelBorder());
		setFocusable(false);
	}

	public void setRaised()
	{
		// Each call adds another listener, so it should be called once per button.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				setPressed();
				setRaised(false);
			}
			public void mouseEntered(MouseEvent e){
				setRaised(true);
			}
			public void mouseExited(MouseEvent e){
				setRaised(false);
			}
			public void mousePressed(MouseEvent e){
				setPressed();
			}			
		});
	}

	public void setRaised(boolean rollover){
		if(rollover){
			setContentAreaFilled(true);
		}else{
			setBorder(createRolloverBorder());
			setContentAreaFilled(false);
		}
	}

	/**
	 * Swaps the icon between the on and off images without changing the border.
	 */
	public void setRollover(boolean pushed)
	{
		if(pushed) setIcon(on);
		else setIcon(off);
	}

	/**
	 * Overrides Component.setSize(Dimension) to set only the preferred size, leaving the actual
	 * bounds to the layout manager.
	 */
	public void setSize(Dimension dim){
		setPreferredSize(dim);
	}
}
