/*
 * Builds a modal dialog showing every data vector of the current relation as one column: ID
 * vectors, then auxiliary vectors, then main vectors in warp order, with any frequency vector
 * last. Each column has editable short name, long name, unit, data type, levels, explanation and
 * an NA padding option. On OK, edit() validates the entries and creates new data vector elements
 * in the XML document for padded, retyped or recoded vectors. It then writes names, units and
 * explanations back through Utility, and either refreshes the plot or clones the current relation
 * through newRelation(). Methods share instance state rather than passing it: Numeric2MarkExec
 * fills bodyString, codeIdsString and bodylength for Numeric2Mark; CodeDialog fills Code, vf and
 * Order for its OK handler, updateCode and getCodeMap. A second path, changeDataTypeDialog,
 * retypes a single main vector from a small popup and appends a new relation at once.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class EditDataVectors {
  TRAD env;
  Utility util;
  TextilePlotOptions  txpOptions;
  boolean debug = false;
  int langNo;
  /**
   * Unit keys offered for Elapsed Time vectors; Numeric2MarkExec also searches them to turn a
   * displayed unit back into its untranslated key for the other languages.
   */
  String[] eTimeUnits = { "msecs", "secs", "min", "hours", "days" };
  /**
   * Choices for Time vectors; setUnitCombo shows them in a combo that cannot be typed into.
   */
  String[] timeUnits = { "date_time", "time", "date" };
  String[] cardinalUnits = { "counts", "points", "people" };
  /**
   * Choices for Measurement vectors; the combo is editable, so any other text typed by the user is
   * kept. Every list is passed through env.dict.getDisp before display.
   */
  String[] measurementUnits = { "", "¥", "€", "$", "£", "yen", "yuan", 
			       "¢", "%", "bit", "byte", "bps", 
			       "cc", "L", "mg", "g", "kg", "mg/L", "t",
			       "㎕", "㎖", "㎗", "㎘", "㎙", "㎚", "㎛", "㎜", "㎝", 
			       "㎞", "㎟", "㎠", "㎡", "㎢", "㎣", "㎤", "㎥", "㎦", "㎧", "㎨", "\u33a9", 
			       "㎰", "㎱", "㎲", "㎳", "㎴", "㎵", "㎶", "㎷", "㎸", "㎹", "㎺", "㎻", "㎼", "㎽", "㎾", "㎿", 
			       "℃", "℉", "K", "A", "V", "Ω", "Hz", "dB", "cd", 
			       "pH", "mol", "mol/L", "W", "kWh", 
			       "N", "J", "cal", "hp" };
  /**
   * When the chosen unit text matches one of these, after translation, the unit field is
   * left-aligned, and left alignment is what marks a unit as a prefix.
   */
  String[] prefixUnits = { "¥", "€", "$", "£" };
  String[] frequencyUnits = {"records", "frequencies"};

  Element Appendix = null;
  /**
   * Role of each column, parallel to Ids: txpOptions ID, AUX, MAIN, RESPONSE or FREQUENCY.
   * changeCodeExec and Numeric2Mark reassign it when recoding makes the level count equal the
   * number of rows (ID), or takes a vector out of ID (AUX).
   */
  private int[] vMode;
  /**
   * Space-separated id lists that edit() builds and newRelation() reads through the getters to
   * fill the new relation's Aux, IDvec, Columns and With attributes.
   */
  String Aux = "";
  String IDvec = "";
  String Columns = "";
  String With = "";
  /**
   * Ids, Datatypes, dvs, nlevels and the widget arrays below are all indexed by the same column
   * number n, which sits at grid column n+1 of spec.
   */
  String[] Ids;
  String[] Datatypes;
  DataVector[] dvs;
  /**
   * Scratch result of Numeric2MarkExec: the recoded data body as space-separated level numbers,
   * read afterwards by Numeric2Mark.
   */
  String bodyString = "";
  /**
   * Row count of the last data body processed; compared with the level count to decide whether a
   * vector now identifies every row.
   */
  int bodylength = 0;
  int codenum = 0;
  /**
   * Space-separated ids of the code elements Numeric2MarkExec created, one per language, later
   * stored as the Code attribute.
   */
  String codeIdsString = "";
  /**
   * Level count per column; nlevelsOrig keeps the value read when the dialog opened, so edit() can
   * tell whether recoding changed it.
   */
  int[] nlevels;
  int[] nlevelsOrig;
  /**
   * Warp order from the visual analogue: ord[i] is the main-vector index drawn at position i.
   */
  int[] ord = null;
  /**
   * Order is the Order attribute of the code when CodeDialog opened it; order is what the OK
   * handler reads back from the table's sort direction. updateCode treats a difference as a
   * change.
   */
  String order = null, Order = null;
  JButton[] codeButton;
  String[] IDshortnames;
  String[] IDlongnames;
  JCheckBox[] ckbox;
  JTextField[] IDlongText;
  JTextField[] IDshortText;
  JTextField[] longText;
  JTextField[] shortText;
  JTextField[] unitText;
  JComboBox[] unitCombos;
  String[] ufixs;
  String[] explanations;
  JTextField unitByString;
  JScrollPane sp;
  JPanel spec;
  GridBagConstraints gbc;
  /**
   * Set when a column's data type is changed in its combo; the levels button then shows "OK first"
   * instead of opening the code editor.
   */
  boolean[] datatypeChanged;
  boolean[] changeDataType = null;
  boolean dataTypeChange = false;
  boolean markChange = false;
  boolean padding = false;
  /**
   * Whether the column's current data type takes a unit. It decides whether a unit combo exists
   * and which lines of the all-at-once unit text are written back.
   */
  boolean[] unitOK;
  /**
   * Ids of the target-object name elements that changeDataType creates when a vector moves to or
   * from Frequency; null when no such switch happened.
   */
  String targetObjectAttr = null;
  /**
   * True once a column's vector has been replaced by a new element (padding, retyping or
   * recoding), so the levels dialog must wait until the main dialog is confirmed.
   */
  boolean[] newVector;
  /**
   * Column whose levels button was pressed last; updateCode and changeCodeExec write their results
   * at this index.
   */
  int index;
  /**
   * Dialog outcome flags: each is reset to NO_OPTION before its dialog opens, and only the
   * dialog's OK handler sets it to YES_OPTION.
   */
  int dvflag = JOptionPane.NO_OPTION;
  int nmflag = JOptionPane.NO_OPTION;
  int dvEflag = JOptionPane.NO_OPTION;
  JButton[] dtypeButton;
  /**
   * Builder reassigned by several methods (Mark2Numeric, Numeric2MarkExec, Pad), so those methods
   * must not run concurrently.
   */
  StringBuilder sb = new StringBuilder();
  ValueAndFrequency[] vf = null;
  JButton[] eButton;
  MyJDialog changeDataTypePopup;
  Point changeDataTypePopupLocation;
  HtmlText htmlText1;
  DataTypeComboListener dataTypeComboListener;
  UnitComboListener unitComboListener;
  Dimension Size0;
  /**
   * One time-parsing configuration per column, produced by TimeUtility.config when a Mark column
   * is switched to Time and later used by Mark2Numeric. An entry set to null means the user
   * cancelled that configuration.
   */
  ArrayList timeConfigs;
  TimeUtility timeUtil;
  /**
   * Item the last data type combo deselected. JComboBox fires DESELECTED for the old item before
   * SELECTED for the new one, so the SELECTED handler reads the previous type here.
   */
  Object deselectedItem;
  JPanel bp;
  /**
   * Level labels shown in the code dialog, with "<NA>" appended as an extra level when the vector
   * has NA data.
   */
  String[] Code;
  /**
   * Source and target mark vectors picked in fromToMenu, from which getCodeMap and makeMap build a
   * level mapping.
   */
  String fromId = null, toId = null;
  JButton exeButton;
  /**
   * Relations offering more than one mark vector, with their names; numMapTable fills these three
   * arrays for mapMenu.
   */
  String[] relationIds;
  String[] longNames;
  String[] shortNames;
  JTable tbl;
  FlowLayout flow;

  /**
   * Keeps shortcuts to the shared environment; everything else is built by edit().
   */
  EditDataVectors (TRAD env) {
    this.env = env;
    this.util = env.util;
    this.txpOptions = env.txpOptions;
    gbc = new GridBagConstraints();
    timeUtil = new TimeUtility(env);
  }

  public String getColumns() {
    return Columns;
  }
  public String getIDvec() {
    return IDvec;
  }
  public String getAux() {
    return Aux;
  }
  public String getWith() {
    return With;
  }
  /**
   * Hides both dialogs and stops the external HTML editor process if it is still running.
   */
  public void Reset() {
    if (env.dg0 != null) {
      env.dg0.setVisible(false);
    }
    if (env.dg1 != null) {
      env.dg1.setVisible(false);
    }
    if (htmlText1 != null) {
      if (htmlText1.p != null) {
	if (htmlText1.p.isAlive()) {
	  htmlText1.p.destroy();
	}
      }
    }
  }
  
  /**
   * Returns null when the dialog is cancelled or nothing is applied, "" when only names, units or
   * explanations changed and the plot was refreshed in place, and "new" when a new relation was
   * appended.
   */
  public String edit() {
    if (debug) {
      System.out.println("edit dataVector");
    }
    // Only one attribute dialog at a time; a second call while it is showing does nothing.
    if (env.dg0 != null) {
      if (env.dg0.isVisible()) {
	return null;
      }  
    }
    langNo =  env.getLanguageNumber();
    Relation rel = env.getRelation();

    // These flags are set by the Utility setters and by the conversion steps below; together they
    // choose between refreshing the plot and creating a relation.
    util.shortNameChange = false;
    util.longNameChange = false;
    util.unitChange = false;
    util.ufixChange = false;
    util.expChange = false;
    dataTypeChange = false;
    markChange = false;
    padding = false;
    String title = env.dict.get("Attributes of  Data Vectors");
    JPanel newp;
    env.dg0 = new MyJDialog(env.frame, env);
    JPanel hp = ((MyJDialog)env.dg0).getHeaderPanel();
    newp = new JPanel();
    newp.setBackground(env.bgcolor);
    JLabel msg = new JLabel(title);
    msg.setBackground(env.bgcolor);
    hp.add(msg, BorderLayout.CENTER);
    newp = new JPanel();
    newp.setBackground(env.bgcolor);
    newp.add(new JLabel(env.images.ScaledIcon(env.images.warp, 1.6f)));
    hp.add(newp, BorderLayout.WEST);

    // Main ids are rearranged into warp order, and the frequency id takes the slot after them.
    // Example: Ids {A,B,C} with ord {2,0,1} gives OIds {C,A,B}, followed by the frequency id if
    // there is one.
    Ids = rel.getMainVectorIds();
    String[] OIds = new String[rel.getNumberOfColumns()];
    String freqId = rel.getFrequencyId();
    if (Ids.length != 0) {
      ord =  env.getTextilePlot().getVisualAnalogue().getOrderOfWarps();
      for (int i = 0; i < ord.length; i++) {
	OIds[i] = Ids[ord[i]];
      }
      if (freqId != null) {
	OIds[ord.length] = freqId;
      }
    }
    String[] AllIds = rel.getIDIds();
    String[] AuxIds = rel.getAuxIds();
    // Columns run ID vectors first, then auxiliary vectors, then OIds, and every parallel array
    // below gets this length.
    Ids = new String[AllIds.length + AuxIds.length + OIds.length];
    vMode = new int[Ids.length];
    unitOK = new boolean[Ids.length];
    Datatypes = new String[Ids.length];
    nlevels = new int[Ids.length];
    nlevelsOrig = new int[Ids.length];
    Ids = new String[Ids.length];
    timeConfigs = new ArrayList(Ids.length);
    for (int i = 0; i < Ids.length; i++) {
      timeConfigs.add(new ArrayList());
    }
    dvs = new DataVector[Ids.length];
    String[] longNames = new String[Ids.length];
    String[] shortNames = new String[Ids.length];
    eButton = new JButton[Ids.length];
    String[] Eids = new String[Ids.length];

    // Maps column n to its source. Example with 2 ID, 1 auxiliary and 4 OIds slots: n=0..1 are ID,
    // n=2 is auxiliary, n=3..5 are main, and n=6 is the frequency vector when freqId is set,
    // otherwise the main vector at ord[3].
    for (int n = 0; n < Ids.length; n++) {
      if ( n < AllIds.length) {
	Ids[n] = AllIds[n];
	vMode[n] = txpOptions.ID;
	dvs[n] = rel.getIDVector(n);
      } else if ( n < AllIds.length + AuxIds.length) {
	Ids[n] = AuxIds[n-AllIds.length];
	vMode[n] = txpOptions.AUX;
	dvs[n] = rel.getAuxVector(n-AllIds.length);
      } else if (n < Ids.length - 1) {
	Ids[n] = OIds[n-AllIds.length-AuxIds.length];
	vMode[n] = txpOptions.MAIN;
	dvs[n] = rel.getMainVector(ord[n-AllIds.length-AuxIds.length]);
	// Response vectors keep their own mode so that their Id label is drawn in the response colour.
	if (dvs[n].getVariableType() == DataVector.RESPONSE) {
	  vMode[n] =  txpOptions.RESPONSE;
	}
      } else { // frequency?
	Ids[n] = OIds[n-AllIds.length-AuxIds.length];
	if (freqId == null)  {
	  vMode[n] = txpOptions.MAIN;
	  dvs[n] = rel.getMainVector(ord[n-AllIds.length-AuxIds.length]);
	  if (dvs[n].getVariableType() == DataVector.RESPONSE) {
	    vMode[n] =  txpOptions.RESPONSE;
	  }
	} else {
	  vMode[n] = txpOptions.FREQUENCY;
	  dvs[n] = rel.getFrequencyDv();
	}
      }
      Element e = env.docEId.getElement(Ids[n]);
      if (dvs[n] != null) {
	// Level count comes from the language-0 code; a vector without a code (numeric) gets 0.
	String[] codes = dvs[n].getCode(0);
	if (codes == null) {
	  nlevels[n] = 0;
	} else {
	  nlevels[n] = codes.length;
	}
      }
      nlevelsOrig[n] = nlevels[n];
      Datatypes[n] = getDataType(e, nlevels[n]);
      unitOK[n] = isUnitOK(Datatypes[n]);
      shortNames[n] =  e.getAttribute("ShortName").trim();
      longNames[n] = env.docEId.getLongName(Ids[n], langNo).trim();
      // Explanation holds one IDREF per language; the current language's id is kept, and columns
      // without one stay null in Eids.
      String explanation =  e.getAttribute("Explanation");
      if (explanation == null || explanation.equals("")) {
      } else {
	String[] ids = util.getIDREFS(explanation);
	Eids[n] = ids[env.getLanguageNumber()];
      }
    }
    explanations = getExplanations(Eids);

    ExplanationMouseAdapter eMA = new ExplanationMouseAdapter(longNames, Eids);

    String[] Datatypes1 = new String[Ids.length];

    longText = new JTextField[Ids.length];
    shortText = new JTextField[Ids.length];
    unitText = new JTextField[Ids.length];
    unitCombos = new JComboBox[Ids.length];
    ufixs = new String[Ids.length];
    newVector = new boolean[Ids.length];
    JComboBox[] dataTypeCombos = new JComboBox[Ids.length];
    datatypeChanged = new boolean[Ids.length];
    JCheckBox[] pad = new JCheckBox[Ids.length];
    codeButton = new JButton[Ids.length];

    // One listener instance serves every column; each combo's action command carries its column
    // number, which the listener parses.
    dataTypeComboListener = new DataTypeComboListener(dataTypeCombos, datatypeChanged, unitText);
    unitComboListener = new UnitComboListener(unitCombos); 
    JLabel idPanel, lnPanel, snPanel, unitPanel, typePanel, codePanel, explanationPanel, padPanel;
    new LineBorder(Color.black, 1, true);
    idPanel = new JLabel("Id", (int)JLabel.CENTER);
    snPanel = new JLabel(new ImageIcon(env.images.shortName));
    snPanel.setToolTipText(env.dict.getDisp("ShortName"));
    snPanel.setBackground(env.bgcolor2);
    snPanel.setOpaque(true);
    snPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    JPanel snPanel1 = new JPanel();
    FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
    snPanel1.setLayout(flow);
    snPanel1.add(snPanel);
    lnPanel = new JLabel(new ImageIcon(env.images.longName));
    lnPanel.setToolTipText(env.dict.getDisp("LongName"));
    lnPanel.setBackground(env.bgcolor2);
    lnPanel.setOpaque(true);
    lnPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    JPanel lnPanel1 = new JPanel();
    lnPanel1.add(lnPanel);
    unitPanel = new JLabel(new ImageIcon(env.images.unit));
    unitPanel.setToolTipText(env.dict.getDisp("Unit"));
    JPanel unitPanel1 = new JPanel();
    unitPanel.setBackground(env.bgcolor2);
    unitPanel.setOpaque(true);
    unitPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    unitPanel1.add(unitPanel);
    typePanel = new JLabel(new ImageIcon(env.images.type));
    typePanel.setToolTipText(env.dict.getDisp("DataType"));
    codePanel = new JLabel(new ImageIcon(env.images.mark));
    codePanel.setToolTipText(env.dict.getDisp("Levels"));
    padPanel = new JLabel(env.dict.getDisp("Pad NA"), JLabel.CENTER);
    explanationPanel = new JLabel(new ImageIcon(env.images.info));
    explanationPanel.setToolTipText(env.dict.getDisp("Explanation"));
    explanationPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    JPanel explanationPanel1 = new JPanel();
    explanationPanel1.add(explanationPanel);
    spec = new JPanel();
    spec.setLayout(new GridBagLayout());
    // Grid rows 0 to 7 are Id, short name, long name, unit, data type, levels, explanation and
    // pad. Column 0 holds the header icons, and column n+1 holds vector n.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(2, 20, 0, 0);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    spec.add(idPanel, gbc);
    gbc.gridy = 1;
    spec.add(snPanel1, gbc);
    gbc.gridy = 2;
    spec.add(lnPanel1, gbc);
    gbc.gridy = 3;
    spec.add(unitPanel1, gbc);
    gbc.gridy = 4;
    spec.add(typePanel, gbc);
    gbc.gridy = 5;
    spec.add(codePanel, gbc);
    gbc.gridy = 6;
    spec.add(explanationPanel1, gbc);
    gbc.gridy = 7;
    spec.add(padPanel, gbc);
    for (int n = 0; n < Ids.length; n++) {
      Element e = env.docEId.getElement(Ids[n]);
      // Only the header column gets the left inset; value columns sit flush.
      if (n>0) {
	gbc.insets = new Insets(0, 0, 0, 0);
      }
      gbc.gridx = n+1;
      gbc.gridy = 0;
      JLabel lbl1 = new JLabel(Ids[n]);
      lbl1.setForeground(txpOptions.variableModeColor[vMode[n]]);
      spec.add(lbl1, gbc);
      gbc.gridy = 1;
      shortText[n] = new JTextField(shortNames[n], 10);
      spec.add(shortText[n],gbc);
      gbc.gridy = 2;
      longText[n] = new JTextField(longNames[n], 10);
      spec.add(longText[n], gbc);
      String unitbydatatype = "";
      // ID vectors never get a unit. For the others, the Unit attribute is one IDREF per language,
      // and its element gives both the text and whether it is a prefix or a postfix.
      if (vMode[n] != txpOptions.ID & unitOK[n]) {
      	String unitattr = e.getAttribute("Unit");
      	String unitVaL = "";
      	if (unitattr == null || unitattr.equals("")) {
      	} else {
      	  String Uid = util.getIDREFS(unitattr)[langNo];
      	  Element ume =  env.docEId.getElement(Uid);
      	  if (ume != null) {
      	    unitVaL = util.getValue(ume);
      	    ufixs[n] = util.getFix(ume);
      	  }
      	}
      	unitbydatatype = unitVaL;
	setUnitButton(Datatypes[n], unitbydatatype, n, true);
      }
      gbc.gridy = 4;
      if (dvs[n] != null) {
	dataTypeCombos[n] = dataTypeCombo(Datatypes[n], e, dvs[n], nlevels[n], vMode[n]);
	dataTypeCombos[n].addItemListener(dataTypeComboListener);
	dataTypeCombos[n].setActionCommand(String.valueOf(n));
	spec.add(dataTypeCombos[n], gbc);
      }
      String CLabel = "";
      // A levels button exists only for columns that have codes; setCodeButton places it in row 5.
      if (nlevels[n] > 0) {
	setCodeButton(Datatypes[n], n, true);
      }
      gbc.gridy = 6;
      String elabel = util.elipsis(explanations[n], env.maxLabelLength);
      eButton[n] = new JButton(elabel);
      eButton[n].setPreferredSize(shortText[n].getPreferredSize());
      eButton[n].addMouseListener(eMA);
      eButton[n].setActionCommand(String.valueOf(n));
      spec.add(eButton[n], gbc);
      gbc.gridy = 7;
      // The pad box is shown only for Mark vectors stored in the data body whose first value is
      // not NA and that have an NA later, since padding copies the previous value forward.
      if (vMode[n] != txpOptions.ID) {
	pad[n] = new JCheckBox(env.dict.getDisp("pad"));
	if (Datatypes[n].equals("Mark") && canbePadded(Ids[n])
	    && !dvs[n].outsideDataBody) {
	  spec.add(pad[n], gbc);
	}
      }
    }
    // Clicking a header icon opens a single text area with one line per column, so a whole row can
    // be edited at once.
    AllAtOnceAdapter shortnames = new AllAtOnceAdapter(shortText, env.dg0, "ShortNames", env.images.shortName);
    snPanel.addMouseListener(shortnames);
    AllAtOnceAdapter longnames = new AllAtOnceAdapter(longText, env.dg0, "LongNames", env.images.longName);
    lnPanel.addMouseListener(longnames);
    // The unit header reacts only when at least one column takes a unit.
    if (util.any(unitOK)) {
      AllAtOnceAdapter units = new AllAtOnceAdapter(unitText, env.dg0, "Units", env.images.unit);
      unitPanel.addMouseListener(units);
    }
    AllAtOnceAdapter explanationAdapter = new AllAtOnceAdapter(true , env.dg0, "Explanation", env.images.info);
    explanationPanel.addMouseListener(explanationAdapter);

    sp = new JScrollPane(spec);
    // The scroll size is computed on the first call and reused afterwards: the frame width minus
    // the offsets of the two menus, and 250 pixels scaled by env.expand.
    if (Size0 ==null) {
      int w1 = ((int)env.frame.getWidth()) - 
	((int)env.topPanel.metaEdMenuBar.getX()) -
	((int)env.topPanel.danddEdMenu.getX()) - 5;
      int h1 = ((int)(250.*env.expand));
      Size0 = new Dimension(w1, h1);
    }
    sp.setPreferredSize(Size0);
    sp.getHorizontalScrollBar().setBlockIncrement(20);
    sp.getHorizontalScrollBar().setUnitIncrement(20);
    JPanel cp = ((MyJDialog)env.dg0).getContentPanel();
    cp.add(hp, BorderLayout.NORTH);
    cp.add(sp, BorderLayout.CENTER);
    JPanel bpb = new JPanel();
    JButton okb = new JButton("OK");
    dvEflag = JOptionPane.NO_OPTION;
    // OK is refused while the external explanation editor is still open, because that editor
    // writes its result back into this dialog.
    okb.addActionListener(new ActionListener() {
  	public void actionPerformed(ActionEvent e) {
	  if (htmlText1 != null) {
	    if (htmlText1.p != null) {
	      if (htmlText1.p.isAlive()) {
		JOptionPane.showMessageDialog(env.frame,
					      env.dict.get("Close Editor First"),
					      "", 
					      JOptionPane.ERROR_MESSAGE);
		return;
	      }
	    }
	  }
	  dvEflag = JOptionPane.YES_OPTION;
  	  env.dg0.setVisible(false);
	}
      });
    bpb.add(okb);
    cp.add(bpb, java.awt.BorderLayout.SOUTH);
    env.dg0.add(cp);
    env.dg0.pack();

    int x = (int)(env.frame.getX()
		  + env.topPanel.metaEdMenuBar.getX()
		  + env.topPanel.danddEdMenu.getX());
    int y = (int)(env.frame.getY()
		  + env.topPanel.getHeight() + 5);
    env.dg0.setLocation(x, y);
    env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    env.dg0.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    // The dialog is application-modal, so this call blocks until it is hidden; dvEflag then tells
    // OK apart from closing the window.
    env.dg0.setVisible(true);
    if (dvEflag == JOptionPane.NO_OPTION) {
      if (htmlText1 != null) {
	if (htmlText1.p != null) {
	  if (htmlText1.p.isAlive()) {
	    htmlText1.p.destroy();
	  }
	}
      }
      return null;
    }
    // Re-shows the dialog with a red title until no short name is blank; closing it instead
    // abandons the whole edit.
    while(util.isBlank(shortText)) {
      dvEflag = JOptionPane.NO_OPTION;
      env.dg0.setTitle(env.dict.get("No blank ShortName allowed!"));
      env.dg0.setForeground(Color.red);
      env.dg0.setVisible(true);
      if (dvEflag == JOptionPane.NO_OPTION) {
  	return null;
      }
    }
    // Counts only columns in MAIN mode that are set to Frequency. The loop ends when there are
    // none, or one with more than one main slot. Example: a relation with a single main slot set
    // to Frequency is rejected with "A Frequency data vector only".
    while(true) {
      dvEflag = JOptionPane.NO_OPTION;
      int nfreq = 0;
      for (int n = 0; n < dataTypeCombos.length; n++) {
  	Datatypes1[n] = (String)dataTypeCombos[n].getSelectedItem();
  	if (vMode[n]==  txpOptions.MAIN) {
  	  if (Datatypes1[n].equals("Frequency")) {
  	    nfreq++;
  	  }
  	}
      }
      if (nfreq == 0 || (nfreq == 1 && OIds.length != 1)) {
  	break;
      } else {
  	String errMsg = env.dict.getDisp("No multiple Frequency data vectors allowed");
  	if (OIds.length == 1) {
  	  errMsg = env.dict.getDisp("A Frequency data vector only");
  	}
  	env.dg0.setTitle(errMsg);
  	env.dg0.setForeground(Color.red);
  	env.dg0.setVisible(true);
  	if (dvEflag == JOptionPane.NO_OPTION) {
  	  return null;
  	}
      }
    }
    String columns = "";
    String aux = "";
    IDvec = "";
    // With is rewritten below whenever a padded vector's id replaces the old one.
    With = env.getCurrentRelationElement().getAttribute("With");
    for (int n = 0; n < dataTypeCombos.length; n++) {
      // Padding creates a new vector with an id derived from the old one, and that id then
      // replaces the old one in With and Ids.
      if (vMode[n] != txpOptions.ID & pad[n]!= null) {
  	if (pad[n].isSelected()) {
  	  String nId = Pad(Ids[n]);
  	  if (With != null && !With.equals("")) {
  	    With = replaceWith(Ids[n], nId, With);
  	  }
  	  Ids[n] = nId;
  	  newVector[n] = true;
  	  padding = true;
  	}
      } 
      // changeDataType returns the id that now holds the new type, which may be a new element.
      // null means the user cancelled a prompt, and the whole edit is then abandoned.
      if (!Datatypes[n].equals(Datatypes1[n])) {
  	dataTypeChange = true;
  	String cret = changeDataType(Datatypes[n], Datatypes1[n], Ids[n], newVector[n], n);
  	if (cret==null) {
  	  return null;
  	}
  	newVector[n] = newVector[n] | !cret.equals(Ids[n]);
  	Ids[n] = cret;
  	Datatypes[n] = Datatypes1[n];
      }
      // An ID vector stays in IDvec when its level count is unchanged or its original level count
      // equalled the number of rows; otherwise it is listed under Aux.
      if (vMode[n] == txpOptions.ID) {
	int nbody = util.getDataBody(env.docEId.getElement(Ids[n])).length;
	if (nlevels[n] == nlevelsOrig[n] | nlevelsOrig[n] == nbody) {
	  IDvec += " " + Ids[n];
	} else {
	  aux += " " + Ids[n];
	}
      }
      if (vMode[n] == txpOptions.AUX) {
	aux += " " + Ids[n];
      }
      // Every mode whose value is not below MAIN goes into Columns.
      if (vMode[n] >= txpOptions.MAIN) { // MAIN variable
	columns += " " + Ids[n];
      }
    }
    // DataType attributes are written to the elements the final ids point to, which may be the
    // newly created ones.
    setDataTypes(Ids, Datatypes);
    Aux = aux.trim();
    IDvec = IDvec.trim();
    Columns = columns.trim();
    // Each Utility setter may hand back a replacement id array when it had to create new elements;
    // later steps must use the latest array.
    String[] AbbreviatedIds = util.setLongAndShort(env.doc, Ids, longText, shortText, langNo, false, null);
    if (AbbreviatedIds != null) {
      Ids = AbbreviatedIds;
    }
    String[] AbbreviatedIds1 = util.setUnit(env.doc, Ids, unitText, unitCombos, unitOK, langNo, false, null);
    if (AbbreviatedIds1 != null) {
      Ids = AbbreviatedIds1;
    }
    String[] AbbreviatedIds2 = util.setExplanation(env.doc, Ids, explanations, langNo, false, null);
    if (AbbreviatedIds2 != null) {
      Ids = AbbreviatedIds2;
    }
    env.dg0.setVisible(false);
    // Without padding, retyping or recoding, the existing relation is kept: the main vectors
    // re-read their names and units, and the plot is rebuilt.
    if (!dataTypeChange & !markChange & !padding) {
      if (!util.shortNameChange & !util.longNameChange & !util.unitChange & !util.ufixChange & util.expChange) {
  	return null;
      } else {
  	DataVector[] dvs = rel.getMainVectors();
  	for (int n = 0; n < dvs.length; n++) {
  	  dvs[n].updateNamesAndUnit();
  	}
  	// A unit change also invalidates the weft colouring legend and the parallel coordinate axes,
  	// so both are rebuilt.
  	if (util.unitChange) {
  	  WeftColoring wc = env.getWeftColoring();
  	  if (wc != null) {
  	    if (wc.getLegend() != null) {
  	      wc.setLegend();
  	    }
  	  }
  	  env.getParallelCoordinate().setVisualAnalogue();
  	}
  	env.setTextilePlotPanel();
        return "";
      }
    }
    newRelation();
    return "new";
  }
  
  /**
   * Appends a copy of the current relation whose column lists come from the last edit(). The long
   * name prompt lists which kinds of change happened; a null answer cancels without touching the
   * document.
   */
  void newRelation() {
    String nrsn = util.getNewRelationShortName(env.rel, "d");
    String newOrMark = ""; 
    if (dataTypeChange) {
      newOrMark += "," + env.dict.get("DataType");
    }
    if (markChange) {
      newOrMark += "," + env.dict.get("Marks");
    }
    if (padding) {
      newOrMark += "," + env.dict.get("Padding");
    }
    // Drops the leading separator. Example: a data type change plus padding gives
    // ",DataType,Padding" (translated), which becomes "DataType,Padding".
    if (newOrMark.startsWith(",")) {
      newOrMark = newOrMark.substring(1);
    }
    String cl1 =  newOrMark + env.dict.get("Change");
    String nrln = util.getNewRelationLongNameAttr(env.rel, cl1);
    if (nrln==null) {
      return;
    }
    Element crel = env.docEId.getElement(env.currentRelationId);
    Element pnrel = util.cloneRelation(crel, nrsn, nrln);
    pnrel.setAttribute("Columns", env.editDataVectors.getColumns());
    pnrel.setAttribute("Aux", env.editDataVectors.getAux());
    pnrel.setAttribute("IDvec", env.editDataVectors.getIDvec());
    pnrel.setAttribute("With", env.editDataVectors.getWith());
    String targetObject = pnrel.getAttribute("TargetObject");
    // A target object created by a Frequency switch wins. Otherwise a relation with no
    // TargetObject gets "Target Object" in every language.
    if (env.editDataVectors.targetObjectAttr != null) {
      pnrel.setAttribute("TargetObject", env.editDataVectors.targetObjectAttr);
    } else if (targetObject == null || targetObject.equals("")) {
      String[] tn = new String[env.langs.numberOfLanguages];
      for (int i = 0; i < tn.length; i++) {
	tn[i] = "Target Object";
      }
      String attr = util.makeNamesAttr(nrsn, tn, env.doc);
      pnrel.setAttribute("TargetObject", attr);
    }
    util.Stamp(pnrel);
    env.Data.appendChild(pnrel);
    env.relationChange = true;
    env.updateRelationTaskStart();
  }
  
  JComboBox dataTypeCombo(String dt, Element e, DataVector dv, int nlevels, int vMode) {
    return  dataTypeCombo(dt, e, dv, nlevels, vMode, false);
  }
  /**
   * Offers only the types PossibleDataTypes allows for this vector. In the single-vector popup
   * (newCoreation), Frequency is dropped when another main vector already is one.
   */
  JComboBox dataTypeCombo(String dt, Element e, DataVector dv, int nlevels, int vMode, boolean newCoreation) {
    PossibleDataTypes pdt = new PossibleDataTypes(env);
    String[] datatypes = pdt.get(dt, e, dv.outsideDataBody);
    if (newCoreation & !dt.equals("Frequency") & isThereFrequency()) {
      datatypes  =  excludeFrequency(datatypes);
    }
    JComboBox combo = new JComboBox(datatypes);
    combo.setLightWeightPopupEnabled(false);
    combo.setRenderer(new MyCellRenderer());
    combo.setEditable(false);
    combo.setEnabled(true);
    // Mark-like types with no levels cannot be retyped, so their combo is disabled.
    if ((dt.equals("Mark") || (dt.equals("Logical"))||
	 (dt.equals("Ordered Mark"))) && nlevels == 0) {
      combo.setEnabled(false);
    }
    return combo;
  }
  
  /**
   * Items stay untranslated so that selections compare against English type names; only the
   * displayed text goes through the dictionary.
   */
  class MyCellRenderer extends JLabel implements ListCellRenderer {
    public MyCellRenderer() {
    }

    public Component getListCellRendererComponent(
						  JList list,              // the list
						  Object value,            // value to display
						  int index,               // cell index
						  boolean iss,          // is selected
						  boolean chf)      // cell has focus
    {
      setText(env.dict.getDisp(value.toString()));
      return this;
    }
  }

  /**
   * Reacts to a data type choice in any column: it rebuilds that column's unit and levels widgets
   * and supports shift-selection across columns. prevIndex and prevSelectedItem remember the
   * previous choice for that purpose.
   */
  class DataTypeComboListener  implements ItemListener {
    JComboBox[] combos;
    JTextField[] unitText;
    int prevIndex = -1;
    Object prevSelectedItem;
    boolean othello;
    boolean busy = false;
    boolean[] datatypeChanged;
    
    DataTypeComboListener(JComboBox[] combos, boolean[] datatypeChanged,
			  JTextField[] unitText) {
      this.combos = combos;
      this.unitText = unitText;
      this.datatypeChanged = datatypeChanged;
    }

    public void itemStateChanged(ItemEvent e) {
      ((JComboBox)e.getSource()).setPopupVisible(false);
      // The old type is saved for the SELECTED event that follows.
      if (e.getStateChange() == ItemEvent.DESELECTED) {
	deselectedItem = e.getItem();
	return;
      }
      Object slctItem = e.getItem();
      int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
      // A null config means the Time configuration was cancelled and the combo is being set back.
      // That reversal arrives with Time as the deselected item and is ignored, so the column is
      // not marked as changed.
      if (timeConfigs.get(index) == null &
	  ((deselectedItem.equals("Time") | deselectedItem.equals("Elapsed Time")))) {
	return;
      }
      // Switching a Mark column to Time or Elapsed Time asks for a time format first, but only
      // when the first level label looks like a time. A null answer restores the previous type.
      if ((deselectedItem.toString().equals("Mark") |
	   (deselectedItem.toString().equals("Ordered Mark"))) &
	  ((slctItem.toString().equals("Time") | slctItem.toString().equals("Elapsed Time")))) {
	String[] Code1 = dvs[index].getCode(langNo);
	if (timeUtil.isTimeFormat(Code1[0])) {
	  JComboBox cmb = (JComboBox)e.getSource();
	  ArrayList config = timeUtil.config(Code1[0], cmb.getLocationOnScreen(), slctItem.toString());
	  timeConfigs.set(index, config);
	  if (config == null) {
	    cmb.setSelectedItem(deselectedItem);
	    cmb.setForeground(Color.black);
	    return;
	  }
	}
      }
      // Blue marks the column as retyped; its unit combo and levels button are rebuilt for the new
      // type.
      combos[index].setForeground(Color.blue);
      datatypeChanged[index] = true;
      setUnitButton((String)slctItem, "", index, false);
      setCodeButton((String)slctItem, index, false);
      // With shift held, choosing the same type as the previous choice applies it to every column
      // in between. busy stops the setSelectedItem calls in dataTypeOthello from starting another
      // range.
      othello = env.getVisualOperation().shiftKeyPressed;
      if (othello && !busy) {
	if (prevIndex != -1) {
	  busy = true;
	  dataTypeOthello(prevIndex, prevSelectedItem, index, slctItem, combos);
	  busy = false;
	}
      } 
      // The choice is remembered so that the next shift-choice knows where the range starts.
      prevIndex = index;
      prevSelectedItem = slctItem;
      spec.validate();
    }
  }

  /**
   * Same shift-range behaviour as the data type listener, but for unit combos; it also left-aligns
   * the field when a prefix currency unit is chosen.
   */
  class UnitComboListener  implements ItemListener {
    JComboBox[] combos;
    int prevIndex = -1;
    Object prevSelectedItem;
    boolean othello;
    boolean busy = false;
    
    UnitComboListener(JComboBox[] combos) {
      this.combos = combos;
    }

    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
	return;
      }
      Object slctItem = e.getItem();
      int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
      unitText[index].setForeground(Color.blue);
      if (env.util.match(unitText[index].getText(), env.dict.getDisp(prefixUnits))) {
	unitText[index].setHorizontalAlignment(JTextField.LEFT);
      }
      // busy blocks re-entry, because unitOthello's setSelectedItem calls fire this listener
      // again.
      othello = env.getVisualOperation().shiftKeyPressed;
      if (othello && !busy) {
	if (prevIndex != -1) {
	  busy = true;
	  EditDataVectors.this.unitOthello(prevIndex, prevSelectedItem, index, slctItem, combos);
	  busy = false;
	}
      } 
      prevIndex = index;
      prevSelectedItem = slctItem;
      spec.validate();
    }
  }

  /**
   * Pressing Enter in a unit field toggles its alignment. Left-aligned units are later treated as
   * prefixes and right-aligned ones as postfixes.
   */
  class UnitTextActionListener implements ActionListener {
    JTextField jtf;
    UnitTextActionListener(JTextField jtf) {
      this.jtf = jtf;
    }
    public void actionPerformed(ActionEvent e) {
      int alignment =jtf.getHorizontalAlignment();
      if (alignment == jtf.LEFT) {
	jtf.setHorizontalAlignment(jtf.RIGHT);
      } else {
	jtf.setHorizontalAlignment(jtf.LEFT);
      }
    }
  }
  
  /**
   * A left click on an explanation button opens its editor just below the main dialog; right
   * clicks are ignored.
   */
  class ExplanationMouseAdapter extends MouseAdapter {
    String[] LongNames;
    String what;
    String[] Eid;

    ExplanationMouseAdapter(String[] LongNames, String[] Eid) {
      this.LongNames = LongNames;
      this.Eid = Eid;
    }
     
    public void mouseClicked (MouseEvent e) {
      JButton b = (JButton)e.getSource();
      int n = Integer.parseInt(b.getActionCommand());
      if (javax.swing.SwingUtilities.isRightMouseButton(e)) {
      } else {
	ExplanationDialog(explanations[n], LongNames[n],
			  n,
			  env.dg0.getX(),
			  env.dg0.getY() +
			  env.dg0.getHeight()*5/6,
			  Eid[n],  e);
      }
    }
  }

  /**
   * Clearing env.dg1 lets the next explanation or levels dialog create a fresh window.
   */
  class JDialogWindowListener1 extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      JDialog w = (env.dg1);
      w.setVisible(false);
      env.dg1 = null;
    }
  }
  
  /**
   * Only one explanation or levels window exists at a time, held in env.dg1. OK copies the text
   * into explanations[n] and the button label only; edit() writes it to the document after the
   * main OK.
   */
  public void ExplanationDialog(String what, String title, int n, int loc0, int loc1, String id, MouseEvent e) {
    boolean isinput = false;
    if (env.dg1 != null) {
      if (env.dg1.isVisible()) {
  	return;
      }  
    }
    what = util.AccomodateBackWithXML(what);
    env.dg1 = new JDialog(env.dg0, title);
    env.dg1.setLayout(new BorderLayout());
    if (env.isWindows()) {
      env.dg1.setIconImage(env.images.ScaledImage(env.images.info, 2.1f));
    }
    env.dg1.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JDialogWindowListener1 cl1 = new JDialogWindowListener1();
    env.dg1.addWindowListener(cl1);
    final JTextArea jtf = new JTextArea();
    if (isinput) {
      jtf.addMouseListener(new PopupMenuMouseListener(env, "input"));
    } else {
      jtf.addMouseListener(new PopupMenuMouseListener(env, "output"));
    }
    jtf.setText(what);
    JScrollPane sp = new JScrollPane(jtf);
    sp.setPreferredSize(new Dimension((int)(150.*env.expand),(int)(100.*env.expand)));
    final JButton okButton = new JButton("OK");
    okButton.setFont(env.buttonFont2);
    int fsize = env.buttonFont2.getSize();
    okButton.setPreferredSize(new Dimension((int)(fsize*6.5), (int)(fsize*3)));
    // n, jtf and the arrays are captured, so this handler always updates the column that was
    // clicked.
    okButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		  explanations[n] = jtf.getText();
		  eButton[n].setText(util.elipsis(explanations[n], env.maxLabelLength));
		  env.dg1.setVisible(false);
		  env.dg1 = null;
		}
	      });
    JPanel bp = new JPanel();
    bp.add(okButton);
    env.dg1.add(sp, java.awt.BorderLayout.CENTER);
    env.dg1.add(bp, java.awt.BorderLayout.SOUTH);
    env.dg1.pack();
    env.dg1.setLocation(loc0, loc1);
    env.dg1.setVisible(true);
  }
  
  /**
   * Edits one whole row of the grid as text: either the given text fields, or the explanations
   * when the explanation flag is set. The text is built by makeString and written back line by
   * line by splitBack.
   */
  class AllAtOnceAdapter extends MouseAdapter {
    MyJDialog dg;
    JPanel headerPanel;
    JPanel contentPanel;
    JTextArea textArea;
    JTextField[] textFields = null;
    boolean explanation = false;
    JDialog parent;
    String title;
    Image image;
    AllAtOnceAdapter(JTextField[] textFields, JDialog parent, String title, Image image) {
      this.textFields = textFields;
      this.parent = parent;
      this.title = title;
      this.image = image;
    }
    AllAtOnceAdapter(boolean explanation, JDialog parent, String title, Image image) {
      this.explanation = explanation;
      this.parent = parent;
      this.title = title;
      this.image = image;
    }
     
    /**
     * A right click on Windows sends the text to the external HTML editor on its own thread.
     * Otherwise a modal text area is shown, and the result is applied only when OK was pressed.
     */
    public void mouseClicked (MouseEvent e) {
      String edStr;
      if (explanation) {
  	edStr = makeString(explanations);
      } else if (title.equals("Units")) {
  	edStr = makeString(textFields, unitOK);
      } else {
  	edStr = makeString(textFields, null);
      }
      if (javax.swing.SwingUtilities.isRightMouseButton(e) && env.isWindows()) {
  	ExplanationThread et = new ExplanationThread(edStr);
  	et.textFields = textFields;
  	et.explanation = explanation;
  	et.start();
      } else {
	String edString = null;
  	setUpDialog(parent, title, image);
  	edString = editDialog(edStr, true);
  	if (edString == null) {
  	  return;
  	} else {
  	  splitBack(edString, textFields, explanation);
  	}
      }
    }

    /**
     * Returns the edited text after OK. Returns null when the window is closed without OK, or when
     * okCancel is false.
     */
    String editDialog(String edString, boolean okCancel) {
      textArea.setText(edString);
      textArea.setMargin(new Insets(0, 5, 0, 5)); // top l b r 
      if (explanation) {
  	textArea.setRows(explanations.length);
      } else {
  	textArea.setRows(textFields.length);
      }
      textArea.addMouseListener(new PopupMenuMouseListener(env, "output"));
      int fsize = env.buttonFont2.getSize();
      JPanel bottomPanel = new JPanel();
      bottomPanel.setBackground(env.bgcolor);
      bottomPanel.setPreferredSize(new Dimension((int)(fsize*12.), (int)(fsize*5.5)));
      final JButton okButton = new JButton("OK");
      okButton.setFont(env.buttonFont2);
      okButton.setPreferredSize(new Dimension((int)(fsize*6.5), (int)(fsize*3)));
      nmflag = JOptionPane.NO_OPTION;
      okButton.addActionListener(new ActionListener() {
	  	public void actionPerformed(ActionEvent e) {
  		  nmflag = JOptionPane.YES_OPTION;
		  dg.setVisible(false);
		}
	      });
      JPanel abp = new JPanel();
      abp.add(okButton);
      abp.setBackground(env.bgcolor);
      bottomPanel.add(abp);
      contentPanel.add(bottomPanel, java.awt.BorderLayout.SOUTH);
      contentPanel.add(bottomPanel, java.awt.BorderLayout.SOUTH);
      dg.add(contentPanel);
      dg.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
      dg.setLocation(env.dg0.getX(), env.dg0.getY()+30);
      dg.pack();
      dg.setVisible(true);
      // nmflag is YES only when OK hid the dialog.
      if (nmflag == JOptionPane.NO_OPTION | !okCancel) {
  	dg.setVisible(false);
  	return null;
      }
      dg.setVisible(false);
      return textArea.getText();
    }

    void setUpDialog(JDialog parent, String title, Image image) {
      dg = new MyJDialog(parent, env);
      dg.setCloseIconScale(1.2f);
      headerPanel = dg.getHeaderPanel();
      JPanel newp = new JPanel();
      newp.setBackground(env.bgcolor);
      newp.add(new JLabel(env.images.ScaledIcon(image, 1.4f)));
      headerPanel.add(newp, BorderLayout.WEST);
      contentPanel = dg.getContentPanel(3);
      contentPanel.add(headerPanel, BorderLayout.NORTH);
      textArea = new JTextArea();
      JScrollPane sp = new JScrollPane(textArea);
      sp.getHorizontalScrollBar().setBlockIncrement(20);
      sp.getHorizontalScrollBar().setUnitIncrement(20);
      contentPanel.add(sp, java.awt.BorderLayout.CENTER);
    }
  }

  /**
   * Runs the external HTML editor off the event thread, because textEditor waits for the user. It
   * gives up at once while an earlier editor process is still alive.
   */
  class ExplanationThread extends Thread {
    String edString;
    JTextField[] textFields = null;
    boolean explanation = true;

    /**
     * Only one external editor at a time; the first one's process keeps the slot until it exits.
     */
    public void run() {
      if (htmlText1 != null) {
  	if (htmlText1.p != null) {
  	  if (htmlText1.p.isAlive()) {
  	    return;
  	  }
  	}
      }
      htmlText1 = new HtmlText(env);
      String EX = "Name";
      String edString1 = htmlText1.textEditor(edString, EX);
      if (edString1 == null) {
  	return;
      }
      splitBack(edString1, textFields, explanation);
      env.docChange = true;
    }

    ExplanationThread(String edString) {
      this.edString = edString;
    }
  }
  
  /**
   * Joins the strings one per line; newlines inside a string become spaces, so line n always
   * belongs to column n. Example: {"a\nb","c"} gives "a b\nc\n".
   */
  String makeString(String[] strings) {
    StringBuilder style = new StringBuilder();
    for (int n = 0; n < strings.length; n++) {
      if (n != 0) {
	style.append("\n");
      }
      style.append(strings[n].replaceAll("\n", " "));
    }
    style.append("\n");
    return style.toString();
  }

  /**
   * Columns whose flag is false show "---" so that the line positions still match the columns.
   * Example: units {"kg", field without unit} give "kg\n---\n".
   */
  String makeString(JTextField[] strings, boolean[] exually) {
    StringBuilder style = new StringBuilder();
    for (int n = 0; n < strings.length; n++) {
      if (n != 0) {
	style.append("\n");
      }
      if (exually == null || exually[n]) {
	style.append(strings[n].getText());
      } else {
	style.append("---");
      }
    }
    style.append("\n");
    String edString = style.toString();
    style = null;
    return edString;
  }
  
  /**
   * Writes line n back to column n. Missing lines leave later columns unchanged, and extra lines
   * beyond the fields are ignored. Unit lines for columns that take no unit are skipped, so their
   * "---" placeholder is never stored.
   */
  void splitBack(String st, JTextField[] textFields, boolean explanation) {
    String[] strings = st.split("\n");
    if (strings != null) {
      int nlabel = strings.length;
      if (explanation) {
	for (int n = 0; n < nlabel; n++) {
	  explanations[n] = strings[n].trim();
	  String elabel = util.elipsis(explanations[n], env.maxLabelLength);
	  eButton[n].setText(elabel);
	}
      } else {
	if (textFields.length < nlabel) {
	  nlabel = textFields.length;
	}
	for (int n = 0; n < nlabel; n++) {
	  if (textFields != unitText || unitOK == null || unitOK[n]) {
	    textFields[n].setText(strings[n].trim());
	  }
	}
      }
      env.dg0.revalidate();
    }
  }
  
  /**
   * Opens the levels editor with the current-language labels and that code element's Order
   * attribute; only vectors stored in the data body are editable.
   */
  void EditCode(String id, JDialog dg0, String title1, DataVector dv) {
    Element e = env.docEId.getElement(id);
    String cid = util.getCid(e, langNo);
    String Order = "";
    if (cid != null) {
      Order = env.docEId.getElement(cid).getAttribute("Order");
    }
    CodeDialog("", dg0, title1, Order, dv, dv.getCode(langNo),
	       !dv.outsideDataBody);
  }
  
  /**
   * The table's columns are level value (or "NA"), label, frequency and proportion. Example:
   * frequencies 3 and 1 plus 1 NA give nval 5 and proportions 0.6000, 0.2000 and 0.2000.
   */
  void CodeDialog(String what, JDialog dg0, 
		  String title, 
		  String order, 
		  DataVector dv,
		  String[] Code,
		  boolean editable) {
    JScrollPane sp;
    // While a window is already showing, an editable request is ignored and a read-only request
    // replaces it.
    if (env.dg1 != null) {
      if (env.dg1.isVisible()) {
	if (editable) {
	  return;
	} else {
	  env.dg1.dispose();
	}
      }  
    }
    String dataTypeName = dv.getDataTypeByName();
    double naFreq = dv.getNaFreq();
    vf = makeValueAndFrequency(dv, naFreq);
    // NA becomes an extra "<NA>" level, so that Code and vf stay aligned; entry n of vf has value
    // n+1 and labels Code[n].
    if (naFreq > 0.0) {
      this.Code = new String[Code.length+1];
      for (int n = 0; n < Code.length; n++) {
  	this.Code[n] = Code[n];
      }
      this.Code[Code.length] = "<NA>";
    } else {
      this.Code = Code;
    }
    Order = order;
    this.order = Order;
    // A non-empty Order attribute means an ordered mark, whose rows are reordered by sorting
    // column 0.
    boolean ordered = !Order.equals("") ;
    double nval = 0.0;
    for (int n = 0; n < this.Code.length; n++) {
      nval += vf[n].getFrequency();
    }
    int nCoden;
    final int Code0 = this.Code.length;
    // An empty code shows a single row, and the table is disabled with no buttons.
    if (util.isEmptyCode(Code)) {
      nCoden = 1;
    } else {
      nCoden = Code0;
    }
    CodeTableDialog ctd = new CodeTableDialog(env);
    tbl = ctd.makeTable(dataTypeName, nCoden, !ordered, vf, order, editable);
    tbl.setEnabled(editable & nCoden!= 1);
    for (int n = 0; n < nCoden; n++) {
      int ncode = vf[n].getValue();
      double val = vf[n].getFrequency();
      // Row values are 1-based level numbers, hence the -1 when indexing Code.
      if (this.Code[ncode-1].equals("<NA>")) {
	tbl.setValueAt("NA", n, 0);
      } else {
	tbl.setValueAt(String.valueOf(ncode), n, 0);
      }
      tbl.setValueAt(this.Code[ncode-1].replaceAll("\t", "\\\\t"), n, 1);
      Relation rel = env.getRelation();
      // Without a frequency vector, frequencies are row counts and are shown as integers;
      // otherwise they are weighted sums.
      if (rel.getFrequencyId() == null) {
	tbl.setValueAt((int)val, n, 2);
      } else {
	tbl.setValueAt(val, n, 2);
      }
      if (nval != 0.0) {
  	tbl.setValueAt(String.format("%.4f", val/nval), n, 3);
      }
    }
    sp = new JScrollPane(tbl);
    if (!ordered) {
      sp.setPreferredSize(new Dimension((int)(213.*env.expand),
					(int)(100*env.expand)));
    } else {
      sp.setPreferredSize(new Dimension((int)(231.*env.expand),
					(int)(100*env.expand)));
    }
    sp.getHorizontalScrollBar().setBlockIncrement(20);
    sp.getHorizontalScrollBar().setUnitIncrement(20);
    flow = new FlowLayout(2, 5, 10);
    bp = null;
    // OK and Mapping exist only for an editable table with more than one row.
    if (editable & nCoden != 1) {
      bp = new JPanel();
      bp.setBackground(env.bgcolor);
      int fsize = env.buttonFont2.getSize();
      bp.setPreferredSize(new Dimension((int)(fsize*20), (int)(fsize*4))); // room for OK and Mapping side by side
      final JButton okButton = new JButton("OK");
      okButton.setFont(env.buttonFont2);
      okButton.setPreferredSize(new Dimension((int)(fsize*6.5), (int)(fsize*3)));
      okButton.addActionListener(new ActionListener() {
	  	public void actionPerformed(ActionEvent e) {
		  if (!editable) {
		    env.dg1.setVisible(false);
		    return;
		  }
		  // An open cell edit is committed first, or its text would be lost.
		  if (tbl.isEditing()) {
		    tbl.getCellEditor().stopCellEditing();
		  }
		  String[] NewCode = new String[EditDataVectors.this.Code.length];
		  String[] NewValue =  new String[EditDataVectors.this.Code.length];
		  boolean doInvert = false;
		  // For an ordered mark, the order of the rows on screen becomes the new level order;
		  // sorting descending reverses it and records "descending". Example: with 3 levels sorted
		  // descending, view row 0 goes to slot 2.
		  if (ordered) {
		    TableRowSorter sorter = (TableRowSorter)tbl.getRowSorter();
		    List<RowSorter.SortKey> sortKeys = sorter.getSortKeys();
		    RowSorter.SortKey rsk = sortKeys.get(0);
		    if (rsk != null) {
		      SortOrder so = rsk.getSortOrder();
		      if (so ==  SortOrder.DESCENDING) {
			EditDataVectors.this.order = "descending";
			doInvert = true;
		      } else {
			EditDataVectors.this.order = "ascending";
		      }
		    }
		  }
		  for (int n = 0; n < NewCode.length; n++) {
		    int nn;
		    if (!ordered) {
		      NewValue[vf[n].getValue()-1] =  (String)EditDataVectors.this.tbl.getValueAt(n, 0);
		      String code = (String)EditDataVectors.this.tbl.getValueAt(n, 1);
		      code = code.replaceAll("\\\\t", "\t");
		      NewCode[vf[n].getValue()-1] =  code;
		    } else {
		      nn = n;
		      if (doInvert) {
			nn = NewCode.length-n-1;
		      }
		      NewValue[nn] =  (String)EditDataVectors.this.tbl.getValueAt(n, 0);
		      String code = (String)EditDataVectors.this.tbl.getValueAt(n, 1);
		      code = code.replaceAll("\\\\t", "\t");
		      NewCode[nn] =  code;
		    }
		  }
		  // Any change is applied at once to a new vector element, and the column is marked as
		  // replaced.
		  if (updateCode(EditDataVectors.this.Code, NewCode, NewValue, dv.getId())) {
		    newVector[index] = true;
		  }
		  env.dg1.setVisible(false);
		}
	      });
      bp.add(okButton, flow);
      // Mapping
      if (numMapTable() > 0) {
	JButton mapButton = new JButton(env.dict.get("Mapping"));
	mapButton.setFont(env.buttonFont2);
	mapButton.setPreferredSize(new Dimension((int)(fsize*12), (int)(fsize*3)));
	mapButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		  Point point = env.dg1.getLocationOnScreen();
		  mapMenu(point);
		}
	      });
	bp.add(mapButton, flow);
      }
    }
    if (!ordered) {
      // Clicking a column that is already sorted descending clears the sort, so clicks cycle
      // through ascending, descending and unsorted.
      TableRowSorter sorter =  new TableRowSorter<TableModel>(tbl.getModel()) {
	  public void toggleSortOrder(int column) {
	    if (column >= 0 && column < this.getModelWrapper().getColumnCount() && this.isSortable(column)) {
	      List<RowSorter.SortKey> keys =  new ArrayList<RowSorter.SortKey>(this.getSortKeys());
	      if (!keys.isEmpty()) {
		RowSorter.SortKey sortKey = keys.get(0);
		if (sortKey.getColumn() == column && sortKey.getSortOrder()==
		    SortOrder.DESCENDING) {
		  this.setSortKeys(null);
		  return;
		}
	      }
	    }
	    super.toggleSortOrder(column);
	  }
	};
      // Column 0 compares as integers, column 1 as text, and frequency and proportion as doubles.
      for (int n = 0; n < 4; n++) {
	switch(n) {
	case 0:{
	  sorter.setComparator(n, util.comparatorINT);
	  break;
	} case 1:{
	  sorter.setComparator(n, util.comparator);
	  break;
	} case 2: case 3:{
	  sorter.setComparator(n, util.comparatorDBL);
	  break;
	}
	}
      }
      tbl.setRowSorter(sorter);
    } else {
      // Ordered marks allow sorting only by level value. The sort is toggled once for ascending
      // and twice for descending, to match the stored order.
      TableRowSorter sorter = new TableRowSorter<TableModel>(tbl.getModel()) {
	  public boolean isSortable(int column) {
	    if (column == 0) {
	      return true;
	    } else {
	      return false;
	    }
	  }
	  
	  public void toggleSortOrder(int column) {
	    super.toggleSortOrder(column);
	  }
	};
      sorter.setComparator(0, util.comparatorINT);
      sorter.toggleSortOrder(0);
      if (order.equals("descending")) {
	sorter.toggleSortOrder(0);
      }
      tbl.setRowSorter(sorter);
    }
    if (what.equals("")) {
      env.dict.getDisp("Levels");
    }
    JPanel newp;
    // The window opens at the top-left of the main dialog.
    env.dg1 = new MyJDialog(dg0, env);
    JPanel hp = ((MyJDialog)env.dg1).getHeaderPanel();
    JPanel cp = ((MyJDialog)env.dg1).getContentPanel();
    env.dg1.addWindowListener(new JDialogWindowListener1());
    newp = new JPanel();
    newp.add(new JLabel(title));
    newp.setBackground(env.bgcolor);
    hp.add(newp, BorderLayout.CENTER);
    newp = new JPanel();
    newp.setBackground(env.bgcolor);
    newp.add(new JLabel(env.images.ScaledIcon(env.images.mark, 1.7f)));
    hp.add(newp, BorderLayout.WEST);
    cp.add(hp, BorderLayout.NORTH);
    cp.add(sp, BorderLayout.CENTER);
    if (bp != null) {
      cp.add(bp, java.awt.BorderLayout.SOUTH);
    }
    env.dg1.add(cp);
    env.dg1.pack();
    int x = (int)(dg0.getX());
    int y = (int)(dg0.getY()+0);
    env.dg1.setLocation(x, y);
    env.dg1.setVisible(true);
  }

  /**
   * Builds one entry per level, with value n+1 and its frequency from the mark table, plus one for
   * NA when naFreq is positive. Example: frequencies {4,2} with naFreq 1 give values 1, 2, 3 and
   * frequencies 4, 2, 1.
   */
  ValueAndFrequency[] makeValueAndFrequency(DataVector dv, double naFreq) {
    double[] frequency = dv.getMarkTable().getFrequency();
    int nlen = frequency.length;
    if (naFreq > 0.0) {
      nlen++;
    }
    ValueAndFrequency[] vf = new ValueAndFrequency[nlen];
    for (int n = 0; n < frequency.length; n++) {
      vf[n] = new ValueAndFrequency(n+1,  frequency[n]);
    }
    if (naFreq > 0.0 ) {
      vf[frequency.length] = new ValueAndFrequency(frequency.length+1, naFreq);
    }
    return vf;
  }
  
  /**
   * A change means some label differs, or the Order no longer matches what was loaded. Only then
   * is the vector rebuilt and the levels button updated with the new count.
   */
  boolean updateCode(String[] OldCode, String[] NewCode, String[] newValue, String Id) {
    boolean codeChange  = false;
    for (int n = 0; n < NewCode.length; n++) {
      if (!OldCode[n].equals(NewCode[n])) {
  	codeChange = true;
  	break;
      }
    }
    if (!codeChange) {
      if (!this.Order.equals(this.order)) {
	codeChange = true;
      }
    }
    if (codeChange) {
      changeCodeExec(Id, NewCode, newValue);
      newVector[index] = true;
      codeButton[index].setText(String.valueOf(nlevels[index]));
      markChange = true;
    }
    return codeChange;
  }
  
  /**
   * Merges or renames levels. Each distinct label gets a new level number in order of first
   * appearance, "<NA>" maps to "NA", and the label list for the current language is built with
   * quotes escaped. Example: NewCode {"a","b","a","<NA>"} gives a=1, b=2, <NA>=NA, nCode 2 and
   * "\"a\" \"b\"".
   */
  void changeCodeExec(String Id, String[] NewCode, String newValue[]) {
    LinkedHashMap<String,  String> map = new LinkedHashMap<String,  String>();
    int nCode = 0;
    for (int n = 0; n < NewCode.length; n++) {
      String code = NewCode[n];
      if (!map.containsKey(code)) {
	if (code.equals("<NA>")) {
	  map.put("<NA>", "NA");
	} else {
	  map.put(code, String.valueOf(nCode+1));
	  nCode++;
	}      
      }
    }
    Set<String> entries = map.keySet();
    StringBuilder sb = new StringBuilder();
    Iterator<String> ita = entries.iterator();
    while (ita.hasNext()) {
      String code = ita.next();
      if (!code.equals("<NA>")) {
        code = code.replaceAll("\"", "\\\\\"");
  	sb.append(" \"").append(code).append("\"");
      }
    }
    // Records, for each new label, which old level numbers were merged into it, with NA skipped;
    // makeNewCodeString uses these lists to rebuild the other languages. Example: a gets [1,3] and
    // b gets [2].
    LinkedHashMap<String, ArrayList<Integer>> map1 = new LinkedHashMap<String, ArrayList<Integer>>();
    for (int n = 0; n < NewCode.length; n++) {
      String code = NewCode[n];
      if (code.equals("<NA>") | newValue[n].equals("NA")) {
	continue;
      }
      ArrayList<Integer> values = null;
      if (map1.containsKey(code)) {
	values = map1.get(code);
      } else {
	values = new ArrayList<Integer>();
      }
      int nv = Integer.parseInt(newValue[n]);
      values.add(nv);
      map1.put(code, values);
    }      
    // A single remaining level gets a negated second level "!label" with no old values, so the
    // vector keeps two levels.
    if (nCode == 1) {
      String value = "!" +  entries.toArray()[0].toString();
      sb.append(" \"").append(value).append("\"");
      nCode++;
      map1.put(value, new ArrayList<Integer>());
    }
    nlevels[index] = nCode;
    String bodyStr = sb.toString().trim();
    String[] dataBody;
    Element e = env.docEId.getElement(Id);
    dataBody = util.getDataBody(e);
    bodylength = dataBody.length;
    // The role follows the new level count: as many levels as rows makes the vector an ID, and an
    // ID vector with fewer levels becomes auxiliary.
    if (vMode != null) {
      if (nCode==bodylength) {
	vMode[index] = txpOptions.ID;
      } else if (vMode[index] == txpOptions.ID) {
	vMode[index] = txpOptions.AUX;
      }
    }
    Element ne = util.createNewDv(env.docEId.getElement(Id), Id, false, env);
    String nId = ne.getAttribute("Id");
    Ids[index] = nId;
    // A code attribute holding a single id serves every language; otherwise each language uses its
    // own old label string.
    String attr[] = util.getIDREFS(util.getCodeAttribute(env.docEId.getElement(Id)));
    String newCodeAttr = "";
    for (int n = 0;  n < env.langs.numberOfLanguages; n++) {
      String NewCode1;
      if (n == langNo) {
  	NewCode1 = bodyStr;
      } else {
	String value;
	if (attr.length == 1) {
	  value = util.getValue(env.docEId.getElement(attr[0]));
	} else {
	  value = util.getValue(env.docEId.getElement(attr[n]));
	}
  	NewCode1 = makeNewCodeString(value, map1);
      }
      String cid = util.createCodeElement(NewCode1, env.docEId.getNewId(nId+".code"), env.doc, order);
      newCodeAttr += " " + cid;
    }
    ne.setAttribute("Code", newCodeAttr.trim());
    StringBuilder newDv = new StringBuilder();
    for (int n = 0; n < dataBody.length; n++) {
      String dd = dataBody[n].trim();
      // An NA data point takes the label in the last slot, which is "<NA>" when CodeDialog
      // appended one and then maps back to "NA". Other points look up their old value's slot in
      // newValue. Example: body "1 3 2 NA" with a, b, a, <NA> becomes "1 1 2 NA".
      String value = NewCode[NewCode.length-1]; //<NA>
      if (!dd.equals("NA")) {
	int id = java.util.Arrays.asList(newValue).indexOf(dd);
	value = NewCode[id];
      }
      String newvl = map.get(value);
      newDv.append(" ").append(newvl);
    }
    bodyStr = newDv.toString();
    bodyStr = bodyStr.trim();
    map.clear();

    newDv = null;
    setBodyNewDv(ne, bodyStr);
    Element crel1 = env.getCurrentRelationElement();
    util.cleanSelectWith(crel1, Id);
  }
  
  /**
   * Rebuilds one language's label list by joining the old labels merged into each new level with
   * "+". A level without old values becomes "!" plus the first new label. Example: "\"x\" \"y\"
   * \"z\"" with a=[1,3] and b=[2] gives "\"x+z\" \"y\"".
   */
  String makeNewCodeString(String OldCodeString, LinkedHashMap<String, ArrayList<Integer>> map) {
    String[] AttrCode = util.getDoubleQuotedCell(OldCodeString);
    Set<String> entries = map.keySet();
    String[] NewCode = new String[entries.size()];
    int nn = 0;
    Iterator<String> ita = entries.iterator();
    while (ita.hasNext()) {
      String code = ita.next();
      ArrayList<Integer> values = map.get(code);
      if (values.size() != 0) {
	NewCode[nn] = AttrCode[values.get(0)-1];
	for (int m = 1; m < values.size(); m++) {
	  NewCode[nn] += "+" + AttrCode[values.get(m)-1];
	}
      } else {
	NewCode[nn] = "!" + NewCode[0]; // LogicalFalse
      }
      nn++;
    }        
    StringBuilder sb = new StringBuilder();
    for (int n = 0; n < NewCode.length; n++) {
      sb.append(" \"").append(NewCode[n]).append("\"");
    }
    return sb.toString().trim();
  }
  
  /**
   * Keeps the relations that have more than one mark vector and stores their ids and names in
   * fields for mapMenu; returns how many there are.
   */
  int numMapTable() {
    ArrayList<String> relIds = new ArrayList<String>();
    ArrayList<String> lNames = new ArrayList<String>();
    ArrayList<String> sNames = new ArrayList<String>();
    for (int n = 0; n < env.relations.length; n++) {
      String[] markDvIds = getMarkDvIds(env.relations[n]);
      if (markDvIds.length > 1) {
	relIds.add(env.relations[n]);
	lNames.add(env.relationLongNames[n]);
	sNames.add(env.relationShortNames[n]);
      }
    }
    if (relIds.size() == 0) {
      return 0;
    }
    relationIds = new String[relIds.size()];
    relationIds = relIds.toArray(relationIds);
    longNames = new String[lNames.size()];
    longNames = lNames.toArray(longNames);
    shortNames = new String[sNames.size()];
    shortNames = sNames.toArray(shortNames);
    return relIds.size();
  }

  /**
   * Lists the candidate relations as check boxes; ticking one opens its vector chooser and closes
   * this list.
   */
  void  mapMenu(Point point) { // point: location of JDialog
    MyJDialog dg = new MyJDialog(env.dg0, env);
    CheckBoxListener cbl = new CheckBoxListener(longNames, relationIds, point, dg);
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    JCheckBox[] ckbox = new JCheckBox[relationIds.length];
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = gbc.NORTH;
    gbc.fill = gbc.HORIZONTAL;
    for (int n = 0; n < ckbox.length; n++) {
      ckbox[gbc.gridy] = new JCheckBox(longNames[n] +"(" + shortNames[n] +")");
      ckbox[gbc.gridy].addItemListener(cbl);
      ckbox[gbc.gridy].setActionCommand(String.valueOf(gbc.gridy));
      p.add(ckbox[gbc.gridy], gbc);
      gbc.gridy++;
    }
    JScrollPane sp = new JScrollPane(p);
    dg.setLocation(point);
    dg.setTitle(env.dict.get("Mapping Table"));
    dg.setIconImage(env.images.dataTables);
    JPanel hp = dg.getHeaderPanel();
    JPanel cp = dg.getContentPanel(1);
    cp.add(hp, BorderLayout.NORTH);
    cp.add(sp, BorderLayout.CENTER);
    dg.add(cp);
    dg.pack();
    dg.setVisible(true);

  }
  
  class CheckBoxListener implements ItemListener {
    String[] longNames;
    String[] relationIds;
    Point location;
    MyJDialog dg;

    CheckBoxListener(String[] longNames, String[] relationIds, Point location, MyJDialog dg) {
	this.longNames = longNames;
	this.relationIds = relationIds;
	this.location = location;
	this.dg = dg;
    }
     
    public void itemStateChanged (ItemEvent e) {
      int state = (int)e.getStateChange();
      if (state == ItemEvent.SELECTED){
	JCheckBox checkbox = (JCheckBox)e.getItem();
	int index = Integer.parseInt(checkbox.getActionCommand());
	fromToMenu(longNames[index], relationIds[index], location);
	dg.setVisible(false);
      }
    }
  }
  
  /**
   * Lists a relation's mark vectors. The first box ticked is the source (blue) and the second is
   * the target (red); Map is enabled only when both are set.
   */
  void fromToMenu(String title, String id, Point point) {
    String[] dvIds = getMarkDvIds(id);
    JCheckBox[] ckbox = new JCheckBox[dvIds.length];
    CheckBoxListener2 cbl2 = new CheckBoxListener2(dvIds, point, ckbox);
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = gbc.NORTH;
    gbc.fill = gbc.HORIZONTAL;
    for (int n = 0; n < ckbox.length; n++) {
      ckbox[gbc.gridy] = new JCheckBox(longName(dvIds[n]));
      ckbox[gbc.gridy].addItemListener(cbl2);
      ckbox[gbc.gridy].setActionCommand(String.valueOf(gbc.gridy));
      p.add(ckbox[gbc.gridy], gbc);
      gbc.gridy++;
    }
    JScrollPane sp = new JScrollPane(p);
    fromId = null;
    toId = null;
    exeButton = new JButton(env.dict.get("Map"));
    exeButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		  String[] newCode = getCodeMap();
		  if (newCode == null) {
		    return;
		  }
		  // Map rewrites only the label column: each row takes the mapped label for its level
		  // value, and the NA row takes the last one.
		  for (int n = 0; n < tbl.getRowCount(); n++) {
		    String v = (String)tbl.getValueAt(n, 0);
		    tbl.setValueAt(newCode[v.equals("NA") ? newCode.length-1 : Integer.parseInt(v)-1].replaceAll("\t", "\\\\t"), n, 1);
		  }
		}
	      });
    exeButton.setEnabled(false);
    JPanel bp = new JPanel();
    bp.add(exeButton);
    MyJDialog dg = new MyJDialog(env.dg0, env);
    dg.setLocation(point);
    dg.setTitle(title);
    dg.setIconImage(env.images.mark);
    JPanel hp = dg.getHeaderPanel();
    JPanel cp = dg.getContentPanel(1);
    cp.add(hp, BorderLayout.NORTH);
    cp.add(sp, BorderLayout.CENTER);
    cp.add(bp, java.awt.BorderLayout.SOUTH);
    dg.add(cp);
    dg.pack();
    dg.setVisible(true);
  }

  /**
   * Tracks the source and target picks. Ticking a third box unticks the previous target and makes
   * the new box the target, and unticking a box clears whichever role it held.
   */
  class CheckBoxListener2 implements ItemListener {
    String[] dvIds;
    Point location;
    JCheckBox[] ckbox;
    int fromIndex = -1;
    int toIndex = -1;

    CheckBoxListener2(String[] dvIds, Point location, JCheckBox[] ckbox) {
      this.dvIds = dvIds;
      this.location = location;
      this.ckbox = ckbox;
    }
     
    public void itemStateChanged (ItemEvent e) {
      int state = (int)e.getStateChange();
      JCheckBox checkbox = (JCheckBox)e.getItem();
      int index = Integer.parseInt(checkbox.getActionCommand());
      if (state == ItemEvent.SELECTED){ 
	if (fromIndex < 0) {
	  fromIndex  = index;
	  ckbox[index].setForeground(Color.blue);
	} else {
	  if (toIndex > -1) {
	    ckbox[toIndex].setForeground(Color.black);
	    ckbox[toIndex].setSelected(false);
	  }
	  toIndex = index;
	  ckbox[index].setForeground(Color.red);
	}
      } 
      if (state == ItemEvent.DESELECTED){
	if (index == fromIndex) {
	  fromIndex = -1;
	}
	if (index == toIndex) {
	  toIndex = -1;
	}
	ckbox[index].setForeground(Color.black);
      }
      if (fromIndex > -1 & toIndex > -1) {
	fromId = dvIds[fromIndex];
	toId = dvIds[toIndex];
	exeButton.setEnabled(true);
      }
    }
  }
  
  /**
   * Maps each current level label to a target label. The label's 1-based position in the source
   * vector's codes is the source value, which makeMap turns into a target value and thus a target
   * label. Labels missing from the source codes become "<NA>".
   */
  String[] getCodeMap() {
    LinkedHashMap<Integer, Integer> map = makeMap();
    if (map == null) {
      JOptionPane.showMessageDialog(env.frame,
				    env.dict.get("duplicated values"), "",
				    JOptionPane.ERROR_MESSAGE);
      return null;
    }
    String[] fromCodes = util.getCode(fromId);
    String[] toCodes = util.getCode(toId);
    // make fromCode's index = values
    LinkedHashMap<String, Integer> fromCodeIndex = new LinkedHashMap<String, Integer>();
    for (int n = 0; n < fromCodes.length; n++) {
      fromCodeIndex.put(fromCodes[n], n+1);
    }
    String[] newCode = new String[Code.length];
    for (int n= 0; n < Code.length; n++) {
      String codes = Code[n];
      Integer nc = fromCodeIndex.get(codes);
      if (nc == null) {
  	newCode[n] = "<NA>";
      } else {
  	nc = map.get(nc);
  	newCode[n] = toCodes[nc-1];
      }
    }
    return newCode;
  }

  /**
   * Pairs source and target values row by row, ignoring rows where either is NA. A source value
   * that occurs on more than one row returns null, which getCodeMap reports as duplicated values.
   */
  LinkedHashMap<Integer, Integer> makeMap() {
    LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
    String[] fromValues = util.getDataBody(fromId);
    String[] toValues = util.getDataBody(toId);
    for (int n= 0; n < fromValues.length; n++) {
      if (fromValues[n].equals("NA") | toValues[n].equals("NA")) {
      } else {
  	int f = Integer.parseInt(fromValues[n]);
  	int t = Integer.parseInt(toValues[n]);
  	if (map.containsKey(f)) {
  	  return null;
  	} else {
  	  map.put(f, t);
  	}
      }
    }
    return map;
  } 
  
  /**
   * Collects the ids in the relation's IDvec, Aux and Columns attributes whose DataType is Mark or
   * Ordered Mark.
   */
  String[] getMarkDvIds(String id) {
    Element relation = env.docEId.getElement(id);
    String idv = relation.getAttribute("IDvec");
    String aux = relation.getAttribute("Aux");
    String cols = relation.getAttribute("Columns");
    String[] ids = util.getIDREFS(idv + " " +  aux + " " + cols);
    int[] vMode = new int[ids.length];
    int nIds = util.getIDREFS(idv).length;
    int nAux = util.getIDREFS(aux).length;
    for (int i = 0; i < ids.length; i++) {
      if (i < nIds) {
  	vMode[i] = txpOptions.ID;
      } else if (i < nIds + nAux) {
  	vMode[i] = txpOptions.AUX;
      } else {
  	vMode[i] = txpOptions.MAIN;
      }
    }
    ArrayList<String> arrayList = new ArrayList<String>();
    for (int i = 0; i < ids.length; i++) {
      if (isMarkDv(ids[i])) {
  	arrayList.add(ids[i]);
      }
    }
    return arrayList.toArray(new String[arrayList.size()]);
  }

  /**
   * Reads the text of the current-language LongName element of a vector.
   */
  String longName(String id) {
    String idln = env.docEId.getElement(id).getAttribute("LongName");
    String[] idlns = util.getIDREFS(idln);
    String longName = env.docEId.getElement(idlns[env.getLanguageNumber()]).getChildNodes().item(0).getNodeValue().trim();
    return longName;
  } 

  boolean isMarkDv(String id) {
    String dataType = env.docEId.getElement(id).getAttribute("DataType").trim();
    if (dataType.equals("Mark")|dataType.equals("Ordered Mark") ) {
      return true;
    } else {
      return false;
    }
  } 
    
  /**
   * Shows a borderless type combo at the given screen point for one main vector. A timer hides it
   * once it loses focus, and a choice goes to changeDataTypePopupResult.
   */
  void changeDataTypeDialog(DataVector dv, Component component, int x, int y) {
    String id = dv.getId();
    Element e = env.docEId.getElement(id);
    String[] code = dv.getCode(0);
    int ncode = 0;
    if (code != null) {
      ncode = code.length;
    }
    changeDataTypePopup = new MyJDialog(env.frame, env);
    changeDataTypePopupLocation = new Point(x, y);
    changeDataTypePopup.setLocation(changeDataTypePopupLocation);
    changeDataTypePopup.setSize(new Dimension(100, 20));
    JPanel mp = changeDataTypePopup.getContentPanel(0);
    String datatype = getDataType(e, ncode);
    JComboBox combo = dataTypeCombo(datatype, e, dv, txpOptions.MAIN, ncode, true);
    combo.addItemListener(new ChangeDataTypeListener(datatype, id));
    mp.add(combo);
    changeDataTypePopup.add(mp);
    changeDataTypePopup.setVisible(true);
    java.util.Timer t = new java.util.Timer();
    t.schedule(new CDialogHide(), 500);
  }

  /**
   * Checks every 500 ms and reschedules itself while the popup is active, then hides the popup
   * once the user has moved away from it.
   */
  class CDialogHide extends TimerTask {
    public void run() {
      if (changeDataTypePopup == null) {
	return;
      }
      if (changeDataTypePopup.isActive()) {
	java.util.Timer t = new java.util.Timer();
	t.schedule(new CDialogHide(), 500);
      } else {
	changeDataTypePopup.setVisible(false);
      }
    }
  }

  class ChangeDataTypeListener implements ItemListener {
    String oldDataType, Id;
    ChangeDataTypeListener(String oldDataType, String id) {
      this.oldDataType = oldDataType;
      this.Id = id;
    }    
    
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
	return;
      }
      changeDataTypePopupResult(oldDataType, (String)e.getItem(), Id);
    } 
  }
    
  /**
   * Retypes a single vector outside the main dialog. Ordered Mark is stored as Mark with an Order
   * attribute on its code, any unit is dropped, and a cloned relation swaps the vector's id only
   * in Columns.
   */
  void changeDataTypePopupResult(String oldDataType, String newDataType, String Id) {
    if (changeDataTypePopup != null) {
      changeDataTypePopup.setVisible(false);
    }
    if (oldDataType.equals(newDataType)) {
      return;
    }
    String nId = changeDataType(oldDataType, newDataType, Id, false, -1);
    if (nId == null) {
      return;
    }
    Element e1 = env.docEId.getElement(nId);
    String nType = newDataType;
    if (nType.equals("Ordered Mark")) {
      nType = "Mark";
    }
    e1.setAttribute("DataType", nType);
    if (e1.getAttribute("Unit") != null) {
      e1.removeAttribute("Unit");
    }
    String nrsn = util.getNewRelationShortName(env.rel, "d");
    String cl1 =  env.dict.get("DataType") + env.dict.get("Change");
    String nrln = util.getNewRelationLongNameAttr(env.rel, cl1);
    if (nrln == null) {
      return;
    }
    Element crel = env.getCurrentRelationElement();
    Element pnrel = util.cloneRelation(crel, nrsn, nrln);
    String columns = pnrel.getAttribute("Columns");
    String[] ids = util.getIDREFS(columns);
    StringBuilder cl = new StringBuilder();
    for (int n = 0; n < ids.length; n++) {
      if (ids[n].trim().equals(Id)) {
	cl.append(" ").append(nId);
      } else {
	cl.append(" ").append(ids[n]);
      }
    }
    pnrel.setAttribute("Columns", cl.toString().trim());
    if (targetObjectAttr != null) {
      pnrel.setAttribute("TargetObject", targetObjectAttr);
    }
    util.Stamp(pnrel);
    env.Data.appendChild(pnrel);
    env.docChange = true;
    env.relationChange = true;
    env.updateRelationTaskStart();
  }

  /**
   * Returns the id of the vector that holds the new type: a new element when converting between
   * numeric and mark types, a reference copy when the type family stays the same and nw is false,
   * otherwise Id itself. It returns null when a prompt is cancelled or a Time conversion fails.
   */
  String changeDataType(String OldDataType, String newDataType, String Id, boolean nw, int n) {
    String retStr = Id;
    if (debug) {
      System.out.println("changeDataType");
    }
    // Numeric to mark recodes the values into levels; Numeric2Mark yields "" on failure, and the
    // original id is then kept.
    if (DataVector.isNumeric(OldDataType)) {
      if (debug) {
	System.out.println("From Numeric");
      }
      if (!DataVector.isNumeric(newDataType)) {
  	retStr = Numeric2Mark(Id, newDataType, n);
  	if (retStr.equals("")) {
  	  retStr = Id;
  	}
      } else {
	// A new vector (nw) is reused, since a copy was already made for it.
	if (!nw) {
	  Element e1 = util.createRefDv(Id, env.doc, env);
	  retStr = e1.getAttribute("Id");
	}
      }
    } else if (newDataType.equals("Ordinal") || 
	       newDataType.equals("Cardinal") ||
	       newDataType.equals("Frequency")){
      // Mark to an integer type parses each level label as an integer.
      retStr = Mark2Numeric(Id, "Int", n, newDataType);
    } else if (newDataType.equals("Measurement")) {
      // Logical to Measurement writes level-1 for each point, so False becomes 0 and True becomes
      // 1 when levels are in that order.
      if (OldDataType.equals("Logical")) {
  	retStr = Mark2Numeric(Id, "0,1", n, newDataType);
      } else {
  	retStr = Mark2Numeric(Id, "Double", n, newDataType);
      }
    } else if (newDataType.equals("Time") | newDataType.equals("Elapsed Time")) {
      // Time values are stored as milliseconds in a long.
      retStr = Mark2Numeric(Id, "Long", n, newDataType);
    } else {
      if (!nw) {
	Element e1 = util.createRefDv(Id, env.doc, env);
	retStr = e1.getAttribute("Id");
      }
      // Between mark types only the Order attribute changes: Ordered Mark adds "ascending", and
      // plain Mark or Logical removes it.
      if ((!newDataType.equals(OldDataType) &&
	   (newDataType.equals("Ordered Mark") || newDataType.equals("Logical"))) ||
	  newDataType.equals("Mark")) {
	Element e = env.docEId.getElement(retStr);
	setOrderAttribute(e, newDataType);
      }
    }
    if (retStr == null) {
      return null;
    }    
    targetObjectAttr = null;
    // Moving into or out of Frequency changes what one row stands for, so the user names the new
    // target object. The default is wrapped in parentheses, or in brackets when leaving Frequency.
    if (!OldDataType.equals(newDataType) & (OldDataType.equals("Frequency") |
					    newDataType.equals("Frequency"))) {
      if (debug) {
	System.out.println("Frequency");
      }
      String[] tn = env.getTargetObjects();
      String ltn = "(" + tn[langNo] + ")";
      if (OldDataType.equals("Frequency")) {
	ltn = "[" + tn[langNo] + "]";
      }
      String target = (String)JOptionPane.showInputDialog(
	env.frame,
	env.dict.get("Target object of new data table"),
	ltn);
      if (target == null) {
	return null; // Cancel
      }
      // Creates one name element per language, with the typed text in the current language and the
      // parenthesised old name elsewhere; newRelation reads the ids in targetObjectAttr.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < env.langs.numberOfLanguages; i++) {
	String attrId =  env.docEId.getNewId(env.rel.getRelationId()+".to");
	if (i==langNo) {
  	  util.createNameElement(target, attrId, env.doc);
	} else {
	  String juge = "(" + tn[i] + ")";
  	  util.createNameElement(juge, attrId, env.doc);
	}
	sb.append(attrId).append(" ");
      }
      targetObjectAttr = sb.toString();
    }
    return retStr;
  }

  /**
   * Creates a numeric copy of a mark vector by replacing each 1-based level number k with the
   * value parsed from code[k-1].
   */
  String Mark2Numeric(String Id, String nType, int n, String dataType) {
    if (debug) {
      System.out.println("Mark2Numeric");
    }
    Element e = env.docEId.getElement(Id);
    Element ne = util.createNewDv(e, Id, false, env);
    // The copy keeps no Code or Unit, since numeric vectors store values directly; units are set
    // again below when found.
    ne.removeAttribute("Code");
    ne.removeAttribute("Unit");
    String[] dataBody = util.getDataBody(e);
    String[] code = env.docEId.getCode(Id, langNo);
    NumericWithUnit nwu  = new NumericWithUnit(env);
    // If the labels carry a unit, such as a number followed by a unit, only the numeric part is
    // parsed.
    boolean withUnit = nwu.check(code[0]);
    if (withUnit) {
      for (int m = 0; m < code.length; m++) {
	nwu.set(code[m]);
	code[m] = nwu.getNumeric();
      }
    }
    ArrayList config = null;
    // Time labels need a format: the popup path (n below 0) asks for one now, and the dialog path
    // uses the one chosen in the combo. A first label that is not time-like returns null.
    if (nType.equals("Long") & dataType.equals("Time")) {
      if (!timeUtil.isTimeFormat(code[0])) {
	return null;
      } else {
	if (n < 0) {
	  config = timeUtil.config(code[0], changeDataTypePopupLocation, dataType);
	  timeUtil.setConfig(config);
	} else {
	  ArrayList config1 = (ArrayList)timeConfigs.get(n);
	  timeUtil.setConfig(config1);
	}
      }
    }
    sb = new StringBuilder();
    for (int m = 0; m < dataBody.length; m++) {
      String dataPoint = dataBody[m].trim();
      if (dataPoint.equals("NA")) {
  	sb.append(" ").append("NA");
      } else {
  	// Example with Double: labels {"3","5"} and body "2 1 NA" give "5.0 3.0 NA", because appending
  	// a double writes its decimal form.
  	int n1 = Integer.parseInt(dataPoint) - 1;
  	if (nType.equals("0,1")) {
  	  sb.append(" ").append(String.valueOf(n1));
  	} else {
  	  String strIn = code[n1];
  	  if (nType.equals("Int")) {
  	    sb.append(" ").append(Integer.parseInt(strIn));
  	  } else {
	    if (dataType.equals("Time") & nType.equals("Long")) {
	      long longValue = timeUtil.getMilliSec(strIn);
	      sb.append(" ").append(String.valueOf(longValue));
  	    } else {
  	    sb.append(" ").append(Double.parseDouble(strIn));
  	    }
  	  }
  	}
      }
    }
    String bodyString = sb.toString();
    setBodyNewDv(ne, bodyString);
    bodyString = null;
    sb = null;
    // Units stripped from the labels are read back for every language from that language's first
    // label and stored with their prefix or postfix position.
    if (withUnit  & nType.equals("Double")){
      String[] units, fixs;
      if (debug) {
	System.out.println("WithUnit");
      }
      String[] langs = env.getLanguages();
      int nlangs = langs.length;
      units = new String[nlangs];
      fixs = new String[nlangs];
      for (int n1 = 0; n1 < nlangs; n1++) {
	String[] code1 = env.docEId.getCode(Id, n1);
	nwu.set(code1[0]);
	units[n1] = nwu.getUnit();
	fixs[n1] = nwu.getFix();
      }
      util.setUnit(env.doc, ne, units, fixs);
    }
    String nId = ne.getAttribute("Id");
    Element crel1 = env.getCurrentRelationElement();
    util.cleanSelectWith(crel1, nId);
    return nId;
  } 

  /**
   * Converts a numeric vector to a mark vector through Numeric2MarkExec, then stores the recoded
   * body and per-language code ids in a new element. Returns "" on failure.
   */
  String Numeric2Mark(String Id, String targetType, int n) {
    Element e = env.docEId.getElement(Id);
    codenum = Numeric2MarkExec(e, Id, targetType, env, n);
    if (codenum == -1) {
      return "";
    }
    // The role is updated only inside the main dialog; the popup passes n = -1 and has no role
    // array to update.
    if (vMode != null && n >= 0) { // n is -1 from the warp popup
      if (codenum == bodylength) {
	vMode[n] = txpOptions.ID;
      } else if (vMode[n] == txpOptions.ID) {
	vMode[n] = txpOptions.AUX;
      }
    }
    Element ne = util.createNewDv(e, Id, false, env);
    setBodyNewDv(ne, bodyString);
    ne.setAttribute("Code", codeIdsString);
    setOrderAttribute(ne, targetType);
    return ne.getAttribute("Id");
  }

  /**
   * Recodes numeric data into levels. It fills bodyString with level numbers, creates one code
   * element per language in codeIdsString, and returns the level count.
   */
  int Numeric2MarkExec(Element e, String Id, String targetType, TRAD env, int n) {
    codenum = 0;
    String[] dataBody = util.getDataBody(e);
    bodylength = dataBody.length;
    String dType = e.getAttribute("DataType");
    int nType = DataVector.DataType2int(dType);
    int alignment = javax.swing.JLabel.RIGHT;
    String unit = "";
    String[] attr = util.getIDREFS(e.getAttribute("Unit"));
    // The unit comes from the column's unit field when the dialog supplies one, otherwise from the
    // current-language Unit attribute. The field's alignment later decides prefix or postfix.
    if (n > -1 && unitText[n] != null) {
      unit = unitText[n].getText();
      alignment = unitText[n].getHorizontalAlignment();
    } else {
      if (langNo <  attr.length) {
  	unit = util.getValue(env.docEId.getElement(attr[langNo])); //initial 
      }
    }
    PossibleDataTypes pdt = new PossibleDataTypes(env);
    // canbeNumber decides whether the body parses as integers; only then are the long-based
    // branches used.
    int returnValue = pdt.canbeNumber(dataBody);
    String[] Code;
    TimeUtility timeUtil = env.timeUtil;
    // Each distinct time value becomes a level, in ascending order because a TreeMap sorts its
    // keys; labels are formatted by TimeUtility with the unit.
    if (nType == 0 | nType == 8) { // 0: Time, 8: Elapsed Time
      Long[] values = new Long[dataBody.length];
      boolean[] containsNA = new boolean[dataBody.length];
      Map<Long, ArrayList<Integer>> data = new TreeMap<Long, ArrayList<Integer>>();
      for (int m = 0; m < dataBody.length; m++) {
  	String dp = dataBody[m];  
  	if (dp.equals("NA")) {
  	  containsNA[m] = true;
  	  continue;
  	} else {
  	  containsNA[m] = false;
  	  dp = dp.trim();
  	  values[m]  = Long.parseLong(dp);
  	  ArrayList<Integer> lines = data.get(values[m]);
  	  if (lines ==  null) {
  	    lines = new ArrayList<Integer>();
  	  }
  	  lines.add(m);
  	  data.put(values[m], lines);
  	}
      }
      Set<Long> entries = data.keySet();
      Code = new String[entries.size()];
      Iterator<Long> ita = entries.iterator();
      while (ita.hasNext()) {
  	Long code = ita.next();
	if (nType == 8) {
	  Code[codenum]= timeUtil.formatElapsedTime(code, unit);
	} else {
	  Code[codenum]= timeUtil.getTimeLabel(code, unit);
	}
        codenum++;
      }
      sb = new StringBuilder();
      int level = 1;
      ita = entries.iterator();
      while (ita.hasNext()) {
  	Long code = ita.next();
  	String nv = String.valueOf(level);
  	ArrayList<Integer> lines = (ArrayList<Integer>)data.get(code);
  	for (int m = 0; m < lines.size(); m++) {
  	  dataBody[lines.get(m)] = nv;
  	} 
  	level++;
      }
      for (int m = 0; m < dataBody.length; m++) {
	sb.append(" ").append(dataBody[m]);
      }
      bodyString = sb.toString();
      bodyString = bodyString.trim();
      sb = null;
      data = null;
      dataBody = null;
    } else if (returnValue > -1) {
      boolean[] containsNA = new boolean[dataBody.length];
      // Integer data to Logical: zero becomes level 1 (False), any other value level 2 (True), and
      // NA stays NA. Example: "0 7 NA" gives "1 2 NA".
      if (targetType.equals("Logical")) {
  	long[] values = new long[dataBody.length];
  	for (int m = 0; m < dataBody.length; m++) {
  	  String dp = dataBody[m];
  	  if (dp.equals("NA")) {
  	    containsNA[m] = true;
  	  } else {
  	    containsNA[m] = false;
  	    values[m] = 2;
  	    dp = dp.trim();
  	    if (Long.parseLong(dp) == 0) {
  	      values[m] = 1; // zero becomes the first level (False)
  	    }
  	  }
  	}
  	Code = new String[2];
  	Code[0] = "False";
  	Code[1] = "True";
  	codenum = 2;
  	sb = new StringBuilder();
  	for (int m = 0; m < dataBody.length; m++) {
  	  if (containsNA[m]) {
  	    sb.append(" ").append("NA");
  	  } else {
  	    sb.append(" ").append(String.valueOf(values[m]));
  	  }
  	}
  	bodyString = sb.toString();
  	dataBody = null;
  	sb = null;
  	containsNA = null;
  	values = null;
      } else {
  	// Each distinct integer becomes a level in ascending order. Example: "30 10 30 NA" gives
  	// labels {"10","30"} and body "2 1 2 NA".
  	long[] values = new long[dataBody.length];
  	Map<Long, ArrayList<Integer>> data = new TreeMap<Long, ArrayList<Integer>>();
  	for (int m = 0; m < dataBody.length; m++) {
  	  String dp = dataBody[m];  
  	  if (dp.equals("NA")) {
  	    containsNA[m] = true;
  	  } else {
  	    containsNA[m] = false;
  	    dp = dp.trim();
  	    values[m]  = Long.parseLong(dp);
  	    ArrayList<Integer> lines = data.get(values[m]);
  	    if (lines ==  null) {
  	      lines = new ArrayList<Integer>();
  	    }
  	    lines.add(m);
  	    data.put(values[m], lines);
  	  }
  	}
  	Set<Long> entries = data.keySet();
  	Code = new String[entries.size()];
  	Iterator<Long> ita = entries.iterator();
  	while (ita.hasNext()) {
  	  Long code = ita.next();
  	  Code[codenum]= code.toString();
  	  codenum++;
  	}
  	sb = new StringBuilder();
  	int level = 1;
  	ita = entries.iterator();
  	while (ita.hasNext()) {
  	  Long code = ita.next();
  	  String nv = String.valueOf(level);
  	  ArrayList<Integer> lines = (ArrayList<Integer>)data.get(code);
  	  for (int m = 0; m < lines.size(); m++) {
  	    dataBody[lines.get(m)] = nv;
  	  } 
  	  level++;
  	}
  	for (int m = 0; m < dataBody.length; m++) {
	  sb.append(" ").append(dataBody[m]);
  	}
  	bodyString = sb.toString();
  	bodyString = bodyString.trim();
  	dataBody = null;
  	sb = null;
  	containsNA = null;
  	values = null;
      }
    } else {
      // Decimal data, formatted without trailing zeros and with up to 19 fraction digits. Example:
      // "2.5 1 2.5" gives labels {"1","2.5"} and body "2 1 2".
      Double[] values = new Double[dataBody.length];
      boolean[] containsNA = new boolean[dataBody.length];
      DecimalFormat form = new DecimalFormat("0.###################");
  
      boolean convertLogical = targetType.equals("Logical");
      Map<Double, ArrayList<Integer>> data = new TreeMap<Double, ArrayList<Integer>>();
      for (int m = 0; m < dataBody.length; m++) {
  	String dp = dataBody[m];  
  	if (dp.equals("NA")) {
  	  containsNA[m] = true;
  	} else {
  	  containsNA[m] = false;
  	  dp = dp.trim();
  	  values[m]  = Double.parseDouble(dp);
  	  Double key = values[m];
	  // For Logical, every non-zero value is collapsed to 1, which leaves at most two keys.
	  if (convertLogical) {
	    if (key != 0.) {
	      key = 1.;
	    }
	  }
  	  ArrayList<Integer> lines = data.get(key);
  	  if (lines ==  null) {
  	    lines = new ArrayList<Integer>();
  	  }
  	  lines.add(m);
  	  data.put(key, lines);
  	}
      }
      Set<Double> entries = data.keySet();
      // Logical labels are "0" and "!0". With no zero present, the only key sorts first, so "!0"
      // is listed first.
      if (convertLogical) {
  	Code = new String[2]; 
  	codenum = Code.length;
  	if (entries.contains(0.)) {
  	  Code[0]= "0";
  	  Code[1]= "!0";
  	} else {
  	  Code[0]= "!0";
  	  Code[1]= "0";
  	}
      } else {
  	Code = new String[entries.size()];
  	Iterator<Double> ita = entries.iterator();
  	while (ita.hasNext()) {
  	  Double code = ita.next();
  	  Code[codenum]= form.format(code);
  	  codenum++;
  	}
      }
      sb = new StringBuilder();
      int level = 1;
      Iterator<Double> ita = entries.iterator();
      while (ita.hasNext()) {
  	Double code = ita.next();
  	String nv = String.valueOf(level);
  	ArrayList<Integer> lines = (ArrayList<Integer>)data.get(code);
  	for (int m = 0; m < lines.size(); m++) {
  	  dataBody[lines.get(m)] = nv;
  	} 
  	level++;
      }
      for (int m = 0; m < dataBody.length; m++) {
	sb.append(" ").append(dataBody[m]);
      }
      bodyString = sb.toString();
      bodyString = bodyString.trim();
      containsNA = null;
      data = null;
      values = null;
      dataBody = null;
      sb = null;
    }
    // No values at all still produce one empty label; the next step then adds its negation.
    if (codenum == 0) {
      Code = new String[1]; 
      Code[0] = "";
      codenum++;
    }
    // A single level gets a negated partner, so a mark always has two levels. Example: {"5"}
    // becomes {"5","!5"}.
    if (codenum == 1) {
      String code = Code[0];
      Code = new String[2];
      Code[0] = code;
      Code[1] = "!" + code.replaceAll("\"", "\\\\\"").trim();
      codenum++;
    }
    String[] langs = env.getLanguages();
    StringBuilder sb1 = new StringBuilder();
    // Attaches the unit to the labels for each language. LEFT means label then unit (postfix),
    // CENTER means unit then label (prefix), and RIGHT means no unit. Example: labels {"1","2"}
    // with "kg" right-aligned give "\"1kg\"\"2kg\"".
    for (int i = 0; i < env.langs.numberOfLanguages; i++) {
      String unitLabel = "";
      int fixPosition = javax.swing.JLabel.RIGHT;
      // Elapsed time units are postfixes. Other languages get the untranslated key whose display
      // matches the unit text, and the current language gets its dictionary entry.
      if (dType.equals("Elapsed Time")) {
	fixPosition = javax.swing.JLabel.LEFT;
	if (langNo != i) {
	  for (int j = 0; j < eTimeUnits.length; j++) {
	    String label = env.dict.getDisp(eTimeUnits[j]);
	    if (label.equals(unit)) {
	      unitLabel = eTimeUnits[j];
	    }
	  }
	} else {
	  unitLabel = env.dict.get(unit);
	}
      } else if (dType.equals("Time")) {
	// Time labels already carry their formatting, so no unit is added.
	fixPosition = javax.swing.JLabel.RIGHT;
      } else if (langNo != i) {
	// Other languages take the unit text and its prefix or postfix position from their own Unit
	// element.
	if (i < attr.length) {
	  unitLabel = util.getValue(env.docEId.getElement(attr[i]));
	}
        if (!unitLabel.equals("")) {
	  if (util.getFix(env.docEId.getElement(attr[i])).equals("postfix")) {
	    fixPosition = javax.swing.JLabel.LEFT;
	  } else {
	    fixPosition = javax.swing.JLabel.CENTER;
	  }
        }
      } else {
	// The current language uses the typed unit: a right-aligned field means postfix and a
	// left-aligned one means prefix.
	unitLabel = unit;
	if (alignment == javax.swing.JLabel.RIGHT) {
	  fixPosition = javax.swing.JLabel.LEFT;
	} else {
	  fixPosition = javax.swing.JLabel.CENTER;
	}
      }
      sb = new StringBuilder();
      for (int m = 0; m < Code.length; m++) {
	if (fixPosition == javax.swing.JLabel.LEFT) {
	  sb.append("\"").append(Code[m]).append(unitLabel).append("\"");
	} else if (fixPosition == javax.swing.JLabel.CENTER) {
	  sb.append("\"").append(unitLabel).append(Code[m]).append("\"");
	} else {
	  sb.append("\"").append(Code[m]).append("\"");
	}
      }
      String Code1 = sb.toString();
      Code1 = Code1.trim();
      String codeID = util.createCodeElement(Code1, env.docEId.getNewId(Id+".code"), env.doc);
      Code1 = null;
      sb = null;
      // Ordered Mark starts in ascending level order.
      if (targetType.equals("Ordered Mark")) {
	Element e1 =  env.docEId.getElement(codeID);
	e1.setAttribute("Order", "ascending");
      }
      sb1.append(" ").append(codeID);
    }
    codeIdsString = sb1.toString().trim();
    return codenum;
  }

  /**
   * The document stores ordered marks as Mark with an Order attribute on the first code element,
   * and this restores the "Ordered Mark" name. A Mark that has levels but no Code attribute counts
   * as ascending.
   */
  String getDataType(Element e, int nlevels) {
    String dataType = e.getAttribute("DataType");
    String[] codeAttr = util.getIDREFS(e.getAttribute("Code"));
    if (dataType.equals("Mark")) {
      // for Ordered Mark
      String order = "";
      if (nlevels > 0) {
	if (codeAttr == null || codeAttr.length == 0) {
	  order = "ascending";
	} else {
	  Element code0 = env.docEId.getElement(codeAttr[0]);
	  order = code0.getAttribute("Order");
	}
      }
      if (order == null || order.equals("")) {
      } else {
	dataType = "Ordered Mark";
      }  
    }
    return dataType;
  }

  /**
   * Relies on the data type number the code uses for Frequency.
   */
  boolean isThereFrequency() {
    DataVector[] dvs = env.rel.getMainVectors();
    for (int n = 0; n < dvs.length; n++) {
      if (dvs[n].getDataType() == 7) { // 7: Frequency
	return true;
      }
    }
    return false;
  }
  
  private String[] excludeFrequency(String[] datatypes) {
    ArrayList<String> dtarray = new ArrayList<String>();
    for (int i = 0; i < datatypes.length; i++) {
      if (!datatypes[i].equals("Frequency")) {
	dtarray.add(datatypes[i]);
      }
    }
    return dtarray.toArray(new String[0]);
  }

  /**
   * Padding needs a non-NA first value to copy from and at least one later NA to fill.
   */
  boolean canbePadded(String Id) {
    String[] dataBody;
    Element e = env.docEId.getElement(Id);
    dataBody = util.getDataBody(e);
    if (dataBody[0].trim().equals("NA")) {
      return false;
    }
    for (int n = 1; n < dataBody.length; n++) {
      if (dataBody[n].trim().equals("NA")) {
  	return true;
      }
    }
    return false;
  }
  
  /**
   * Creates a copy whose NAs are replaced by the nearest earlier value, carried forward. Example:
   * "1 NA NA 2 NA" becomes "1 1 1 2 2".
   */
  String Pad(String Id) {
    String[] dataBody;
    Element e = env.docEId.getElement(Id);
    Element ne = util.createNewDv(e, Id+"_", false, env);
    dataBody = util.getDataBody(e);
    for (int n = 1; n < dataBody.length; n++) {
      String dp = dataBody[n];
      if (dp.equals("NA")) {
  	dataBody[n] = dataBody[n-1];
      }
    }
    sb = new StringBuilder();
    for (int m = 0; m < dataBody.length; m++) {
      sb.append(" ").append(dataBody[m]);
    }
    String bodyString = sb.toString();
    bodyString = bodyString.trim();
    setBodyNewDv(ne, bodyString);
    bodyString = null;
    sb = null;
    return ne.getAttribute("Id");
  }

  /**
   * Reads each explanation element's first text node, or "" when a column has no explanation.
   */
  public String[] getExplanations(String[] EIds) {
    String[] explanations = new String[EIds.length];
    for (int n = 0; n < EIds.length; n++) {
      explanations[n] = "";
      if (EIds[n] != null) {
	NodeList nl = env.docEId.getElement(EIds[n]).getChildNodes();
	if (nl != null) {
	  if (nl.item(0) != null) {
	    explanations[n] = util.AccomodateBackWithXML(nl.item(0).getNodeValue());
	  }
	}
      }
    }
    return explanations;
  }

  /**
   * Writes an explanation to the document only when the converted text differs. It also updates
   * the button label, stamps the relation and closes the explanation window.
   */
  void setExplanation(String NewStyle, String Explanation, int n, String Id) {
    String ExpAccom = util.convertNumToChar(NewStyle);
    if (!Explanation.equals(ExpAccom)){
      if (eButton != null) {
	String elabel = util.elipsis(ExpAccom, env.maxLabelLength);
	eButton[n].setText(elabel);
      }    
      util.setExplanation(env.doc, Id, ExpAccom, env.currentRelationId);
      util.Stamp(env.getCurrentRelationElement(), false, new Date().getTime());
      env.docChange = true;
      if (env.dg1 != null) {
	env.dg1.setVisible(false);
      }
    }
  }

  /**
   * Replaces one id in a space-separated list. Example: "a b c" with b replaced by b_1 gives "a
   * b_1 c".
   */
  String replaceWith(String oldId, String nId, String with) {
    String[] ids = util.getIDREFS(with);
    String cl1 = "";
    for (int i = 0; i < ids.length; i++) {
      if (ids[i].equals(oldId)) {
	cl1 += " " +  nId;
      } else {
	cl1 += " " +  ids[i];
      }
    }
    return cl1.trim();
  }
    
  /**
   * Replaces the element's first child with the new body text, then appends the element to the
   * first DataBody element, which moves it if it is already in the document.
   */
  void setBodyNewDv(Element ne, String bodyString) {
    if (ne.getFirstChild() != null) {
      ne.removeChild(ne.getFirstChild());
    }
    Text ntext = env.doc.createTextNode(bodyString);
    ne.appendChild(ntext);
    ((Element)(env.doc.getElementsByTagName("DataBody").item(0))).appendChild(ne);
  }  
  
  /**
   * Ordered Mark is written as Mark, because ordering lives in the code's Order attribute.
   */
  void setDataTypes(String[] ids, String[] Datatypes) {
    for (int n = 0; n < ids.length; n++) {
      Element e = env.docEId.getElement(ids[n]);
      String Datatypes1 = Datatypes[n].trim();
      if (Datatypes1.equals("Ordered Mark")) {
  	Datatypes1 = "Mark";
      }
      e.setAttribute("DataType", Datatypes1);
    }
  }
  
  /**
   * Only Ordered Mark, Mark and Logical change the Order attribute of the code elements; any other
   * type leaves them as they are.
   */
  void setOrderAttribute(Element dv, String nDataType) {
    String[] cids = util.getIDREFS(dv.getAttribute("Code"));
    if (nDataType.equals("Ordered Mark")) {
      for (int n = 0; n < cids.length; n++) {
  	Element e = env.docEId.getElement(cids[n]);
  	e.setAttribute("Order", "ascending");
      }
    }
    if (nDataType.equals("Mark") | nDataType.equals("Logical")) {
      for (int n = 0; n < cids.length; n++) {
  	Element e = env.docEId.getElement(cids[n]);
  	e.removeAttribute("Order");
      }
    }
  }
  
  /**
   * Returns whether the unit combo accepts typed text: true for Measurement, Cardinal and
   * Frequency, false for Time and Elapsed Time, which offer only their list.
   */
  boolean setUnitCombo(String dataType, int n) {
    String[] items = null;
    boolean editable = false;
    if (dataType.equals("Measurement")){
      items = env.dict.getDisp(measurementUnits);
      editable = true;
    } else if (dataType.equals("Cardinal")){
      items = env.dict.getDisp(cardinalUnits);
      editable = true;
    } else if (dataType.equals("Elapsed Time")){
      items = env.dict.getDisp(eTimeUnits);
    } else if (dataType.equals("Time")){
      items = env.dict.getDisp(timeUnits);
    } else if (dataType.equals("Frequency")){
      items = env.dict.getDisp(frequencyUnits);
      editable = true;
    }
    JComboBox combo = new JComboBox(items);
    unitCombos[n] = combo;
    unitCombos[n].addItemListener(unitComboListener);
    unitCombos[n].setActionCommand(String.valueOf(n));
    // unitText[n] is the combo's own editor field, so reading unitText reads whatever the combo
    // shows or the user typed.
    JTextField editBox = (JTextField)combo.getEditor().getEditorComponent();
    unitText[n] = editBox;
    return editable;
  }
  
  /**
   * init places the button when the dialog is built. Otherwise the old button is removed, numeric
   * types get none, and other types get a red "OK first" button, because their levels exist only
   * after confirming.
   */
  void setCodeButton(final String dataType, final int n, boolean init) {
    gbc.gridy = 5;
    gbc.gridx = n+1;
    if (!init) {
      try {
	spec.remove(codeButton[n]);
	if (DataVector.isNumeric(dataType)) {
	  spec.validate();
	  return;
	}
      } catch(Exception e) {
	return;
      }
    }
    String cbuttonString  = env.dict.get("OK first");
    if (init) {
      cbuttonString = String.valueOf(nlevels[n]);
      if (util.isEmptyCode(dvs[n].getCode(0))) {
	cbuttonString = env.dict.get("empty");
      }
    }
    codeButton[n] = new JButton(cbuttonString);
    if (!init) {
      codeButton[n].setForeground(Color.red);
    }
    codeButton[n].setActionCommand(String.valueOf(n));
    // A column that was retyped or replaced cannot open its levels until the main dialog is
    // confirmed; others open the code editor with their long name as title.
    codeButton[n].addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  index = Integer.parseInt(e.getActionCommand());
	  if (datatypeChanged[index] | newVector[index]) {
	    codeButton[index].setText(env.dict.get("OK first"));
	    codeButton[index].setForeground(Color.red);
	    env.dg0.setVisible(true);
	  } else {
	    EditCode(Ids[index], env.dg0,
		     longText[index].getText(), dvs[index]);
	  }
	}
      });
    spec.add(codeButton[n], gbc);
  }

  /**
   * After a type change, removes the unit combo when the new type takes no unit, and creates one
   * when it newly does; on init it always builds the combo.
   */
  void setUnitButton(String dataType, String unitbydatatype, int n, boolean init) {
    if (!init) {
      if (unitOK[n]) {
	spec.remove(unitCombos[n]);
	if (!isUnitOK(dataType)) {
	  unitOK[n] = false;
	  return;
	}
      } else {
	if (!isUnitOK(dataType)) {
	  return;
	}
	unitOK[n] = true;
      }
    }	
    boolean editable = setUnitCombo(dataType, n);
    unitCombos[n].setEditable(editable);
    if (editable) {
      unitText[n].setText(unitbydatatype);
    } else {
      unitCombos[n].setSelectedItem(unitbydatatype);
    }
    // An empty unit defaults to postfix, and prefix units are left-aligned.
    if (unitbydatatype.equals("")) {
      ufixs[n] = "postfix";
    }
    if (ufixs[n] != null && ufixs[n].equals("prefix")) {
      unitText[n].setHorizontalAlignment(JTextField.LEFT);
    } else {
      unitText[n].setHorizontalAlignment(JTextField.RIGHT);
    }
    // Enter in the unit field toggles its prefix or postfix alignment.
    unitText[n].addActionListener(new UnitTextActionListener(unitText[n]));
    gbc.gridy = 3;
    gbc.gridx = n+1;
    spec.add(unitCombos[n], gbc);
  }
  
  /**
   * Mark-like types and Ordinal take no unit; every other type does.
   */
  boolean isUnitOK(String dataType) {
    if (dataType.equals("Mark") || dataType.equals("Logical") ||
	dataType.equals("Ordered Mark") || dataType.equals("Ordinal")) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Applies a type to every column from prevIndex to index inclusive, when both choices were the
   * same type. Columns whose combo lacks that type are skipped. Time and Elapsed Time are excluded
   * because each column needs its own time configuration.
   */
  public void dataTypeOthello(int prevIndex, Object prevSelectedItem, int index,
			      Object selectedItem, JComboBox[] combos) {
    if (prevIndex == -1 || index == -1) {
      return;
    }
    if (prevSelectedItem.toString().equals(selectedItem.toString())) {
      if ( prevSelectedItem.toString().equals("Time") |
	  prevSelectedItem.toString().equals("Elapsed Time")) {
	return;
      }
      if (prevIndex < index) {
	for (int n = prevIndex; n <= index; n++) {
	  if (selectable(combos[n], prevSelectedItem)) {
	    combos[n].setSelectedItem(prevSelectedItem);
	    setUnitButton((String)prevSelectedItem, "", n, false);
	    setCodeButton((String)prevSelectedItem, n, false);
	  }
	}
      } else {
	for (int n = index; n <= prevIndex; n++) {
	  if (selectable(combos[n], prevSelectedItem)) {
	    combos[n].setSelectedItem(prevSelectedItem);
	    setUnitButton((String)prevSelectedItem, "", n, false);
	    setCodeButton((String)prevSelectedItem, n, false);
	  }
	}
      }
    }
  }
  
  /**
   * Checks whether the combo offers the item, compared by its text.
   */
  boolean selectable(JComboBox combo, Object item) {
    String strItem = (String)item;
    for (int n = 0; n < combo.getItemCount(); n++) {
      if (strItem.equals(combo.getItemAt(n).toString())) {
	return true;
      }
    }
    return false;
  }
  
  /**
   * Applies the same unit to every column from priorIndex to index inclusive when both choices
   * matched, marking them blue and left-aligning prefix currency units.
   */
  public void unitOthello(int priorIndex, Object priorSelectedItem, int index,
			  Object selectedItem, JComboBox[] combos) {
    if (priorIndex == -1 || index == -1) {
      return;
    }
    if (priorSelectedItem.toString().equals(selectedItem.toString())) {
      if (priorIndex < index) {
	for (int n = priorIndex; n <= index; n++) {
	  combos[n].setSelectedItem(priorSelectedItem);
	  unitText[n].setForeground(Color.blue);
	  if (env.util.match(unitText[n].getText(), env.dict.getDisp(prefixUnits))) {
	    unitText[n].setHorizontalAlignment(JLabel.LEFT);
	  }
	}
      } else {
	for (int n = index; n <= priorIndex; n++) {
	  combos[n].setSelectedItem(priorSelectedItem);
	  unitText[n].setForeground(Color.blue);
	  if (env.util.match(unitText[n].getText(), env.dict.getDisp(prefixUnits))) {
	    unitText[n].setHorizontalAlignment(JLabel.LEFT);
	  }
	}
      }
    }
  }
}
