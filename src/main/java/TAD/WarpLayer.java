/*
 * Draws each warp of a textile plot on a transparent panel: a vertical axis with ticks at the
 * variable's range bounds, circular nodes whose area follows frequency, and labels of levels or of
 * the data range. Plot coordinates map to pixels linearly, x = ax + coordinate * bx and y = ay +
 * coordinate * by, so setRegionSize must run before Paint, getNeighbor or setWarpCoordinate give
 * meaningful pixels. All nodes in one paint share a single scale, pixelsPerRoot. getRightWidth
 * uses the same label choice as painting to reserve room beside the last warp.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

/**
 * Warps: axes, nodes and labels of levels and of ranges
 */
@SuppressWarnings("serial")
public class WarpLayer extends JPanel{
    private TRAD env;
    private TextilePlot txp;
    private TextilePlotOptions txpOptions;
    private String font = null;
    private int fontSize = 16;
    private static final double RADIUS = 0.025; // radius of the largest node at 100%, relative to the coordinate range
    private double radiusRatio;
    /**
     * ax, bx, ay and by stay 0 until setRegionSize is called.
     */
    private double ax;
    private double bx;
    private double ay;
    private double by;

    public WarpLayer(TextilePlot txp, TRAD env, boolean isReplot){
        this.env = env;
        this.txp = txp;
        txpOptions = env.getTextilePlotOptions();
        font = env.getWarpLayerFontName();
        setOpaque(false);
        setVisible(true);
    }

    /**
     * node radius = sqrt(frequency) * radiusRatio * coordinate range */
    double getRadiusRatio(){
        // A maximum frequency that is zero, negative, NaN or infinite is replaced by 1, so the
        // square root below stays finite and positive.
        double maxFrequency = txp.getVisualAnalogue().getMaxFrequencyOfNode();
        if(!(maxFrequency > 0) || Double.isInfinite(maxFrequency))
            maxFrequency = 1.0;
        // Example: node ratio 1 and maximum frequency 100 give 0.025 / 10 = 0.0025, so the largest
        // node's radius is sqrt(100) * 0.0025 = 0.025 of the coordinate range.
        radiusRatio = txpOptions.getNodeRatio() * RADIUS / Math.sqrt(maxFrequency);
        return radiusRatio;
    }

    String getFontString(){
        return font;
    }

    /**
     * paint */
    void Paint(Graphics2D g2){
        // The size is read again on every paint, and the tick and label offsets below depend on
        // it.
        fontSize = txpOptions.getLabelFontSize();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(new Font(font, Font.PLAIN, fontSize));

        VisualAnalogue va = txp.getVisualAnalogue();
        double[] range = txp.getParallelCoordinate().getCoordinateRange();
        // The absolute value keeps radii positive even when by is negative. Example: ratio 0.0025,
        // range 0 to 10 and by = -40 give 1 pixel, so a node of frequency 25 has radius 5 pixels.
        double pixelsPerRoot = getRadiusRatio() * (range[1] - range[0]) * Math.abs(by); // radius of a node of frequency 1
        int numberOfWarps = txp.getNumberOfDataVectors();

        for(int i = 0; i < numberOfWarps; i++){
            Warp warp = va.getWarp(i);
            if(warp == null)
                continue;
            double x = ax + txp.getWarpCoordinate(i) * bx;
            if(txpOptions.isAxes())
                drawAxis(g2, warp, x);
            if(txpOptions.isNodes())
                drawNodes(g2, warp, x, pixelsPerRoot);
            // Labels are drawn after the nodes so text lies on top, and they are drawn whether or
            // not nodes are shown.
            drawLabels(g2, warp, x, pixelsPerRoot);
        }
    } //paint

    /**
     * axis from the lowest to the highest node, ranges of the variable as ticks */
    private void drawAxis(Graphics2D g2, Warp warp, double x){
        double[] c = warp.getCoordinate();
        if(c == null || c.length == 0)
            return;
        // The axis spans only the node coordinates, from the lowest to the highest.
        double min = Utility.min(c), max = Utility.max(c);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2.setPaint(txpOptions.getForegroundColor());
        g2.setStroke(new BasicStroke(warp.isSelected() ? 3.0f : 1.0f));
        g2.draw(new Line2D.Double(x, ay + by * min, x, ay + by * max));

        double[][] vr = warp.getVariableRangeCoordinates();
        if(vr == null)
            return;
        // Each tick reaches a third of the font size to either side, 16 / 3 ≈ 5.3 pixels at size
        // 16.
        double tick = fontSize / 3.0;
        for(int j = 0; j < vr.length; j++){
            for(int k = 0; k < 2; k++){
                // Infinite or NaN bounds have no position on the axis and get no tick.
                if(Double.isInfinite(vr[j][k]) || Double.isNaN(vr[j][k]))
                    continue;
                double y = ay + by * vr[j][k];
                g2.draw(new Line2D.Double(x - tick, y, x + tick, y));
            }
        }
    }

    /**
     * circles of area proportional to the frequencies */
    private void drawNodes(Graphics2D g2, Warp warp, double x, double pixelsPerRoot){
        double[] c = warp.getCoordinate();
        double[] f = warp.getFrequency();
        if(c == null || f == null)
            return;
        Color[] colors = warp.getNodeColor();
        g2.setStroke(new BasicStroke(1.0f));
        for(int j = 0; j < c.length && j < f.length; j++){
            // Levels of zero frequency get no circle, just as labels() gives them no label.
            if(f[j] <= 0)
                continue;
            // The radius grows with the square root of the frequency, so the circle's area is
            // proportional to it.
            double r = Math.sqrt(f[j]) * pixelsPerRoot;
            double y = ay + by * c[j];
            Ellipse2D node = new Ellipse2D.Double(x - r, y - r, 2.0 * r, 2.0 * r);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, txpOptions.getNodeAlpha()));
            if(colors != null && j < colors.length && colors[j] != null)
                g2.setPaint(colors[j]);
            else
                g2.setPaint(txpOptions.getNodeColor());
            g2.fill(node);
            // The fill uses the node alpha, and the composite is then reset so that the gray
            // outline is opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            g2.setPaint(Color.gray);
            g2.draw(node);
        }
    }

    /**
     * levels beside their nodes, or the data range beside the ends of a numeric axis */
    private void drawLabels(Graphics2D g2, Warp warp, double x, double pixelsPerRoot){
        String[] labels = labels(warp);
        double[] c = labelCoordinates(warp);
        if(labels == null || c == null)
            return;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2.setPaint(txpOptions.getForegroundColor());
        double[] f = warp.getFrequency();
        // Only level labels are pushed past their node's radius; data-range labels sit next to the
        // axis.
        boolean levels = warp.getLabelsOfLevels(env.getLanguageNumber()) != null;
        for(int j = 0; j < labels.length && j < c.length; j++){
            if(labels[j] == null)
                continue;
            double r = 0;
            if(levels && txpOptions.isNodes() && f != null && j < f.length)
                r = Math.sqrt(f[j]) * pixelsPerRoot;
            // The x offset r + fontSize / 3 keeps the text clear of the circle's edge, and the y
            // offset lowers the baseline so the text sits roughly centered on the coordinate.
            g2.drawString(labels[j], (float)(x + r + fontSize / 3.0), (float)(ay + by * c[j] + fontSize / 3.0));
        }
    }

    /**
     * @return labels of the active levels (null for the others), or of the data range when shown */
    private String[] labels(Warp warp){
        String[] code = warp.getLabelsOfLevels(env.getLanguageNumber());
        if(code != null){
            String[] labels = new String[code.length];
            double[] f = warp.getFrequency();
            for(int j = 0; j < code.length; j++)
                if(f != null && j < f.length && f[j] > 0)
                    labels[j] = code[j];
            // Entries for zero-frequency levels stay null, and drawLabels and getRightWidth skip
            // them.
            return labels;
        }
        if(!txpOptions.isVariableRangeLabel())
            return null;
        String[] rangeLabels = warp.getDataRangeLabels();
        double[] c = warp.getDataRangeCoordinates();
        if(rangeLabels == null || c == null)
            return null;
        // When the data range has a single coordinate, only the first label is kept.
        if(c.length == 1)
            return new String[]{rangeLabels[0]};
        return rangeLabels;
    }

    /**
     * The choice between levels and data range matches labels(), so labels and coordinates pair by
     * index.
     */
    private double[] labelCoordinates(Warp warp){
        if(warp.getLabelsOfLevels(env.getLanguageNumber()) != null)
            return warp.getCoordinate();
        return warp.getDataRangeCoordinates();
    }

    /**
     * pixels needed on the left of the first warp */
    public double getLeftWidth(){
        return txpOptions.getLabelFontSize();
    }

    /**
     * pixels needed on the right of the last warp by its labels */
    public double getRightWidth(){
        int n = txp.getNumberOfDataVectors();
        if(n == 0 || txp.getVisualAnalogue() == null)
            return 0;
        Warp warp = txp.getVisualAnalogue().getWarp(n - 1);
        if(warp == null)
            return 0;
        int size = txpOptions.getLabelFontSize();
        FontMetrics fm = getFontMetrics(new Font(font, Font.PLAIN, size));
        double width = 0;
        String[] labels = labels(warp);
        if(labels != null)
            for(int j = 0; j < labels.length; j++)
                if(labels[j] != null)
                    width = Math.max(width, fm.stringWidth(labels[j]));
        // The result adds the label gap and one more font size as margin. Example: a widest label
        // of 60 pixels at size 16 gives 60 + 5.33 + 16 ≈ 81.3.
        return width + size / 3.0 + size;
    }

    /**
     * @param pixelX x in pixels
     * @return display index of the warp at pixelX, -1 when none */
    int getNeighbor(int pixelX){
        int nearest = -1;
        // Only warps within 3 * epsilon pixels qualify; because the test is <=, a later warp at an
        // equal distance replaces an earlier one.
        double distance = 3 * env.epsilon;
        for(int i = 0; i < txp.getNumberOfDataVectors(); i++){
            double d = Math.abs(ax + txp.getWarpCoordinate(i) * bx - pixelX);
            if(d <= distance){
                distance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * moves the w-th warp (display index) to pixelX */
    void setWarpCoordinate(int w, int pixelX){
        // Inverts the x mapping; when bx is 0 the double division gives an infinite or NaN
        // coordinate.
        txp.setWarpCoordinate(w, (pixelX - ax) / bx);
    }

    /**
     * Stores the mapping from plot coordinates to pixels that every drawing and hit test in this
     * class uses.
     */
    void setRegionSize(double ax, double bx, double ay, double by){
        this.ax = ax;
        this.bx = bx;
        this.ay = ay;
        this.by = by;
    }
}
