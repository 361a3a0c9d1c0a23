/*
 * A white panel that puts an icon label and a transparent text field in one GridBag row, where
 * only the field takes extra width. Its border is painted as a horizontal progress bar built from
 * six images, left and right 2-pixel caps plus a stretched middle, each in an on and an off form,
 * chosen by the current value. Because the field is transparent, the text shows on top of a bar
 * that fills from left to right. Text, selection and action-listener methods pass straight through
 * to the supplied field, and setValue is the one way to change the bar.
 */
package TAD;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ImagePanel extends JPanel { 
    
    JLabel imageIconLabel; 
    JTextField textField;
    MyProgressBar pbar;
    ImageIcon barOn, barOff, barRightOn, barLeftOn, barLeftOff, barRightOff;

    /**
     * Only end - start enters the width computation; value is not offset by start.
     */
    int start = 0;
    int end = 100;
    int value;

    public ImagePanel(ImageIcon image, JTextField textfield) { 
	setLayout(new GridBagLayout()); //このパネルもGridBag
	GridBagConstraints c;
	c = new GridBagConstraints();
	setBackground(Color.white);

	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(0,2,0,1);
	// Weight 0 keeps the label at its icon width; the field added below has weight 1 and absorbs
	// all resizing.
	c.gridx = 0; c.gridy = 0; c.weightx = 0;
	imageIconLabel = new JLabel(image);
	imageIconLabel.setBorder(new EmptyBorder(0,0,0,0));
	imageIconLabel.setOpaque(false);
	textField = textfield;
	textField.setColumns(45);
	textField.setBorder(new EmptyBorder(2,1,1,1));

	add(imageIconLabel, c);
	
	textField.setOpaque(false); //Transparent, then paintBorder works fine.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridx = 1; c.gridy = 0; c.weightx = 1;
	add(textField, c);

	// These are relative paths, so ImageIcon resolves them against the current working directory.
	barOn = new ImageIcon("icons/barOn.png");
	barOff = new ImageIcon("icons/barOff.png");
	barLeftOn = new ImageIcon("icons/barLeftOn.png");
	barLeftOff = new ImageIcon("icons/barLeftOff.png");
	barRightOn = new ImageIcon("icons/barRightOn.png");
	barRightOff = new ImageIcon("icons/barRightOff.png");
    }
    
    public void addActionListener(ActionListener listener) {
	textField.addActionListener(listener);
    }
    
    public String getText() {
	return textField.getText();
    }
    
    @Override
    public void paintBorder(Graphics g) {
	Graphics2D g2 = (Graphics2D) g;
	g2.setColor(Color.cyan);
	// At 0 every piece is drawn off and at 100 every piece on; in between, the left cap is on, the
	// right cap off, and the middle is split.
	if (value == 0) {
	    g2.drawImage(barLeftOff.getImage(), 0, 0, 2, getHeight(), this);
	    g2.drawImage(barRightOff.getImage(), getWidth()-2, 0, 2, getHeight(), this);
	    g2.drawImage(barOff.getImage(), 2, 0, getWidth()-2-2, getHeight(), this);
	} else if (value == 100) {
	    g2.drawImage(barLeftOn.getImage(), 0, 0, 2, getHeight(), this);
	    g2.drawImage(barRightOn.getImage(), getWidth()-2, 0, 2, getHeight(), this);
	    g2.drawImage(barOn.getImage(), 2, 0, getWidth()-2-2, getHeight(), this);
	} else {
	    g2.drawImage(barLeftOn.getImage(), 0, 0, 2, getHeight(), this);
	    g2.drawImage(barRightOff.getImage(), getWidth()-2, 0, 2, getHeight(), this);
	    // The inner width, panel width minus both caps, is scaled by value over end - start; a
	    // 204-pixel panel at 25 gives 200*25/100 = 50 pixels on, then 150 off starting at x = 52.
	    int width = (getWidth()-2-2)*value/(end-start);
	    g2.drawImage(barOn.getImage(), 2, 0, width, getHeight(), this);
	    g2.drawImage(barOff.getImage(), 2+width, 0, getWidth()-width-2-2, getHeight(), this);
	}
    }

    public void removeActionListener(ActionListener listener) {
	textField.removeActionListener(listener);
    }
    
    public void selectAll() {
	textField.selectAll();
    }
    
    public void setIcon(Icon newIcon) {
	imageIconLabel.setIcon(newIcon);
	// Repaint so the label shows the new icon at once.
	repaint();
    }
    
    public void setString(String s) {
	textField.setText(s);
    }
    
    public void setStringPainted(boolean b) {
    }
    
    public void setText(String s) {
	textField.setText(s);
    }

    /**
     * setValue never calls repaint itself; hiding and then showing the panel makes Swing repaint
     * it, so paintBorder draws the new value.
     */
    public void setValue(int n) {
        setVisible(false);
        value = n;
        setVisible(true);
    }

    public int getValue() {
	return value;
     }

}
