/*
 * Draws a bold title centred in a transparent panel, plus a small icon in the top-left corner
 * chosen from the plot mode and colour options. Each paint recomputes the title's width and
 * position from the option font size and the panel size, so getTitleX and getTitleW return values
 * from the latest paint (zero before the first one). setTitle only stores the text, which appears
 * at the next repaint.
 */
package TAD;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

/**
 *　TRADのタイトル(title)を表示するパネル．
 */
class TitleRegion extends JPanel {

  private String title;
  private int titleX, titleY, titleH, titleW;
  private TRAD env;
  private Images images;
  private TextilePlotOptions txpOptions;

  TitleRegion(String title, TRAD env) {
    this.env = env;
    // Non-opaque, so super.paintComponent does not fill the background and whatever is behind the
    // panel shows through.
    setOpaque(false);
    this.title = title;
    images = env.images;
    txpOptions = env.getTextilePlotOptions();
  }

  public String getTitleString() {
    return title;
  }

  public int getTitleX() {
    return titleX;
  }

  public int getTitleW() {
    return titleW;
  }


  public void setTitle(String title) {
    this.title = title; 
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    //パネルのタイトルを表示
    g.setColor(txpOptions.getTitleColor());
    Graphics2D g2D = (Graphics2D)g;
    int fontSize = env.getTextilePlotOptions().getFontSize();
    g2D.setFont( new Font(env.getTitleRegionFontName(), Font.BOLD, (int)(1.1*fontSize)));
    g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    titleW = g2D.getFontMetrics().stringWidth(title);
    // The height uses the base font size, not the 1.1x bold font's metrics.
    titleH = fontSize;
    // Centring example: width 200 and text width 60 give x = 70; height 40 and size 12 put the
    // baseline at 26.
    titleX = getWidth()/2 - titleW/2;
    titleY = getHeight()/2 + titleH/2;
    g2D.drawString(title, titleX, titleY);

    //タイトルの横に表示する画像(現在のplotModeを表す)の表示
		Image image = null;
		// Black-and-white takes precedence over a dark background in every branch below.
		boolean bwOnly = env.getTextilePlotOptions().bwOnly;    
    // A plot mode matching none of the five branches leaves image null, so no icon is drawn.
    if (txpOptions.plotMode == txpOptions.TEXTILEPLOT ) {
      if (bwOnly) 
				image = images.TextilePlotBw;
			else if (txpOptions.isDarkBackground()){
				image = images.TextilePlotR;
			}
      else 
				image = images.TextilePlot;
    } else if (txpOptions.plotMode == txpOptions.sTEXTILEPLOT ) {
      if (bwOnly) 
				image = images.sTextilePlotBw;
			else if (txpOptions.isDarkBackground()){
				image = images.sTextilePlotR;
			}
      else 
				image = images.sTextilePlot;
    } else if (txpOptions.plotMode == txpOptions.NORMALISE) {
      if (bwOnly) 
				image = images.normaliseBw;
			else if (txpOptions.isDarkBackground()){
				image = images.normaliseR;
			}
      else 
				image = images.normalise;
    } else if (txpOptions.plotMode == txpOptions.ASIS) {
      if (bwOnly) {
				image = images.asisBw;
			}
      else if (txpOptions.isDarkBackground()){
				image = images.asisR;
			}
      else 
				image = images.asis;
    } else if (txpOptions.plotMode == txpOptions.GIVEN) {
      if (bwOnly) 
				image = images.givenBw;
			else if (txpOptions.isDarkBackground()){
				image = images.givenR;
						}else 
				image = images.given;
		}

		//実際の表示.
		//表示位置は，	左上=(2, 2)
    if (image != null){
      // Identity scale translated by (2, 2) draws the icon at its natural size.
      g2D.drawImage(image, new AffineTransform(1.f,0,0,1.f, 2, 2), null);       
		}
  }
}
