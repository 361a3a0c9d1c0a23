package TAD;

import javax.swing.ImageIcon;

//===========SubClass: ComboLabel==================================
/**
 * Text and icons of a combo box item
 */
//   *****************************************************************************

public class ComboLabel {
	
	private String text;
	private ImageIcon icon, iconSelected;

	ComboLabel(String text, ImageIcon icon) {
		this.text = text;
		this.icon = icon;
		this.iconSelected = icon;
	}

	/**
	 * Constructor
	 * @param icon : 0 : icon
	 * @param iconSelected : 1 : icon of "selected" item
	 */
	ComboLabel(String text, ImageIcon icon, ImageIcon iconSelected) {
		this.text = text;
		this.icon = icon;
		this.iconSelected = iconSelected;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public ImageIcon getIconSelected() {
		return iconSelected;
	}

	public String getText() {
		return text;
	}
}
