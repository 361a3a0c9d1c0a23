/*
 * Imports an R data.frame, fetched through REnv, into the application's D&D document as a new
 * relation. imprt reads control attributes from the R object, evaluates it, loads the hidden
 * per-language metadata with getHiddenObject, then creates or takes over the document with setDoc.
 * It turns each column into a DV with importDv, adds the row-name, ID and Aux DVs with
 * setIDvecsAndAux, and finally adds the relation and redraws with makeRelationAndShow. These steps
 * share state through fields rather than return values: ho, numRecord, IDflag, classOnR,
 * colorDvId, Aux, IDvecs and errorMessage.
 */
package R;

import TAD.DandDinstance;
import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.Utility;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.RFactor;
import org.rosuda.REngine.RList;

/**
 * imprt resets errorMessage but not the other fields. So colorDvName, colorDvId, exportAux and
 * exportID keep their values from an earlier call on the same instance unless the R attributes set
 * them again.
 */
public class DataFrame {
  TRAD env;
  Utility util;
  REnv rEnv;
  TextilePlotOptions txpOptions;
  /**
   * Set per column by imprt to "Date" or "POSIXct" from the R class attribute. A non-null value
   * makes importDv type a numeric column as Time and convert it to milliseconds.
   */
  private String classOnR = null;
  /**
   * importDv sets this for a factor whose number of levels equals its length; imprt then files
   * that column with the ID vectors instead of the selected DVs.
   */
  private boolean IDflag = false; // If IDflag==true then DV is considered as ID otherwise as DV.
  private DandDinstance dd;
  String errorMessage;
  HiddenObject ho;
  /**
   * Space-separated DV id lists filled by setIDvecsAndAux and read by imprt when it adds the
   * relation.
   */
  String Aux = "";
  String IDvecs = "";
  /**
   * Column name from the "coloring" attribute; the id of the matching column, or Aux column, goes
   * to colorDvId and drives weft coloring.
   */
  String colorDvName = "";
  String colorDvId = null;
  /**
   * Length of the first column; a hidden ID or Aux frame is imported only if its first column has
   * this same length.
   */
  int numRecord;
  /**
   * Both default to true and are overridden only when the R object carries the logical "ID" or
   * "Aux" attribute.
   */
  boolean exportAux = true;
  boolean exportID = true;

  DataFrame(TRAD env, REnv rEnv) {
    this.env = env;
    this.util = env.util;
    this.rEnv = rEnv;
    this.txpOptions = env.getTextilePlotOptions();
    dd = new DandDinstance(env);
  }

  /**
   * Import R object of data.frame from R program to Application.
   * @param rExp R object of data.frame.
   * @return Error message if import fails.
   */
  public String imprt(REXP rExp) {

    StringBuilder DVids = new StringBuilder();
    StringBuilder rstDVids = new StringBuilder();
    boolean[] selection = null;
    // True when no document is open; the "new" attribute can only switch it on, never off.
    boolean newFlag = env.doc == null;
    this.errorMessage = null;

    try {
      // Each break out of this block skips the remaining steps, but the finally clause still
      // removes the R temporaries and returns errorMessage.
      importFail:
      {
        // The string held by rExp is the name of the R object, which ParseAndEval evaluates below.
        String rexpName = rExp.asString(); // Object name.
        String rName = rexpName;
        if (rExp.getAttribute("dataTableName") != null)
          rName = rExp.getAttribute("dataTableName").asString(); // For using R object name on Java.
        if (rExp.getAttribute("new") != null)
          newFlag |= (rExp.getAttribute("new").asInteger() == 1); // If 'newFlag' is true, it is not needed to read "new" attribute.
        // Only the values "txp", "no", "pcp" and "given" have an effect; any other plotMode is
        // ignored.
        if (rExp.getAttribute("plotMode") != null) {
          String plotMode = rExp.getAttribute("plotMode").asString();
          if (plotMode.equals("txp"))
            env.topPanel.changePlotMode(txpOptions.TEXTILEPLOT, false);
          if (plotMode.equals("no"))
            env.topPanel.changePlotLevel(0, false);
          if (plotMode.equals("pcp"))
            txpOptions.plotMode = txpOptions.ASIS;
          if (plotMode.equals("given"))
            txpOptions.plotMode = txpOptions.GIVEN;
        }
        // Only the first element of each logical attribute is read.
        if (rExp.getAttribute("Aux") != null)
          exportAux = ((REXPLogical) rExp.getAttribute("Aux")).isTRUE()[0];
        if (rExp.getAttribute("ID") != null)
          exportID = ((REXPLogical) rExp.getAttribute("ID")).isTRUE()[0];
        // One flag per column, matched by position; without the attribute every column is
        // selected.
        if (rExp.getAttribute("selection") != null)
          selection = ((REXPLogical) rExp.getAttribute("selection")).isTRUE();
        if (rExp.getAttribute("coloring") != null)
          colorDvName = rExp.getAttribute("coloring").asString();
        REXP importedRexp = rEnv.ParseAndEval(rexpName);
        // If the name evaluates to nothing, the import ends with errorMessage still null.
        if ((importedRexp == null) || importedRexp.isNull()) {
          rEnv.ParseAndEval("rm(.Out)");
          break importFail;
        }
        RList li = importedRexp.asList();
        numRecord = li.at(0).length();
        if (selection == null) {
          selection = new boolean[li.size()];
          for (int i = 0; i < li.size(); i++)
            selection[i] = true;
        }
        // The hidden object must come first, because setDoc reads its language count and language
        // names.
        ho = getHiddenObject(rexpName, newFlag, env.getLanguages());
        String rstDocName = setDoc(ho, rName, newFlag);
        // Import data vectors.
        // Set DVs.
        Vector<?> nms = li.names;
        // Make unique column names.
        String[] nm = new String[li.size()];
        for (int i = 0; i < li.size(); i++)
          nm[i] = nms.get(i).toString();
        // From here on, the names in nm, not li.names, are matched against colorDvName and the
        // hidden short names.
        nm = util.makeUniqueNames(nm);
        String errmsg = null;
        for (int i = 0; i < li.size(); i++) {
          REXP rexp = li.at(i);
          String nmi = nm[i];
          // Both fields are reset per column because importDv sets IDflag only for factors and
          // reads classOnR for every numeric column.
          IDflag = false;
          classOnR = null;

          try { // Get "class" attribute.
            REXP classAtr = rexp.getAttribute("class");
            if (classAtr != null) {
              String[] classNm = classAtr.asStrings();
              // All class entries are scanned; if both Date and POSIXct appear, the later one
              // wins.
              for (int j = 0; j < classNm.length; j++) {
                if (classNm[j].equals("Date"))
                  classOnR = "Date";
                if (classNm[j].equals("POSIXct"))
                  classOnR = "POSIXct";
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          String dvid;
          // Both branches import the column the same way; this branch also records its id for
          // coloring.
          if (colorDvName.equals(nmi)) {
            dvid = importDv(rexp, nmi, ho);
            if (dvid == null) {
              errmsg = errorMessage;
              break importFail;
            } else
              colorDvId = dvid;
          } else {
            dvid = importDv(rexp, nmi, ho);
            if (dvid == null) {
              errmsg = errorMessage;
              break importFail;
            }
          }

          // ID-like factors go to rstDVids whatever their selection flag; other columns are kept
          // only when selected. Example: a selected numeric column and a factor with three levels
          // over three rows give DVids "d1" and rstDVids " d2".
          if (IDflag)
            rstDVids.append(" ").append(dvid);
          else if (selection[i]) {
            if (DVids.length() == 0)
              DVids.append(dvid);
            else
              DVids.append(" ").append(dvid);
          }
        } // End of for(int i = 0; i < li.size(); i++).

        String dvSlct = DVids.toString();
        // The coloring DV is put at the front of the selected DV list.
        if (colorDvId != null) dvSlct = colorDvId + " " + dvSlct;
        // Adds the row-name DV, and any hidden ID or Aux frames, and stores the results in the
        // IDvecs and Aux fields used below.
        errmsg = setIDvecsAndAux(importedRexp, rexpName, rstDocName, rstDVids);
        if (errmsg != null) break importFail;

        // Set Relation.
        int relLang = env.getLanguageNumber();
        String[] lnms;
        // Relation long names come from the hidden object when it has them; otherwise the document
        // name is used in every language.
        if (ho.LongName != null) {
          lnms = ho.LongName;
          // relLang becomes the position of the hidden object's own language; if that language is
          // not found, the current environment language number is kept.
          for (int i = 0; i < ho.Languages.length; i++) {
            if (ho.Languages[i].equals(ho.Language)) {
              relLang = i;
            }
          }
        } else {
          lnms = new String[env.langs.numberOfLanguages];
          for (int i = 0; i < lnms.length; i++) {
            lnms[i] = rstDocName;
          }
        }
        // Make unique name. Search for same name in the current instance
        String tmpnm = lnms[relLang];
        tmpnm = util.getNewRelationLongName(tmpnm);
        // A null name ends the import before any relation is added.
        if (tmpnm == null) {
          errmsg = errorMessage;
          break importFail;
        } else {
          lnms[relLang] = tmpnm;
        }
        makeRelationAndShow(ho, rstDocName, lnms, dvSlct, Aux, IDvecs, newFlag, colorDvId);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.errorMessage = "Error in importing R object";
    } finally {
      // Cleanup runs on success, early break or exception, so .Out, .tmp and ..tmp never stay in
      // the R workspace.
      rEnv.ParseAndEval("rm(.Out)");
      rEnv.ParseAndEval("if(exists(\".tmp\")) rm(.tmp)");
      rEnv.ParseAndEval("if(exists(\"..tmp\")) rm(..tmp)");
      // Returning from finally yields errorMessage, which is null on success, and discards
      // anything thrown in the try.
      return errorMessage;
    }
  }


  /**
   * Loads the hidden metadata for the object. When the R side has none (list is null), it fills
   * defaults: a new document gets only the base language, while an existing document takes every
   * language of env.langs. In both cases each long name is the short name and each target is
   * "Target?".
   */
  HiddenObject getHiddenObject(String rexpName, boolean newFlag, String[] lang) {
    HiddenObject ho = new HiddenObject(env, rEnv).get(rexpName, "");
    boolean prevFlag = true; // Use information of languages of previous document as default.
    if (ho.list != null) {
      if (!newFlag & (ho.Languages != null)) {
        if ((lang != null) && (lang.length == ho.Languages.length)) { // Check languages.
          boolean same = true;
          for (int i = 0; i < lang.length; i++) {
            same &= lang[i].equals(ho.Languages[i]);
          }
          prevFlag = !same;
        } else {
          prevFlag = true;
        }
      }
    } else {
      if (newFlag) { // Use information of languages of current document as default.
        ho.Languages = new String[1];
        ho.Languages[0] = env.langs.BaseLanguage;
        ho.TargetObject = new String[1];
        ho.TargetObject[0] = "Target?";
        ho.LongNames = new String[ho.ShortNames.length][1];
        for (int i = 0; i < ho.ShortNames.length; i++) {
          ho.LongNames[i][0] = ho.ShortNames[i];
        }
      } else {
        ho.Languages = env.langs.languages;
        ho.langNum = env.langs.numberOfLanguages;
        ho.langIndex = env.langs.languageNumber;
        ho.Language = env.langs.languageName;
        ho.TargetObject = new String[ho.langNum];
        for (int i = 0; i < ho.langNum; i++) {
          ho.TargetObject[i] = "Target?";
        }
        ho.LongNames = new String[ho.ShortNames.length][ho.langNum];
        for (int i = 0; i < ho.ShortNames.length; i++) {
          for (int j = 0; j < ho.langNum; j++) {
            ho.LongNames[i][j] = ho.ShortNames[i];
          }
        }
      }
    }
    return ho;
  }

  /**
   * For a new document, offers to save the current one first, and a reply of 0 clears docChange.
   * It then creates a document titled "R Work" with usage "R objects" in each language and names
   * it from the R name, e.g. "my.df" gives "my_df_R" and the file "my_df_R.dad". Otherwise it
   * builds a unique relation name with the "_R" suffix and takes over env.doc.
   */
  String setDoc(HiddenObject ho, String rLongName, boolean newFlag) {

    String rstDocName;
    if (newFlag) {
      if (env.doc != null) {
        if (env.getSaveDandD().save("Save current DandD instance before creating new instance ?") == 0) {
          env.docChange = false;
        }
      }
      String[] usage = new String[ho.langNum];
      String[] title = new String[ho.langNum];
      for (int i = 0; i < ho.langNum; i++) {
        usage[i] = "R objects";
        title[i] = "R Work";
      }
      dd.createDoc(ho.Languages, usage, title);
      rstDocName = (rLongName + "_R").replace(".", "_");
      env.DandDSaveFile = rstDocName + ".dad";
    } else {
      rstDocName = util.makeUniqueRelationName(rLongName, env.relationShortNames, "_R", 0);
      // Take over document
      dd.setDocument(env.doc);
    }
    return rstDocName;
  }

  /**
   * Builds an ID DV from the row names, then, only when a hidden list exists, looks for the R
   * objects ".<objName>$ID" and ".<objName>$Aux", e.g. ".df$ID" for objName "df".
   */
  String setIDvecsAndAux(REXP obj, String objName, String rstDocName, StringBuilder rstDVids) {
    StringBuilder Aux = new StringBuilder();
    String IDvecs = "";
    RList li = null;
    Vector<?> nms = null;
    // Get row.names.
    try {
      // If the row names cannot be read, IDvecs stays empty and only a space is appended below.
      IDvecs = rownames2IDvec(obj.getAttribute("row.names").asStrings(), rstDocName, ho.langNum);
    } catch (Exception e) {
      e.printStackTrace();
    }
    rstDVids.append(" ").append(IDvecs);

    if (ho.list != null) {
      String targetName = "." + objName + "$ID";
      // The non-short-circuit & means R is queried even when exportID is false.
      if (!rEnv.ParseAndEval(targetName).isNull() & exportID) {
        // This local ho shadows the field, so names, codes and units for these DVs come from the
        // ID frame's own hidden metadata.
        HiddenObject ho = new HiddenObject(env, rEnv).get("ID", "." + objName + "$");
        REXP importedRexp = rEnv.ParseAndEval(targetName);
        int importedRexpLen = 0;
        try {
          li = importedRexp.asList();
          nms = li.names;
          importedRexpLen = li.at(0).length();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A frame whose length differs, or that could not be read (length left at 0), is skipped
        // without an error.
        if (importedRexpLen == numRecord) {
          // Set ID vecs and corresponding DVs.
          rstDVids = new StringBuilder();
          for (int i = 0; i < li.size(); i++) {
            REXP rexp = li.at(i);
            String nmi = nms.get(i).toString();
            String dvid = importDv(rexp, nmi, ho);
            if (dvid == null) {
              // An early return leaves the IDvecs and Aux fields unchanged from before the call.
              return errorMessage;
            } else {
              if (rstDVids.length() == 0)
                rstDVids.append(dvid);
              else
                rstDVids.append(" ").append(dvid);
            }
          }
        }
      }
      // Set auxiliary data frame.
      targetName = "." + objName + "$Aux";
      if (!rEnv.ParseAndEval(targetName).isNull() & exportAux) {
        HiddenObject ho = new HiddenObject(env, rEnv).get("Aux", "." + objName + "$");
        REXP importedRexp = rEnv.ParseAndEval(targetName);
        int importedRexpLen = 0;
        try {
          li = importedRexp.asList();
          nms = li.names;
          importedRexpLen = li.at(0).length();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (importedRexpLen == numRecord) {
          // Set DVs of auxiliary data frame.
          for (int i = 0; i < li.size(); i++) {
            REXP rexp = li.at(i);
            String nmi = nms.get(i).toString();
            String dvid = importDv(rexp, nmi, ho);
            if (dvid == null) {
              return errorMessage;
            } else {
              // The coloring column may be an Aux column; its id is then used only for weft
              // coloring, because imprt built the selection list before this call.
              if (colorDvName.equals(nmi))
                colorDvId = dvid;
              if (Aux.length() == 0)
                Aux.append(dvid);
              else
                Aux.append(" ").append(dvid);
            }
          }
        }
      }
    }
    // Set Aux vector
    this.IDvecs = rstDVids.toString();
    this.Aux = Aux.toString();
    return null;
  }

  /**
   * Adds the relation, reloads the instance from the document, then sets the same flags as a mouse
   * selection of the instance and relation before refreshing. Drawing happens only when plotLevel
   * is not NOPLOT, and weft coloring is applied last, after the relation is shown.
   */
  void makeRelationAndShow(HiddenObject ho, String rstDocName, String[] lnms, String dvSlct, String Aux, String IDvecs, boolean newFlag, String colorDvId) {
    // Set Relation.
    String relId = env.docEId.getNewId("rel");
    dd.addRelation(relId, dvSlct, lnms, rstDocName, ho.TargetObject, ho.Explanation, Aux, IDvecs);
    env.doc = dd.getDocument();
    // Update graphics.
    env.InitInstance(env.doc, newFlag);
    env.docChange = true; // This event is equivalent to that the newly created data frame is selected by mouse on the instance list.
    env.currentRelationId = "";
    env.setRelations(newFlag, false);
    env.relationChange = true; // This event is equivalent to that the newly created data frame is selected by mouse on the relation list.
    env.UpdateRelation(txpOptions.plotLevel != txpOptions.NOPLOT, true, true);
    env.frame.requestFocusInWindow();
    // Set color of weft according to DV(colorDvId).
    if (colorDvId != null) env.getWeftColoring().set(colorDvId);
  }

  /*
   * Import data vector (DV).
   * rexp is REXP.
   * name is DV name.
   * ho is HiddenObject.
   */
  public String importDv(REXP rexp, String name, HiddenObject ho) {
    return importDv(rexp, name, ho, null, null, null, null);
  }

  /**
   * Import data vector (DV); ext1 to ext4 are passed on to appendDV.
   */
  public String importDv(REXP rexp, String name, HiddenObject ho, String ext1, String ext2, String ext3, String ext4) {
    String dataType;
    String fml = null;
    String valueList;
    String[] cnmi = null; // Value names, that is names of codes.
    int[] valAr = null;
    Object valueOfRexp = null;
    RFactor rf = null;
    String dv = null;
    String codeList = "";
    String[][][] codes = ho.Codes;
    String[][] longNames = ho.LongNames;
    String[][] units = ho.Units;
    String[][] Ufixs = ho.Ufixs;
    String[] typeList = ho.DataTypes;
    int nameIndex = -1;
    // nameIndex stays -1 when there are no hidden short names or none match; every hidden lookup
    // below checks it.
    if (ho.ShortNames != null) nameIndex = Utility.matchIndex(name, ho.ShortNames);
    // The id is taken before the type check, so an unsupported column still uses up an id.
    String dvid = env.docEId.getNewId("dv"); // dvid : DV id (e.g., 5361744)
    String[] valueNames;
    if (rexp.isFactor()) { // Factor vector.
      dataType = "Mark";
      // Get "ordered"
      String ordered = "";
      try { // Get "ordered".
        REXP ordAtr = rexp.getAttribute("class");
        if (ordAtr != null) {
          String[] ord = ordAtr.asStrings();
          for (int j = 0; j < ord.length; j++) {
            if (ord[j].equals("ordered"))
              ordered = "ascending";
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Get integers.
      try {
        rf = rexp.asFactor();
        // R factor codes count from 1; levels ("a","b") with values a, NA, b give the value list "
        // 1 NA 2".
        valAr = rf.asIntegers();
      } catch (Exception e) {
        e.printStackTrace();
      }
      StringBuilder valueListBuilder = new StringBuilder();
      for (int k = 0; k < valAr.length; k++) {
        String value = "";
        // Codes of zero or below are written as NA.
        if (valAr[k]<=0)
          value = "NA";
        else
          value = String.valueOf(valAr[k]);
        valueListBuilder.append(" ").append(value);
      }
      valueList = valueListBuilder.toString();
      cnmi = rf.levels();
      // With no levels, no codes are created and IDflag keeps the false that imprt set.
      if (cnmi.length != 0) {
        // Set coded value for each level.
        if ((codes != null) && (nameIndex>-1) && (codes[nameIndex] != null) && (codes[nameIndex].length == ho.langNum)) { // DVごとにcodesの中に。
          String[][] tmpCode = remakeCodes(cnmi, ho.langIndex, ho.langNum, codes[nameIndex]);
          for (int j = 0; j < tmpCode.length; j++) {
            StringBuilder codeListBuilder = new StringBuilder();
            codeListBuilder.append("\"").append(tmpCode[j][0]).append("\"");
            for (int k = 1; k < tmpCode[j].length; k++)
              codeListBuilder.append(" \"").append(tmpCode[j][k]).append("\"");
            String cdid = env.docEId.getNewId(dvid + ".code");
            dd.createCode(codeListBuilder.toString(), cdid, ordered); // cdid : Code id (e.g., code.11045136)
            codeList += " " + cdid;
          }
        } else {
          // Without usable hidden codes, the R level names serve as labels in every language.
          StringBuilder codeListBuilder = new StringBuilder();
          codeListBuilder.append("\"").append(cnmi[0]).append("\"");
          for (int i = 1; i < cnmi.length; i++)
            codeListBuilder.append(" \"").append(cnmi[i]).append("\"");
          String levelList = codeListBuilder.toString();
          for (int i = 0; i < ho.langNum; i++) {
            String cdid = env.docEId.getNewId(dvid + ".code"); // dvid : DV id (e.g., code).
            dd.createCode(levelList, cdid, ordered); // cdid : Code id (e.g., code.1234567)
            codeList += " " + cdid;
          }
        }
        // For example, a factor of length 3 with 3 levels counts as an ID vector.
        IDflag = ((cnmi.length == valAr.length));
      }
    } else if (rexp.isLogical()) { // Logical vector. Transform to factor vector.
      dataType = "Logical";
      boolean[] logVal = null;
      boolean[] missing = null;
      logVal = ((REXPLogical) rexp).isTRUE();
      try {
        missing = rexp.isNA();
      } catch (Exception e) {
        e.printStackTrace();
      }
      StringBuilder valueListBuilder = new StringBuilder();
      // The numbers follow the code list order "FALSE" "TRUE" built below: FALSE is code 1, TRUE
      // is code 2, and missing values are NA.
      for (int k = 0; k < logVal.length; k++) {
        String value = "";
        if (missing[k])
          value = "NA";
        else if (logVal[k])
          value = "2"; // "2" is TRUE.
        else
          value = "1"; // "1" is FALSE.
        valueListBuilder.append(" ").append(value);
      }
      valueList = valueListBuilder.toString();
      for (int i = 0; i < ho.langNum; i++) {
        StringBuilder codeListBuilder = new StringBuilder();
        String fv = "FALSE";
        String tv = "TRUE";
        // Hidden codes for this DV and language supply the FALSE and TRUE labels, in that order.
        if ((codes != null) && (nameIndex!=-1) && (codes[nameIndex] != null) && (codes[nameIndex][i] != null)) {
          fv = codes[nameIndex][i][0];
          tv = codes[nameIndex][i][1];
        }
        codeListBuilder.append("\"").append(fv).append("\" \"").append(tv).append("\"");
        String cdid = env.docEId.getNewId(dvid + ".code"); // dvid : DV id (e.g., code).
        dd.createCode(codeListBuilder.toString(), cdid); // cdid : Code id (e.g., code.1234567)
        codeList += " " + cdid;
      } 
    } else if (rexp.isNumeric()) { // Continuous data vector.
      // Time wins when imprt saw a Date or POSIXct class; otherwise the hidden data type for the
      // matched name is used, and Measurement is the fallback.
      if (classOnR != null)
        dataType = "Time";
      else if ((nameIndex > -1) && (typeList != null))
        dataType = typeList[nameIndex];
      else
        dataType = "Measurement";
      try {
        // Values pass through as text, so NaN, Inf and -Inf can be caught by string comparison and
        // written as NA.
        valueOfRexp = rexp.asStrings(); // Values of R numerical vector are get with this method in the form of string vector.
      } catch (Exception e) {
        e.printStackTrace();
      }
      StringBuilder valueListBuilder = new StringBuilder();
      for (int i = 0; i < ((String[]) valueOfRexp).length; i++) {
        String v = ((String[]) valueOfRexp)[i];  // v is the element of a DV.
        if (v.equals("NaN")|v.equals("Inf")|v.equals("-Inf"))
          valueListBuilder.append(" ").append("NA");
        else {
          if (classOnR != null) {
            if (classOnR.equals("Date"))
              v = String.valueOf((long) (Double.parseDouble(v) * 3600 * 1000 * 24)); // From day to milliseconds.
            if (classOnR.equals("POSIXct"))
              v = String.valueOf((long) (Double.parseDouble(v) * 1000)); // From seconds to milliseconds.
          }
          valueListBuilder.append(" ").append(v);
        }
      }
      valueList = valueListBuilder.toString();
    } else {
      errorMessage = "DV with unsupported data type in data frame";
      return null;
    }

    String Paren_of_Name = null;
    // Hidden long names are used only when there is one per language; otherwise the column name
    // serves in each language, and "resid" gets a fixed Japanese or English label.
    if ((longNames != null) && (nameIndex > -1) && (longNames[nameIndex] != null) && (longNames[nameIndex].length == ho.langNum)) { // Naming convention is specified by dam-file.
      valueNames = longNames[nameIndex];
    } else {
      valueNames = new String[ho.langNum];
      for (int i = 0; i < ho.langNum; i++) { // Get all kinds of language terms. No term defined in dam-file, except short name, is acceptable.
        valueNames[i] = name;
        if (name.equals("resid")) {
          if (ho.Languages[i].equals("Japanese")) {
            valueNames[i] = "残差";
          } else {
            valueNames[i] = "Residuals";
          }
        }
      }
    }
    // Associate DV with DV-name defined in dam-file.
    String nameList = "";
    // One value-name id is reserved per language and handed to appendDV with the names.
    for (int i = 0; i < ho.langNum; i++) {
      String vnid = env.docEId.getNewId(dvid + ".ln"); // vnid : value name id (e.g., code.1256).
      nameList += " " + vnid;
    }
    // Set unit.
    String[] unit = null;
    String[] ufix = null;
    String Paren_of_unitList = "";
    // Units and their fixes are taken only when the hidden units give one entry per language, with
    // one unit id reserved per entry.
    if ((units != null) && (nameIndex > -1)&&(units[nameIndex] != null) && (units[nameIndex].length == ho.langNum)) {
      unit = units[nameIndex];
      ufix = Ufixs[nameIndex];
      for (int i = 0; i < unit.length; i++) {
        Paren_of_unitList = Paren_of_unitList + " " + env.docEId.getNewId(dvid + ".unit");
      }
    }
    // Set dvInformation.
    dd.appendDV(dvid, dataType, valueNames, name, nameList.trim(), codeList.trim(), valueList, unit, Paren_of_unitList.trim(), ufix, ext1, ext2, ext3, ext4);
    return dvid;
  }

  /**
   * Returns the hidden code tables unchanged when the current-language labels already match the R
   * levels. Otherwise it rebuilds each language's table so that entry i belongs to R level i.
   * Example: levels ("b","a") with labels ("a","b") map to indexes 1 and 0. A level missing from
   * the labels makes m.get return null, so unboxing throws and imprt reports its generic error.
   */
  private String[][] remakeCodes(String[] lev, int langIndex, int langNum, String[][] codes2) {
    // lev holds the factor levels.
    String[] name0 = codes2[langIndex]; // Level names in the current language. Order of them may be different from that of factor levels in R.
    if (util.compare(lev, name0)) return codes2;
    // Make code tables in each language with appropriate index order, while looking for appropriate correspondences.
    String[][] codes = new String[langNum][lev.length];
    Map<String, Integer> m = new LinkedHashMap<String, Integer>();
    for (int i = 0; i < name0.length; i++) {
      m.put(name0[i], i);
    }
    for (int i = 0; i < lev.length; i++) {
      int indexi = m.get(lev[i]);
      for (int j = 0; j < langNum; j++) {
        codes[j][i] = codes2[j][indexi];
      }
    }
    m.clear();
    m = null;
    return codes;
  }

  /**
   * Numbers distinct row names from 1 in order of first appearance, and repeats reuse their
   * number: "x","y","x" gives " 1 2 1" with the code list "x" "y". It then adds a Mark DV named
   * rstName + ".ID", with the same code list and the label "rownames" in every language, and
   * returns its id.
   */
  private String rownames2IDvec(String[] rownames, String rstName, int langNum) {
    // first, map from names to index.
    HashMap<String, String> hm = new HashMap<String, String>();
    int idx = 0;
    String key = "";
    StringBuilder IDlistBuilder = new StringBuilder();
    StringBuilder factorNamesBuilder = new StringBuilder();
    for (int k = 0; k < rownames.length; k++) {
      key = rownames[k];
      if (hm.containsKey(key)) {
        IDlistBuilder.append(" ").append(hm.get(key));
      } else {
        idx += 1;
        hm.put(key, String.valueOf(idx));
        factorNamesBuilder.append(" \"").append(key).append("\"");
        IDlistBuilder.append(" ").append(String.valueOf(idx));
      }
    }
    String dvid = env.docEId.getNewId("dv");
    String codeList = "";
    String Paren_of_nameList = "";
    String csl = factorNamesBuilder.toString(); // codeset list (csl).
    String ename = rstName + ".ID";
    String[] lnm = new String[langNum];
    for (int j = 0; j < langNum; j++) {
      String cdid = env.docEId.getNewId(dvid + ".code"); // cdid : code id (e.g., code.1455927).
      dd.createCode(csl, cdid); // cdid : code id (e.g., code.1234567).
      codeList += " " + cdid;
      String vnid = env.docEId.getNewId(dvid + ".ln"); // vnid : value name id (e.g., code.1256).
      Paren_of_nameList += " " + vnid;
      lnm[j] = "rownames";
    }
    dd.appendDV(dvid, "Mark", lnm, ename, Paren_of_nameList.trim(), codeList.trim(), IDlistBuilder.toString());
    rownames = null;
    return dvid;
  }
}
