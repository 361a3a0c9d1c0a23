/*
 * Image-only button that strips its margin, border and content fill, sizes itself to the off icon
 * and shows that icon normally. setOnIcon supplies the rollover icon. The pressed image is only
 * stored, and it is shown when setPressed() is called.
 */
package TAD;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/** Button that shows images as its icons. 
*/

public class MyButton extends JButton{
	private ImageIcon on, off, pressed, disabled;
	
	public MyButton(){
	}
	/**
	 * One image serves as the icon for every state.
	 */
	public MyButton( ImageIcon _on){
		on  = _on;
		off = _on;
		pressed = _on;
		disabled = _on;
		setDisabledIcon(disabled);
		init2();
	}
	public MyButton( ImageIcon _on, ImageIcon _off, ImageIcon _pressed){
		pressed = _pressed;
		disabled = _off;
		setDisabledIcon(disabled);
		on = _on;
		off = _off;
		pressed = _pressed;
		init2();
	}
	public MyButton(ImageIcon _on, ImageIcon _off, ImageIcon _disabled, ImageIcon _pressed){
		disabled = _disabled;
		setDisabledIcon(disabled);
		on  = _on;
		off = _off;
		pressed = _pressed;
		init();
	}


	 /**
	  * The preferred size is taken from the off icon's width and height, so off must be set first.
	  */
	 public void init(){
		setIcon(off);
		getInsets(new Insets(0,0,0,0));

		setMargin(new Insets(0,0,0,0));

		setBorder( BorderFactory.createEmptyBorder(0,0,0,0) );
        setPreferredSize(new Dimension(off.getIconWidth(), off.getIconHeight()));
        this.setContentAreaFilled(false);
        this.setFocusable(false);
		this.setRolloverEnabled(true);
		setBorder(BorderFactory.createEmptyBorder());
	}
	 public void init2(){
		if(off != null){
			setIcon(off);
		}
		 
		getInsets(new Insets(0,0,0,0));

		setMargin(new Insets(0,0,0,0));

		setBorder( BorderFactory.createEmptyBorder(0,0,0,0) );
        setPreferredSize(new Dimension(off.getIconWidth(), off.getIconHeight()));
        this.setContentAreaFilled(false);
        this.setFocusable(false);
		this.setRolloverEnabled(true);
		setBorder(BorderFactory.createEmptyBorder());

	}

	public void setOffIcon(ImageIcon _off){
		 super.setIcon(_off);
		 this.off = _off;
	}

	/**
	 * The on image becomes the rollover icon, shown while the pointer is over the button.
	 */
	public void setOnIcon(ImageIcon _on){
		 super.setRolloverIcon(_on);
		 this.on = _on;
	}

	/**
	 * Takes an ImageIcon, so it does not replace Swing's pressed icon; it only stores the image
	 * for setPressed().
	 */
	public void setPressedIcon(ImageIcon _pressed){
		this.pressed = _pressed;
	}

	public void setPressed(){
		setIcon(pressed);
	}
	/**
	 * Only stores the field; the disabled icon Swing shows stays the one set in the constructor.
	 */
	public void setDisalbedIcon(ImageIcon _disabled){
		this.disabled = _disabled;
	}


	public void setAllIcon(ImageIcon _icon){
		this.setOnIcon(_icon);
		this.setOffIcon(_icon);
		this.setPressedIcon(_icon);
		this.setDisalbedIcon(_icon);
	}
}
