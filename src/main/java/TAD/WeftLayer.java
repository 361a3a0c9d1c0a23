/*
 * Draws weft line segments between neighbouring warp positions on a transparent Swing panel, and
 * draws a rotated target-object label. The constructor takes per-segment coordinate pairs and
 * widths plus the TextilePlot's lint frequency range, and setRegionSize must supply offsets and
 * scales before drawing, since every segment is mapped as ax + x*bx and ay + by*y. Each Paint call
 * first re-reads stroke options from env's TextilePlotOptions, then for each warp gap draws the
 * uncoloured segments before the coloured ones so colour ends up on top.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class WeftLayer extends JPanel{
    private TRAD env;
    private boolean debug = false;
    /**
     * Multiplier from lint width to stroke width; recomputed by getParam on each Paint.
     */
    private double weftRatio = 1.0;
    private int minWeftWidth = 1;
    /**
     * When true, widths are shifted so the lowest frequency maps to minWeftWidth.
     */
    boolean minWeft = true;
    /**
     * Fraction of the widest scaled weft below which a segment is not drawn.
     */
    private double cutback = 0.0d;
    private int fontSize = 16;
    /**
     * Per-segment colours indexed like coordinates; an entry whose RGB bits are all zero is
     * treated as uncoloured.
     */
    private Color[][] weftColors;
    private Color weftColor = Color.lightGray;
    /**
     * Set during Paint to whether weftColors was present; reported by isColored.
     */
    boolean color = false;
    private String font = null;
    /**
     * coordinates[i][j] holds the start and end y of segment j between warp i and warp i+1.
     */
    private double[][][] coordinates;
    private int numberOfLines;
    private double[][] lintWidth;
    private double ax;
    private double bx;
    private double ay;
    private double by;
    private TextilePlot txp;
    double maxFrequencyOfWeft;
    double minFrequencyOfWeft;

    /**
     * コンストラクター */
    WeftLayer(TRAD env){
        this.env = env;
        setOpaque(false);
        setVisible(true);
    }

    WeftLayer(double[][][] coordinates, double[][] lintWidth, int numberOfLines, TextilePlot txp, TRAD env){
        this.env = env;
        this.coordinates = coordinates;
        this.numberOfLines = numberOfLines;
        this.lintWidth = lintWidth;
        setOpaque(false);
        setVisible(true);

        this.txp = txp;
        maxFrequencyOfWeft = this.txp.getVisualAnalogue().getMaxFrequencyOfLint();
        minFrequencyOfWeft = this.txp.getVisualAnalogue().getMinFrequencyOfLint();

        font = env.getWeftLayerFontName();
    }


    /**
     * parameter */
    private void getParam(){
      minWeftWidth = env.getTextilePlotOptions().getMinWeftWidth();
      cutback = env.getTextilePlotOptions().getCutback();
      minWeft = env.getTextilePlotOptions().getMinmumWeftEnhancement();
      fontSize = env.getTextilePlotOptions().getFontSize();
      // Caps the effective maximum at 20: with option ratio 1.0 and maximum frequency 40 the ratio
      // becomes 1.0 * 20/40 = 0.5, while a maximum of 20 or less leaves the option unchanged; a
      // maximum of 0 gives NaN, and then the width test in draw never passes.
      weftRatio = env.getTextilePlotOptions().getWeftRatio() * (Math.min(maxFrequencyOfWeft, 20) / (double)maxFrequencyOfWeft) ;
    }

    int getFontSize(){
        return fontSize;
    }


    /**
     * paint */
    public void Paint(Graphics g) {
        // Capitalised, so it is a separate method from JPanel.paint and runs only when called
        // directly.
        Paint(g, false);
    }

    public void Paint(Graphics g, boolean emphasize) {
        //parameter
        getParam();

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)env.getTextilePlotOptions().getWeftAlpha()));
        // emphasize forces drawing even when the weft layer option is off.
        if(txp.getOptions().isWeftLayer() | emphasize ){
            // Without a colour table every segment is drawn in the single weftColor.
            if(weftColors == null){
                color = false;
                g2.setPaint(weftColor);
            }else
                color = true;
            for(int i = 0; i < coordinates.length; i++){
                // Gaps with no segment array are skipped.
                if(coordinates[i] == null )
                    continue;
                // uncolored wefts first; colored ones are drawn on top below
                for(int j = 0; j < coordinates[i].length; j++){
                    if(color){
                        // Masks off alpha so only RGB is tested: opaque black 0xFF000000 &
                        // 0x00FFFFFF = 0, so black entries are drawn in weftColor in this pass and
                        // all others wait for the second pass.
                        if((weftColors[i][j].getRGB() & 0x00ffffff)  == 0){
                            g2.setPaint(weftColor);
                        }else
                            continue;
                    }
                    draw(g2, i, j);
                }
                if(color){

                    // Second pass paints the remaining segments in their own colours after the
                    // default-coloured ones, so they overlay them.
                    for(int j = 0; j < coordinates[i].length; j++){
                        Color cl = weftColors[i][j];
                        if((cl.getRGB() & 0x00ffffff)  == 0){
                            continue;
                        }
                        g2.setPaint(cl);
                        draw(g2, i, j);
                    }
                }


            } //i弦ループ
        } //isWeftLayer
    } //paint


    /**
     * draw */
    private void draw(Graphics2D g2, int i, int j){
        BasicStroke bs;
        double lint;
        double alpha = 0d;
        /* create a stroke */
        if(minWeft)
            lint = ((float)lintWidth[i][j] - minFrequencyOfWeft) * (float)weftRatio + (float)minWeftWidth ;
        else
            lint = (float)lintWidth[i][j] * (float)weftRatio ;
        // Example: cutback 0.1, maximum 40, ratio 0.5 gives a threshold of 2.0, so narrower
        // segments are skipped; cutback 0 keeps every non-negative width.
        if(lint >= cutback  * (double)maxFrequencyOfWeft * weftRatio  ){
            // Cap 1 and join 1 are BasicStroke.CAP_ROUND and JOIN_ROUND.
            bs = new BasicStroke((float)lint, 1, 1);
            g2.setStroke(bs);

            /* draw a weft */
            g2.draw(new Line2D.Double (ax+ txp.getWarpCoordinate(i) * bx, ay + by * coordinates[i][j][0], ax + txp.getWarpCoordinate(i+1) * bx,  ay + by * coordinates[i][j][1] ));
        }
    }


   public void paintTarget(Graphics g) {
      // Reads the font size itself, because getParam runs only inside Paint.
      fontSize = env.getTextilePlotOptions().getFontSize();
      if(! txp.getOptions().isTarget())
          return;
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setFont(new Font(font, Font.BOLD, fontSize ));
      g2.setPaint(env.getTextilePlotOptions().getTargetObjectColor()); //目的語の色を指定
      env.langs.getLanguageNumber();
      // Draws an empty label when there is no relation.
      String targetObject = "";
      if(txp.getRelation() != null)
        targetObject = txp.getRelation().getTargetObject();

      // Rotates -90 degrees about the text's start point so it reads bottom to top, centred
      // vertically: height 400 and text width 100 put the start at y 250.
      g2.rotate(-Math.PI/2 , fontSize + 4,  (int)(getHeight()/2 + g2.getFontMetrics().stringWidth(targetObject)/2 ) );
      g2.drawString(targetObject, fontSize + 4, (int)(getHeight()/2 + g2.getFontMetrics().stringWidth(targetObject)/2  ) );
      // Undoes the rotation so later drawing on the same Graphics is not turned.
      g2.rotate(Math.PI/2, fontSize + 4,  (int)(getHeight()/2 + g2.getFontMetrics().stringWidth(targetObject)/2 ) );
  }


   public boolean isColored(){
      return color;
    }
  /**
   * Stored as given; it must match the shape of coordinates.
   */
  public void setWeftColors(Color[][] cl){
      weftColors = cl;
  }

  public Color[][] getWeftColors(){
    return weftColors;
  }

  public void setWeftColor(Color cl){
    weftColor = cl;
  }
  void setRegionSize(double ax, double bx, double ay, double by){
      this.ax = ax;
      this.bx = bx;
      this.ay = ay;
      this.by = by;
  }

  /**
   * Holds only until the next Paint, whose getParam re-reads this and cutback from the options.
   */
  public void setMinWidth(int minWidth){
    this.minWeftWidth = minWidth;
  }
  public void setCutback(double cutback){
    this.cutback = cutback;
  }

  // Color
  public Color aColor(Color bgColor, int alpha){
    return new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), alpha);
  }



}
