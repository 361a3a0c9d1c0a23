/*
 * Draws each combo list entry as a left-padded label on a white background. The text and icon come
 * from the ComboLabel value, using its selected icon when the entry is selected.
 */
package TAD;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

class MyCellRenderer extends JLabel
                          implements ListCellRenderer {
    Font font;
        MyCellRenderer(){
                setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
                // Every value must be a ComboLabel; any other type throws ClassCastException.
                ComboLabel cl = (ComboLabel)value;

                setIconTextGap(4);
                setBorder(new EmptyBorder(0,3,0,0));

                // The background stays white even when the entry is selected, so selection shows
                // only through the alternate icon.
                setBackground(Color.white);

                if (isSelected) {
                        setIcon(cl.getIconSelected());
                        setText(cl.getText());
                }
		// 選択されていないセルの場合
                else {
                        setIcon(cl.getIcon());
                        setText(cl.getText());
	        }
            return this;
        }
}
