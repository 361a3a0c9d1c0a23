/*
 * Holds the display settings of a textile plot and the Swing dialogs that edit them. The
 * constructor copies colours from the shared TRAD environment and builds the brightness,
 * background brightness, size and opacity dialogs. The saturation dialog is built only when
 * createSaturationDialog is called with a parent dialog. Most numeric getters read their JSlider
 * each time they are called, so each slider holds the current value; private defaults such as
 * nRatio or wBright only seed a slider and serve the Reset methods. Set buttons call Redraw, which
 * recolours the plot's VisualAnalogue on a worker thread and then refreshes the panel on the Swing
 * event thread.
 */
package TAD;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class TextilePlotOptions {
   TRAD env;
   boolean debug=false;

   /**
    * Selects one of the five plot-mode constants below and starts as TEXTILEPLOT (0).
    */
   public int plotMode=TEXTILEPLOT;

   /**
    * Counts the mode constants TEXTILEPLOT to sTEXTILEPLOT, whose values run from 0 to 4.
    */
   public static int NUM_PLOTMODE=5;

   public static int TEXTILEPLOT=0;
   public static int ASIS=1;
   public static int NORMALISE=2;
   public static int GIVEN=3;
   public static int sTEXTILEPLOT=4;

   public int plotLevel=FULLPLOT;
  
   public static int NOPLOT=0;
   public static int FULLPLOT=1;
   public static int NOWEFTS=2;

  /**
   * Role codes 1..5 that index variableModeColor; no named code here reaches index 0 (red).
   */
  public static int ID=1;
  public static int AUX=2;
  public static int MAIN=3;
  public static int FREQUENCY=4;
  public static int RESPONSE=5;
  public Color[] variableModeColor=new Color[]{Color.red,new Color(255,140,0),new Color(0,175,204),Color.blue,new Color(0,204,255),Color.black};
  /**
   * Indexes the array directly, so col must lie in 0..5. For example, FREQUENCY (4) gives
   * (0,204,255), and 6 throws ArrayIndexOutOfBoundsException.
   */
  public Color getVariateColor(int col) {return variableModeColor[col];}

  /**
   * These time-format codes are instance fields, unlike the static mode codes above; timeFormat
   * defaults to DATE_TIME (3).
   */
  public int DATE=1;
  public int TIME=2;
  public int DATE_TIME=3;
  public int timeFormat=DATE_TIME;

  /**
   * Defaults for the size sliders: createSizeDialog seeds the sliders with them and ResetSize
   * restores them. nRatio is a percentage, so 100 means a node ratio of 1.0.
   */
  private int nRatio=100;
  private int wRatio=1;
  private int cback=0;
  private int mWidth=2;
  private boolean mWeft=true;

  JDialog BrightnessDialog;
  JDialog backgroundBrightnessDialog;
  JDialog SizeDialog;
  JDialog OpacityDialog;
  JDialog saturationDialog;

  private JSlider nodeRatio;
  private JSlider weftRatio;
  private JSlider fontSize;
  private JSlider cutback;
  private JSlider minWidth;
  private JSlider weftBright;
  private JSlider hWeftBright;
  private JSlider hWeftSaturation;
  private JSlider backWhite;
  private JSlider weftTransparency;
  private JSlider nodeTransparency;
  private JSlider saturationSlider;
  private TextilePlot txp;
  private JCheckBox minWeft;
  
  /**
   * Maps the saturation slider's 0..100 to 0.0..1.0. The slider exists only after
   * createSaturationDialog has run, so this must not be called before that.
   */
  public float getColorSaturation() {return (float)saturationSlider.getValue()/100.0F;}
  Color bgcolor=Color.white;
  Color fgcolor=Color.black;
  Color bordercolor=Color.gray;

  private boolean warpLayer=true;
  private boolean paintLabeled=true;
  private boolean axes=true;
  private boolean nodes=true;
  public boolean longname=true;
  private boolean weftLayer=true;
  private boolean target=true;

  public boolean TitleRegion=true;
  public boolean WarpLabelRegion=true;
  public boolean PlotRegion=true;
  public boolean DendrogramRegion=true;
  public boolean MissingRegion=true;

  /**
   * Two orderings of five region indices; the top variant moves index 2 to the end. orderOfRegions
   * refers to the same array object as warpLabelOnBottom, so an element written through one is
   * seen through the other.
   */
  public int[] warpLabelOnTop=new int[]{0,1,3,4,2};
  public int[] warpLabelOnBottom=new int[]{0,1,2,3,4};
  public int[] orderOfRegions=warpLabelOnBottom;

  public boolean vectorGraphics=false;
  public boolean bitmapGraphics=false;
  boolean bwOnly=false;

  /**
   * Reset value for the saturation slider. The slider itself starts from env.colorSaturation, so
   * after a reset the two can differ until the dialog copies the slider back into env.
   */
  private int colorSaturation=80;
  private Point saturationDialogLocation;
  public float missingCompositeAlpha=0.5f;
  public float glassPaneCompositeAlpha=0.2f;

  /**
   * Percent opacity defaults that seed the opacity sliders and that ResetOpacity restores;
   * getWeftAlpha turns the slider's 90 into 0.9.
   */
  public int weftAlpha=90;
  private int nodeAlpha=50;

  public float getWeftAlpha() {return (float)weftTransparency.getValue()/100.0F;}
  public float getNodeAlpha() {return (float)nodeTransparency.getValue()/100.0F;}

  /**
   * Reset value for the background slider, which is seeded from env.bWhite instead; wBright and
   * hwBright both seed and reset the two weft brightness sliders.
   */
  public int bWhite=100;
  private int wBright=83;
  private int hwBright=50;

  public float getWeftBright() {return (float)weftBright.getValue()/100.0F;}
  public float getHighlightWeftBright() {return (float)hWeftBright.getValue()/100.0F;}
  /**
   * Builds a grey with equal red, green and blue from the slider fraction; the default 83 gives
   * 0.83, which Color stores as 212 per channel.
   */
  Color getWeftColor() {float value=getWeftBright();return new Color(value,value,value);}
  Color getHighlightWeftColor() {float value=getHighlightWeftBright();return new Color(value,value,value);}

  Color defaultNodeColor=new Color(98,176,237);
  Color bwOnlyNodeColor=new Color(210,210,210);
  /**
   * Monochrome mode swaps the blue default for light grey.
   */
  Color getNodeColor() {if(bwOnly) return bwOnlyNodeColor;else return defaultNodeColor;}
  Color getHighlightNodeColor() {
    Color color=defaultNodeColor;
    // The highlight is the default node colour passed to env.util.setBrightness with 0.5.
    // Monochrome mode returns the same grey as getNodeColor, so highlighted and plain nodes then
    // match.
    if(bwOnly) return bwOnlyNodeColor;else return env.util.setBrightness(color,0.5);
  }

  /**
   * Two tables of two rows with four colours each; they differ only in their first row.
   */
  Color[][] warpLabelColor0=new Color[][]{{Color.blue,Color.red,new Color(80,80,80),Color.black},{Color.white,Color.pink,Color.lightGray,Color.gray}};
  Color[][] warpLabelColor1=new Color[][]{{Color.black,Color.red,Color.black,Color.gray},{Color.white,Color.pink,Color.lightGray,Color.gray}};

  /**
   * The node slider runs from 0 to 300 percent, so the ratio spans 0.0..3.0, with 1.0 at the
   * default 100.
   */
  public double getNodeRatio() {return (double)nodeRatio.getValue()/(double)100.0;}
  public int getFontSize() {return fontSize.getValue();}
  /**
   * Truncates 90% of the font size; the default 12 gives 10.8, which is returned as 10.
   */
  public int getLabelFontSize() {return (int)((double)getFontSize()*0.9);}
  /**
   * Returns the slider's whole step 0..4 unscaled, unlike the percentage getters around it.
   */
  public double getWeftRatio() {return weftRatio.getValue();}
  /**
   * Converts percent to a fraction, so the default 0 yields 0.0.
   */
  public double getCutback() {return (double)cutback.getValue()/(double)100.0;}
  public boolean getMinmumWeftEnhancement() {return minWeft.isSelected();}

  public int getMinWeftWidth() {return minWidth.getValue();}
  private int getBackWhite() {return backWhite.getValue();}
  /**
   * Scales the 0..100 slider by 2.55 and truncates toward zero. A value of 0 gives black, and
   * higher values give lighter greys up to about 255.
   */
  public Color getBackgroundColor() {int value=(int)((double)backWhite.getValue()*2.55);return new Color(value,value,value);}
  /**
   * Follows isDarkBackground, so the foreground flips to white once the background slider drops
   * below 60.
   */
  public Color getForegroundColor() {if(isDarkBackground()) return Color.white;else return Color.black;}

  /**
   * Builds the four environment-owned dialogs eagerly so that their sliders exist before any
   * getter reads them; the saturation dialog is left to createSaturationDialog.
   */
  TextilePlotOptions(TRAD env) {
    this.env=env;
    bgcolor=env.bgcolor;
    fgcolor=env.fgcolor;
    bordercolor=env.bordercolor;
    createBrightnessDialog();
    createBackgroundBrightnessDialog();
    createSizeDialog();
    createOpacityDialog();
  }

  /**
   * Toggles monochrome mode. When it turns on, fixed light greys and near-black replace the
   * colours; when it turns off, the environment's colours are copied back. Either way the plot is
   * redrawn.
   */
  void switchMonochrome() {
    bwOnly=!bwOnly;
    if(bwOnly) {
      bgcolor=new Color(230,230,230); fgcolor=new Color(10,10,10); bordercolor=new Color(240,240,240);
    }
    else {
      bgcolor=env.bgcolor;
      fgcolor=env.fgcolor;
      bordercolor=env.bordercolor;
    }
    Redraw();
  }

  /**
   * Opens the saturation dialog at the screen position of the button that fired the event; the
   * event source must be a JButton, or the cast throws ClassCastException.
   */
  void showSaturationDialog(ActionEvent e) {
    saturationDialog.setLocation(((JButton)e.getSource()).getLocationOnScreen());
    saturationDialog.setVisible(true);
  }

  /**
   * Builds the saturation dialog as a child of controlDialog. If this runs again, the slider is
   * reused with its current value, and adding it to the new dialog removes it from the old one.
   */
  void createSaturationDialog(MyJDialog controlDialog) {
    saturationDialog=new JDialog(controlDialog);
    saturationDialog.setFont(env.buttonFont);
    if(env.isWindows()) saturationDialog.setIconImage(env.images.sat);
    saturationDialog.setTitle(env.dict.get("Saturation")+"(%)");
    saturationDialog.setLayout(new GridBagLayout());

    GridBagConstraints gc9=new GridBagConstraints();
    gc9.insets=new Insets(5,5,5,5); gc9.fill=GridBagConstraints.BOTH;
    gc9.anchor=GridBagConstraints.NORTH;
    gc9.weighty=1.00; gc9.weightx=1.00;
    gc9.gridwidth=3;
    gc9.gridy=0;
    if(saturationSlider==null) saturationSlider=new JSlider(0,100,env.colorSaturation);
    saturationSlider.setFocusable(false);
    saturationSlider.setPaintLabels(true);
    saturationSlider.setMajorTickSpacing(20);
    saturationSlider.setPaintTicks(true);
    saturationDialog.add(saturationSlider,gc9);

    JPanel lowerP=new JPanel();
    FlowLayout buttonF=new FlowLayout(FlowLayout.RIGHT,5,10);
    JButton ok=new JButton(env.dict.get("Set"));
    lowerP.add(ok,buttonF);
    JButton reset=new JButton(env.dict.get("Reset"));
    lowerP.add(reset,buttonF);

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Set copies the slider into env.colorSaturation and redraws. It then puts the dialog back
        // at the screen position captured before Redraw and shows it again.
        env.colorSaturation=saturationSlider.getValue();
        saturationDialogLocation=saturationDialog.getLocationOnScreen();
        Redraw();
        saturationDialog.setLocation(saturationDialogLocation);
        saturationDialog.setVisible(true);
      }
    });

    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saturationDialogLocation=saturationDialog.getLocationOnScreen();
        // Reset restores the slider to colorSaturation and redraws, and only afterwards copies the
        // restored value into env.colorSaturation.
        ResetSaturation(true);
        env.colorSaturation=saturationSlider.getValue();
        saturationDialog.setLocation(saturationDialogLocation);
        saturationDialog.setVisible(true);
      }
    });

    gc9.gridy=2;
    saturationDialog.getContentPane().add(lowerP,gc9);

    saturationDialog.pack();
  }

  /**
   * Builds one 0..100 brightness slider for normal wefts and one for highlighted wefts. Set only
   * redraws, because getWeftBright and getHighlightWeftBright read the sliders directly; Reset
   * restores wBright and hwBright before redrawing.
   */
  public void createBrightnessDialog() {
    JPanel p1=new JPanel(new GridBagLayout());
    GridBagConstraints gc0=new GridBagConstraints();
    gc0.fill=gc0.HORIZONTAL;
    gc0.insets=new Insets(5,10,10,10);
    gc0.gridx=0; gc0.gridy=0; gc0.weightx=0.00;
    gc0.insets=new Insets(5,10,10,10);
    gc0.gridx=0; gc0.weightx=0.00;
    p1.add(new JLabel(env.dict.get("Brightness (%):")),gc0);
    gc0.gridx=1; gc0.insets=new Insets(5,0,10,10);
    gc0.weightx=1.00;
    weftBright=new JSlider(0,100,wBright);
    weftBright.setFocusable(false);
    weftBright.setPaintLabels(true);
    weftBright.setMajorTickSpacing(20);
    weftBright.setPaintTicks(true);
    p1.add(weftBright,gc0);
    p1.setBorder(new TitledBorder(
                      new EtchedBorder(EtchedBorder.LOWERED),
                      env.dict.get("Normal Weft")));

    JPanel p5=new JPanel(new GridBagLayout());
    GridBagConstraints gd0=new GridBagConstraints();
    gd0.fill=gd0.HORIZONTAL;
    gd0.insets=new Insets(5,10,10,10);
    gd0.gridx=0; gd0.gridy=0; gd0.weightx=0.00;
    gd0.insets=new Insets(5,10,10,10);
    gd0.gridx=0; gd0.weightx=0.00;
    p5.add(new JLabel(env.dict.get("Brightness (%):")),gd0);
    gd0.gridx=1; gd0.insets=new Insets(5,0,10,10);
    gd0.weightx=1.00;
    hWeftBright=new JSlider(0,100,hwBright);
    hWeftBright.setFocusable(false);
    hWeftBright.setPaintLabels(true);
    hWeftBright.setMajorTickSpacing(20);
    hWeftBright.setPaintTicks(true);
    p5.add(hWeftBright,gd0);
    p5.setBorder(new TitledBorder(
                      new EtchedBorder(EtchedBorder.LOWERED),
                      env.dict.get("Highlight Weft")));

    BrightnessDialog=new JDialog(env.frame);
    BrightnessDialog.setLayout(new GridBagLayout());
    BrightnessDialog.setFont(env.buttonFont);
    if(env.isWindows()) BrightnessDialog.setIconImage(env.images.brightness);
    BrightnessDialog.setTitle(this.env.dict.get("Brightness"));

    GridBagConstraints gc9=new GridBagConstraints();
    gc9.insets=new Insets(5,5,5,5); gc9.fill=GridBagConstraints.BOTH;
    gc9.anchor=GridBagConstraints.NORTH;
    gc9.weighty=1.00; gc9.weightx=1.00;
    gc9.gridwidth=3;

    gc9.gridy=0;
    BrightnessDialog.getContentPane().add(p1,gc9);

    gc9.gridy=1;
    BrightnessDialog.getContentPane().add(p5,gc9);

    JPanel lowerP=new JPanel();
    FlowLayout buttonF=new FlowLayout(FlowLayout.RIGHT,5,10);
    JButton ok=new JButton(env.dict.get("Set"));
    lowerP.add(ok,buttonF);
    JButton reset=new JButton(env.dict.get("Reset"));
    lowerP.add(reset,buttonF);

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {Redraw();}
    });

    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {ResetBrightness(true);}
    });

    // Rows 2 to 4 hold no component, so GridBagLayout places the buttons directly under the two
    // panels.
    gc9.gridy=5;
    BrightnessDialog.getContentPane().add(lowerP,gc9);

    BrightnessDialog.pack();
  }

  /**
   * Builds the background brightness dialog around one 0..100 slider seeded from env.bWhite.
   * Unlike the weft sliders, this value is also written back to env.bWhite on Set and after Reset.
   * Reset uses this class's bWhite field, 100 by default.
   */
  public void createBackgroundBrightnessDialog() {
    backWhite=new JSlider(0,100,env.bWhite);
    backWhite.setFocusable(false);
    backWhite.setPaintLabels(true);
    backWhite.setMajorTickSpacing(20);
    backWhite.setPaintTicks(true);

    backgroundBrightnessDialog=new JDialog(env.frame);
    backgroundBrightnessDialog.setLayout(new GridBagLayout());
    backgroundBrightnessDialog.setFont(env.buttonFont);
    if(env.isWindows()) backgroundBrightnessDialog.setIconImage(env.images.ScaledImage(env.images.bBrightness,0.5f));
    backgroundBrightnessDialog.setTitle(this.env.dict.get("Background Brightness")+"(%)");

    GridBagConstraints gc9=new GridBagConstraints();
    gc9.insets=new Insets(5,5,5,5); gc9.fill=GridBagConstraints.BOTH;
    gc9.anchor=GridBagConstraints.NORTH;
    gc9.weighty=1.00; gc9.weightx=1.00;
    gc9.gridwidth=3;

    backgroundBrightnessDialog.getContentPane().add(backWhite,gc9);
    JPanel lowerP=new JPanel();
    FlowLayout buttonF=new FlowLayout(FlowLayout.RIGHT,5,10);
    JButton ok=new JButton(env.dict.get("Set"));
    lowerP.add(ok,buttonF);
    JButton reset=new JButton(env.dict.get("Reset"));
    lowerP.add(reset,buttonF);

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        env.bWhite=backWhite.getValue();
        Redraw();
      }
    });

    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {ResetBackgroundBrightness(true);env.bWhite=backWhite.getValue();}
    });

    gc9.gridy=1;
    backgroundBrightnessDialog.getContentPane().add(lowerP,gc9);
    backgroundBrightnessDialog.pack();
  }

  /**
   * Builds the sizes dialog. The first panel holds node size (0..300 percent) and font size (0..30
   * points). The second holds weft width contrast (0..4), the cutoff threshold (0..100 percent),
   * and the minimum-width checkbox with its 0..10 slider. Set only redraws, since the getters read
   * these sliders directly.
   */
  public void createSizeDialog() {
    FlowLayout buttonF=new FlowLayout(FlowLayout.RIGHT,5,10);
    JPanel p3=new JPanel(new GridBagLayout());
    GridBagConstraints gc7=new GridBagConstraints();

    GridBagConstraints gc2=new GridBagConstraints();
    gc2.fill=gc2.HORIZONTAL;
    gc2.gridx=0; gc2.gridy=0; gc2.weightx=0.00;
    gc2.insets=new Insets(5,10,10,10);
    p3.add(new JLabel(env.dict.get("Node Size (%):")),gc2);
    gc2.gridx=1; gc2.insets=new Insets(5,0,10,10);
    gc2.weightx=1.00;
    nodeRatio=new JSlider(0,300,nRatio);
    nodeRatio.setFocusable(false);
    nodeRatio.setPaintLabels(true);
    nodeRatio.setMajorTickSpacing(50);
    nodeRatio.setPaintTicks(true);
    p3.add(nodeRatio,gc2);

    gc2.gridx=0; gc2.gridy=1; gc2.weightx=0.00;
    gc2.insets=new Insets(5,10,10,10);
    p3.add(new JLabel(env.dict.get("Font Size (point):")),gc2);
    gc2.gridx=1; gc2.insets=new Insets(5,0,10,10);
    gc2.weightx=1.00;
    fontSize=new JSlider(0,30,12);
    fontSize.setFocusable(false);
    fontSize.setPaintLabels(true);
    fontSize.setMajorTickSpacing(5);
    fontSize.setPaintTicks(true);
    p3.add(fontSize,gc2);

    p3.setBorder(new TitledBorder(
                      new EtchedBorder(EtchedBorder.LOWERED),
                      env.dict.get("Node and Font Size")));

    JPanel p4=new JPanel(new GridBagLayout());

    GridBagConstraints gc3=new GridBagConstraints();
    gc3.fill=gc3.HORIZONTAL;
    gc3.insets=new Insets(5,10,10,10);
    gc3.gridx=0; gc3.gridy=0; gc3.weightx=0.00;
    p4.add(new JLabel(env.dict.get("Weft Width Contrast:")),gc3);
    gc3.gridx=1; gc3.insets=new Insets(5,0,10,10);
    gc3.weightx=1.00;
    weftRatio=new JSlider(0,4,wRatio);
    weftRatio.setFocusable(false);
    weftRatio.setPaintLabels(true);
    weftRatio.setMajorTickSpacing(1);
    weftRatio.setPaintTicks(true);
    p4.add(weftRatio,gc3);

    gc3.insets=new Insets(5,10,10,10);
    gc3.gridx=0; gc3.gridy=1; gc3.weightx=0.00;
    p4.add(new JLabel(env.dict.get("Weft Cutoff Threshold (%):")),gc3);
    gc3.gridx=1; gc3.insets=new Insets(5,0,10,10);
    gc3.weightx=1.00;
    cutback=new JSlider(0,100,cback);
    cutback.setFocusable(false);
    cutback.setPaintLabels(true);
    cutback.setMajorTickSpacing(25);
    cutback.setPaintTicks(true);
    p4.add(cutback,gc3);

    gc3.insets=new Insets(5,10,10,10);
    gc3.gridx=0; gc3.gridy=2; gc3.weightx=0.00;
    // The checkbox always starts selected, while ResetSize restores it to mWeft; the minimum-width
    // slider paints ticks according to mWeft, not according to the checkbox.
    minWeft=new JCheckBox(env.dict.get("Enhance Minimum Weft Width (point):"),true);
    minWeft.setFocusable(false);
    p4.add(minWeft,gc3);
    gc3.insets=new Insets(5,0,10,10);
    gc3.gridx=1; gc3.weightx=1.00;
    minWidth=new JSlider(0,10,mWidth);
    minWidth.setFocusable(false);
    minWidth.setPaintLabels(true);
    minWidth.setMajorTickSpacing(1);
    minWidth.setPaintTicks(mWeft);
    p4.add(minWidth,gc3);

    p4.setBorder(new TitledBorder(
                        new EtchedBorder(EtchedBorder.LOWERED),
                        env.dict.get("Weft Width")));

    SizeDialog=new JDialog(env.frame);
    SizeDialog.setLayout(new GridBagLayout());
    if(env.isWindows()) SizeDialog.setIconImage(env.images.size);
    SizeDialog.setTitle(this.env.dict.get("Sizes"));

    GridBagConstraints gc9=new GridBagConstraints();
    gc9.insets=new Insets(5,5,5,5); gc9.fill=GridBagConstraints.BOTH;
    gc9.anchor=GridBagConstraints.NORTH;
    gc9.weighty=1.00; gc9.weightx=1.00;
    gc9.gridwidth=3;

    gc9.gridy=0;
    SizeDialog.getContentPane().add(p3,gc9);

    gc9.gridy=1;
    SizeDialog.getContentPane().add(p4,gc9);

    JPanel lowerP=new JPanel();
    JButton ok=new JButton(env.dict.get("Set"));
    lowerP.add(ok,buttonF);
    JButton reset=new JButton(env.dict.get("Reset"));
    lowerP.add(reset,buttonF);

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {Redraw();}
    });

    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {ResetSize(true);}
    });

    gc9.gridy=2;
    SizeDialog.getContentPane().add(lowerP,gc9);
    SizeDialog.pack();
  }

  /**
   * Builds the opacity dialog with weft and node sliders in percent, seeded from weftAlpha and
   * nodeAlpha; getWeftAlpha and getNodeAlpha divide them by 100.
   */
  public void createOpacityDialog() {
    FlowLayout buttonF=new FlowLayout(FlowLayout.RIGHT,5,10);
    JPanel p6=new JPanel(new GridBagLayout());
    GridBagConstraints gc4=new GridBagConstraints();

    GridBagConstraints gc6=new GridBagConstraints();
    gc6.fill=gc6.HORIZONTAL;
    gc6.gridy=0;
    gc6.insets=new Insets(5,10,10,10);
    gc6.gridx=0; gc6.weightx=0.00;
    p6.add(new JLabel(env.dict.get("Weft Opacity (%):")),gc6);
    gc6.gridx=1; gc6.insets=new Insets(5,0,10,10);
    gc6.weightx=1.00;
    weftTransparency=new JSlider(0,100,weftAlpha);
    weftTransparency.setFocusable(false);
    weftTransparency.setPaintLabels(true);
    weftTransparency.setMajorTickSpacing(20);
    weftTransparency.setPaintTicks(true);
    p6.add(weftTransparency,gc6);

    gc6.gridy=2;
    gc6.insets=new Insets(5,10,10,10);
    gc6.gridx=0; gc6.weightx=0.00;
    p6.add(new JLabel(env.dict.get("Node Opacity (%):")),gc6);
    gc6.gridx=1; gc6.insets=new Insets(5,0,10,10);
    gc6.weightx=1.00;
    nodeTransparency=new JSlider(0,100,nodeAlpha);
    nodeTransparency.setFocusable(false);
    nodeTransparency.setPaintLabels(true);
    nodeTransparency.setMajorTickSpacing(20);
    nodeTransparency.setPaintTicks(true);
    p6.add(nodeTransparency,gc6);

    p6.setBorder(new TitledBorder(
                      new EtchedBorder(EtchedBorder.LOWERED),
                      env.dict.get("Opacity of weft and node")));

    OpacityDialog=new JDialog(env.frame);
    if(env.isWindows()) OpacityDialog.setIconImage(env.images.opacity);
    OpacityDialog.setLayout(new GridBagLayout());
    OpacityDialog.setTitle(this.env.dict.get("Opacity"));

    GridBagConstraints gc9=new GridBagConstraints();
    gc9.insets=new Insets(5,5,5,5); gc9.fill=GridBagConstraints.BOTH;
    gc9.anchor=GridBagConstraints.NORTH;
    gc9.weighty=1.00; gc9.weightx=1.00;
    gc9.gridwidth=3;

    gc9.gridy=0;
    OpacityDialog.getContentPane().add(p6,gc9);

    JPanel lowerP=new JPanel();
    JButton ok=new JButton(env.dict.get("Set"));
    lowerP.add(ok,buttonF);
    JButton reset=new JButton(env.dict.get("Reset"));
    lowerP.add(reset,buttonF);

    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {Redraw();}
    });

    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {ResetOpacity(true);}
    });

    gc9.gridy=2;
    OpacityDialog.getContentPane().add(lowerP,gc9);
    OpacityDialog.pack();
  }

  /**
   * Records txp and shows the dialog at whatever position it last had; setBrightnessDialogLocation
   * is what places it.
   */
  public void showBrightnessDialogue(Component c,TextilePlot txp) {
    this.txp=txp;
    BrightnessDialog.setVisible(true);
  }

  public void setBrightnessDialogLocation() {
    // Places the dialog 800 pixels right of and 100 pixels below the frame's corner, scaled by
    // env.expand; with expand 1.5 the offset is 1200 by 150.
    BrightnessDialog.setLocation((int)(env.frame.getX()+800*env.expand),(int)(env.frame.getY()+100*env.expand));
  }

  public void showBackgroundBrightnessDialogue(Component c,TextilePlot txp) {
    this.txp=txp;
    backgroundBrightnessDialog.setVisible(true);
  }

  public void setBackgroundBrightnessDialogLocation() {
    // Uses the same scaled offset from the frame as setBrightnessDialogLocation.
    backgroundBrightnessDialog.setLocation((int)(env.frame.getX()+800*env.expand),(int)(env.frame.getY()+100*env.expand));
  }

  public void showSizeDialogue(Component c,TextilePlot txp) {
    this.txp=txp;
    SizeDialog.setVisible(true);
  }

  public void setSizeDialogLocation() {
    // Uses the same scaled offset from the frame as setBrightnessDialogLocation.
    SizeDialog.setLocation((int)(env.frame.getX()+800*env.expand),(int)(env.frame.getY()+100*env.expand));
  }

  public void showOpacityDialogue(Component c,TextilePlot txp) {
    this.txp=txp;
    OpacityDialog.setVisible(true);
  }

  public void setOpacityDialogLocation() {
    // Uses the same scaled offset from the frame as setBrightnessDialogLocation.
    OpacityDialog.setLocation((int)(env.frame.getX()+800*env.expand),(int)(env.frame.getY()+100*env.expand));
  }

  /**
   * Each Reset method writes its defaults into the sliders and redraws only when asked, so a
   * caller can reset several groups and redraw once.
   */
  public void ResetSize(boolean redraw) {
    nodeRatio.setValue(nRatio);
    weftRatio.setValue(wRatio);
    cutback.setValue(cback);
    minWidth.setValue(mWidth);
    minWeft.setSelected(mWeft);
    if(redraw) Redraw();
  }

  public void ResetBrightness(boolean redraw) {
    weftBright.setValue(wBright);
    hWeftBright.setValue(hwBright);
    if(redraw) Redraw();
  }

  public void ResetBackgroundBrightness(boolean redraw) {
    backWhite.setValue(bWhite);
    if(redraw) Redraw();
  }

  public void ResetOpacity(boolean redraw) {
    weftTransparency.setValue(weftAlpha);
    nodeTransparency.setValue(nodeAlpha);
    if(redraw) Redraw();
  }

  /**
   * Restores colorSaturation (80), not env.colorSaturation, and needs the saturation slider to
   * exist.
   */
  public void ResetSaturation(boolean redraw) {
    saturationSlider.setValue(colorSaturation);
    if(redraw) Redraw();
  }

  /**
   * Returns at once if there is no current plot. The worker thread recomputes record colours, node
   * colours and lints for the plot's VisualAnalogue. When that analogue has children, it repeats
   * this only for the first child, whose lints take its own highlight. Layout and legend work is
   * then queued with invokeLater, because Swing components must be changed on the event thread.
   */
  public void Redraw() {
    TextilePlot txp=env.getTextilePlot();
    if(txp==null) return;
    new Thread() {
      public void run() {
        VisualAnalogue vad=txp.getVisualAnalogue();
        vad.setRecordRGBs();
        vad.setNodeColors();
        vad.setLints();
        VisualAnalogue[] childVad=txp.getVisualAnalogue().getChild();
        if(childVad!=null) {
          childVad[0].setRecordRGBs();
          childVad[0].setNodeColors();
          childVad[0].setLints(childVad[0].getHighlight());
        }
        SwingUtilities.invokeLater(()->{
              // On the event thread, this recomputes the warp label height and refreshes the
              // legend only in colour mode. It then calls setMissingRegion and setWeftLayer with
              // false on the plot before env sets the textile plot panel.
              WarpLabelRegion wlr=txp.getWarpLabelRegion();
              double h=wlr.setHeight();
              GridBagLayout tpl=(GridBagLayout)env.getTextilePlotPanel().getLayout();
              GridBagConstraints wlc=tpl.getConstraints(wlr);
              wlc.ipady=(int)Math.ceil(h);
              if(env.getWeftColoring().isColorMode()) env.getWeftColoring().setLegend();

              txp.setMissingRegion(false);
              txp.setWeftLayer(false);
              env.setTextilePlotPanel();
        });
      }
    }.start();
  }

  /**
   * The threshold is on the background slider, so 59 counts as dark and 60 does not;
   * getForegroundColor and the colour getters below branch on it.
   */
  public boolean isDarkBackground() {return getBackWhite()<60;}

  /**
   * Takes the smaller of 1.1 times env.effectiveFontSize (truncated) and the panel width divided
   * by twice the number of main vectors, never going below 6. With effective size 12, width 800
   * and 10 vectors, min(13, 40) gives 13. With width 100, the result would be 5, which is raised
   * to 6. Zero main vectors makes the integer division throw ArithmeticException.
   */
  public void setDefaultFontSize(TextilePlot txp) {
    setFontSize(Math.max(6,Math.min((int)((double)env.effectiveFontSize*1.1),
                env.getTextilePlotPanel().getSize().width/(txp.getRelation().getNumberOfMainVectors()*2))));
  }

  /**
   * JSlider clamps the value into 0..30, so a larger request ends at 30.
   */
  public void setFontSize(int value) {fontSize.setValue(value);}

  /**
   * Besides storing the flag, this calls resetColorDialog on the weft colouring.
   */
  public void setLongName(boolean longname){this.longname=longname; env.getWeftColoring().resetColorDialog();}
  public boolean isLongName() {return longname;}

  /**
   * Toggles the flag that isVariableRangeLabel reads; setPaintLabeled sets it directly.
   */
  public void setPaintLabel() {
    if(paintLabeled) paintLabeled=false; else {paintLabeled=true;}
  }

  public void setPaintLabeled(boolean sett) {this.paintLabeled=sett;}
  public boolean isVariableRangeLabel() {return paintLabeled;}

  /**
   * Flips the axes flag and returns its new value; the boolean overload sets it instead.
   */
  public boolean setAxes() {
    if(axes) axes=false; else {axes=true;}
    return axes;
  }

  public void setAxes(boolean sett) {this.axes=sett;}
  public boolean isAxes() {return axes;}

  public void setWeftLayer(boolean sett) {weftLayer=sett;}

  /**
   * Flips the weft layer flag and returns its new value.
   */
  public boolean setWeftLayer() {
    if(weftLayer) weftLayer=false; else {weftLayer=true;}
    return weftLayer;
  }

  public boolean isWeftLayer() {return weftLayer;}

  public void setWarpLayer(boolean sett) {warpLayer=sett;}
  public boolean isWarpLayer() {return warpLayer;}

  /**
   * Toggles the nodes flag without returning it, as setTarget does for the target flag.
   */
  public void setNodes() {
    if(nodes) nodes=false; else {nodes=true;}
  }

  public void setNodes(boolean sett) {this.nodes=sett;}
  public boolean isNodes() {return nodes;}

  public void setTarget() {
    if(target) target=false; else {target=true;}
  }

  public void setTarget(boolean sett) {this.target=sett;}
  public boolean isTarget() {return target;}

  /**
   * Monochrome gives dark grey and a dark background gives pink. Otherwise the colour is a red
   * whose intensity is the normal weft brightness, 0.83 at the default.
   */
  Color getTargetObjectColor() {
    if(bwOnly) return new Color(70,70,70);
    else if(isDarkBackground()) return Color.pink;
    else {float luminance=getWeftBright(); return new Color(luminance,(float)0.0,(float)0.0);}
  }

  /**
   * Uses the same precedence as the target colour, but with white on dark backgrounds and a blue
   * channel taken from weft brightness.
   */
  Color getTitleColor() {
    if(bwOnly) return new Color(0,0,0);
    else if(isDarkBackground()) return Color.white;
    else {float luminance=getWeftBright(); return new Color((float)0.0,(float)0.0,luminance);}
  }

  /**
   * The monochrome grey is opaque; the other cases use alpha 0.8, giving white on dark backgrounds
   * or a blue taken from weft brightness otherwise.
   */
  Color getDendrogramColor() {
    if(bwOnly) return new Color(100,100,100);
    float luminance=getWeftBright();
    if(isDarkBackground()) return new Color((float)1.0,(float)1.0,(float)1.0,(float)0.8);
    else return new Color((float)0.0,(float)0.0,luminance,(float)0.8);
  }

  /**
   * Depends only on the background slider; monochrome mode does not change it.
   */
  Color getMissingRegionColor() {
    if(isDarkBackground()) return Color.WHITE;
    else return Color.black;
  }
}
