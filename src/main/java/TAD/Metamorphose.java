/*
 * Turns chosen columns of a relation into new DataVector elements and a new cloned relation,
 * through two menu actions. normalise stacks several Measurement or Cardinal columns that share
 * type and unit into one value column, plus label columns split from '/'-separated LongNames.
 * logicals merges groups of Logical columns into single Mark columns. Both read the relation's
 * arrays in the textile plot's warp order and ask the user through modal dialogs held in env.dg0
 * and env.dg1, whose answer comes back through nmflag. They then append new vectors to
 * env.DataBody and the new relation to env.Data.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

//===============================================================================
// class responsible for normalising and logicals
//===============================================================================
class Metamorphose {
  /**
   * Shared application state used everywhere below: the DOM document, the id registry docEId, the
   * DataBody and Data parents, the dictionary and the dialog slots dg0 and dg1.
   */
  TRAD env;
  Utility util;
  /**
   * Result slot shared by the three OK-button dialogs. Each resets it to 1 before showing and its
   * OK listener sets 0, so closing the window leaves 1 and callers read that as cancel.
   */
  int nmflag = 1;
  /**
   * Joining stops once the proposal is longer than this. For example, labels alpha, beta and gamma
   * give "alpha" (5), then "alpha_beta" (10 > 7), and gamma is dropped before util.elipsis applies
   * the same limit.
   */
  int maxLongNameLength = 7; // maximum length of a proposed normalised variate LongName
  /**
   * Aux attribute of the relation copy, saved by makeNewRelationElement and read later in
   * normaliseExe to rebuild the Aux columns. It holds the value from the previous run until that
   * method has been called.
   */
  String aux;

  // constructor
  Metamorphose(TRAD env, Utility util) {
    this.env = env;
    this.util = util;
  }

  //-----------------------------------------------------------------------------
  // Normalise menu item
  //-----------------------------------------------------------------------------
  public void normalise(Relation r) {
    // Any non-zero result comes from a path that returns before anything is committed, so the
    // relation-task update and docChange are skipped.
    if (normaliseExe(r) != 0)
      return;
    env.updateRelationTaskStart();
    env.docChange = true;
  }

  //---------------------------------------------------------------------------------
  //main part of Normalise
  //---------------------------------------------------------------------------------
  public int normaliseExe(Relation r) {
    // Stops with 1 before any dialog when there is no relation or it has no main vectors.
    if (r == null || r.getNumberOfMainVectors() == 0) {
      return 1;
    }
    TextilePlot textilePlot = env.getTextilePlot();
    DataVectorShortName dvShortName = new DataVectorShortName(r);
    if (dvShortName == null)
      return 1;
    // get all DVs related to R-selected R
    String[] shortNames = r.getShortNames();
    String[] longNames = r.getLongNames();
    String[] mainVectorIds = r.getMainVectorIds();
    boolean[] compoundLongName = new boolean[longNames.length];
    boolean[] leadingSlash = new boolean[longNames.length];
    // First pass with modify false only flags which LongNames contain a '/', which later pre-ticks
    // those boxes. -1 means compound names disagree in depth, and the error message has already
    // been shown.
    int nlevel = LabelDepth(longNames, compoundLongName, leadingSlash, false); // no modification
    if (nlevel < 0)
      return 1; // error
    String[] dataTypes = r.getDataTypesByName();
    String[] units = r.getUnits();
    // Column indices in plotted order. Each *A array below holds entry orders[i] at position i, so
    // dialogs and later loops follow the plot order and cover only the columns listed there.
    int[] orders = textilePlot.getVisualAnalogue().getOrderOfWarps();
    String[] shortNamesA = new String[orders.length]; // selected, in order
    String[] longNamesA = new String[orders.length];
    String[] mainVectorIdsA = new String[orders.length];
    JTextField textFieldTarget = new JTextField(12);
    textFieldTarget.setForeground(env.getTextilePlotOptions().getTargetObjectColor());
    boolean[] compoundLongNameA = new boolean[orders.length];
    String[] dataTypesA = new String[orders.length];
    String[] unitsA = new String[orders.length];
    for (int i = 0; i < orders.length; i++) {
      shortNamesA[i] = shortNames[orders[i]];
      longNamesA[i] = longNames[orders[i]];
      mainVectorIdsA[i] = mainVectorIds[orders[i]];
      compoundLongNameA[i] = compoundLongName[orders[i]];
      dataTypesA[i] = dataTypes[orders[i]];
      unitsA[i] = units[orders[i]];
    }
    // get With targets
    Element er = (Element) env.docEId.getElement(r.getRelationId());
    String IDvecValue = er.getAttribute("IDvec"); // save
    String selectValue = er.getAttribute("Select"); // slice of original
    String[] targetIds = util.getIDREFS(er.getAttribute("TargetObject"));
    // The target-object text for the current language seeds the editable field shown later in the
    // name dialog.
    Element target = (Element) env.docEId.getElement(targetIds[env.getLanguageNumber()]);
    textFieldTarget.setText(util.getValue(target));
    String[] selectRefs = util.getIDREFS(selectValue);
    String withValue = er.getAttribute("With");
    String[] withRefs = util.getIDREFS(withValue);
    boolean[] checkNormalise = new boolean[shortNamesA.length];
    // dialog 1 : select variates
    int error = normaliseTarget(withRefs, shortNamesA, longNamesA, mainVectorIdsA, compoundLongNameA, dataTypesA, unitsA, checkNormalise,
        dvShortName);
    // normaliseTarget has filled checkNormalise in plot order. A non-zero result is a cancel or a
    // dialog that could not open.
    if (error != 0)
      return error;
    int selectedNo = util.sum(checkNormalise);
    if (selectedNo == 0)
      return 1; // no selected
    // selected long names
    String[] targets = new String[selectedNo];
    // Collects the LongNames of ticked columns in plot order. Because k advances only on ticked
    // ones, targets[k] lines up with row k of arrayLabel and with the order of later
    // makeCodeAndBody input.
    for (int i = 0, k = 0; i < checkNormalise.length; i++) {
      if (checkNormalise[i]) {
        targets[k] = longNamesA[i];
        k++;
      }
    }
    // analyse longNames of selected DVs
    boolean[] noRoot = new boolean[selectedNo];
    boolean[] hasRoot = new boolean[selectedNo];
    // Second pass with modify true rewrites each compound target to start and end with '/', e.g.
    // "a/b" becomes "/a/b/", and returns the level count, here 2. noRoot is filled with whether a
    // name contains '/', hasRoot with whether it began with one.
    int nlevel2 = LabelDepth(targets, noRoot, hasRoot, true); // with addition of one more level
    String[][] arrayLabel = new String[selectedNo][nlevel2]; // labels to be plugged in to the normalised Column
    // put labels in different levels
    for (int i = 0; i < selectedNo; i++) {
      // When no target contains '/', each whole LongName is its single level.
      if (!util.any(noRoot)) { // plain LongNames
        arrayLabel[i][0] = targets[i];
      } else {
        // Splitting "/a/b/" with limit -1 gives "", "a", "b", "". The loop skips the empty first
        // and last parts, so level j holds part j+1. An empty middle part, as in "/a//", becomes
        // the two-quote string that makeCodeAndBody turns into NA.
        String[] parts = targets[i].split("/", -1);// the first part is empty string
        for (int j = 0; j < parts.length - 2; j++) {
          if (parts[j + 1].equals(""))
            arrayLabel[i][j] = "\"\""; // should not happen though
          else
            arrayLabel[i][j] = parts[j + 1];
        }
      }
    }
    // checking 
    int numberOfTrue = util.sum(noRoot);
    // numberOfTrue counts targets containing '/'; numberOfFalse counts those whose LongName began
    // with '/'.
    int numberOfFalse = util.sum(hasRoot);
    // Either every target is compound or none is; otherwise rows of arrayLabel would have
    // different depths.
    if (numberOfTrue != selectedNo && numberOfTrue != 0) { // mixed plain and compound
      JOptionPane.showMessageDialog(env.frame, env.dict.get("Mixed plain and compound LongNames"), env.dict.get("Error"),
          JOptionPane.ERROR_MESSAGE);
      return 1;
    }
    // confirmation of names
    if (numberOfTrue == selectedNo) { // all compound
      // All compound without a leading '/' goes to normaliseWithoutRoot, whose result is returned
      // unchanged. All compound with a leading '/', and all plain names, continue below.
      if (numberOfFalse == 0) // without root
        return normaliseWithoutRoot(nlevel2, dvShortName, arrayLabel, textFieldTarget, selectedNo, maxLongNameLength);
      else if (numberOfFalse != selectedNo) { // mixed
        JOptionPane.showMessageDialog(env.frame, env.dict.get("Mixed LongNames with or without root"), env.dict.get("Error"),
            JOptionPane.ERROR_MESSAGE);
        return 1;
      }
    }
    // we now come to the case with roots
    JTextField[] shortNameVariates = new JTextField[nlevel2];
    JTextField[] longNameVariates = new JTextField[nlevel2];
    // Proposed variate ShortNames Var1, Var2, ... one per level, each passed through
    // dvShortName.findNew.
    for (int i = 0; i < nlevel2; i++) {
      String name = dvShortName.findNew("Var" + String.valueOf(i + 1));
      shortNameVariates[i] = new JTextField(name, 12);
      shortNameVariates[i].setForeground(Color.blue);
    }
    // For each level, the distinct labels in first-seen order are joined with '_' into a proposed
    // LongName, limited by maxLongNameLength as shown at that field.
    for (int i = 0; i < nlevel2; i++) {
      String name = "";
      LinkedHashSet<String> set = new LinkedHashSet<String>();
      for (int k = 0; k < selectedNo; k++) {
        set.add(arrayLabel[k][i]);
      }
      Iterator<String> iterator = set.iterator();
      while (iterator.hasNext()) {
        if (name.length() > maxLongNameLength) {
          break;
        }
        if (name.equals("")) {
          name = iterator.next();
        } else {
          name = name + "_" + iterator.next();
        }
      }
      name = util.elipsis(name,maxLongNameLength);
      longNameVariates[i] = new JTextField(name, 12);
      longNameVariates[i].setForeground(Color.blue);
    }
    // Proposed ShortName for the value column, again through findNew, plus a dictionary LongName.
    JTextField shortNameValue = new JTextField(dvShortName.findNew("Val"), 12);
    JTextField longNameValue = new JTextField(env.dict.get("Normalised value"), 12);
    shortNameValue.setForeground(Color.blue);
    longNameValue.setForeground(Color.blue);
    // dialog 2 : confirm short and long names of normalised variate and value
    int Ok;
    String title = env.dict.get("Normalise and Normalised variates with Target object");
    // Re-shows the dialog with an error title until the names pass. The same text fields are
    // reused, so the user's edits survive each round, and only the first failing check sets the
    // title.
    while (true) { // test blank and exisiting Ok
      Ok = confirmNames(shortNameVariates, longNameVariates, shortNameValue, longNameValue, title, textFieldTarget);
      if (Ok != 0)
        return Ok; // cancel
      boolean error1 = false, error2 = false;
      for (int i = 0; i < nlevel2; i++) {
        String s1 = shortNameVariates[i].getText();
        // A variate ShortName is rejected when it is empty, a single space, or already known to
        // dvShortName.
        if (s1.equals("") || s1.equals(" ")) {
          error1 = true;
          break;
        }
        if (dvShortName.exists(s1)) {
          error2 = true;
          break;
        }
      }
      if (error1) {
        title = env.dict.get("Blank ShortName for Variate");
        continue;
      }
      if (error2) {
        title = env.dict.get("Existing ShortName for Variate");
        continue;
      }
      // the value
      String s = shortNameValue.getText();
      // The value ShortName must be non-blank, differ from every variate ShortName entered, and
      // not already exist.
      if (s.equals("") || s.equals(" ")) {
        error1 = true;
        title = env.dict.get("Blank ShortName for Value");
        continue;
      }
      error2 = false;
      for (int i = 0; i < nlevel2; i++) {
        if (s.equals(shortNameVariates[i].getText())) {
          error2 = true;
          break;
        }
      }
      if (error2) {
        title = env.dict.get("Existing ShortName for Value");
        continue;
      }
      if (dvShortName.exists(s)) {
        title = env.dict.get("Existing ShortName for Value");
        continue;
      }
      break;
    }
    // remake a R element
    Element eNew = makeNewRelationElement(r, textFieldTarget);
    // makeNewRelationElement clones the relation and stores its Aux list in the aux field. null
    // means no new relation LongName was obtained.
    if (eNew == null)
      return 1;
    // start setup
    String newColumns = "";
    // remake other columns
    for (int i = 0; i < checkNormalise.length; i++) {
      // copy, remake id's, set links
      if (!checkNormalise[i]) {
        // Each unticked column is copied as a DataVector pointing at the original through RefId,
        // with Iterate set to the number of ticked columns, and its new id joins Columns in plot
        // order. With entries naming the old id are redirected to the copy, so the new relation's
        // With refers to its own columns.
        Element vNew = createDvByIterate(mainVectorIdsA[i], selectedNo);
        env.DataBody.appendChild(vNew);
        newColumns = newColumns + " " + vNew.getAttribute("Id");
        for (int k = 0; k < withRefs.length; k++) {
          if (mainVectorIdsA[i].equals(withRefs[k])) { // for With of Value
            withRefs[k] = vNew.getAttribute("Id");
          }
        }
      }
    }
    // replace "@" in Select
    String select = remakeSelect(r, withRefs, selectRefs, selectedNo);
    // Runs after the copies above so withRefs already holds rewritten ids. Entries still equal to
    // "@" keep their position and receive a new index vector.
    eNew.setAttribute("Select", select);
    // aux
    String[] aux1 = util.getIDREFS(aux);
    String auxColumns = "";
    // aux was filled by makeNewRelationElement. Each Aux column is copied the same way, and With
    // entries pointing at it are redirected to the copy.
    for (int i = 0; i < aux1.length; i++) { // create Aux DVs
      Element DVA = createDvByIterate(aux1[i], selectedNo);
      env.DataBody.appendChild(DVA);
      String auxDvId = DVA.getAttribute("Id");
      auxColumns = auxColumns + " " + auxDvId;
      for (int k = 0; k < withRefs.length; k++) {
        if (aux1[i].equals(withRefs[k]))
          withRefs[k] = auxDvId;
      }
    }
    eNew.setAttribute("Aux", auxColumns.trim());
    // restore original IDvec
    if (!(IDvecValue.equals(""))) {
      // A non-empty IDvec is not kept as an attribute: each of its ids is copied and prepended to
      // Columns. Because each copy is prepended, IDvec "p1 p2" ends up as the copy of p2, then the
      // copy of p1, ahead of the other columns.
      eNew.removeAttribute("IDvec");
      String[] picks = util.getIDREFS(IDvecValue);
      for (int i = 0; i < picks.length; i++) {
        Element refDV = createDvByIterate(picks[i], selectedNo);
        String id = refDV.getAttribute("Id");
        env.DataBody.appendChild(refDV);
        newColumns = id + " " + newColumns;
        for (int k = 0; k < withRefs.length; k++) {
          if (picks[i].equals(withRefs[k]))
            withRefs[k] = id;
        }
      }
    }
    // create new variates
    String refId;
    // One pair of vectors per label level: a label vector holding one mark per ticked column, and
    // a repeating column that points at it.
    for (int i = 0; i < shortNameVariates.length; i++) { // creation of new variates
      Element vNew = (Element) env.doc.createElement("DataVector");
      refId = env.docEId.getNewId("Dv_");
      vNew.setAttribute("Id", refId);
      env.docEId.setNewIdElement(refId, vNew);
      // Level i of each ticked column. For example, targets "/x/u/" and "/y/u/" give ["x","y"] for
      // level 0 and ["u","u"] for level 1.
      String[] variate = new String[selectedNo];
      for (int k = 0; k < variate.length; k++) {
        variate[k] = arrayLabel[k][i];
      }
      // For ["x","y"] this yields bodyString "1 2" and codeString with the quoted labels "x" and
      // "y"; the rules are in makeCodeAndBody.
      HashMap<String, String> bodyMap = makeCodeAndBody(variate);
      // create DV from bodyMap
      String labelName = longNameVariates[i].getText();
      HashMap<String, String> hm = createDv(bodyMap, labelName, refId);
      // The label vector gets a fresh ShortName with prefix "v"; the name typed by the user goes
      // on the repeating column below.
      vNew.setAttribute("ShortName", dvShortName.getNew("v"));
      vNew.setAttribute("LongName", hm.get("LongNameIds"));
      vNew.setAttribute("DataType","Mark");
      vNew.setAttribute("Code", hm.get("CodeIds"));
      Text groupText = env.doc.createTextNode(bodyMap.get("bodyString"));
      vNew.appendChild(groupText);
      env.DataBody.appendChild(vNew);
      // Repeat is the record count before filtering. The repeating column's id, not the label
      // vector's, is what goes into Columns.
      Element eVIterate = createNormaliserByRepeat(shortNameVariates[i].getText().trim(), hm.get("LongNameIds"), hm.get("CodeIds"),
          refId.trim(), r.getNumberOfRecordsBeforeFilter());
      env.DataBody.appendChild(eVIterate);
      newColumns = newColumns + " " + eVIterate.getAttribute("Id");
    }
    // create new value
    String withValue2 = "", withValue3 = "";
    String refId1 = "";
    // Gathers the ids of all ticked columns for the value column's RefId list. Data type and unit
    // come from the last ticked one, which normaliseTarget has required to match the others in
    // type and unit.
    for (int i = 0; i < checkNormalise.length; i++) {// creation of Normalised Value
      if (checkNormalise[i]) {
        withValue2 = withValue2 + " " + mainVectorIdsA[i]; // many With values
        withValue3 = dataTypesA[i]; // should be the same for selected variates. For ordered mark, normalised should be mark
        refId1 = mainVectorIdsA[i];
      }
    }
    withValue2 = withValue2.trim();
    Element lastVector = env.docEId.getElement(refId1);
    String unit = lastVector.getAttribute("Unit");
    if (withValue3.equals("Ordered Mark"))
      withValue3 = "Mark";
    // The value column has no body; its RefId holds the space-separated ids of the stacked columns
    // in plot order.
    Element eNormalised = createNormalisedByRefId(shortNameValue.getText().trim(), longNameValue.getText(), withValue3, unit, withValue2); // body not ready
    // add value
    env.DataBody.appendChild(eNormalised);
    newColumns = newColumns + " " + eNormalised.getAttribute("Id");
    // columns
    newColumns = newColumns.trim();
    eNew.setAttribute("Columns", newColumns);
    // remake With
    String withValue4 = "";
    // With is rebuilt from withRefs, which now holds the copied ids, and is written only when the
    // original relation had a With.
    for (int i = 0; i < withRefs.length; i++)
      withValue4 = withValue4 + " " + withRefs[i];
    // restore original With
    if (!(withValue.equals("")))
      eNew.setAttribute("With", withValue4.trim());
    // A PrimaryKey present on the clone is removed from the new relation.
    if (!(eNew.getAttribute("PrimaryKey").equals("")))
      eNew.removeAttribute("PrimaryKey");
    env.Data.appendChild(eNew);
    // The relation is appended only now, after Columns, Select, Aux and With are final;
    // relationChange flags the new relation.
    util.Stamp(eNew);
    env.relationChange = true;
    return 0;
  }

  //----------------------------------------------------------------------------------
  // Normalisation without root
  //----------------------------------------------------------------------------------
  int normaliseWithoutRoot(int nlevel2, DataVectorShortName vsn, String[][] arrayLabel, JTextField textFieldTarget, int selectedNo, int maxLength) {
    JTextField[] shortNameVariates = new JTextField[nlevel2 - 1];
    JTextField[] longNameVariates = new JTextField[nlevel2 - 1];
    for (int i = 0; i < nlevel2 - 1; i++) {
      String name = vsn.findNew("Var" + String.valueOf(i + 1));
      shortNameVariates[i] = new JTextField(name, 12);
      shortNameVariates[i].setForeground(Color.blue);
    }
    for (int i = 0; i < nlevel2 - 1; i++) {
      String name = "";
      LinkedHashSet<String> set = new LinkedHashSet<String>();
      for (int k = 0; k < selectedNo; k++) {
        set.add(arrayLabel[k][i]);
      }
      Iterator<String> iterator = set.iterator();
      while (iterator.hasNext()) {
        if (name.length() > maxLength) {
          break;
        }
        if (name.equals("")) {
          name = iterator.next();
        } else {
          name = name + "_" + iterator.next();
        }
      }
      name = util.elipsis(name, maxLength);
      longNameVariates[i] = new JTextField(name, 12);
      longNameVariates[i].setForeground(Color.blue);
    }
    // dialog 1 : confirm short and long names of normalised variates
    int Ok;
    String title = env.dict.get("Normalise variates and Target object");
    while (true) {
      Ok = confirmNames(shortNameVariates, longNameVariates, null, null, title, textFieldTarget);
      if (Ok != 0)
        return Ok;
      boolean error1 = false, error2 = false;
      for (int i = 0; i < nlevel2 - 1; i++) {
        String s1 = shortNameVariates[i].getText();
        if (s1.equals("") || s1.equals(" ")) {
          error1 = true;
          break;
        }
        if (vsn.exists(s1)) {
          error2 = true;
          break;
        }
      }
      if (error1) {
        title = env.dict.get("Blank ShortName for Variate");
        continue;
      }
      if (error2) {
        title = env.dict.get("Existing ShortName for Variate");
        continue;
      }
      break;
    }
    return 0;
  }

  //----------------------------------------------------------------------------------
  // remake "Select" attribute
  //----------------------------------------------------------------------------------
  String remakeSelect(Relation r, String[] withRefs, String[] selectRefs, int nlong) {
    // Builds the new Select list position by position. A With entry still equal to "@" means the
    // Select entry at the same index must be widened to the stacked relation; other entries are
    // reused. withRefs and selectRefs are read in parallel by index.
    String select = "";
    for (int i = 0; i < withRefs.length; i++) {
      if (withRefs[i].equals("@")) {
        String s1 = (String) env.docEId.getNodeValue(selectRefs[i]);
        // Each index is repeated once per ticked column, offset by nRecord times the block number.
        // Indices "1 3" with nRecord 10 and nlong 2 give "1 3 11 13".
        int nRecord = r.getNumberOfRecordsBeforeFilter();
        String[] s2 = util.trimSplit(s1);
        String s3 = "";
        for (int i2 = 0; i2 < nlong; i2++) {
          int delta = nRecord * i2;
          for (int i3 = 0; i3 < s2.length; i3++) {
            // parseInt throws NumberFormatException if a Select token is not a decimal integer.
            s3 = s3 + " " + (Integer.parseInt(s2[i3], 10) + delta);
          }
        }
        // The widened list is stored as a new DataVector under a fresh "index" id, registered with
        // docEId and appended to DataBody.
        Element DVA1 = (Element) env.doc.createElement("DataVector");
        String ref = env.docEId.getNewId("index");
        DVA1.setAttribute("Id", ref);
        env.docEId.setNewIdElement(ref, DVA1);
        Text t = env.doc.createTextNode(s3);
        DVA1.appendChild(t);
        env.DataBody.appendChild(DVA1);
        select = select + " " + ref;
      } else
        select = select + " " + selectRefs[i];
    }
    return select.trim();
  }

  //----------------------------------------------------------------------------------
  // make new relation element
  //----------------------------------------------------------------------------------
  Element makeNewRelationElement(Relation r, JTextField textFieldTarget) {
    // make new elements like r, with LongNames in attribute
    Element eold = env.docEId.getElement(r.getRelationId());
    // New ShortName with prefix "n" and an attribute LongName built from the dictionary word. A
    // null LongName aborts before anything is cloned.
    String newShortName = util.getNewRelationShortName(r, "n");
    String newLongName = util.getNewRelationLongNameAttr(r, env.dict.get("Normalise"));
    if (newLongName == null)
      return null; // possible failure of message
    Element eNew = util.cloneRelation(eold, newShortName, newLongName);
    // The clone's TargetObject entry for the current language receives the edited target text.
    String[] targetIds = util.getIDREFS(eNew.getAttribute("TargetObject"));
    Element target = (Element) env.docEId.getElement(targetIds[env.getLanguageNumber()]);
    util.setValue(target, textFieldTarget.getText(), env.doc);
    // Aux is saved to the field for normaliseExe and then removed, to be written again later with
    // the copied ids.
    aux = eNew.getAttribute("Aux");
    eNew.removeAttribute("Aux"); // will be created later with new Name;
    return eNew;
  }

  //----------------------------------------------------------------------------------
  // create  DV with a referential id
  //----------------------------------------------------------------------------------
  private Element createDvByIterate(String refId, int iterate) {
    Element vNew = (Element) env.doc.createElement("DataVector");
    String newId = env.docEId.getNewId(refId + "_");
    vNew.setAttribute("Id", newId);
    env.docEId.setNewIdElement(newId, vNew);
    Element vCopy = env.docEId.getElement(refId);
    inheritDvAttributes(vNew, vCopy);
    vNew.setAttribute("RefId", refId);
    vNew.setAttribute("Iterate", String.valueOf(iterate));
    // The source's Code attribute is copied only when non-empty, so an uncoded source yields no
    // Code attribute.
    String code = vCopy.getAttribute("Code");
    if (code != null && !code.equals(""))
      vNew.setAttribute("Code", code);
    return vNew;
  }

  //-----------------------------------------------------------------------------------------
  // create Code and LNames  for normalised
  //-----------------------------------------------------------------------------------------
  private HashMap<String, String> createDv(HashMap<String, String> hm, String labelName, String DviD) {
    String s = "";
    String CodeIds = "";
    String LongNameIds = "";
    for (int k = 0; k < env.langs.numberOfLanguages; k++) {
      s = "codeString";
      CodeIds = CodeIds + " " + util.addTextNode(env.doc, "Code", (String) hm.get(s), env.docEId.getNewId("code"));
      LongNameIds = LongNameIds + " " + util.addTextNode(env.doc, "Name", labelName, env.docEId.getNewId(DviD + ".ln"));
    }
    HashMap<String, String> hm1 = new HashMap<String, String>();
    hm1.put("CodeIds", CodeIds.trim());
    hm1.put("LongNameIds", LongNameIds.trim());
    return hm1;
  }

  //-----------------------------------------------------------------------------------
  // add repeated DV
  //-----------------------------------------------------------------------------------
  Element createNormaliserByRepeat(String shortName, String longName, String code, String refId, int iterate) {
    Element vNew = (Element) env.doc.createElement("DataVector");
    String newId = env.docEId.getNewId("DV_");
    vNew.setAttribute("Id", newId);
    env.docEId.setNewIdElement(newId, vNew);
    vNew.setAttribute("DataType", "Mark");
    vNew.setAttribute("ShortName", shortName);
    vNew.setAttribute("LongName", longName);
    vNew.setAttribute("Code", code);
    vNew.setAttribute("RefId", (String) refId);
    vNew.setAttribute("Repeat", String.valueOf(iterate));
    return vNew;
  }

  //------------------------------------------------------------------------------------------
  // add normalised by RefId
  //------------------------------------------------------------------------------------------
  Element createNormalisedByRefId(String shortName, String longName, String dataType, String unit, String refId) {
    Element vNew = (Element) env.doc.createElement("DataVector");
    String newId = env.docEId.getNewId("DV_");
    vNew.setAttribute("Id", newId);
    env.docEId.setNewIdElement(newId, vNew);
    vNew.setAttribute("DataType", dataType);
    if (!unit.equals(""))
      vNew.setAttribute("Unit", unit);
    vNew.setAttribute("ShortName", shortName);
    String longNameIds2 = "";
    for (int k = 0; k < env.langs.numberOfLanguages; k++)
      longNameIds2 = longNameIds2 + " " + util.addTextNode(env.doc, "Name", longName, env.docEId.getNewId(newId + ".ln"));
    vNew.setAttribute("LongName", longNameIds2.trim());
    vNew.setAttribute("RefId", refId.trim());
    return vNew;
  }

  //----------------------------------------------------------------------------------
  //copy attributes
  //----------------------------------------------------------------------------------
  public void inheritDvAttributes(Element vNew, Element vCopy) {
    String s = "DataType";
    vNew.setAttribute(s, vCopy.getAttribute(s));
    s = "ShortName";
    vNew.setAttribute(s, vCopy.getAttribute(s));
    s = "LongName";
    vNew.setAttribute(s, util.CopyAttr(vNew, s, vCopy.getAttribute(s)));
    s = "Unit";
    String s1 = vCopy.getAttribute(s);
    if (!s1.equals(""))
      vNew.setAttribute(s, util.CopyAttr(vNew, s, s1));
  }

  //---------------------------------------------------------------------------------------------------------
  // produce code and body of a normalised DV variate
  //---------------------------------------------------------------------------------------------------------
  private HashMap<String, String> makeCodeAndBody(String[] variate) {
    HashMap<String, String> hm = new HashMap<String, String>();
    StringBuilder body = new StringBuilder();
    StringBuilder codeN = new StringBuilder();
    int maxLevel = 0;
    HashMap<String, String> hm2 = new HashMap<String, String>();
    String actualCode;
    for (int i = 0; i < variate.length; i++) {
      actualCode = variate[i].trim(); // remove leading or trailing blanks
      if (actualCode.equals("\"\"")) {
        body.append(" NA");
        continue;
      }
      if (actualCode.startsWith("\"") && actualCode.endsWith("\""))
        actualCode = actualCode.substring(1, actualCode.length() - 1);
      if (hm2.containsKey(actualCode)) {
        body.append(" " + hm2.get(actualCode));
        continue;
      }
      hm2.put(actualCode, String.valueOf(maxLevel + 1));
      // Inner double quotes are escaped with a backslash in the code list, so a label a"b is
      // written quoted as a\"b.
      String ac = actualCode.replaceAll("\"", "\\\\\""); // not containing ", replaced by \".
      codeN.append(" \"" + ac + "\"");
      body.append(" " + String.valueOf(maxLevel + 1));
      maxLevel++;
    }
    // When every label is NA, the code list becomes a single empty quoted entry and is then
    // treated as one level.
    if (maxLevel == 0) { // all are NAs;
      codeN = new StringBuilder();
      codeN.append("\"\"");
      maxLevel++;
    }
    // A single level gets a second entry made of "!" and the label, so code "x" becomes "x" "!x".
    // Together with the NA case above, the code list always has at least two entries.
    if (maxLevel == 1) { // all are the same and non-NA
      String s = codeN.toString();
      codeN.append(" \"!" + s.replaceAll("\"", "").trim() + "\"");
    }
    hm.put("codeString", codeN.toString().trim()); // complete
    hm.put("bodyString", body.toString().trim());
    body = null;
    codeN = null;
    hm2.clear();
    hm2 = null;
    return hm;
  }

  //----------------------------------------------------------------------------
  // target selection dialog
  //----------------------------------------------------------------------------
  public int normaliseTarget(String[] withRefs, String[] shortNames, String[] longNames, String[] mainVectorIds,
      boolean[] longNameCompound, String[] dataTypes, String[] units, boolean[] checkNormalise, DataVectorShortName dvShortName) {
    // Repeats normaliseDialog until at least two ticked columns share data type and unit,
    // retitling the dialog after each failed check and copying the ticks into checkNormalise. It
    // returns 0 on success or the dialog's own non-zero result. checks is refilled with new boxes
    // by each dialog call and read here after the modal dialog closes.
    JCheckBox[] checks = new JCheckBox[shortNames.length];
    String title = env.dict.get("Variates other than ordinal, frequency, ordered mark and logical");
    int Ok;
    while (true) {
      Ok = normaliseDialog(withRefs, shortNames, longNames, mainVectorIds, longNameCompound, title, checks, dataTypes, units);
      if (Ok != 0)
        break; // cancel
      int selectedNo = 0;
      for (int i = 0; i < checkNormalise.length; i++) {
        checkNormalise[i] = (checks[i]).isSelected();
        if (checkNormalise[i])
          selectedNo++;
      }
      if (selectedNo == 0) {
        title = env.dict.get("No selection");
        continue;
      }
      if (selectedNo == 1) {
        title = env.dict.get("No multiple selection");
        continue;
      }
      // checking common data types
      boolean error = true;
      String type1 = null;
      for (int i = 0; i < checkNormalise.length; i++) {
        if (checkNormalise[i]) {
          if (type1 == null) {
            type1 = dataTypes[i];
          } else {
            error = error && (dataTypes[i].equals(type1));
          }
        }
      }
      if (!error) {
        title = env.dict.get("Datatypes are different");
        continue;
      }
      // checking common units
      error = true;
      // Same test for units, so e.g. kg and g are refused together.
      String unit1 = null;
      for (int i = 0; i < checkNormalise.length; i++) {
        if (checkNormalise[i]) {
          if (unit1 == null) {
            unit1 = units[i];
          } else {
            error = error && (units[i].equals(unit1));
          }
        }
      }
      if (!error) {
        title = env.dict.get("Units are different");
        continue;
      }
      // common data type and unit
      break;
    }
    return Ok;
  }

  //===============================================================================
  // display cancellable check box to select normaliseable variates
  //-------------------------------------------------------------------------------
  public int normaliseDialog(String[] withRefs, String[] shortNames, String[] longNames, String[] mainVectorIds,
      boolean[] longNameCompound, String title, JCheckBox[] checks, String[] dataTypes, String[] units) {
    // data type other than Measurement and Cardinal are not selected and not modifiable
    if (env.dg0 != null && env.dg0.isVisible())
      return 1;
    // Shows a modal grid with one column per variable: a check box, then ShortName, LongName, data
    // type and unit. It returns 0 for OK, or 1 when closed, when dg0 is already open, or when
    // fewer than two columns are eligible. A column is enabled only if it is Measurement or
    // Cardinal, is not listed in With, and shares its type and unit with another column.
    boolean[] choice = new boolean[checks.length];
    int nvariate = 0;
    for (int i = 0; i < checks.length; i++) {
      // Columns whose id appears in With are never offered, whatever their type.
      if ((withRefs.length != 0 && util.match(mainVectorIds[i], withRefs, withRefs.length)) | (!(dataTypes[i].equals("Measurement"))
          && !(dataTypes[i].equals("Cardinal")))) {
        choice[i] = false;
      } else {
        choice[i] = true;
        nvariate++;
      }
    }
    // Disables columns whose type and unit pair is unique. nvariate was counted before this step
    // and so still includes them.
    boolean[] flags = isMultiple(dataTypes, units);
    for (int i = 0; i < flags.length; i++)
      if (choice[i] & !flags[i])
        choice[i] = false; // not in a group
    if (nvariate < 2)
      return 1;
    CheckBoxListener checkBoxListener = new CheckBoxListener(checks, env);
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(2, 20, 0, 0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    constraints.gridy = 0;
    panel.add(new JLabel(" "), constraints);
    constraints.gridy = 1;
    JLabel jlb0 = new JLabel(env.images.ScaledIcon(env.images.shortName, 1.5f));
    jlb0.setToolTipText(env.dict.get("ShortName"));
    panel.add(jlb0, constraints);
    constraints.gridy = 2;
    JLabel jlb1 = new JLabel(env.images.ScaledIcon(env.images.longName, 1.5f));
    jlb1.setToolTipText(env.dict.get("LongName"));
    panel.add(jlb1, constraints);
    constraints.gridy = 3;
    JLabel jlb2 = new JLabel(env.images.ScaledIcon(env.images.type, 1.5f));
    jlb2.setToolTipText(env.dict.getDisp("DataType"));
    panel.add(jlb2, constraints);
    constraints.gridy = 4;
    JLabel jlb3 = new JLabel(env.images.ScaledIcon(env.images.unit, 1.5f));
    jlb3.setToolTipText(env.dict.getDisp("Unit"));
    panel.add(jlb3, constraints);
    for (int i = 0; i < checks.length; i++) {
      constraints.gridx = i + 1;
      // Boxes are recreated on every call and stored in the caller's array, so normaliseTarget can
      // read isSelected after the dialog closes. Enabled compound columns start ticked.
      checks[i] = new JCheckBox(mainVectorIds[i], false);
      checks[i].addItemListener(checkBoxListener);
      checks[i].setEnabled(choice[i]);
      checks[i].setEnabled(choice[i]);
      if (longNameCompound[i] && choice[i]) // only an enabled box can be unticked
        checks[i].setSelected(true);
      constraints.gridy = 0;
      panel.add(checks[i], constraints);
      JLabel label = new JLabel(shortNames[i]);
      if (!(checks[i].isEnabled()))
        label.setForeground(Color.gray);
      constraints.gridy = 1;
      panel.add(label, constraints);
      label = new JLabel(longNames[i]);
      if (!(checks[i].isEnabled()))
        label.setForeground(Color.gray);
      constraints.gridy = 2;
      panel.add(label, constraints);
      label = new JLabel(env.dict.get(dataTypes[i]));
      if (!(checks[i].isEnabled()))
        label.setForeground(Color.gray);
      else
        label.setForeground(Color.blue);
      constraints.gridy = 3;
      panel.add(label, constraints);
      label = new JLabel(units[i]);
      if (!(checks[i].isEnabled()))
        label.setForeground(Color.gray);
      label.setForeground(Color.blue);
      constraints.gridy = 4;
      panel.add(label, constraints);
    }
    JScrollPane jsp = new JScrollPane(panel);
    jsp.setPreferredSize(env.normaliseCheckPanelSize);
    jsp.getHorizontalScrollBar().setBlockIncrement(20);
    jsp.getHorizontalScrollBar().setUnitIncrement(20);
    // The dialog is kept in env.dg0, which the opening check uses to refuse a second one while it
    // is visible.
    env.dg0 = new JDialog(env.frame, title);
    env.dg0.setLayout(new BorderLayout());
    if (env.isWindows()) {
      env.dg0.setIconImage(env.images.normaliseDefault);
    }
    env.dg0.add(jsp, BorderLayout.CENTER);
    JPanel panel2 = new JPanel();
    JButton jbok = new JButton("OK");
    // nmflag is reset to 1 before showing; only the OK listener sets it to 0.
    nmflag = 1;
    jbok.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            env.dg0.setVisible(false);
            nmflag = 0;
          }
        });
    panel2.add(jbok);
    env.dg0.add(panel2, BorderLayout.SOUTH);
    env.dg0.pack();
    env.dg0.setLocation(env.frame.getX() + env.topPanel.metaEdMenuBar.getX(),
        env.frame.getY() + env.topPanel.getHeight());
    env.dg0.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    // APPLICATION_MODAL makes setVisible(true) block until OK or closing hides the dialog, so the
    // following lines run after the user's answer.
    env.dg0.setVisible(true);
    // closed status
    env.dg0.setVisible(false);
    return nmflag;
  }

  /**
   * Flags each column whose type:unit key occurs more than once among all columns. For example,
   * types Measurement, Measurement, Cardinal, each in kg, give true, true, false. Keys are
   * compared as joined text, so an empty unit matches only other empty units.
   */
  boolean[] isMultiple(String[] types, String[] units) {
    Map<String, Integer> countmap = new HashMap<String, Integer>();
    boolean[] flags = new boolean[types.length];
    for (int i = 0; i < types.length; i++) {
      String s = types[i] + ':' + units[i];
      if (!countmap.containsKey(s)) {
        countmap.put(s, 1);
      } else {
        int j = countmap.get(s) + 1;
        countmap.put(s, j);
      }
    }
    for (int i = 0; i < types.length; i++) {
      flags[i] = countmap.get(types[i] + ':' + units[i]) > 1;
    }
    return flags;
  }

  //-----------------------------------------------------------------------------
  // Logicals menu item
  //----------------------------------------------------------------------------
  public void logicals(Relation r) {
    // Unlike normalise, a failed run here also clears docChange.
    if (logicalsExe(r) != 0) {
      env.docChange = false;
      return;
    }
    env.updateRelationTaskStart();
    env.docChange = true;
  }

  //---------------------------------------------------------------------------------
  // main part of logicals
  //---------------------------------------------------------------------------------
  public int logicalsExe(Relation r) {
    // Merges the Logical columns the user ticks into Mark columns, one per group of LongNames
    // sharing the text before their last '/'. It then clones the relation with each merged column
    // in place of its group. Any non-zero result means no new relation was appended.
    if (r == null || r.getNumberOfMainVectors() == 0) {
      return 1;
    }
    DataVectorShortName dvShortName = new DataVectorShortName(r);
    TextilePlot textilePlot = env.getTextilePlot();
    // get all DVs related to R-selected R
    String[] shortNames = r.getShortNames();
    String[] longNames = r.getLongNames();
    String[] mainVectorIds = r.getMainVectorIds();
    String[] dataTypes = r.getDataTypesByName();
    int[] orders = textilePlot.getVisualAnalogue().getOrderOfWarps();
    String[] shortNamesA = new String[orders.length]; // selected, in order
    String[] longNamesA = new String[orders.length];
    String[] mainVectorIdsA = new String[orders.length];
    String[] dataTypesA = new String[orders.length];
    boolean[] checkNormalise = new boolean[orders.length];
    for (int i = 0; i < mainVectorIdsA.length; i++) {
      shortNamesA[i] = shortNames[orders[i]];
      longNamesA[i] = longNames[orders[i]];
      mainVectorIdsA[i] = mainVectorIds[orders[i]];
      dataTypesA[i] = dataTypes[orders[i]];
    }
    // 2 means fewer than two Logical columns exist and is reported here; other non-zero results
    // return silently.
    int error = logicalsTarget(shortNamesA, longNamesA, mainVectorIdsA, dataTypesA, checkNormalise);
    if (error == 2) {
      JOptionPane.showMessageDialog(env.frame, env.dict.get("No multiple logical data vectors found"), env.dict.get("Error"),
          JOptionPane.ERROR_MESSAGE);
      return error;
    }
    if (error != 0)
      return error;
    // reanalysis
    String[] longNameB = new String[checkNormalise.length];
    LinkedHashMap<String, ArrayList<Integer>> map = new LinkedHashMap<String, ArrayList<Integer>>();
    // Splits each ticked LongName into a group key and a level name. "size/big" and "/size/big"
    // give key "size" and name "big"; "big", "/big" and "/big/" give key "" and name "big". One
    // trailing '/' is removed first.
    for (int i = 0; i < checkNormalise.length; i++) {
      if (checkNormalise[i]) {
        String longName = longNamesA[i];
        String last = "";
        if (longName.endsWith("/")) { // deleting trailing '/'
          longName = longName.substring(0, longName.length() - 1);
        }
        int index2 = longName.lastIndexOf("/");
        if (index2 == -1) {
          longNameB[i] = longName;
        } else if (index2 == 0) {
          longNameB[i] = longName.substring(1);
        } else {
          // Catches a single label followed by more slashes, such as "/big//", which still belongs
          // to the empty key.
          if (longName.matches("^/[^/]*/*$")) {
            String parts[] = longName.split("/");
            longNameB[i] = parts[1];
          } else {
            last = longName.substring(longName.startsWith("/") ? 1 : 0, index2);
            longNameB[i] = longName.substring(index2 + 1);
          }
        }
        if (!map.containsKey(last)) {
          ArrayList<Integer> list = new ArrayList<Integer>();
          list.add(i);
          map.put(last, list);
          list = null;
        } else {
          // Removing and re-putting moves the key to the end of the LinkedHashMap's iteration
          // order, so groups are processed in the order of their last member.
          ArrayList<Integer> list = map.get(last);
          list.add(i);
          map.remove(last);
          map.put(last, list);
          list = null;
        }
      }
    }
    // preparing set of keys and new longNames
    int ngroup = 0;
    String[] groupIds = null;
    for (String key : map.keySet()) {
      ArrayList<Integer> list = map.get(key);
      String[] groupLongNames = new String[list.size()];
      groupIds = new String[list.size()];
      for (int i = 0; i < list.size(); i++) {
        groupLongNames[i] = longNameB[list.get(i)];
        groupIds[i] = mainVectorIdsA[list.get(i)];
      }
      // Names within a group are made unique before coding, since they become the levels of the
      // merged column.
      String[] groupLongNames2 = util.makeUniqueNames(groupLongNames);
      // The group key becomes the merged column's LongName and the first member's id its
      // ShortName; an empty key makes logicalsExec ask for names. null means the user cancelled
      // that group, whose members then stay as separate columns.
      String refId = logicalsExec(groupIds, groupIds[0], key, groupLongNames2, dvShortName); // getting id
      if (refId == null)
        continue;
      ngroup++;
      // The merged id takes the slot of the group's first member and the other members' slots are
      // nulled, so Columns lists the merged column where that member sat.
      mainVectorIdsA[list.get(0)] = refId;
      for (int i = 1; i < list.size(); i++)
        mainVectorIdsA[list.get(i)] = null; // mark
    }
    if (ngroup == 0)
      return 1;
    String columns = "";
    for (int i = 0; i < mainVectorIdsA.length; i++)
      if (mainVectorIdsA[i] != null)
        columns = columns + " " + mainVectorIdsA[i];
    columns = columns.trim();
    groupIds = null;
    // The relation is cloned only after at least one group succeeded; a null LongName ends with 1.
    String shortNameN = util.getNewRelationShortName(r, "n");
    String longNameN = util.getNewRelationLongNameAttr(r, env.dict.get("Normalise"));
    if (longNameN == null)
      return 1;
    Element relation = env.docEId.getElement(r.getRelationId());
    Element eNewRelation = util.cloneRelation(relation, shortNameN, longNameN);
    eNewRelation.setAttribute("Columns", columns);
    if (!(eNewRelation.getAttribute("PrimaryKey").equals("")))
      eNewRelation.removeAttribute("PrimaryKey");
    env.Data.appendChild(eNewRelation);
    util.Stamp(eNewRelation);
    env.relationChange = true;
    map.clear();
    map = null;
    return 0;
  }

  //-----------------------------------------------------------------------------
  // executing logicals
  //-----------------------------------------------------------------------------
  String logicalsExec(String[] mainVIds, String shortNameN, String longNameN, String[] longNamesA, DataVectorShortName dvShortName) {
    // Builds one Mark DataVector from the bodies of the given Logical columns, treating token "2"
    // as ticked, and returns its id, or null on cancel. If no record has two ticked columns, each
    // record gets the position of its ticked column. Otherwise each distinct combination becomes a
    // level the user can rename.
    int nDV = mainVIds.length;
    List<String[]> conversion = new ArrayList<String[]>();
    String iD = null;
    for (int i = 0; i < nDV; i++) {
      // The new id is derived from the first column's id plus "_".
      if (iD == null)
        iD = mainVIds[i] + "_";
      Element eDV = env.docEId.getElement(mainVIds[i]);
      conversion.add(util.getDataBody(eDV));
    }
    String refId = env.docEId.getNewId(iD);
    // An empty group key leaves no LongName, so the user is asked for ShortName and LongName until
    // the ShortName is non-blank and new. Fresh proposal fields are built each round.
    if (longNameN.equals("")) {
      String title = env.dict.get("Normalised variate");
      while (true) {
        JTextField shortNameValue = new JTextField(dvShortName.findNew("Val"), 12);
        JTextField longNameValue = new JTextField(env.dict.get("Normalised value"), 12);
        int Ok = confirmNames(null, null, shortNameValue, longNameValue, title);
        if (Ok != 0)
          return null;
        longNameN = longNameValue.getText();
        shortNameN = shortNameValue.getText();
        boolean error1 = false, error2 = false;
        if (shortNameN.equals("") || shortNameN.equals(" ")) {
          error1 = true;
          title = env.dict.get("Blank ShortName for Value");
          continue;
        }
        error2 = false;
        if (dvShortName.exists(shortNameN)) {
          error2 = true;
          title = env.dict.get("Existing ShortName for Value");
          continue;
        }
        break;
      }
    }
    // Every column is read for as many tokens as the first one has.
    int nlong = conversion.get(0).length;
    boolean flag = isSingleChoice(conversion);
    String code = "", body = "";
    StringBuilder sb = new StringBuilder();
    Set<String> set = new LinkedHashSet<String>();
    // Level names come from longNamesA, and a repeated name gets '_' appended until unused, so
    // "a","a" give "a","a_". Columns with an empty name are left out of both the code list and the
    // numbering.
    if (flag) {
      boolean[] boo = new boolean[nDV];
      for (int i = 0; i < nDV; i++) {
        String s2 = longNamesA[i];
        if (s2.equals("")) // number
          boo[i] = true;
        else {
          while (set.contains(s2))
            s2 = s2 + '_';
          set.add(s2);
        }
      }
      for (String s : set) {
        String ac = s.replaceAll("\"", "\\\\\"");
        sb.append(" \"" + ac + "\"");
      }
      code = sb.toString().trim();
      sb.setLength(0); // resets sb
      // Each record gets the position, counted over non-empty-named columns, of the column holding
      // "2", or NA when none does. With names red, green, blue and tokens 1 2 1 the record becomes
      // 2.
      for (int i = 0; i < nlong; i++) { // recoding each record
        int no = 0;
        String actualCode = "NA";
        for (int j = 0; j < nDV; j++) {
          if (!boo[j]) {
            if (conversion.get(j)[i].equals("2"))
              actualCode = String.valueOf(no + 1);
            no++;
          }
        }
        sb.append(" " + actualCode);
      }
      body = sb.toString().trim();
      sb = null;
    } else {
      LinkedHashMap<String, Integer> codeAndLevel = new LinkedHashMap<String, Integer>();
      ArrayList<Integer> frequencies = new ArrayList<Integer>();
      int[] marks = new int[nlong]; // each recode
      int maxLevel = 1;
      // For each record, the ticked columns' names, with commas turned into '_', are joined by ','
      // into a label such as "red,blue"; an unticked record becomes "<NA>". Labels get levels 1,
      // 2, ... in first-seen order with a count each, and marks holds each record's level.
      for (int i = 0; i < nlong; i++) {
        String el = "";
        for (int j = 0; j < nDV; j++) {
          if (conversion.get(j)[i].equals("2")) {
            String longNameB = longNamesA[j].replaceAll(",", "_");
            if (el.equals("")) {
              el = longNameB;
              continue;
            }
            el = el + "," + longNameB;
            continue;
          }
        }
        if (el.equals(""))
          el = "<NA>";
        if (!codeAndLevel.containsKey(el)) {
          codeAndLevel.put(el, maxLevel);
          frequencies.add(1);
          marks[i] = maxLevel;
          maxLevel++;
        } else {
          // frequencies is indexed by level - 1 because levels were added to it in the same order.
          int level = codeAndLevel.get(el) - 1;
          frequencies.set(level, frequencies.get(level) + 1);
          marks[i] = codeAndLevel.get(el);
        }
      }
      // frequencies not modified
      String[] kk = new String[codeAndLevel.size()];
      Set<String> keys = codeAndLevel.keySet();
      int jj = 0;
      // kk[j] and vf[j] describe level j + 1. CodeDialogForLogicals relies on this when it indexes
      // kk by value - 1.
      ValueAndFrequency[] vf = new ValueAndFrequency[codeAndLevel.size()];
      for (String k : keys) {
        kk[jj] = k;
        vf[jj] = new ValueAndFrequency(codeAndLevel.get(k), frequencies.get(jj));
        jj++;
      }
      codeAndLevel.clear();
      codeAndLevel = null;
      // aggregate like Combine
      String[] kk2 = CodeDialogForLogicals(kk, vf, env.dict.get("Levels"), env.frame, env.frame.getX() + env.topPanel.metaEdMenuBar.getX(),
          env.frame.getY() + env.topPanel.metaEdMenuBar.getY() + env.topPanel.danddEdMenu.getHeight(), "Mark", longNameN);
      // CodeDialogForLogicals lets the user rename levels, and levels given the same text are
      // merged below. null means dg1 was already open.
      if (kk2 == null)
        return null;
      // Renumbers the edited labels in first-seen order, skipping repeats and mapping "<NA>" to
      // NA. For example, edited a, b, a, <NA> map to 1, 2, 1, NA.
      LinkedHashMap<String, String> codeAndLevel2 = new LinkedHashMap<String, String>();
      int integer = 1;
      for (int i = 0; i < kk2.length; i++) {
        String k = kk2[i];
        if (!codeAndLevel2.containsKey(k)) {
          if (k.equals("<NA>")) {
            codeAndLevel2.put(k, "NA");
          } else {
            codeAndLevel2.put(k, String.valueOf(integer));
            integer++;
          }
        } // no else
      }
      String[] kk3 = new String[kk2.length];
      for (int i = 0; i < kk2.length; i++)
        kk3[i] = codeAndLevel2.get(kk2[i]);
      sb.setLength(0); // resets sb
      // Each record's old level picks its new value, so levels renamed to the same text share one
      // code.
      for (int i = 0; i < nlong; i++)
        sb.append(" " + kk3[marks[i] - 1]);
      body = sb.toString().trim();
      sb.setLength(0); // resets sb
      // just code
      keys = codeAndLevel2.keySet();
      int no = 0;
      // The code lists each distinct non-"<NA>" label quoted and escaped. The empty and
      // single-level cases then follow the same rules as makeCodeAndBody.
      for (String k : keys) {
        if (!k.equals("<NA>")) {
          String ac = k.replaceAll("\"", "\\\\\"");
          sb.append(" \"" + ac + "\"");
          no++;
        }
      }
      code = sb.toString().trim();
      sb = null;
      if (no == 0) {
        code = "\"\"";
        no++;
      }
      if (no == 1) {
        code = code + " \"!" + code.replaceAll("\"", "").trim() + "\"";
      }
      codeAndLevel2.clear();
      codeAndLevel2 = null;
    }
    // Only merged multiple-choice columns get the explanation text.
    String explanation = null;
    if (!flag)
      explanation = env.dict.get("multiple choice");
    return makeMarkDv(refId, shortNameN, longNameN, "Mark", code, body, null, explanation);
  }

  //---------------------------------------------------------------------------------------------
  // is single choice or not
  //---------------------------------------------------------------------------------------------
  boolean isSingleChoice(List<String[]> conversion) {
    // Returns false as soon as any record has token "2" in more than one column, and true
    // otherwise, including when no record has any. Every list is read up to the length of the
    // first.
    int nlong = conversion.get(0).length;
    int nDV = conversion.size();
    boolean isPriv;
    for (int i = 0; i < nlong; i++) {
      isPriv = false;
      for (int j = 0; j < nDV; j++) {
        String probe = conversion.get(j)[i];
        if (!probe.equals("2"))
          continue;
        if (!isPriv)
          isPriv = true;
        else
          return false;
      }
    }
    return true;
  }

  //----------------------------------------------------------------------------
  // make mark unordered DataVector
  //----------------------------------------------------------------------------
  private String makeMarkDv(String id, String shortName, String longName, String dataType, String code, String body, String order,
      String explanation) {
    // For each language, appends a Code, a Name and a Text node under new ids derived from id to
    // the document's first Appendix element. It then builds the DataVector with those id lists,
    // registers it under id and appends it to DataBody. Null ShortName or LongName fall back to
    // id, and Order is set only for a non-empty order.
    if (shortName == null)
      shortName = id;
    if (longName == null)
      longName = id;
    StringBuilder s_code = new StringBuilder();
    StringBuilder s_lNam = new StringBuilder(); // longname
    StringBuilder s_expl = new StringBuilder();
    for (int j = 0; j < env.langs.languages.length; j++) {
      Element Code = env.doc.createElement("Code");
      Code.appendChild(env.doc.createTextNode((code)));
      String refid = env.docEId.getNewId(id + ".code");
      Code.setAttribute("Id", refid);
      if (order != null && !order.equals(""))
        Code.setAttribute("Order", order);
      env.docEId.setNewIdElement(refid, Code);
      // The Appendix element is looked up again before each append and cached in env.Appendix.
      env.Appendix = (Element) env.doc.getElementsByTagName("Appendix").item(0);
      env.Appendix.appendChild(Code);
      s_code.append(" " + refid);
      Element Name = env.doc.createElement("Name");
      Name.appendChild(env.doc.createTextNode(longName));
      String refid2 = env.docEId.getNewId(id + ".ln");
      Name.setAttribute("Id", refid2);
      env.docEId.setNewIdElement(refid2, Name);
      env.Appendix = (Element) env.doc.getElementsByTagName("Appendix").item(0);
      env.Appendix.appendChild(Name);
      s_lNam.append(" " + refid2);
      Element Text = env.doc.createElement("Text");
      Text.appendChild(env.doc.createTextNode(explanation));
      String refid3 = env.docEId.getNewId(id + ".expl");
      Text.setAttribute("Id", refid3);
      env.docEId.setNewIdElement(refid3, Text);
      env.Appendix = (Element) env.doc.getElementsByTagName("Appendix").item(0);
      env.Appendix.appendChild(Text);
      s_expl.append(" " + refid3);
    }
    code = s_code.toString().trim();
    longName = s_lNam.toString().trim();
    explanation = s_expl.toString().trim();
    s_code = null;
    s_lNam = null;
    s_expl = null;
    Element DV = env.doc.createElement("DataVector");
    DV.setAttribute("Id", id);
    DV.setAttribute("ShortName", shortName);
    DV.setAttribute("DataType", dataType);
    DV.setAttribute("Code", code);
    DV.setAttribute("LongName", longName);
    DV.setAttribute("Explanation", explanation);
    Text DVbody = env.doc.createTextNode(body);
    DV.appendChild(DVbody);
    env.docEId.setNewIdElement(id, DV);
    env.DataBody.appendChild(DV);
    return id;
  }

  //----------------------------------------------------------------------------
  // target selection dialog
  //----------------------------------------------------------------------------
  public int logicalsTarget(String[] shortNames, String[] longNames, String[] mainVectorIds, String[] dataTypes, boolean[] check) {
    // Repeats logicalsDialog until at least two boxes are ticked, copying the ticks into check. It
    // returns 0 on success or the dialog's result: 1 for close or an open dg0, 2 for fewer than
    // two Logical columns.
    JCheckBox[] checks = new JCheckBox[shortNames.length];
    String title = env.dict.get("Logical Columns");
    int Ok;
    while (true) {
      Ok = logicalsDialog(shortNames, longNames, mainVectorIds, title, checks, dataTypes);
      if (Ok != 0)
        break; // cancel
      int selectedNo = 0;
      for (int i = 0; i < check.length; i++) {
        check[i] = (checks[i]).isSelected();
        if (check[i])
          selectedNo++;
      }
      if (selectedNo == 0) {
        title = env.dict.get("No selection");
        continue;
      }
      if (selectedNo == 1) {
        title = env.dict.get("No multiple selection");
        continue;
      }
      break;
    }
    return Ok;
  }

  //===============================================================================
  // display cancellable check box to select logicals variates
  //-------------------------------------------------------------------------------
  public int logicalsDialog(String[] shortNames, String[] longNames, String[] mainVectorIds, String title, JCheckBox[] checks,
      String[] dataTypes) {
    // Shows one column per Logical variable with ShortName, LongName and data type, all
    // pre-ticked. Other columns still get a box in checks, unticked and never added to the panel,
    // so they can't be chosen and read as false afterwards.
    if (env.dg0 != null && env.dg0.isVisible())
      return 1;
    int nlogical = 0;
    for (int i = 0; i < checks.length; i++)
      if ((dataTypes[i]).equals("Logical"))
        nlogical++;
    if (nlogical < 2)
      return 2;
    CheckBoxListener checkBoxListener = new CheckBoxListener(checks, env);
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(2, 20, 0, 0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    constraints.gridy = 0;
    panel.add(new JLabel(" "), constraints);
    constraints.gridy = 1;
    panel.add(new JLabel(env.dict.get("ShortName") + ": "), constraints);
    constraints.gridy = 2;
    panel.add(new JLabel(env.dict.get("LongName") + ": "), constraints);
    constraints.gridy = 3;
    panel.add(new JLabel(env.dict.get("DataType") + ": "), constraints);
    JLabel label; // not used outside for loop
    for (int i = 0; i < checks.length; i++) {
      constraints.gridx = i + 1;
      checks[i] = new JCheckBox(mainVectorIds[i], false);
      checks[i].addItemListener(checkBoxListener);
      checks[i].setSelected(dataTypes[i].equals("Logical")); // only shown boxes are picked
      if (!(dataTypes[i].equals("Logical")))
        continue;
      constraints.gridy = 0;
      panel.add(checks[i], constraints);
      label = new JLabel(shortNames[i]);
      constraints.gridy = 1;
      panel.add(label, constraints);
      label = new JLabel(longNames[i]);
      constraints.gridy = 2;
      panel.add(label, constraints);
      label = new JLabel(env.dict.get(dataTypes[i]));
      constraints.gridy = 3;
      panel.add(label, constraints);
    }
    JScrollPane jsp = new JScrollPane(panel);
    jsp.setPreferredSize(env.normaliseCheckPanelSize);
    jsp.getHorizontalScrollBar().setBlockIncrement(20);
    jsp.getHorizontalScrollBar().setUnitIncrement(20);
    env.dg0 = new JDialog(env.frame, title);
    env.dg0.setLayout(new BorderLayout());
    if (env.isWindows()) {
      env.dg0.setIconImage(env.images.normaliseLogical);
    }
    env.dg0.add(jsp, BorderLayout.CENTER);
    JPanel panel2 = new JPanel();
    JButton jbok = new JButton("OK");
    nmflag = 1;
    jbok.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            env.dg0.setVisible(false);
            nmflag = 0;
          }
        });
    panel2.add(jbok);
    env.dg0.add(panel2, BorderLayout.SOUTH);
    env.dg0.pack();
    env.dg0.setLocation(env.frame.getX() + env.topPanel.metaEdMenuBar.getX(),
        env.frame.getY() + env.topPanel.getHeight());
    env.dg0.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    // The dialog is modal, so nmflag already reflects OK or a close when it is returned.
    env.dg0.setVisible(true);
    return nmflag;
  }

  //===============================================================================
  //---- code dialog -----------------------------------------------------
  //===============================================================================
  public String[] CodeDialogForLogicals(String[] kk, ValueAndFrequency[] vf, String title, Window owner, int X, int Y, String dataType,
      String label) {
    // Shows a modal table of levels with value, label, frequency and share, lets the user edit
    // labels, and returns them indexed by level - 1. Returns null when dg1 is already open.
    if (env.dg1 != null && env.dg1.isVisible())
      return null;
    CodeTableDialog cdT = new CodeTableDialog(env);
    JTable table = cdT.makeTable(dataType, kk.length, true, vf, "", false);
    // Shares are frequency over the total, so frequencies 3 and 1 give 0.7500 and 0.2500. With a
    // zero total the share column is not written.
    double sum = 0;
    for (int i = 0; i < kk.length; i++)
      sum = sum + vf[i].getFrequency();
    for (int i = 0; i < kk.length; i++) {
      table.setValueAt(vf[i].getValue(), i, 0);
      table.setValueAt(kk[vf[i].getValue() - 1], i, 1);
      table.setValueAt(vf[i].getFrequency(), i, 2);
      if (sum != 0)
        table.setValueAt(String.format("%.4f", vf[i].getFrequency() / sum), i, 3);
    }
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setPreferredSize(new Dimension((int) (212 * env.expand), (int) (160 * env.expand)));
    scrollPane.getHorizontalScrollBar().setBlockIncrement(20);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
    FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, 5, 10);
    JPanel buttonPanel = new JPanel();
    JButton jbOK = new JButton("OK");
    String newCode[] = new String[kk.length];
    // newCode is filled only by the OK listener; closing the window just hides the dialog.
    jbOK.addActionListener(new OkButtonListener(table, vf, newCode));
    buttonPanel.add(jbOK, flowLayout);
    if (title.equals("")) {
      title = env.dict.get("Levels");
    }
    env.dg1 = new JDialog(owner, title);
    env.dg1.setLayout(new BorderLayout());
    env.dg1.setLocation(X, Y);
    if (env.isWindows()) {
      env.dg1.setIconImage(env.images.TRAD);
    }
    // DO_NOTHING_ON_CLOSE together with JDialogWindowListener1 hides the dialog on close without
    // touching newCode.
    env.dg1.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    env.dg1.addWindowListener(new JDialogWindowListener1());
    env.dg1.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    int hrigid = (int) (8 * env.expand);
    JPanel labelP = new JPanel();
    labelP.add(new JLabel(label));
    env.dg1.add(labelP, BorderLayout.NORTH);
    env.dg1.add(scrollPane, BorderLayout.CENTER);
    env.dg1.add(buttonPanel, BorderLayout.SOUTH);
    env.dg1.add(Box.createRigidArea(new Dimension(hrigid, 1)), BorderLayout.WEST);
    env.dg1.pack();
    env.dg1.setVisible(true);
    // After a close, newCode is still empty, so labels are read straight from the table; rows from
    // index 10 on are all set to "others".
    if (newCode[0] == null) {
      for (int i = 0; i < newCode.length; i++) {
        if (i < 10) {
          newCode[vf[i].getValue() - 1] = (String) table.getValueAt(i, 1);
        } else {
          newCode[vf[i].getValue() - 1] = "others";
        }
      }
      return newCode;
    }
    return newCode;
  }

  /**
   * Stops any active cell edit so the typed label is committed, then copies column 1 of each row
   * into newCode at that row's level - 1 and hides dg1.
   */
  class OkButtonListener implements ActionListener {
    JTable tbl;
    ValueAndFrequency[] vf;
    String[] newCode;

    OkButtonListener(JTable tbl, ValueAndFrequency[] vf, String[] newCode) {
      this.tbl = tbl;
      this.vf = vf;
      this.newCode = newCode;
    }

    public void actionPerformed(ActionEvent ae) {
      if (tbl.isEditing())
        tbl.getCellEditor().stopCellEditing();
      for (int i = 0; i < newCode.length; i++)
        newCode[vf[i].getValue() - 1] = (String) tbl.getValueAt(i, 1);
      env.dg1.setVisible(false);
    }
  }

  /**
   * Hides dg1 on window close, which ends the modal wait in CodeDialogForLogicals.
   */
  class JDialogWindowListener1 extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      env.dg1.setVisible(false);
    }
  }

  //----------------------------------------------------------------------------
  // confirm names for normalise and logicals
  //----------------------------------------------------------------------------
  public int confirmNames(JTextField[] shortNameVariates, JTextField[] longNameVariates, JTextField shortNameValue,
      JTextField longNameValue, String title) {
    // Same dialog without a target-object field.
    return confirmNames(shortNameVariates, longNameVariates, shortNameValue, longNameValue, title, null);
  }

  /**
   * Lays out a two-row grid of editable fields, ShortNames above LongNames, with icons in column
   * 0, one column per variate pair and a final column for the value pair. An optional
   * target-object field sits below. Each pair group is shown only when both of its arguments are
   * non-null. Returns 0 for OK or 1 when closed.
   */
  public int confirmNames(JTextField[] shortNameVariates, JTextField[] longNameVariates, JTextField shortNameValue,
      JTextField longNameValue, String title, JTextField textFieldTarget) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    constraints.insets = new Insets(2, 20, 0, 0);
    constraints.gridx = 0;
    constraints.gridy = 0;
    JLabel jlb0 = new JLabel(env.images.ScaledIcon(env.images.shortName, 1.5f));
    jlb0.setToolTipText(env.dict.get("ShortName"));
    panel.add(jlb0, constraints);
    constraints.gridy = 1;
    JLabel jlb1 = new JLabel(env.images.ScaledIcon(env.images.longName, 1.5f));
    jlb1.setToolTipText(env.dict.get("LongName"));
    panel.add(jlb1, constraints);
    if (shortNameVariates != null & longNameVariates != null) {
      for (int i = 0; i < shortNameVariates.length; i++) {
        // Only the first variate column keeps the left margin, so the variates sit close together.
        if (i > 0)
          constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = constraints.gridx + 1;
        constraints.gridy = 0;
        panel.add(shortNameVariates[i], constraints);
        constraints.gridy = 1;
        panel.add(longNameVariates[i], constraints);
      }
    }
    if (shortNameValue != null & longNameValue != null) {
      // The value column gets the wide margin back, setting it apart from the variates.
      constraints.insets = new Insets(2, 20, 0, 0);
      constraints.gridx = constraints.gridx + 1;
      constraints.gridy = 0;
      panel.add(shortNameValue, constraints);
      constraints.gridy = 1;
      panel.add(longNameValue, constraints);
    }
    // for Target Object
    JPanel panel0 = new JPanel();
    panel0.setLayout(new BorderLayout());
    panel0.add(panel, BorderLayout.CENTER);
    if (textFieldTarget != null) {
      JPanel panel1 = new JPanel();
      panel1.add(new JLabel(env.dict.get("Target Object")));
      panel1.add(textFieldTarget);
      panel0.add(panel1, BorderLayout.SOUTH);
    }
    JScrollPane jsp = new JScrollPane(panel0);
    jsp.getHorizontalScrollBar().setBlockIncrement(20);
    jsp.getHorizontalScrollBar().setUnitIncrement(20);
    env.dg0 = new JDialog(env.frame, title);
    env.dg0.setLayout(new BorderLayout());
    if (env.isWindows()) {
      env.dg0.setIconImage(env.images.normaliseDefault);
    }
    env.dg0.add(jsp, BorderLayout.CENTER);
    JPanel panel2 = new JPanel();
    JButton jbok = new JButton("OK");
    nmflag = 1;
    jbok.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            env.dg0.setVisible(false);
            nmflag = 0;
          }
        });
    panel2.add(jbok);
    env.dg0.add(panel2, BorderLayout.SOUTH);
    env.dg0.pack();
    // The dialog is placed a third of the way across the frame, below the top panel.
    env.dg0.setLocation(env.frame.getX() + env.frame.getWidth() / 3, env.frame.getY() + env.topPanel.getHeight());
    env.dg0.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    env.dg0.setVisible(true);
    // closed status
    env.dg0.setVisible(false);
    return nmflag;
  }

  //----------------------------------------------------------------------------
  // analyse data type and number of / in the label name
  //----------------------------------------------------------------------------
  private int LabelDepth(String[] longNames, boolean[] withSlash, boolean[] withRoot, boolean modify) {
    // Counts label levels in '/'-separated LongNames. A name containing '/' gets withSlash true
    // and withRoot set by whether it began with '/', then is padded with leading and trailing '/'.
    // For example, "a/b" becomes "/a/b/", splits into 4 parts and gives 2 levels. All compound
    // names must split into the same count and give at least one level, or an error is shown and
    // -1 returned.
    int nmax = 1;
    // make a copy of longNames
    String[] longNameN = new String[longNames.length];
    // Works on a copy so the caller's array changes only when modify is true.
    for (int i = 0; i < longNameN.length; i++)
      longNameN[i] = longNames[i];
    boolean notSlash = false; // if there is one, true
    int[] nSlashes = new int[longNameN.length];
    int nmax2 = 1;
    for (int i = 0; i < withSlash.length; i++) {
      withSlash[i] = !(longNameN[i].indexOf('/') == -1);
      if (!withSlash[i])
        continue;
      if (!longNameN[i].startsWith("/")) {
        withRoot[i] = false;
        longNameN[i] = "/" + longNameN[i];
      } else
        withRoot[i] = true;
      if (!longNameN[i].endsWith("/"))
        longNameN[i] = longNameN[i] + "/";
      // counting
      notSlash = true;
      // Limit -1 keeps the empty first and last parts, so the count is levels + 2.
      String[] split = longNameN[i].split("/", -1);
      nSlashes[i] = split.length;
      if (nSlashes[i] > nmax2)
        nmax2 = nSlashes[i];
    }
    for (int i = 0; i < withSlash.length; i++)
      if (withSlash[i] & nSlashes[i] != nmax2) {
        JOptionPane.showMessageDialog(env.frame, env.dict.get("Not the same number of /s"), env.dict.get("Error"),
            JOptionPane.ERROR_MESSAGE);
        return -1;
      }
    // Without any compound name there is one level: the whole name.
    if (notSlash)
      nmax = nmax2 - 2;
    else
      nmax = 1;
    // A name of just "/" splits into 2 parts and gives 0 levels, which is rejected here.
    if (nmax < 1) {
      JOptionPane.showMessageDialog(env.frame, env.dict.get("Wrong Compound Column Label"), env.dict.get("Error"),
          JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    // With modify, the padded forms replace the caller's names; normaliseExe relies on this when
    // it splits the targets.
    if (modify) // copy added
      for (int i = 0; i < longNameN.length; i++)
        longNames[i] = longNameN[i];
    return nmax;
  }
}
