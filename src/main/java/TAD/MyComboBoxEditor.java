/*
 * Uses an ImagePanel as a combo box editor, forwarding listener and select-all calls to it and
 * reporting its text as the current item.
 */
package TAD;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;

class MyComboBoxEditor implements ComboBoxEditor {
	ImagePanel	panel;
	public MyComboBoxEditor(ImagePanel _panel){
		panel = _panel;
	}
	public void addActionListener(ActionListener l) {
		panel.addActionListener(l);
	}

	public Component getEditorComponent() {
		return panel;
	}

	public Object getItem() {
		return panel.getText();
	}

	public void removeActionListener(ActionListener l) {
		panel.removeActionListener(l);
	}

	public void selectAll() {
		panel.selectAll();
	}

	/**
	 * A value of the same class as the panel's text sets only the text. Any other value is cast to
	 * ComboLabel and supplies both the text and the icon.
	 */
	public void setItem(Object obj) {
		if(obj.getClass().equals(panel.getText().getClass()) ){
			panel.setText((String)obj);
		}else{
			ComboLabel cl= (ComboLabel)obj;
			panel.setText(cl.getText());
			panel.setIcon(cl.getIcon());
		}
	}
}
