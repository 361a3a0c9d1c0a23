/*
 * Builds the layout of a textile plot for one VisualAnalogue: evenly spaced x positions for the
 * warps, the display regions (title, warp layer, plot region with its weft layer, missing-value
 * region, dendrogram, warp labels), the plot margins and the weft colors. The full constructor
 * runs these steps in a fixed order. Warp coordinates come first, then the regions, then the
 * margins, then the weft colors. Computing the missing nodes sets the top and bottom margins and
 * radiusRatio, and setPlotMargin later uses radiusRatio for the left and right margins. setXY then
 * turns the margins and region widths into the ax, bx, ay, by factors that map plot coordinates to
 * screen coordinates.
 */
package TAD;

import Dendrogram.DendrogramPanel;

import java.awt.Color;
import java.awt.Dimension;

public class TextilePlot {
    private boolean debug = false;

    private TRAD env;
    private double[] warpCoordinates;
    private TitleRegion titleRegion = null;
    private DendrogramRegion dendrogramRegion = null;
    private DendrogramPanel dp = null;
    private PlotRegion plotRegion = null;
    private MissingRegion missingRegion = null;
    private WarpLabelRegion warpLabelRegion = null;
    private double radiusRatio;
    /**
     * Counts warps that have at least one missing value, not the values themselves;
     * setMissingNodes recounts it each time.
     */
    private int numberOfAllMissingNodes; //instantaneous N of missing values
    /**
     * Holds one node per warp with missing values, in warp order; remove() resets it to an empty
     * array, so later length checks in setMissingRegion do not meet null.
     */
    MissingNode[] missingNodes;           //Missing dot position
    private VisualAnalogue visualAnalogue = null;
    private TextilePlotOptions txpOptions;

    /**
     * Left and right margins are set by setPlotMargin; top and bottom margins are in data y units,
     * set by setMissingNodes and exchanged by swapMargin.
     */
    private double plotLeftMargin;
    private double plotRightMargin;
    private double plotTopMargin;
    private double plotBottomMargin;

    /**
     * Screen mapping factors written only by setXY; ay is chosen so that ay + by × minValue equals
     * 10 plus 1.5 times the font size.
     */
    public double ax;
    public double bx;
    public double ay;
    public double by;

    private int languageNumber = 0;

    public WarpLayer warpLayer;

    /**
     * Drops the regions, panel and coordinates so the plot holds no further references;
     * getNumberOfDataVectors then reports 0.
     */
    public void remove() {
        titleRegion = null;
        plotRegion = null;
        dendrogramRegion = null;
        dp = null;
        missingNodes = new MissingNode[0];
        missingRegion = null;
        warpLabelRegion = null;
        visualAnalogue = null;
        warpCoordinates = null;
    }

    /**
     * Builds no regions and leaves visualAnalogue null, so getRelation, getOrderOfWarps and
     * getParallelCoordinate return their empty results.
     */
    public TextilePlot(TRAD env) {
        this.env = env;
        txpOptions = env.getTextilePlotOptions();
    }

    /**
     * Constructor.
     *
     * @param visualAnalogue The VisualAnalogue object.
     */
    public TextilePlot(VisualAnalogue visualAnalogue, TRAD env) {
        this(visualAnalogue, env, true);
    }

    public TextilePlot(VisualAnalogue visualAnalogue, TRAD env, boolean isReplot) {
        this.env = env;
        txpOptions = env.getTextilePlotOptions();

        this.visualAnalogue = visualAnalogue;

        // The dendrogram panel is made only when a single-end linkage exists; an exception is
        // printed and construction carries on with dp left null.
        try {
            if (this.visualAnalogue.getSingleEndLinkage() != null) {
                dp = new DendrogramPanel(this, this.visualAnalogue.getSingleEndLinkage());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: setMissingNodes reads warp coordinates, setPlotMargin needs the
        // radiusRatio set while building regions, and setWeftLayer needs the plot region.
        setWarpCoordinates();
        setRegions(isReplot);
        setPlotMargin();
        setWeftLayer(isReplot);

    } // Constructor

    private void setRegions() {
        setRegions(true);
    }

    public void setRegions(boolean isReplot) {
        // Without a first warp only a plot region is made, and no title, missing, dendrogram or
        // label regions; setPlotMargin also returns early in this case.
        if (getVisualAnalogue().getWarp(0) == null) {
            setPlotRegion();
            return;
        }

        setTitleRegion();
        // The warp layer must exist before setPlotRegion passes it on and before setMissingNodes
        // reads its radius ratio.
        warpLayer = new WarpLayer(this, env, isReplot);
        setPlotRegion();
        plotRegion.setUpsideDown(getParallelCoordinate().getUpsideDown());
        setMissingRegion();
        setDendrogramRegion();
        setWarpLabelRegion();


    } // setRegions()

    public void setTitleRegion() {
        languageNumber = env.getLanguageNumber();
        titleRegion = new TitleRegion(getRelation().getTitle(), env);
        titleRegion.setBackground(Color.white);
    }

    public void setDendrogramRegion() {
        // With no dendrogram the field keeps whatever value it already had, which is null on first
        // construction.
        if (visualAnalogue.getDendrogram() == null) return;
        dendrogramRegion = new DendrogramRegion(visualAnalogue.getDendrogram(), this, env);
    }

    public void setPlotRegion() {
        // The weft layer gets lint coordinates, lint widths and the total lint count, all taken
        // from the current VisualAnalogue.
        plotRegion = new PlotRegion(warpLayer, new WeftLayer(
                getLints(),
                getLintFrequency(),
                getNumberOfAllLines(),
                this, env), this, env);
    }

    public void setMissingRegion() {
        setMissingRegion(true);
    }

    /**
     * With computeNodes false the existing nodes are reused; the region is built only when there
     * is at least one node, otherwise the field keeps its earlier value.
     */
    public void setMissingRegion(boolean computeNodes) {
        if (computeNodes) setMissingNodes();
        MissingNode[] mn = getMissingNodes();
        if (mn.length > 0) {
            missingRegion = new MissingRegion(mn, this,
                    getOptions().getFontSize(),
                    plotRegion.getWarpLayer().getFontString(),
                    env);
        }
    }

    public void setWarpLabelRegion() {
        warpLabelRegion = new WarpLabelRegion(this, env);
    }

    /**
     * Returns null when either the visual analogue or its parallel coordinate is missing, so
     * callers need not check each step.
     */
    public Relation getRelation() {
        if (getVisualAnalogue() == null) {
            return null;
        }
        if (getVisualAnalogue().getParallelCoordinate() == null) {
            return null;
        }
        return getVisualAnalogue().getParallelCoordinate().getRelation();
    }

    /**
     * Equals the number of main vectors once setWarpCoordinates has run, and 0 before that or
     * after remove().
     */
    public int getNumberOfDataVectors() {
        if (warpCoordinates == null) return 0;
        return warpCoordinates.length;
    }

    public DendrogramRegion getDendrogramRegion() {
        return dendrogramRegion;
    }

    public DendrogramPanel getDendrogramPanel() {
        return dp;
    }

    int getLanguageNumber() {
        languageNumber = env.getLanguageNumber();
        return languageNumber;
    }

    /**
     * There is one row per gap between adjacent warps, so 4 warps give 3 rows; a gap without lints
     * keeps a null row.
     */
    double[][] getLintFrequency() {
        int nw = getRelation().getNumberOfMainVectors();
        double[][] dd = new double[nw - 1][];
        for (int i = 0; i < nw - 1; i++) {

            if (visualAnalogue.getLints(i) != null)
                dd[i] = visualAnalogue.getLints(i).getWidths();
        }
        return dd;
    } // getLintFrequency

    // 3D double array
    // First  Args: Number of the looms
    // Second Args: Number of the lines in the i-th loom
    // Third  Args: x- and y-coordinate
    double[][][] getLints() {
        // The first pass sizes each gap's row by its lint count and leaves null gaps null; the
        // second pass fills each row with the pair returned by getCoordinates.
        int nw = getRelation().getNumberOfMainVectors();

        int[] numlines = new int[nw];
        double[][][] lint = new double[nw - 1][][]; //initialize

        for (int i = 0; i < nw - 1; i++) {
            if (visualAnalogue.getLints(i) == null) {
                lint[i] = null;
            }
            else {
                int n = visualAnalogue.getLints(i).getNumberOfLints();
                lint[i] = new double[n][2];
            }
        }

        for (int i = 0; i < nw - 1; i++) {
            if (lint[i] == null) continue;
            for (int j = 0; j < visualAnalogue.getLints(i).getNumberOfLints(); j++) {
                lint[i][j] = visualAnalogue.getLints(i).getCoordinates(j);
            }
        }
        return lint;
    }


    MissingNode[] getMissingNodes() {
        return missingNodes;
    }

    public MissingRegion getMissingRegion() {
        return missingRegion;
    }

    /**
     * With a highlighted child this returns the missing region of the child's first plot, or a new
     * empty MissingRegion if that is null; without a child it returns this plot's own region,
     * which may be null.
     */
    public MissingRegion getMissingRegionHighlight() {
        if (visualAnalogue.getChild() == null) return missingRegion;
        MissingRegion mr = visualAnalogue.getChild()[0].getTextilePlot(0).getMissingRegion();
        if (mr == null) mr = new MissingRegion(env);
        return mr;
    }

    /**
     * Sums lint counts over the nw − 1 gaps and skips gaps without lints; counts 3, none and 5
     * give 8.
     */
    int getNumberOfAllLines() {
        int N = 0;
        int nw = getRelation().getNumberOfMainVectors();
        for (int i = 0; i < nw - 1; i++) {
            if (visualAnalogue.getLints(i) == null) {
                continue;
            }
            else {
                N += (visualAnalogue.getLints(i).getNumberOfLints());

            }
        }

        return N;
    }

    int getNumberOfWarps() {
        // Reports 0 when no relation is reachable, rather than failing.
        if (getRelation() == null) return 0;
        return getRelation().getNumberOfMainVectors();
    }

    /**
     * Returns the TextilePlotOptions object.
     *
     * @return The object.
     */
    public TextilePlotOptions getOptions() {
        return env.getTextilePlotOptions();
    }

    public int[] getOrderOfWarps() {
        if (visualAnalogue == null) return new int[0];
        return visualAnalogue.getOrderOfWarps();
    }

    ParallelCoordinate getParallelCoordinate() {
        if (visualAnalogue == null) return null;
        return visualAnalogue.getParallelCoordinate();
    }

    public double getPlotTopMargin() {
        return plotTopMargin;
    }

    public double getPlotBottomMargin() {
        return plotBottomMargin;
    }

    public double getPlotLeftMargin() {
        return plotLeftMargin;
    }

    public double getPlotRightMargin() {
        return plotRightMargin;
    }

    public PlotRegion getPlotRegion() {
        return plotRegion;
    }

    /**
     * Returns the TitleRegion object.
     *
     * @return The object.
     */
    public TitleRegion getTitleRegion() {
        return titleRegion;
    }

    public VisualAnalogue getVisualAnalogue() {
        return visualAnalogue;
    }

    /**
     * Returns the warp coordinate with the specified index in X-axis
     *
     * @param i The index of the warp.
     * @return The warp coordinate.
     */
    public double getWarpCoordinate(int i) {
        return warpCoordinates[i];
    }

    public double[] getWarpCoordinates() {
        return warpCoordinates;
    }

    public String getWarpLabel(int n) {
        // The language number is refreshed from the environment before the label is read; the same
        // is done for unit and ufix.
        languageNumber = env.getLanguageNumber();
        return visualAnalogue.getWarp(n).getWarpLabel();
    }

    public String getWarpUnit(int n) {
        languageNumber = env.getLanguageNumber();
        return visualAnalogue.getWarp(n).getWarpUnit();
    }

    public String getWarpUfix(int n) {
        languageNumber = env.getLanguageNumber();
        return visualAnalogue.getWarp(n).getWarpUfix();
    }

    public WarpLabelRegion getWarpLabelRegion() {
        return warpLabelRegion;
    }

    double getWarpLabelRegionHeight() {
        // Returns 0 when no label region exists, for example when the first warp is null.
        if (getWarpLabelRegion() == null) return 0D;
        return getWarpLabelRegion().getWarpLabelRegionHeight();
    }

    String getWarpShortName(int n) {

        return visualAnalogue.getWarp(n).getWarpShortName();
    }

    public double[][] getWeightMatrix() {
        return getParallelCoordinate().getWeightMatrix();
    }

    public double[][] getWeightMatrix(int[] order) {
        return getParallelCoordinate().getWeightMatrix(order);
    }

    public void setWeftLayer(boolean isReplot) {
        Lints[] lints = visualAnalogue.getLints();
        // Returns without coloring when there are no lints or the first gap has none.
        if (lints == null || lints.length == 0 || lints[0] == null) return;

        WeftLayer weftLayer = plotRegion.getWeftLayer();

        //Scale factor
        double Max = 0f;

        for (int i = 0; i < lints.length; i++) {
            if (lints[i] != null) {
                double[] widths = lints[i].getWidths();
                for (int j = 0; j < widths.length; j++) {
                    if (widths[j] > Max) Max = widths[j];
                } // [j]
            } // lints[i]!=null
        } // [i]


        // Whether per-line colors are used depends only on the first gap having RGB values; null
        // gaps leave null rows in the color array.
        if (lints[0].getRGBs() != null) {
            Color[][] c = new Color[lints.length][];

            for (int i = 0; i < lints.length; i++) {
                if (lints[i] != null) {
                    c[i] = env.util.getColor(
                            lints[i].getRGBs(),
                            lints[i].getTotalWeights(),
                            txpOptions.getWeftBright()
                    );
                }
            }
            weftLayer.setWeftColors(c);
        }
        else {
            // Without RGB values one weft color is used and any per-line colors are cleared.
            weftLayer.setWeftColor(txpOptions.getWeftColor());
            weftLayer.setWeftColors(null);
        }

        // Highlighted child plot
        if (visualAnalogue.getChild() != null) {
            // The child plot is rebuilt with the same isReplot flag, then its weft layer is
            // colored with the highlight brightness or color and attached to this plot region.
            VisualAnalogue vahi = visualAnalogue.getChild()[0];
            vahi.setPlot(isReplot);
            WeftLayer weftLayer2 = vahi.getTextilePlot(0).getPlotRegion().getWeftLayer();
            Lints[] l2 = vahi.getLints();

            // If the child's first gap has no lints, nothing is attached as a highlight.
            if (l2[0] == null) return;


            if (l2[0].getRGBs() != null) { //Color
                Color[][] c = new Color[l2.length][];
                for (int i = 0; i < l2.length; i++) {
                    if (l2[i] == null) continue;
                    c[i] = env.util.getColor(l2[i].getRGBs(), l2[i].getTotalWeights(),
                            txpOptions.getHighlightWeftBright());
                }
                weftLayer2.setWeftColors(c);
            }
            else {
                weftLayer2.setWeftColor(txpOptions.getHighlightWeftColor());
                weftLayer2.setWeftColors(null);
            }
            plotRegion.setWeftLayerHighlight(weftLayer2);
        }
    } // setWeftLayer()


    void setMissingNodes() {
        int nw = getRelation().getNumberOfMainVectors();
        numberOfAllMissingNodes = 0;
        // The first pass counts warps with missing values so the array fits exactly; the second
        // pass uses the same test, so index never runs past its end.
        for (int i = 0; i < nw; i++) {
            if (visualAnalogue.getWarp(i).getNumberOfMissing() > 0) {
                numberOfAllMissingNodes++;
            }
        }
        missingNodes = new MissingNode[numberOfAllMissingNodes];

        radiusRatio = warpLayer.getRadiusRatio();
        int index = 0;
        //Extract width-delimited part for use in Y-axis modification on missing=TRUE
        double coordinates[] = getParallelCoordinate().getCoordinateRange();
        double delta_ = coordinates[1] - coordinates[0];

        plotBottomMargin = plotTopMargin = coordinates[0] + delta_ / 2.;

        for (int i = 0; i < nw; i++) {
            double dx = getWarpCoordinate(i);
            Warp warp = visualAnalogue.getWarp(i);

            double[] frequency = warp.getFrequency();
            if (frequency != null) {
                for (int j = 0; j < frequency.length; j++) {
                    // With range [0, 10], radiusRatio 0.1 and frequency 4 at y = 10, d = 2 × 0.1 ×
                    // 10 = 2, so the top margin grows to 12.
                    double d = Math.sqrt(frequency[j]) * radiusRatio * delta_; //delta_ is standard width
                    double y = warp.getCoordinate(j);
                    // This test skips infinite and NaN coordinates, since any comparison with NaN
                    // is false.
                    if (y < Double.MAX_VALUE && y > -Double.MAX_VALUE) {
                        if (plotTopMargin < (y + d)) plotTopMargin = y + d;
                        if (plotBottomMargin > (y - d)) plotBottomMargin = y - d;
                    }
                } // [j]
            }
            //Missing value count position
            if (visualAnalogue.getWarp(i).getNumberOfMissing() > 0) {
                //treat as 0
                missingNodes[index++] =
                        new MissingNode(dx, 0.,
                                Math.sqrt(visualAnalogue.getWarp(i).getNaFreq()) * radiusRatio);
            }

        } //[nw]
    }

    /**
     * Computes the plot margin
     */
    public void setPlotMargin() {

        // With a maximum frequency of 0.25 and radiusRatio 0.02, the left margin is 0.5 × 0.02 ×
        // 500 = 5.
        if (getVisualAnalogue().getWarp(0) == null) return;

        // Left and right margin
        plotLeftMargin = Math.sqrt(visualAnalogue.getWarp(0).getMaxFrequency()) * radiusRatio * 500.;
        plotRightMargin = Math.sqrt(visualAnalogue.getWarp(getRelation().getNumberOfMainVectors() - 1).getMaxFrequency()) * radiusRatio * 500.;

    }

    /**
     * Set the ax, ay, bx and by variables. Used by other classes like<br>
     * PlotRegion and WarpLayer to convert a coordinate of a plot (data)<br>
     * component into a coordinate of a screen (device) component.
     *
     * @param rect      The size of the area where the plot is located.
     * @param maxValue  The maximum value of Y-axis.
     * @param minValue  The minimum value of Y-axis.
     */
    public void setXY(Dimension rect, double maxValue, double minValue) {
        by = (rect.height - 20 - getOptions().getFontSize() * 3) / (maxValue - minValue);
        ay = -by * minValue + 10 + getOptions().getFontSize() * 1.5;
        // Without a plot region ax and bx keep their previous values; otherwise ax is the widest
        // left offset and ax + bx equals the width minus the widest right offset minus 10.
        if (getPlotRegion() != null) {
            ax = (double) Math.max(
                    (Math.max((double) plotLeftMargin,
                            warpLayer.getLeftWidth())//Right and left (x2) in left margin: Longer one
                            + plotRegion.getWeftLabelWidth()), // Weft label
                    warpLabelRegion.getLeftWidth()); // Warp label

            bx = rect.width - Math.max(
                    warpLabelRegion.getRightWidth(),//Warp label
                    Math.max(warpLayer.getRightWidth(),//Right and left (x2) in Right margin: Longer one
                            plotRightMargin)) - ax - 10;
        }
    }

    /**
     * Set the warp coordinate with the specified index in X-axis
     *
     * @param n The index of the warp.
     * @param x The warp coordinate.
     */
    public void setWarpCoordinate(int n, double x) {
        warpCoordinates[n] = x;
    }

    /**
     * Computes the coordinates of warps
     */
    public void setWarpCoordinates() {
        int dv = getRelation().getNumberOfMainVectors();
        warpCoordinates = new double[dv];

        // One warp is centered at 0.5; five warps get 0, 0.25, 0.5, 0.75 and 1, and zero warps
        // give an empty array.
        if (dv == 1) {
            warpCoordinates[0] = .5; // single dim
        }
        else {
            // Equiinterval
            for (int i = 0; i < dv; i++) {
                warpCoordinates[i] = ((double) i) / ((double) (dv - 1));
            }
        }

    } // setWarpCoordinates()

    /**
     * Exchanges the overhangs above and below the coordinate range; with range [0, 10], top 12 and
     * bottom −1, the result is top 11 and bottom −2.
     */
    public void swapMargin() {
        double alpha, beta;
        double coordinates[] = getParallelCoordinate().getCoordinateRange();
        alpha = plotTopMargin - coordinates[1];  //upper margin
        beta = coordinates[0] - plotBottomMargin; //lower margin
        plotTopMargin = coordinates[1] + beta;
        plotBottomMargin = coordinates[0] - alpha;
    }


} // End of class
