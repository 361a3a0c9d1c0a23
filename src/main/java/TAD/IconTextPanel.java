/*
 * A transparent panel that paints an icon at its top left and, beside it, a line of text with a
 * light-gray drop shadow.
 */
package TAD;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

//--------------------------------------------------------------------
class IconTextPanel extends JPanel {
    private String text;
    private ImageIcon icon;
    private int fontSize = 10;
    private String font = "Verdana";
    private Color color = Color.WHITE;
    
    IconTextPanel(ImageIcon icon, String text, Color color, int fontSize){
        this.fontSize = fontSize;
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.setOpaque(false);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(icon.getImage(), 2, 1, icon.getIconWidth(), icon.getIconHeight(), this);
        g2.setFont(new Font(font,Font.PLAIN, fontSize));
        g2.setPaint(Color.LIGHT_GRAY);
        // Text starts 8 pixels right of the icon. The gray copy is drawn first with its baseline
        // at fontSize+2, and the colored copy is drawn over it at fontSize, which gives a shadow 2
        // pixels below.
        g2.drawString(text, icon.getIconWidth()+8, fontSize+2);
        g2.setPaint(color);
        g2.drawString(text, icon.getIconWidth()+8, fontSize);
    }
}
