package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An input dialogue for TAD tables.
 */

class InputSpecification2 {
  TRAD env;
  int langNo;
  Utility util;
  Document doc = null;
  JDialog sFrame;
  String IDvec = ""; // List of IDREFS of the ID vectors.
  String[] IDvecs; // ID vectors
  JTextField[] IDlongText; // LongName in the MarkBox. Disconnected from the vector if there are IDvectors.
  JTextField[] IDshortText;// ShortName in the MarkBox. Disconnected from the vector if there are IDvectors.
  JButton[] IDcodeButton;
  JCheckBox[] IDckbox;
  String AuxVec = "";
  int numAux = 0; // Number of Auxiliary vectors.
  String[] IDshortnames;
  String[] IDlongnames;
  String[] longnames; // LongName stored in XML even if there are IDvectors
  String[] shortnames;
  String[] units;
  String[] ufixs;
  String MainVec = ""; // List of IDREFS of the main vectors.
  String[] MainVecs; // Aux and main vectors, not including IDvecs.
  JTextField[] longText; // may be disconnected from the vectors
  JTextField[] shortText; // ditto
  JTextField[] unitText; // may be disconnected from the vectors
  JTextField unitByString;
  String[] Datatypes;
  int[] nlevels;
  boolean[] unitOK;
  JButton[] mainCodeButton; // code-viewing button. Also, the number of levels.
  JCheckBox[] ckbox; // checkbox. If true, handle this vector in the main program body.
  JCheckBox apply; // if true, skip this panel next time.
  JPanel specPanel;
  JScrollPane menuScrollPane0;
  JScrollPane menuPane;
  JScrollPane menuScrollPane3;
  JPanel specPanel20, specPanel2, specPanel22;
  public boolean ask = true;
  int input2flag = 1;
  MyJDialog input2Dialog;
  JDialog unitDialog;

  // Receives "MainVec", used for input, and "AuxVec", used as a special mark. Others generated here are passed as the output 
  // value of the "set" method.
  public DataVectorIds input2(Document doc, String MainVec, String title, boolean showApply, String[] extraNames, int idtop, TRAD env, 
      String IDvec, String AuxVec, JDialog sFrame, int idButtonLabel, boolean ask) {
    this.MainVec = MainVec;
    this.IDvec = IDvec;
    this.AuxVec = AuxVec;
    this.ask = ask;
    this.env = env;

    util = new Utility(env);
    langNo = env.getLanguageNumber();

    this.doc = doc;
    this.sFrame = sFrame;
    input2flag = 1;
    String title2 = " " + title + " ";

    IDvecs = Utility.getIDREFS(IDvec); // ID vectors. The subject vectors contained therein are opaque.

    IDshortnames = new String[IDvecs.length];
    IDlongnames = new String[IDvecs.length];
    IDcodeButton = new JButton[IDvecs.length];

    for (int k = 0; k < IDvecs.length; k++) {
      Element e = env.docEId.getElement(IDvecs[k]);
      // LongName holds one IDREF per language, and langNo selects the one for the current
      // language.
      String LongNameID = Utility.getIDREFS(e.getAttribute("LongName"))[langNo]; // ID of the LongName of the ID vector
      IDlongnames[k] = env.docEId.getNodeValue(LongNameID);
      IDshortnames[k] = e.getAttributes().getNamedItem("ShortName").getNodeValue();
    }

    // Adding an "Aux" vector to the "MainVec".
    if (!AuxVec.equals("")) {
      numAux = Utility.getIDREFS(AuxVec).length; // Set of auxiliary vectors.
      // The auxiliary vectors go in front, so in MainVecs the indices 0 to numAux-1 are auxiliary.
      // set() and makeMenu rely on this order when they split vectors back out or colour them.
      // Only the parameter changes here, not the field.
      MainVec = AuxVec + " " + MainVec; // Full list of vectors.
    }

    MainVecs = Utility.getIDREFS(MainVec); // Vector ID for each vector.
    int L = MainVecs.length;
    mainCodeButton = new JButton[L]; // Buttons showing the codes of each vector.
    shortnames = new String[L]; // The values of ShortName attributes of the vector.
    longnames = new String[L]; // The values of LongName attributes of the vector.
    Datatypes = new String[L]; // The values of DataType attributes.
    units = new String[L];
    ufixs = new String[L]; // prefix or postfix
    unitOK = new boolean[L]; // True only for "Measurement" and "Cardinal".
    nlevels = new int[L]; // Integers indicating the number of categories.
    ckbox = new JCheckBox[L];

    for (int k = 0; k < L; k++) {
      // the kth vector element
      Element e = env.docEId.getElement(MainVecs[k]);
      String LongNameID = Utility.getIDREFS(e.getAttribute("LongName"))[langNo]; // ID of the LongName of the kth vector
      // The long name of the kth vector is an element in the vector ID attribute "LongName".
      longnames[k] = env.docEId.getNodeValue(LongNameID);
      shortnames[k] = e.getAttributes().getNamedItem("ShortName").getNodeValue();
      Datatypes[k] = e.getAttributes().getNamedItem("DataType").getNodeValue();
      nlevels[k] = util.Nlevels(e);
      units[k] = "";
      // A vector without a Unit attribute, or whose unit element is missing, keeps an empty unit
      // shown as a prefix.
      ufixs[k] = "prefix";
      String UnitID = e.getAttribute("Unit");
      if (UnitID != null && !UnitID.equals("")) {
        UnitID = Utility.getIDREFS(UnitID)[langNo];
        Element e2 = env.docEId.getElement(UnitID);
        if (e2 != null) {
          units[k] = util.getValue(e2);
          ufixs[k] = util.getFix(e2);
        }
      }
      // Unit fields are editable and exported only for these two data types.
      unitOK[k] = Datatypes[k].equals("Measurement") || Datatypes[k].equals("Cardinal");
    }
    if (!ask) {
      // No dialog is built on this path, so the ckbox entries are still null. set() never reads
      // them when ask is false, because "!ask ||" short-circuits first.
      return set(ckbox);
    }
    menuPane = makeMenu(nlevels, shortnames, longnames, Datatypes, units, ufixs, ckbox, IDvecs, IDshortnames, IDlongnames, idButtonLabel);
    // Help button, situated at the top left of the panel
    JLabel helpLabel = new JLabel(env.images.ScaledIcon(env.images.help, 2.2f));
    helpLabel.setToolTipText(env.dict.get("Input Panel Help"));
    helpLabel.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        util.help("afterRead.htm");
      }
    });

    // The south panel consists of three buttons.
    JPanel southPanel2 = new JPanel();
    southPanel2.setLayout(new BorderLayout());

    JPanel sp21 = new JPanel();
    sp21.setLayout(new FlowLayout());
    JButton b2 = new JButton("OK");
    b2.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        input2flag = 0;
        input2Dialog.hide();
      }
    });
    sp21.add(b2);

    JButton b21 = new JButton(env.dict.get("Back"));
    b21.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        input2flag = 3;
        input2Dialog.hide();
      }
    });
    sp21.add(b21);

    JButton b22 = new JButton(env.dict.get("Skip This Table"));
    b22.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        input2flag = 2;
        input2Dialog.hide();
      }
    });
    sp21.add(b22);

    southPanel2.add(sp21, BorderLayout.CENTER);

    apply = new JCheckBox(env.dict.get("Skip configuration after this"));
    if (showApply) {
      southPanel2.add(apply, BorderLayout.WEST);
    }

    input2Dialog = new MyJDialog(sFrame, env);
    JPanel sp2m = new JPanel();
    sp2m.setBackground(env.bgcolor);
    sp2m.add(new JLabel(env.images.ScaledIcon(env.images.DandD, 1.5F)));
    JPanel pp2 = input2Dialog.getHeaderPanel(helpLabel);
    JPanel pp2a = new JPanel();
    pp2a.setBackground(env.bgcolor);
    pp2a.add(new JLabel(title2));
    pp2.add(pp2a, BorderLayout.CENTER);
    pp2.add(sp2m, BorderLayout.WEST);
    JPanel cp2 = input2Dialog.getContentPanel(1);
    // The offset from the parent frame is scaled by env.expand. For example, with expand 1.5 the
    // dialog sits 705 and 120 pixels right of and below it.
    input2Dialog.setLocation(sFrame.getX()+(int) (470*env.expand), sFrame.getY()+(int) (80*env.expand));
    cp2.add(pp2, BorderLayout.NORTH);
    cp2.add(menuPane, BorderLayout.CENTER);
    cp2.add(southPanel2, BorderLayout.SOUTH);

    input2Dialog.add(cp2);
    input2Dialog.pack();
    input2Dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    // The dialog is application-modal, so this call blocks until a button handler hides it.
    input2Dialog.show();

    DataVectorIds ret = new DataVectorIds();
    // input2flag starts at 1 and is changed only by the three buttons: 0 for OK, 2 for Skip and 3
    // for Back. Closing the window any other way leaves it at 1. Only a flag of 0 reaches set(),
    // so the document is written only after OK.
    ret.flag = input2flag;
    if (input2flag == 1) {
      sFrame.setVisible(false);
      return ret;
    }
    if (input2flag == 2) {
      sFrame.setVisible(false);
      return ret;
    }
    if (input2flag == 3) {
      sFrame.setVisible(false);
      return ret;
    }
    return set(ckbox);
  }

  class UnitByStringVerifier extends InputVerifier {
    @Override
    public boolean verify(JComponent input) {
      int nUnit = unitText.length;
      String[] UnitLabels;
      // The entry is split on tabs and spaces for nUnit fields. A null result leaves every unit
      // field as it is.
      UnitLabels = Utility.ByString(unitByString, nUnit, "[\t ]");
      if (UnitLabels == null) {
        return true;
      }
      int u = 0; // index into the entered labels
      // Labels are given in order only to the columns whose unitOK is true. For example, with
      // unitOK {false, true, true} and the entry `cm ""`, column 1 gets "cm" and column 2 is
      // cleared. A two-quote label stands for an empty unit.
      for (int j = 0; j < unitText.length && u < UnitLabels.length; j++) {
        if (unitOK[j]) {
          unitText[j].setText(UnitLabels[u].equals("\"\"") ? "" : UnitLabels[u]);
          u++;
        }
      }
      input2Dialog.repaint();
      // This always returns true, so focus can leave the field whatever was typed.
      return true;
    }
  }

  public DataVectorIds set(JCheckBox[] ckl) {
    // When asking, the edited text fields are written. Otherwise the names read in input2 are
    // written back unchanged.
    if (ask) { // Without ask=true, these values remain unchanged.
      util.setLongAndShort(doc, IDvecs, IDlongText, IDshortText, langNo, false, null);
    } else {
      util.setLongAndShort(doc, IDvecs, IDlongnames, IDshortnames, langNo, false, null);
    }
    IDvec = "";
    if (IDvecs.length > 0) {
      // IDckbox is null when no menu has built checkboxes. In that case every ID vector is kept.
      if (IDckbox != null) {
        for (int k = 0; k < IDvecs.length; k++) {
          if (IDckbox[k].isSelected()) {
            IDvec = IDvec + " " + IDvecs[k];
          }
        }
      } else {
        for (int k = 0; k < IDvecs.length; k++) {
          IDvec = IDvec + " " + IDvecs[k];
        }
      }
      IDvec = IDvec.trim();
    }

    if (ask) { // Without ask=true, these values remain unchanged.
      util.setLongAndShort(doc, MainVecs, longText, shortText, langNo, false, null);
    } else {
      util.setLongAndShort(doc, MainVecs, longnames, shortnames, langNo, false, null);
    }

    // export unitText to the DOM's 
    if (ask) {
      util.setUnit(doc, MainVecs, unitText, unitOK, langNo, false, null);
    } else {
      util.setUnit(doc, MainVecs, units, ufixs, unitOK, langNo, false, null);
    }

    MainVec = "";
    AuxVec = "";
    for (int k = 0; k < MainVecs.length; k++) {
      // When asking, a "Mark" vector with zero levels is dropped even if it is checked. Without
      // asking, every vector is kept.
      if (!ask || !Datatypes[k].equals("Mark") || nlevels[k] != 0) {
        if (!ask || ckl[k].isSelected()) {
          // Because of the ordering made in input2, the first numAux selections rebuild AuxVec and
          // the rest rebuild MainVec. Each entry is added with a leading space, which trim() later
          // removes.
          if (k < numAux) {
            AuxVec = AuxVec + " " + MainVecs[k]; // The first numAux vectors belong to Aux
          } else {
            MainVec = MainVec + " " + MainVecs[k];
          }
        }
      }
    }
    MainVec = MainVec.trim();
    AuxVec = AuxVec.trim();

    // Whether to ask at the next input.
    if (apply != null) {
      // apply is null only if no dialog has been built yet. If the box was never shown it stays
      // unselected, so ask stays true.
      ask = !apply.isSelected();
    }
    return new DataVectorIds(MainVec, IDvec, AuxVec);
  }

  /**
   * This builds a six-row grid: checkboxes, short names, long names, data types, level buttons and
   * units. Each row has one column per ID vector and then one per main vector. Every row must
   * advance gridx once per column, or the columns fall out of line.
   */
  JScrollPane makeMenu(int[] nlev, String[] shortnam, String[] longnam,
      String[] dta, String[] units, String[] ufx, JCheckBox[] ckl, String[] IDvecs, 
      String[] IDshortnam, String[] IDlongnam, int idButtonLabel) {
    if (IDvecs.length > 0) {
      IDckbox = new JCheckBox[IDvecs.length];
      IDlongText = new JTextField[IDvecs.length];
      IDshortText = new JTextField[IDvecs.length];
    }
    int l = shortnam.length; // number of vectors
    longText = new JTextField[l];
    shortText = new JTextField[l];
    unitText = new JTextField[l];

    CheckBoxListener mylistener;
    CheckBoxListener mylistener2;
    Color[] clr = env.txpOptions.variableModeColor;

    String tip = env.dict.getDisp("ShortName");
    JLabel jl0c = new JLabel("Id", JLabel.CENTER);
    JLabel jl1c = new JLabel(new ImageIcon(env.images.shortName));
    jl1c.setToolTipText(tip); // Balloon help.
    JPanel jp1c = new JPanel();
    jp1c.add(jl1c);
    tip = env.dict.getDisp("LongName");
    JLabel jl2c = new JLabel(new ImageIcon(env.images.longName));
    jl2c.setToolTipText(tip);
    JPanel jp2c = new JPanel();
    jp2c.add(jl2c);
    tip = env.dict.getDisp("DataType");
    JLabel jl3c = new JLabel(new ImageIcon(env.images.type));
    jl3c.setToolTipText(tip);
    JPanel jp3c = new JPanel();
    jp3c.add(jl3c);
    tip = env.dict.getDisp("Levels");
    JLabel jl4c = new JLabel(new ImageIcon(env.images.mark));
    jl4c.setToolTipText(tip);
    JPanel jp4c = new JPanel();
    jp4c.add(jl4c);
    String tip2 = env.dict.getDisp("Unit");
    final JLabel jl5c = new JLabel(new ImageIcon(env.images.unit));
    jl5c.setToolTipText(tip2);
    jl5c.setBorder(new BevelBorder(BevelBorder.RAISED)); // raised
    jl5c.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        popupUnitByString(jl5c);
      }
    });    
    JPanel jp5c = new JPanel();
    jp5c.add(jl5c);

    //  Look for changes in the checkboxes' state
    mylistener = new CheckBoxListener(IDckbox, env);
    mylistener2 = new CheckBoxListener(ckl, env);

    // 2. Layout the GUI
    JPanel b0 = new JPanel();
    b0.setLayout(new GridBagLayout());
    GridBagConstraints c0 = new GridBagConstraints();
    c0.fill = GridBagConstraints.HORIZONTAL;
    c0.insets = new Insets(2, 20, 0, 0);
    c0.anchor = GridBagConstraints.WEST;

    // The id list is placed on the first line.
    c0.gridy = 0;
    c0.gridx = 0;
    b0.add(jl0c, c0);
    c0.gridx++;

    if (IDvecs.length > 0) {
      // ID vectors are always shown first in the ID colour, so their columns come before the main
      // vectors.
      for (int k = 0; k < IDvecs.length; k++) {
        IDckbox[k] = new JCheckBox(IDvecs[k], true); // Checked vector names
        IDckbox[k].setForeground(clr[1]);
        IDckbox[k].addItemListener(mylistener);
        b0.add(IDckbox[k], c0);
        c0.gridx++;
      }
    }
    for (int k = 0; k < l; k++) {
      ckl[k] = new JCheckBox(MainVecs[k], true); // Checked vector names
      // Auxiliary vectors are coloured apart from main vectors using the same numAux boundary.
      if (k < numAux) {
        ckl[k].setForeground(clr[2]); // auxiliary vector
      } else {
        ckl[k].setForeground(clr[3]);
      }
      ckl[k].addItemListener(mylistener2);
      b0.add(ckl[k], c0);
      c0.gridx++;
    }

    c0.gridy++;
    c0.gridx = 0;
    b0.add(jp1c, c0);
    c0.gridx++;
    if (IDvecs.length > 0) {
      for (int k = 0; k < IDvecs.length; k++) {
        IDshortText[k] = new JTextField(IDshortnam[k], 10);
        b0.add(IDshortText[k], c0);
        c0.gridx++;
      }
    }
    for (int k = 0; k < l; k++) {
      shortText[k] = new JTextField(shortnam[k], 10);
      b0.add(shortText[k], c0);
      c0.gridx++;
    }
    c0.gridy++;
    c0.gridx = 0;
    b0.add(jp2c, c0);
    c0.gridx++;
    if (IDvecs.length > 0) {
      for (int k = 0; k < IDvecs.length; k++) {
        IDlongText[k] = new JTextField(IDlongnam[k], 10);
        b0.add(IDlongText[k], c0);
        c0.gridx = c0.gridx + 1;
      }
    }
    for (int k = 0; k < l; k++) {
      longText[k] = new JTextField(longnam[k], 10);
      b0.add(longText[k], c0);
      c0.gridx = c0.gridx + 1;
    }
    c0.gridy++;
    c0.gridx = 0;
    b0.add(jp3c, c0);
    c0.gridx++;
    if (IDvecs.length > 0) {
      for (int k = 0; k < IDvecs.length; k++) {
        // ID vectors are always labelled as Mark, since no DataType is read for them.
        b0.add(new JLabel(env.dict.get("Mark") + " (ID)"), c0);
        c0.gridx++;
      }
    }
    for (int k = 0; k < l; k++) {
      JLabel jl = new JLabel(env.dict.get(dta[k]));
      // The label gets a "with NA" suffix if any data value, once trimmed, equals "NA".
      if (isNA(MainVecs[k]))
          jl.setText(env.dict.get(dta[k]) + " " + env.dict.get("with NA"));
      b0.add(jl, c0);
      c0.gridx++;
    }

    c0.gridy++;
    c0.gridx = 0;
    b0.add(jp4c, c0);
    c0.gridx++;

    if (IDvecs.length > 0) {
      JButton jb;
      for (int k = 0; k < IDvecs.length; k++) {
        jb = new JButton(String.valueOf(idButtonLabel));
        // The action command carries the column index, and the listener parses it back to find
        // which vector to show.
        jb.setActionCommand(String.valueOf(k));
        jb.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Point position = ((JButton) e.getSource()).getLocationOnScreen();
            util.ShowCode(IDvecs[Integer.parseInt(e.getActionCommand())], input2Dialog, position);
          }
        });
        IDcodeButton[k] = jb;
        b0.add(jb, c0);
        c0.gridx++;
      }
    }

    for (int k = 0; k < l; k++) {
      if (nlev[k] > 0) {
        mainCodeButton[k] = new JButton(String.valueOf(nlev[k])); // Number of Categories
        if (nlev[k] > env.NumLevelsPref) {
          // This replaces the button created above, to flag a level count above NumLevelsPref in
          // red.
          mainCodeButton[k] = new JButton(String.valueOf(nlev[k]) + " >" + env.NumLevelsPref); // The value of NumLevelsPref added
          mainCodeButton[k].setForeground(Color.red);
          mainCodeButton[k].setToolTipText(env.dict.get("Number of Levels") + " >" + env.NumLevelsPref);
        }
        mainCodeButton[k].setActionCommand(String.valueOf(k));
        mainCodeButton[k].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Point position = ((JButton) e.getSource()).getLocationOnScreen();
            util.ShowCode(MainVecs[Integer.parseInt(e.getActionCommand())], input2Dialog, position);
          }
        });
      } else {
        // The invisible button still takes up its cell, so later buttons stay under their vectors
        // and mainCodeButton has no null entries.
        mainCodeButton[k] = new JButton(""); // If there is no button, make it disappear here.
        mainCodeButton[k].setVisible(false);
      }
      b0.add(mainCodeButton[k], c0);
      c0.gridx++;
    }

    c0.gridy++;
    c0.gridx = 0;
    b0.add(jp5c, c0);
    c0.gridx++;

    if (IDvecs.length > 0) {
      JLabel jl;
      for (int k = 0; k < IDvecs.length; k++) {
        jl = new JLabel();
        b0.add(jl, c0);
        c0.gridx++;
      }
    }
    for (int k = 0; k < l; k++) {
      // A field is created for every vector, even one without a unit, so set() can index unitText
      // by vector. Only unitOK columns put it on the panel.
      unitText[k] = new JTextField(units[k], 10);
      if (!unitOK[k]) {
        // The blank label keeps the column position for a vector that has no unit.
        b0.add(new JLabel(), c0);
      } else {
        // Left alignment marks a prefix unit and right alignment marks a postfix one. An ufix of
        // null counts as postfix.
        if (ufx[k] != null && ufx[k].equals("prefix")) {
          unitText[k].setHorizontalAlignment(JTextField.LEFT);
        } else {
          unitText[k].setHorizontalAlignment(JTextField.RIGHT);
        }
        unitText[k].addActionListener(new UnitTextActionListener(unitText[k]));
        b0.add(unitText[k], c0); // The field is added to the panel here.
      }
      c0.gridx++;
    }

    JScrollPane b0a = new JScrollPane(b0); // Return value.
    int wid = (int) env.InputDialogSize.getWidth();
    // The height is 250 scaled by env.expand, while the width comes from InputDialogSize unscaled.
    b0a.setPreferredSize(new Dimension(wid, (int) (250*env.expand)));
    return b0a;
  }

  class UnitTextActionListener implements ActionListener {
    JTextField jtf;
    UnitTextActionListener(JTextField jtf1) {
      jtf = jtf1;
    }
    /**
     * Pressing Enter switches the field between the prefix (left) and postfix (right) layout used
     * in makeMenu.
     */
    public void actionPerformed(ActionEvent e) {
      if (jtf.getHorizontalAlignment() == JTextField.LEFT) {
        jtf.setHorizontalAlignment(JTextField.RIGHT);
      } else {
        jtf.setHorizontalAlignment(JTextField.LEFT);
      }
    }
  }
  
  /**
   * Each call builds a new entry field and a new modeless dialog owned by the input dialog, placed
   * at the unit header label.
   */
  void popupUnitByString(final JLabel unitLabel) {
    unitByString = new JTextField("", 30);
    unitByString.setInputVerifier(new UnitByStringVerifier());
    unitByString.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int u = 0; // index into the entered labels
        int j = 0; // index into the unit fields
        int nUnit = unitText.length;
        String[] UnitLabels;
        UnitLabels = Utility.ByString(unitByString, nUnit, "[\t ]");
        if (UnitLabels == null) {
          return;
        }
        // Labels are assigned only to the fields that take a unit.
        while (u < UnitLabels.length & j < unitText.length) {
          if (unitOK[j]) {
            if (UnitLabels[u].equals("\"\"")) {
              unitText[j].setText("");
            } else {
              unitText[j].setText(UnitLabels[u]);
            }
            u++;
          }
          j++;
        }
        unitDialog.setVisible(false);
        input2Dialog.repaint();
      }
    });
    unitDialog = new JDialog(input2Dialog, env.dict.get("Set all units at once"));
    unitDialog.add(unitByString);
    unitDialog.pack();
    unitDialog.setLocation(unitLabel.getLocationOnScreen());
    unitDialog.setVisible(true);          
  }

  /**
   * This scans the whole data body and stops at the first "NA".
   */
  boolean isNA(String vec) {
    Element ve = env.docEId.getElement(vec);
    String[] D = util.getDataBody(ve); // vector data
    for (int i = 0; i < D.length; i++)
      if (D[i].trim().equals("NA")) return true;
    return false;
  }
  
  /**
   * This returns a new array one longer, with s at the end. The input array is not changed, and an
   * empty input gives a one-element array.
   */
  String[] addString(String[] rv, String s) {
    int len = rv.length;
    String[] r2 = new String[len+1];
    for (int i = 0; i < len; i++) {
      r2[i] = rv[i];
    }
    r2[len] = s;
    return r2;
  }

  public JTextField[] getlongText() {
    return longText;
  }

  public JTextField[] getshortText() {
    return shortText;
  }

  // channel for getting a key state
  public boolean isShiftKey() {
    // This reads the shift state kept by the visual operation object; it does not query the
    // keyboard.
    return env.getVisualOperation().shiftKeyPressed; 
  }  
}
