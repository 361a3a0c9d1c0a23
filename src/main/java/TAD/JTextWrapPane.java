/*
 * A JTextPane subclass whose width never falls below its parent's or its own preferred width. It
 * pads text with a border rebuilt from insets on each layout, paints with antialiasing, and marks
 * ranges green in styledDoc, the separate document returned by getMyStyle.
 */
package TAD;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JTextWrapPane extends JTextPane {
    public boolean wrapState = false;
    /**
     * Left and top padding of 10 pixels; doLayout reads it, so a value from setInsets shows at the
     * next layout.
     */
    Insets	insets = new Insets(10,10,0,0);
    DefaultStyledDocument styledDoc = new DefaultStyledDocument();
    SimpleAttributeSet searchAttr = new SimpleAttributeSet();
    SimpleAttributeSet normalAttr = new SimpleAttributeSet();
    public JTextWrapPane() {
        StyleConstants.setBackground(searchAttr, new Color(0, 255, 0));
        StyleConstants.setBackground(normalAttr, Color.WHITE);
    }

    public JTextWrapPane(StyledDocument styled){
        super(styled);
        StyleConstants.setBackground(searchAttr, new Color(0, 255, 0));
        StyleConstants.setBackground(normalAttr, Color.WHITE);
    }

    public void setLineWrap(boolean mode){
	return;
    }

    public DefaultStyledDocument getMyStyle(){
	return styledDoc;
    }
    
    /**
     * True while the preferred width fits the parent, so a viewport stretches the pane; once
     * wider, it scrolls horizontally instead.
     */
    public boolean getScrollableTracksViewportWidth() {

        Component p = getParent();
	ComponentUI ui = getUI();
        return p != null ? (ui.getPreferredSize(this).width <= p.getSize().width) : true;
    }
    public boolean getLineWrap(boolean mode){
	return wrapState;
    }
    public void doLayout(){
	setBorder(new EmptyBorder(insets));
	super.doLayout();
    }
    public void setInsets(Insets insets){
	this.insets = insets;
    }
    /**
     * Requires a parent: a request of 300 by 50 under a parent 400 wide becomes 400 by 50.
     */
    public void setSize(Dimension d){

	Dimension parentSize = getParent().getSize();
	if(d.width < parentSize.width){
	    super.setSize(parentSize.width, d.height);
	}else{
	    super.setSize(d);
	}
    }

    public void setBounds(int x, int y, int width, int height){
	super.setBounds(x, y, Math.max(getPreferredSize().width, width), height);
    }
    // antialias描画を施す。
    public void paintComponent(Graphics g){
	if(g == null){
	    return;
	}else{
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
	    super.paintComponent(g2);
	}
    }

    public void select(int a, int z){

	// Empty or reversed ranges, and those ending at or past the document length, change nothing.
	if(z <= a || z >= styledDoc.getLength()){
	    return;
	}
	setCaretPosition(z);
	styledDoc.setCharacterAttributes(a, z - a, searchAttr, false);


    }
    public void select0(int a, int z){

	if(z <= a || z >= styledDoc.getLength()){
	    return;
	}
	styledDoc.setCharacterAttributes(a, z - a, searchAttr, false);


    }
    public void clearAllCharacterAttributes(){

 	// Merges a white background over all of styledDoc, keeping other attributes.
 	styledDoc.setCharacterAttributes(0, styledDoc.getLength(), normalAttr, false);
    }

}
