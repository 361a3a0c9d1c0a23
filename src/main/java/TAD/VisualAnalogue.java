/*
 * Builds the drawable model of a textile plot from a ParallelCoordinate: it fixes an order of axes
 * (warps), gives each record a color, merges record segments between neighbouring axes into
 * weighted Lints, builds one Warp per main vector with node frequencies and colors, and finally
 * wraps itself in a TextilePlot. The full constructors call setRecordRGBs, setLints, setWarps and
 * setPlot in that order, because lints and warp nodes read recordRGBs and the plot is handed this
 * finished instance. Shared state is orderOfWarps, recordRGBs, scale and the frequency bounds.
 * setHighlight builds a child analogue restricted to highlighted records that reuses the parent's
 * order and bounds, so its widths stay comparable to the parent's.
 */
package TAD;

import Dendrogram.DendrogramPanel;
import Dendrogram.SingleEndLinkage;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public class VisualAnalogue{
  private boolean debug = false;
  private TRAD env;
  private TextilePlotOptions txpOptions;
  WeftColoring weftColoring;

  WeftColoring getWeftColoring(){
    return weftColoring;
  }

  void setWeftColoring(WeftColoring weftColoring){
    this.weftColoring = weftColoring;
  }

  private Warp warps[] = null;
  private TextilePlot textilePlots[] = null;
  private Dendrogram_2 dendrogram = null;
  private Lints lints[] = null;
  /**
   * scale is pixels per coordinate unit, frame height divided by range; for example a height of
   * 600 and a range of 2.0 give 300. It sets how finely Thinning bins segment ends.
   */
  double range;
  double scale;

  private VisualAnalogue visualAnalogues[] = null;

  private ParallelCoordinate parallelCoordinate = null;

  private SingleEndLinkage sel = null;


  public Color[] missingNodeColors = null;

  /**
   * The lint and node bounds are reset to infinities while building from scratch, but a child
   * receives them from its parent and keeps them.
   */
  private double maxFrequencyOfLint;
  private double minFrequencyOfLint;
  private int totalNumberOfLints = 0;
  private double maxFrequencyOfNode;
  private double minFrequencyOfNode;


  /**
   * One row per record holding red, green and blue in 0..255. An all-zero row marks a record with
   * zero weight on the color variable, and a real black is stored as 1,1,1 so the two are never
   * confused.
   */
  private long[][] recordRGBs = null;
  /**
   * Per-record flags; null means nothing is highlighted.
   */
  private boolean[] highlight;
  /**
   * Maps a display position to a main vector index, so orderOfWarps[0] is the leftmost axis.
   */
  private int[] orderOfWarps;


  //Constructors begin here
  VisualAnalogue(TRAD env){
    // Only a blank TextilePlot is made here: warps, lints and the order stay null, so getWarp
    // returns null until they are built.
    this.env = env;
    textilePlots = new TextilePlot[1];
    this.textilePlots[0] = new TextilePlot(env);
  }

  VisualAnalogue(ParallelCoordinate parallelCoordinate, TRAD env){
    this(parallelCoordinate,env,true,null);
  }


  VisualAnalogue(ParallelCoordinate parallelCoordinate, TRAD env, boolean newCompare){
    this(parallelCoordinate,env,newCompare,null);
  }

  VisualAnalogue(ParallelCoordinate parallelCoordinate, TRAD env, boolean newCompare, WeftColoring weftColoring){
    this(parallelCoordinate,env,newCompare,weftColoring, null);
  }

  VisualAnalogue(ParallelCoordinate parallelCoordinate, TRAD env, boolean newCompare, WeftColoring weftColoring, DataVector newColorDv){
    this.env = env;
    this.parallelCoordinate = parallelCoordinate;
    // The coordinate range is given as {min, max}; for example {-1, 1} gives a range of 2.
    range = parallelCoordinate.getCoordinateRange()[1]-parallelCoordinate.getCoordinateRange()[0];
    scale = env.frame.getHeight()/range;
    txpOptions = env.getTextilePlotOptions();


    // A passed coloring is reused as is; otherwise a new one gets its color schemes and a dialog
    // position set up.
    if(weftColoring!=null){
      this.weftColoring = weftColoring;
    }else{
      this.weftColoring = new WeftColoring(env,env.getVisualOperation(),txpOptions);
      this.weftColoring.setColorSchemes();
      this.weftColoring.setColorDialogPoint(new Point(160,(int)(3.0*env.epsilon)));
    }
    if(newColorDv != null){
      this.weftColoring.setColorInformation(newColorDv);
    }

    // Starts from the identity order, which a variance or dendrogram order may replace.
    setOrderOfWarps(getRelation().getNumberOfMainVectors());
    int typeOfOrder = this.parallelCoordinate.getTypeOfOrder();
    if(typeOfOrder != ParallelCoordinate.DEFAULT_ORDER){
      if(typeOfOrder == ParallelCoordinate.VRIANCE_ORDER){
        orderOfWarps = this.parallelCoordinate.getOrderOfWarpsByVariance();
      }else{
        dendrogram = this.parallelCoordinate.getDendrogram();
        // When no dendrogram is available, the constructor stops after the dialog, so recordRGBs,
        // lints, warps and textilePlots are never built and getTextilePlot(i) returns null.
        if(dendrogram==null){
          JOptionPane.showMessageDialog(env.frame,
            env.dict.get("Too complicated cluster"),
            env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
          return;
        }
        orderOfWarps = dendrogram.getOrder();
      }
    }

    // recordRGBs must exist before setLints and setWarps read them, and setPlot must come last
    // because TextilePlot receives this instance.
    setRecordRGBs();
    setLints();
    setWarps();
    setPlot(newCompare);
  }

  VisualAnalogue(ParallelCoordinate parallelCoordinate, int[] orderOfWarps, TRAD env, boolean newCompare, WeftColoring weftColoring){
    this(parallelCoordinate,orderOfWarps,null,env,newCompare,weftColoring,null);
  }

  /**
   * Takes the order from the caller and builds no coloring of its own, so the weftColoring passed
   * in is what every later step reads.
   */
  VisualAnalogue(ParallelCoordinate parallelCoordinate, int[] orderOfWarps, Dendrogram_2 dendrogram, TRAD env, boolean newCompare, WeftColoring weftColoring, DataVector newColorDv){
    this.env = env;
    this.parallelCoordinate = parallelCoordinate;
    range = parallelCoordinate.getCoordinateRange()[1]-parallelCoordinate.getCoordinateRange()[0];
    scale = env.frame.getHeight()/range;
    this.orderOfWarps = orderOfWarps;
    if(dendrogram!=null){
      this.dendrogram = dendrogram;
    }
    txpOptions = env.getTextilePlotOptions();
    if(weftColoring != null){
      this.weftColoring = weftColoring;
    }
    if(newColorDv != null){
      this.weftColoring.setColorInformation(newColorDv);
    }
    setRecordRGBs();
    setLints();
    setWarps();
    setPlot(newCompare);
  }

  /**
   * Builds a highlight child: it reuses the parent's order and frequency bounds, computes colors
   * and lints from highlighted records only, and builds no warps or plot. Because warps stays null
   * here, setNodeColors returns without doing anything.
   */
  VisualAnalogue(ParallelCoordinate parallelCoordinate, int[] orderOfWarps, double maxFrequencyOfLint, double minFrequencyOfLint, double maxFrequencyOfNode, double minFrequencyOfNode, boolean[] highlight, TRAD env){
    this.env = env;
    this.parallelCoordinate = parallelCoordinate;
    range = parallelCoordinate.getCoordinateRange()[1]-parallelCoordinate.getCoordinateRange()[0];
    scale = env.frame.getHeight()/range;
    this.orderOfWarps = orderOfWarps;
    this.highlight = highlight;
    txpOptions = env.getTextilePlotOptions();
    // The field has no value yet at this point, so a new coloring is always created, without the
    // color-scheme setup done in the other constructor.
    if(weftColoring == null)weftColoring = new WeftColoring(env,env.getVisualOperation(),txpOptions);

    this.maxFrequencyOfLint = maxFrequencyOfLint;
    this.minFrequencyOfLint = minFrequencyOfLint;
    this.maxFrequencyOfNode = maxFrequencyOfNode;
    this.minFrequencyOfNode = minFrequencyOfNode;
    setRecordRGBs(highlight);
    setNodeColors();
    // With a non-null highlight, setLints keeps the bounds passed in above instead of resetting
    // them.
    setLints(highlight);
  }


  //Constructors end here

  public void remove(){
    // Lints and warps become empty arrays rather than null, so getNumberOfWarps returns 0 instead
    // of throwing.
    if(textilePlots!=null){
      textilePlots = null;
    }
    lints = new Lints[0];
    warps = new Warp[0];
    dendrogram = null;
    orderOfWarps = null;
    visualAnalogues = null;
    sel = null;
  }

  //getters

  public int getTotalNumberOfLints(){
    return totalNumberOfLints;
  }



  public Color[] getMissingNodeColors(){
    return missingNodeColors;
  }


  public VisualAnalogue[] getChild(){
    return visualAnalogues;
  }

  /**
   * Returns null when there is no child or when i is past the end; a negative i still throws.
   */
  public VisualAnalogue getChild(int i){
    if(visualAnalogues!=null){
      if(visualAnalogues.length>i){
        return visualAnalogues[i];
      }else{
        return null;
      }
    }else{
      return null;
    }
  }

  Relation getRelation(){
    return env.getRelation();
  }

  Dendrogram_2 getDendrogram(){
    return dendrogram;
  }

  DendrogramPanel getDendrogramPanel(){
    return textilePlots[0].getDendrogramPanel();
  }

  public boolean[] getHighlight(){
    return highlight;
  }

  Lints[] getLints(){
    return lints;
  }

  Lints getLints(int i){
    return lints[i];
  }

  public double getMaxFrequencyOfLint(){
    return maxFrequencyOfLint;
  }

  public double getMaxFrequencyOfNode(){
    return maxFrequencyOfNode;
  }

  public double getMinFrequencyOfLint(){
    return minFrequencyOfLint;
  }

  public double getMinFrequencyOfNode(){
    return minFrequencyOfNode;
  }

  public int getOrderOfWarp(int i){
    return orderOfWarps[i];
  }

  public int[] getOrderOfWarps(){
    // Lazily falls back to the identity order over the current main vectors.
    if(orderOfWarps == null){
      setOrderOfWarps(getRelation().getNumberOfMainVectors());
    }
    return orderOfWarps;
  }

  public ParallelCoordinate getParallelCoordinate(){
    return parallelCoordinate;
  }

  public TextilePlot getTextilePlot(){
    // Each call makes a new TextilePlot and does not return the stored one.
    return new TextilePlot(env);
  }

  public TextilePlot getTextilePlot(int i){
    if(textilePlots == null){
      return null;
    }else{
      return textilePlots[i];
    }
  }

  public Warp getWarp(int i){
    // Position i is mapped through orderOfWarps, because warps is indexed by main vector and not
    // by display position.
    if (warps==null || orderOfWarps==null){
      return null;
    }else{
      return warps[orderOfWarps[i]];
    }
  }

  public Warp[] getWarps(){
    return warps;
  }

  public int getNumberOfWarps(){
    return warps.length;
  }

  //setters
  void setPlot(boolean newCompare){
    this.textilePlots = new TextilePlot[1];
    this.textilePlots[0] = new TextilePlot(this,env,newCompare);
  }

  public void setChild(boolean[] highlight){
    // Only slot 0 is ever used; each call replaces the previous child.
    if(visualAnalogues==null)visualAnalogues = new VisualAnalogue[1];
    visualAnalogues[0] = new VisualAnalogue(parallelCoordinate,getOrderOfWarps(),getMaxFrequencyOfLint(),getMinFrequencyOfLint(),getMaxFrequencyOfNode(),getMinFrequencyOfNode(),highlight,env);
  }

  public void removeChild(){
    visualAnalogues = null;
  }

  /**
   * A null highlight drops the child and rebuilds the plot. Otherwise the child is built first,
   * then node colors, record colors and lints are recomputed and the plot is rebuilt.
   * setRecordRGBs reads neither of its arguments, so both of its calls recompute the same colors.
   */
  public void setHighlight(boolean[] highlight){
    this.highlight = highlight;

    if(highlight==null){
      removeChild();
      setPlot(false);
    }else{
      setChild(highlight);
      setRecordRGBs(null, false);
      setNodeColors();
      setRecordRGBs();
      setLints();
      setPlot(false);
    }
  }

  public void setLints(){
    setLints(null);
  }

  /**
   * lints[p-1] holds the segments between display positions p-1 and p, so there is one fewer entry
   * than axes and none with a single axis. A slot stays null when Thinning finds no record
   * weighted on both sides. The lint width bounds are reset only when no highlight is given.
   */
  public void setLints(boolean[] highlight){
    if(debug)System.out.println("Start setLInts");
    Lints buf;
    int i,j=0,k;
    int numOfRecords = getRelation().getNumberOfRecords();
    int numOfMainVectors = getRelation().getNumberOfMainVectors();

    lints = new Lints[numOfMainVectors-1];
    if(highlight==null){
      maxFrequencyOfLint = Double.NEGATIVE_INFINITY;
      minFrequencyOfLint = Double.POSITIVE_INFINITY;
    }

    double[] frequency = getRelation().getFrequency();


    DataVector mVector = getRelation().getMainVector(orderOfWarps[0]);
    double[] coordinateVector = parallelCoordinate.getCoordinateVector(orderOfWarps[0]);
    // Missing-node colors are built here in display order, before the loop.
    missingNodeColors = missingNodeColor(frequency);
    DataVector tmpVector;
    double[] coordinateVector2;
    totalNumberOfLints=0;
    for(i=1;i<numOfMainVectors;i++){
        tmpVector = getRelation().getMainVector(orderOfWarps[i]);
        coordinateVector2 = parallelCoordinate.getCoordinateVector(orderOfWarps[i]);

        // Each pass shifts the right axis into mVector and coordinateVector, so every adjacent
        // pair is visited once.
        buf = Thinning(mVector,tmpVector,coordinateVector,coordinateVector2,numOfRecords,frequency,scale,highlight);
        mVector = tmpVector;
        coordinateVector = coordinateVector2;
        if(buf !=null){
          lints[i-1] = buf;
          int numOfLints = buf.getNumberOfLints();
          totalNumberOfLints+=numOfLints;
          if(debug)System.out.println("Num of lints: "+numOfLints);

          if(highlight == null){
            for(k=0;k<numOfLints;k++){
              maxFrequencyOfLint = Math.max(buf.getWidths(k),maxFrequencyOfLint);
              minFrequencyOfLint = Math.min(buf.getWidths(k),minFrequencyOfLint);
            }
          }
        }
    }
  }

  /**
   * Bins every record that has positive weight on both axes by its two end coordinates times
   * scale, truncated to int. Records in the same bin merge into one Lint placed at the first
   * record's coordinates, with widths summed. For example, with scale 300 the values 0.501 and
   * 0.503 both give 150. Truncation goes toward zero, so -0.002 and 0.002 both give 0.
   */
  public Lints Thinning(DataVector mVector, DataVector tmpVector, double[] coordinateVector, double[] coordinateVector2, int numOfRecords, double[] frequency, double scale, boolean[] highlight){

    // The TreeMap orders bins by the natural ordering of IntegerArray, so the arrays built below
    // follow key order.
    Map htLint = new TreeMap();

    double x;
    double y;
    Lint lint;
    int i;
    boolean highlightFlag = true;

    for(i=0; i<numOfRecords; i++){
      if(highlight!=null)highlightFlag = highlight[i];
      if(highlightFlag && mVector.getWeight(i)>0 && tmpVector.getWeight(i)>0){
        x = coordinateVector[i];
        y = coordinateVector2[i];
        IntegerArray dKey = new IntegerArray((int)(x*scale),(int)(y*scale));

        if (htLint.containsKey(dKey)){
          double newWidth;
          lint = (Lint)htLint.get(dKey);
          double oldWidth = lint.getWidth();
          double[] oldRGB = lint.getRGB();
          // When either vector has data type 1 and there are no frequencies, a repeated bin resets
          // its width to 1 instead of counting; with frequencies the widths are still summed.
          if(mVector.getDataType() == 1 ||tmpVector.getDataType() == 1){
            if(frequency == null){
              newWidth = 1;
            }else{
              newWidth = oldWidth+frequency[i];
            }
          }else{
            if(frequency == null){
              newWidth = oldWidth+1;
            }else{
              newWidth = oldWidth+frequency[i];
            }
          }

          lint.putWidth(newWidth);
          // Only records with a non-zero color row add to the lint's color, weighted by their
          // frequency when frequencies exist, or by 1 otherwise.
          if(weftColoring.isColorMode() & recordRGBs != null){
            if(!(recordRGBs[i][0]==0 & recordRGBs[i][1]==0 & recordRGBs[i][2]==0)){
              if(frequency == null){
                lint.putRGB(RGBUtility.addRGB(oldRGB, recordRGBs[i]),1);
              }else{
                lint.putRGB(RGBUtility.addRGB(oldRGB, recordRGBs[i],frequency[i]),frequency[i]);
              }
            }
          }

          htLint.put(dKey,lint);
        }else{
          double newWidth;
          if(frequency == null){
            newWidth = 1;
          }else{
            newWidth = frequency[i];
          }

          lint = new Lint(x,y, newWidth);

          if(weftColoring.isColorMode() & recordRGBs != null){
            if(!(recordRGBs[i][0]==0 & recordRGBs[i][1]==0 & recordRGBs[i][2]==0)){
              if(frequency == null){
                lint.putRGB(RGBUtility.addRGB(new double[3], recordRGBs[i]),1);
              }else{
                lint.putRGB(RGBUtility.addRGB(new double[3], recordRGBs[i],frequency[i]),frequency[i]);
              }
            }else{
              // A lint first created by an uncolored record starts its color with weight 0, so
              // later colored records alone decide its average.
              lint.putRGB(RGBUtility.addRGB(new double[3], recordRGBs[i]),0);
            }
          }
          htLint.put(dKey,lint);
        }
      }
    }
    int size = htLint.size();
    // Returning null leaves the matching lints slot null in setLints.
    if(size==0){
      return null;
    }
    double[][] coordinates = new double[size][2];
    double widths[] = new double[size];
    double rgbs[][] = null;
    double[] totalWeight = new double[size];

    int k=0;
    Iterator it = htLint.values().iterator();

    // Colors and total weights are copied only in color mode; otherwise Lints receives null for
    // both.
    if(weftColoring.isColorMode()){
      rgbs = new double[size][3];
      while(it.hasNext()){
        lint = (Lint)it.next();
        rgbs[k] = lint.getRGB();
        coordinates[k] = lint.getCoordinates();
        widths[k] = lint.getWidth();
        totalWeight[k] = lint.getTotalWeight();
        k++;
      }
    }else{
      while(it.hasNext()){
        lint = (Lint)it.next();
        coordinates[k] = lint.getCoordinates();
        widths[k] = lint.getWidth();
        k++;
      }
    }
    htLint.clear();
    htLint = null;
    if(weftColoring.isColorMode()){
      return new Lints(coordinates,widths,size,rgbs,totalWeight);}
    else{
      return new Lints(coordinates, widths, size,null,null);}
  }

  public void setRecordRGBs(){
    setRecordRGBs(null,true);
  }

  public void setRecordRGBs(boolean[] highlight){
    setRecordRGBs(highlight,true);
  }

  /**
   * Both arguments are ignored: colors are recomputed whenever color mode is on, and left
   * untouched otherwise.
   */
  public void setRecordRGBs(boolean[] highlight, boolean hMode){
    if(weftColoring == null || !weftColoring.isColorMode()){
      return;
    }else{
      recordRGBs = makeRecordRGBs();
    }
  }

  /**
   * Maps each record's color value to a hue code, (value - min) / delta truncated and clamped to
   * the hue table. For example, with min 0 and delta 2.5, the value 7 gives 2.8 and then code 2;
   * with 4 hues, 20 gives 8, clamped to 3. The method also stores the result in the field
   * directly.
   */
  public long[][] makeRecordRGBs(){
    if(!weftColoring.isColorMode())
      return null;
    DataVector cDv = weftColoring.getColorDv();
    double[] colorValues = cDv.getBody();
    double[] colorWeight = cDv.getWeight();
    float[] hues = weftColoring.getCodeHues();
    // With no hue table the method returns null, and setRecordRGBs then stores that null.
    if(hues==null)return null;
    recordRGBs = new long[colorValues.length][3];
    for(int i=0; i<colorValues.length; i++){
      if(colorWeight[i] != 0.0){
        int code = (int)((colorValues[i]-weftColoring.getMinValue()) /weftColoring.getDelta());
        if(code<0){
          code = 0;
        }else if(code>=hues.length){
          code = hues.length-1;
        }
        float hue=hues[code];


        Color color;
        // Gray scale uses the hue as all three components; otherwise the HSB color uses the
        // configured saturation and full brightness.
        if(weftColoring.isGrayScale()){
          color = new Color(hue,hue,hue);
        }else{
          color = Color.getHSBColor(hue,txpOptions.getColorSaturation(),1f);
        }

        // A color whose lower 24 bits are zero (black) is stored as 1,1,1, away from the all-zero
        // marker for unweighted records.
        if((color.getRGB()&0xffffff)==0){
          recordRGBs[i][0] = recordRGBs[i][1] = recordRGBs[i][2] = 1;
        }else{
          recordRGBs[i][0] = color.getRed();
          recordRGBs[i][1] = color.getGreen();
          recordRGBs[i][2] = color.getBlue();
        }
      }else{
        recordRGBs[i][0] = recordRGBs[i][1] = recordRGBs[i][2] = 0;
      }
    }
    return recordRGBs;
  }


  public void setOrderOfWarps(){
    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    orderOfWarps = new int[numOfMainVectors];
    for(int i=0; i<numOfMainVectors; i++){
      orderOfWarps[i] = i;
    }
  }

  private void setOrderOfWarps(int nWarp){
    orderOfWarps = new int[nWarp];
    for(int i=0; i<nWarp; i++){
      orderOfWarps[i] = i;
    }
  }


  /**
   * Warps are built in main vector order, not display order, so warps[k] belongs to main vector k.
   * The node bounds are reset when maxFrequencyOfNode is 0, which is its value in a fresh
   * instance.
   */
  void setWarps(){
    int numOfMainVector = getRelation().getNumberOfMainVectors();
    DataVector dVector;
    WarpNodes wUtil;

    if(maxFrequencyOfNode == 0){
      maxFrequencyOfNode = Double.NEGATIVE_INFINITY;
      minFrequencyOfNode = Double.POSITIVE_INFINITY;
    }
    warps = new Warp[numOfMainVector];
    for( int i=0; i<numOfMainVector; i++ ){
      dVector = getRelation().getMainVector(i);
      int nMissing = dVector.getNumberOfMissing();
      double naFreq = dVector.getNaFreq();
      if( dVector.isNumeric() ){
        // Each row a[i] holds {location, scale}, and a data value v maps to location + v * scale;
        // a negative scale flips the axis, hence reverse.
        double[][] a = parallelCoordinate.getLocationAndScale();

        boolean reverse = false;
        if( a[i][1] < 0 ) reverse = true;
        double[] min = new double[2], max = new double[2];
        int[] index = new int[2];
        min[0] = dVector.getBodyMin();
        max[0] = dVector.getBodyMax();
        index[0] = dVector.getBodyMinIndex();
        index[1] = dVector.getBodyMaxIndex();
        double[] maxAndMinCoordinates = DataRangeCoordinates( dVector.getBody(), a[i][0], a[i][1], index );

        String[] rangeString = dVector.makeRangeString();

        String[][] dataRanges = getRelation().getMainVector(i).getRanges();
        double[][] ranges       = new double[getRelation().getMainVector(i).getNumberOfRanges()][2];
        for( int j = 0; j < getRelation().getMainVector(i).getNumberOfRanges() ; j++ ){
          // An upper end written as "Inf", "INF" or empty becomes infinity, and a lower end
          // written as "-Inf", "-INF" or empty becomes minus infinity, with the signs swapped on a
          // reversed axis. For example, with location 0.5 and scale -0.1, the range {"10","Inf"}
          // gives an upper end of minus infinity and a lower end of -0.5.
          if( dataRanges[j][1].equals("Inf") || dataRanges[j][1].equals("INF")|| dataRanges[j][1].equals("")){
            if( reverse ) ranges[j][1] = Double.NEGATIVE_INFINITY;
            else          ranges[j][1] = Double.POSITIVE_INFINITY;
            if( dataRanges[j][0].equals("-Inf") || dataRanges[j][0].equals("-INF") || dataRanges[j][0].equals("")){
              if( reverse ) ranges[j][0] = Double.POSITIVE_INFINITY;
              else          ranges[j][0] = Double.NEGATIVE_INFINITY;
            }else ranges[j][0] = a[i][0]+Double.parseDouble(dataRanges[j][0])*a[i][1];
          }else{
            ranges[j][1] = a[i][0]+Double.parseDouble(dataRanges[j][1])*a[i][1];
            if( dataRanges[j][0].equals("-Inf") || dataRanges[j][0].equals("-INF")|| dataRanges[j][0].equals("")){
              if( reverse ) ranges[j][0] = Double.POSITIVE_INFINITY;
              else          ranges[j][0] = Double.NEGATIVE_INFINITY;
            }else               ranges[j][0] = a[i][0]+Double.parseDouble(dataRanges[j][0])*a[i][1];
          }
        }

        wUtil = new WarpNodes(parallelCoordinate.getCoordinateVector(i),getRelation().getFrequency(),dVector.getWeight(),highlight,scale,weftColoring.getCodeHues(),recordRGBs);
        // Without node frequencies from WarpNodes, only the missing-value frequency feeds the node
        // bounds.
        if(wUtil.getFrequency()==null){
          maxFrequencyOfNode = Math.max(maxFrequencyOfNode, naFreq);
          minFrequencyOfNode = Math.min(minFrequencyOfNode, naFreq);
        }else{
          maxFrequencyOfNode = Math.max( maxFrequencyOfNode, Math.max( naFreq, env.util.max(wUtil.getFrequency())) );
          minFrequencyOfNode = Math.min( minFrequencyOfNode, Math.min( naFreq, env.util.min(wUtil.getFrequency())) );
        }
        warps[i] = new Warp( dVector, wUtil.getFrequency(), wUtil.getCoordinate(), rangeString, maxAndMinCoordinates, nMissing, naFreq, reverse, ranges, a[i][0], a[i][1], env );
        if( dVector.getVariableType() == DataVector.RESPONSE ){
          warps[i].setDefaultLabelColor(1);
        }
        setNumericNodeColor(i, dVector, wUtil);
      }else{
        // Mark coordinates are copied per level; the axis counts as reversed unless the first mark
        // lies below the last, so an axis with no marks stays reversed.
        MarkTable mt = dVector.getMarkTable();
        int nMarks = mt.getLength();
        double[] coordinates = new double[nMarks];
        for( int j = 0; j < nMarks; ++j ) coordinates[j] = parallelCoordinate.getMarkCoordinates()[i][j];
        boolean reverse = true;
        if( nMarks > 0 && coordinates[0] < coordinates[nMarks-1] ) reverse=false;
        maxFrequencyOfNode = Math.max( maxFrequencyOfNode, Math.max( naFreq, env.util.max(mt.getFrequency())) );
        minFrequencyOfNode = Math.min( minFrequencyOfNode, Math.min( naFreq, env.util.min(mt.getFrequency())) );
        dVector = getRelation().getMainVector(i);
        warps[i] = new Warp( dVector, mt, coordinates, nMissing, naFreq, reverse, env );
        if( dVector.getVariableType() == DataVector.RESPONSE ) warps[i].setDefaultLabelColor(1);
        setMarkNodeColor(i, dVector);
      }
      // Flags the warp whose main vector has the same id as the color variable.
      if(weftColoring != null){
        DataVector dv= weftColoring.getColorDv();
        if( dv!=null ){
          if( dv.getId().equals(getRelation().getMainVector(i).getId()) ) warps[i].setColoring(true);
        }
      }
    }
  }



  /**
   * In color mode node colors come from setLevelColor. Otherwise highlighted levels get the
   * highlight color only when there is a single main vector; with several axes every node gets the
   * plain color.
   */
  private void setMarkNodeColor(int i, DataVector dVector){
    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    int[] rgb = dVector.getNumOfHighlights(highlight);
    if(weftColoring.isColorMode()){
      setLevelColor(i);
    }else{
      Color[] colors = new Color[rgb.length];
      Color nodeColor = txpOptions.getNodeColor();
      Color highlightNodeColor = txpOptions.getHighlightNodeColor();
      if( numOfMainVectors == 1 ){
        for( int j = 0 ; j < rgb.length; j++ ){
          if( rgb != null && rgb[j] != 0 ) colors[j] = highlightNodeColor;
          else                             colors[j] = nodeColor;
        }
      }else{
        for( int j = 0 ; j < rgb.length ; j++ ) colors[j] = nodeColor;
      }
      warps[i].setNodeColor(colors);
    }
  }

  private void setNumericNodeColor(int i, DataVector dVector, WarpNodes wUtil){
    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    double[] rgb = wUtil.getHighlight();
    // Leaves the warp's node colors unchanged when WarpNodes provides no highlight array.
    if(rgb==null)return;
    if(weftColoring.isColorMode()){
      Color[] colors = getColor(wUtil.getRGBs(),wUtil.getFrequency());
      warps[i].setNodeColor(colors);
    }else{
      Color[] colors = new Color[rgb.length];
      Color nodeColor = txpOptions.getNodeColor();
      Color highlightNodeColor = txpOptions.getHighlightNodeColor();
      if( numOfMainVectors == 1 ){
        for( int j = 0 ; j < colors.length; j++ ){
          if( rgb[j] == 0 ) colors[j] = nodeColor;
          else              colors[j] = highlightNodeColor;
        }
      }else{
        for( int j = 0 ; j < colors.length ; j++ ) colors[j] = nodeColor;
      }
      warps[i].setNodeColor(colors);
    }
  }

  /**
   * Returns an empty array for empty data, one coordinate when the min and max indexes coincide,
   * and otherwise the min coordinate followed by the max coordinate.
   */
  double[] DataRangeCoordinates(double[] body, double scrLocation, double scrScale, int[] index) {
    double[] maxAndMinCoordinates = new double[0];
    if( body.length > 0 ){
      if( index[0] == index[1] ){
        maxAndMinCoordinates = new double[1];
        maxAndMinCoordinates[0] = scrLocation+body[index[0]]*scrScale;
      }else{
        maxAndMinCoordinates = new double[2];
        maxAndMinCoordinates[0] = scrLocation+body[index[0]]*scrScale;
        maxAndMinCoordinates[1] = scrLocation+body[index[1]]*scrScale;
      }
    }
    return maxAndMinCoordinates;
  }

  /**
   * For each axis in display order, averages the colors of records with zero weight on it,
   * weighted by frequency when given. Axes without such records add no entry, so the result can be
   * shorter than the number of axes and its index does not follow the axes.
   */
  private Color[] missingNodeColor(double[] frequency){
    if(!weftColoring.isColorMode()) return null;
    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    ArrayList<Color> colorList = new ArrayList<Color>();
    for(int i =0; i<numOfMainVectors; i++){
    double[] weight = getRelation().getMainVector(orderOfWarps[i]).getWeight();
      double[] sumRGB=null;
      double totalWeight = 0;
      for(int j=0; j<weight.length; j++){
        if(weight[j] == 0.0){
          if(frequency==null){
            sumRGB = RGBUtility.addRGB(sumRGB,recordRGBs[j]);
            totalWeight+=1;
          }else{
            sumRGB = RGBUtility.addRGB(sumRGB,recordRGBs[j],frequency[j]);
            totalWeight+=frequency[j];
          }
        }
      }
      if(sumRGB!=null){
        colorList.add(getColor(sumRGB, totalWeight));
      }
    }
    return colorList.toArray(new Color[0]);
  }

  public void setNodeColors(){
    setNodeColors(getRelation().getFrequency());
  }


  /**
   * Recomputes node colors for every warp from the current highlight and record colors; it returns
   * at once while warps does not exist yet.
   */
  public void setNodeColors(double[] frequency){

    if(warps==null)return;
    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    for(int i=0; i<numOfMainVectors; i++){
      DataVector dVector = getRelation().getMainVector(i);
      if(dVector.isNumeric()){
        WarpNodes wUtil = new WarpNodes(parallelCoordinate.getCoordinateVector(i), frequency, dVector.getWeight(), highlight,scale,weftColoring.getCodeHues(),recordRGBs);
        setNumericNodeColor(i, dVector, wUtil);
      }else{
        setMarkNodeColor(i, dVector);
      }
    }
  }

  public void setLevelColor(int i){
    setLevelColor(i, getRelation().getFrequency());
  }


  /**
   * Groups records on axis nIndex by their exact coordinate, sums their colors and weights per
   * node, then writes each node's average color back in the order of the warp's coordinates.
   * Records with zero weight, or whose coordinate matches no node, are skipped.
   */
  public void setLevelColor(int nIndex, double[] frequency){
    if(warps==null || !weftColoring.isColorMode()) return;
    Map htLIndex;
    Map treeNColor;
    int i,j;

    NodeColor nodeColor;
    double[] rgb;
    double weight;

    int numOfMainVectors = getRelation().getNumberOfMainVectors();
    nodeColor = new NodeColor();

    treeNColor = new LinkedHashMap();
    htLIndex = new LinkedHashMap();
    treeNColor.clear();
    htLIndex.clear();

    double[] coordinates = warps[nIndex].getCoordinate();

    int index = 0;

    // Both maps are LinkedHashMaps keyed by the same boxed coordinates in the same insertion
    // order, so the index stored here lines up with the position in colors below.
    for(j=0;j<coordinates.length;j++){
      if(!htLIndex.containsKey(coordinates[j])){
        htLIndex.put(coordinates[j],index);
        index++;
      }
    }

    int[] indexes = new int[coordinates.length];

    for(j=0;j<coordinates.length;j++) indexes[j] = (Integer)htLIndex.get(coordinates[j]);

    for(j=0;j<coordinates.length;j++) treeNColor.put(coordinates[j],nodeColor);

    double[] weights;
    double[] coordV;

    weights = getRelation().getMainVector(nIndex).getWeight();
    coordV = parallelCoordinate.getCoordinateVector(nIndex);
    for(j=0; j<weights.length; j++){
      if(weights[j] != 0 & treeNColor.containsKey(coordV[j])){
        weight = ((NodeColor)treeNColor.get(coordV[j])).getTotalWeight();
        rgb = ((NodeColor)treeNColor.get(coordV[j])).getRGB();
        if(frequency==null){
          rgb = RGBUtility.addRGB(rgb,recordRGBs[j]);
          weight+=1;
        }else{
          rgb = RGBUtility.addRGB(rgb,recordRGBs[j],frequency[j]);
          weight+=frequency[j];
        }
        // A new NodeColor is stored for each record, so the empty instance every key starts with
        // is only read, never changed.
        treeNColor.put(coordV[j],new NodeColor(rgb,weight));
      }
    }


    Set set = treeNColor.keySet();
    Color[] colors = new Color[treeNColor.size()];
    i=0;
    NodeColor tmpNodeColor;
    for(Iterator it = set.iterator();it.hasNext();i++){
      tmpNodeColor =(NodeColor)treeNColor.get(it.next());
      colors[i] = getColor(tmpNodeColor.getRGB(),tmpNodeColor.getTotalWeight());
    }
    Color[] colors2 = new Color[coordinates.length];
    for(i=0;i<colors2.length;i++){
      colors2[i] = colors[indexes[i]];
    }

    warps[nIndex].setNodeColor(colors2);
    colors = null;
    colors2 = null;
  }


  public Color[] getColor(double[][] rgbs, double[] totalWeight){
    Color[] color = new Color[rgbs.length];
    double brightValue;
    for(int i= 0; i<rgbs.length; i++){
      color[i] = getColor(rgbs[i],totalWeight[i]);
    }
    return color;
  }

  /**
   * Averages a summed color and scales it by the weft brightness, rgb * weftBright / totalWeight;
   * for example, (400,200,0) over weight 2 with brightness 1 gives (200,100,0). Each result must
   * land in 0..255, or the Color constructor throws.
   */
  public Color getColor(double[] rgb, double totalWeight){
    Color color;
    double brightValue;
    brightValue = 1/totalWeight * txpOptions.getWeftBright();
    int r = (int)(rgb[0]*brightValue);
    int g = (int)(rgb[1]*brightValue);
    int b = (int)(rgb[2]*brightValue);

    color = new Color(r,g,b);
    return color;
  }

  /**
   * Running color sum and total weight for one node in setLevelColor.
   */
  class NodeColor{
    double[] rgb;
    double totalWeight;
    NodeColor(double[] rgb,double totalWeight){
      this.rgb = rgb;
      this.totalWeight = totalWeight;
    }

    NodeColor(){
      rgb = new double[3];
      totalWeight = 0.0;
    }

    double[] getRGB(){
      return rgb;
    }

    double getTotalWeight(){
      return totalWeight;
    }
  }

  public SingleEndLinkage getSingleEndLinkage(){
    return sel;
  }

}
