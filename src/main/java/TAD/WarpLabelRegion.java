/*
 * Draws the rotated x-axis labels for the warps of a TextilePlot in a transparent panel whose
 * height fits the widest label. The constructor resets the window to the identity range, reads the
 * font name and computes the height, so getLeftWidth, getRightWidth and getWarpLabelRegionHeight
 * are valid right after construction. Each paint maps warp coordinates to pixels through the
 * plot's ax/bx scaling, adjusted by the window range, and draws each label turned a quarter turn
 * counter-clockwise. While any warp is selected, a 300 ms timer keeps repainting so that selected
 * labels blink.
 */
package TAD;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;


@SuppressWarnings("serial")
public class WarpLabelRegion extends JPanel{

    private TRAD env;
    private int[] orderOfWarps; //x軸ラベルの順番
    private TextilePlot txp;

    private double height;
    private double leftWidth, rightWidth;
    private String fontName;

    /**
     * Window range: wax and wbx shift and scale the x coordinates, and way and wby shift and scale
     * the y margins. The no-argument setWindowSize sets them to 0, 1, 0, 1, which leaves the plot
     * mapping unchanged.
     */
    double wax;
    double wbx;
    double way;
    double wby;

    /**
     * Vertical offset in pixels applied to the Graphics before any label is drawn; it is set from
     * outside through setTranslate.
     */
    private int translate = 0;
    /**
     * Counts paints since blinking last stopped; on every third value the selected labels are
     * hidden.
     */
    int count = 0;
    Timer timer;


    WarpLabelRegion(TextilePlot txp, TRAD env){
        this.env = env;
        this.txp = txp;
        setOpaque(false);
        timer = new Timer(300, taskPerformer);
        setWindowSize();
        this.orderOfWarps = this.txp.getOrderOfWarps();
        this.fontName = env.getWarpLabelRegionFontName();
        setHeight();
    }


    /**
     * Only repaints; the blinking itself comes from count advancing in paintComponent.
     */
    ActionListener taskPerformer = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            repaint();
        }
    };

    public double getLeftWidth(){
        return leftWidth;
    }

    public double getRightWidth(){
        return rightWidth;
    }

    public double getWarpLabelRegionHeight(){
        return height;
    }

    public void setTranslate(int y){
        this.translate = y;
    }

    /* *
     * flying label
     * (selected labels blink while the timer runs)
     * */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        int numberOfDataVectors;
        this.getSize();
        Warp warp1;

        // The timer runs only while some warp is selected. When it stops, count goes back to 0, so
        // the next blink cycle starts from 1.
        if(isSelected())
            timer.start();
        else if(timer.isRunning()){
            timer.stop();
            count = 0;
        }
        count++;

        // Labels may be WarpLabelMaxRatio times the plot panel height long; drawLabel shifts
        // longer ones upward.
        int maxHeight = (int)(( env.txpPanel.getHeight()  ) * env.WarpLabelMaxRatio);


        /** labels */
        String warplabel, unit;

        g2.translate(0, translate);

        int fontSize = (int)env.getTextilePlotOptions().getFontSize() ;
        // The font shrinks by maxHeight/height but never grows, and never drops below 8 times
        // env.expand. For example, size 12 with maxHeight 100 and height 200 gives 6, which is
        // raised to 8 when expand is 1.
        double ww = (double)maxHeight/(double)height;
        if( ww > 1.0)
            ww = 1.0;
        fontSize *= ww;
        if(  (float)fontSize / env.expand < 8.0){
            fontSize = (int)(8.0 * env.expand);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(new Font(fontName, Font.PLAIN, fontSize));

        numberOfDataVectors = txp.getNumberOfDataVectors();

        // Plot margins are converted into the window's y range before setXY recomputes the plot
        // scaling for this panel's size.
        double bmargin = (double)(txp.getPlotBottomMargin() - way)/wby ;
        double upmargin = (double)(txp.getPlotTopMargin() - way)/wby ;

        txp.setXY(getSize(), bmargin, upmargin);
        // Combines the plot mapping with the window, so pixel x = ax + bx*(val - wax)/wbx. With
        // wax 0 and wbx 1, labels line up with the plot's own x mapping.
        double wcax = txp.ax - wax * txp.bx / wbx;
        double wcbx = txp.bx / wbx;
        double wcay = txp.ay - way * txp.by / wby;
        double wcby = txp.by / wby;


        for(int i = 0; i < numberOfDataVectors; i++){

            warp1 = txp.getVisualAnalogue().getWarp(i);
            // A missing warp ends painting, so no later label is drawn either.
            if (warp1 == null)
                return;
            String uformat = "";

            if(env.getTextilePlotOptions().longname){
                warplabel = txp.getWarpLabel(i);
                unit = txp.getWarpUnit(i);
                // A unit that is empty, a half-width space or a full-width space is left off.
                // Otherwise the unit goes after the name when the ufix is "postfix", and before it
                // in any other case.
                if( unit != null && !unit.equals("") & !unit.equals(" ") & !unit.equals("　")){
                    if(txp.getWarpUfix(i).equals("postfix"))
                        warplabel = warplabel + "(" + unit + ")";
                    else
                        warplabel = "(" + unit + ")" + warplabel;
                }
            }else
                warplabel = txp.getWarpShortName(i);
            g2.setColor(warp1.getLabelColor());


            // On every third paint a selected label takes the background color, so it briefly
            // vanishes. This is skipped while env.saving is set, so saved images show every label.
            if(warp1.isSelected() & count % 3 == 0 & ! env.saving)
                g2.setColor(getBackground());


            drawLabel(g2, txp.getWarpCoordinate(i), wcbx, wcax, warplabel, fontSize, maxHeight);
        } // end for
    }


    /**
     * Rotates the graphics -90 degrees about (x pixel, label width), draws the string and rotates
     * back, so the label reads bottom to top. A label wider than maxHeight is first moved up by
     * the excess plus a fifth of the font size, and the move is undone afterwards. For example,
     * width 130, maxHeight 100 and font 10 move it up 32 pixels.
     */
    private void drawLabel(Graphics2D g2, double val, double wcb, double wca, String warplabel, int fontSize, int maxHeight){
        double slen, ldiff, lshift;
        slen = (double)g2.getFontMetrics().stringWidth(warplabel);
        ldiff = slen - (double)(maxHeight );
        lshift = (float) (fontSize * 0.2);
        if( ldiff > 0)
            g2.translate(0, -ldiff - lshift );
        g2.rotate(-Math.PI/2 , Math.floor(val * wcb + wca), (double)(slen ));   //ローテーションしていく。
        g2.drawString(warplabel, (float)Math.floor(val * wcb + wca) -  fontSize, (float)(slen + fontSize * 0.2) );
        g2.rotate(Math.PI/2, Math.floor(val * wcb + wca), (double)(slen ));
        if( ldiff > 0.0)
            g2.translate(0, ldiff + lshift );
    }

    /**
     * Keeps the current width and resizes the panel to the label height; the returned value is
     * what getWarpLabelRegionHeight reports later.
     */
    public double setHeight(){
        height = myGetHeight();
        setSize(getWidth(), (int)height);
        return height;
    }

    /**
     * Computes the height this region needs from the widest warp label,
     * and sets the left and right widths from the font size.
     * */
    public double myGetHeight(){
        double strWidth, width;
        strWidth = 0d;
        // A 1x1 off-screen image only supplies a Graphics2D for font metrics, so this works before
        // the panel is shown.
        Graphics2D g2 = (new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).createGraphics();
        // Measures with the unscaled option font size. Only a null or empty unit is left off here,
        // so a label whose unit is a space is measured with that unit.
        g2.setFont(new Font(fontName, Font.PLAIN, (int)txp.getOptions().getFontSize()));
        int numberOfWarps = txp.getNumberOfWarps();
        boolean longname = env.getTextilePlotOptions().longname ;
        for(int i = 0; i < numberOfWarps; i++){
            if(longname){
                if( txp.getWarpUnit(i) == null || txp.getWarpUnit(i).equals("") )
                    width = (double)(g2.getFontMetrics().stringWidth(txp.getWarpLabel(i)));
                else
                    width = (double)(g2.getFontMetrics().stringWidth(txp.getWarpLabel(i) + "(" +  txp.getWarpUnit(i) + ")" ));
            }else{
                width = (double)(g2.getFontMetrics().stringWidth(txp.getWarpShortName(i)));
            }
            strWidth = Math.max(strWidth, width);
        }
        // The height is the widest label plus one font size. For example, font 10 with a widest
        // label of 80 pixels gives 90, a left width of 50 and a right width of 24.
        double regionHeight = (double)(strWidth + (double) txp.getOptions().getFontSize());
        leftWidth = 5 * (double) txp.getOptions().getFontSize();
        rightWidth = 2.4 *  (double) txp.getOptions().getFontSize();
        g2.dispose();
        return regionHeight ;
    }




    public void setWindowSize(){
        wax = 0;
        wbx = 1;
        way = 0;
        wby = 1;
    }

    public void setWindowSize(double wax, double wbx, double way, double wby){
        this.wax = wax;
        this.wbx = wbx;
        this.way = way;
        this.wby = wby;
    }
    /* 表示する範囲を示す*/
    public void setWindowSize(double wax, double wbx){
        this.wax = wax;
        this.wbx =wbx;
    }

    /**
     * Returns true as soon as any warp is selected. A null warp ends the search with false, even
     * if later warps are selected.
     */
    public boolean isSelected(){
        int numberOfDataVectors = txp.getNumberOfDataVectors();
        for(int i = 0; i < numberOfDataVectors; i++){
            Warp warp1 = txp.getVisualAnalogue().getWarp(i);
            if(warp1 == null)
                return false;
            if(warp1.isSelected())
                return true;
        }
        return false;
    }

}
