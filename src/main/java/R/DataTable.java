package R;

import TAD.DataVector;
import TAD.Relation;
import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.Utility;

import javax.swing.JOptionPane;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

/**
 * This class is to export datatable in TRAD format to R
 */
public class DataTable {

  TRAD env;
  Utility util;
  RInteractive rInt;
  TextilePlotOptions txpOptions;
  HiddenObject hiddenObject;

  private String classOnR=null; 
  private boolean IDflag=false;

  // Constructor
  DataTable(TRAD env, RInteractive rInt) {
    this.env = env;
    util = env.util;
    this.rInt = rInt;
    txpOptions = env.getTextilePlotOptions();
    hiddenObject = new HiddenObject(env,rInt);
  }

  void export() {
    export(env.rel,true);
  }

  /**
   * To export a relation in TRAD format to R.
   *
   * @param rel relation in TRAD format
   * @param flag true to export even a name ending with _R or the last imported object
   */
  void export(Relation rel, boolean flag) {

    // check relation is not empty
    if ( rel == null) return;
    try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}

    // get the object_name on R
    String dataName = RLegitimate(rel.getShortName());
    Object[] options = {env.dict.get("Yes"), env.dict.get("No")};

    // Names ending with _R are not exported unless forced
    if (dataName.endsWith("_R") & !flag ) {
	rInt.inputTextField.requestFocus();
	rInt.inputTextField.setCaretPosition(0);
	return;
    }

    int exists=0;
    try{ 
	exists = rInt.ParseAndEval("exists(\""+dataName+"\", inherits=FALSE, where=1 )").asInteger();
      }catch(Exception e){ e.printStackTrace();}
      
    if ( exists > 0 ) {

      // The object just imported under the same name is left as is unless forced
      if (dataName.equals(rInt.imported) & !flag) return;

      // Check whether to overwrite
      int n = JOptionPane.showOptionDialog(rInt.Rframe,
          env.dict.get("Overwrite")+" "+dataName+"?",
          env.dict.get("Confirm"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          null,
          env.options,
	  env.options[0]);
      
      if (n != JOptionPane.OK_OPTION) {
	rInt.inputTextField.requestFocus();
	rInt.inputTextField.setCaretPosition(0);
        return;
      }
    }

    DataVector frq = rel.getFrequencyDv();
    DataVector[] dvs = rel.getMainVectors();

    int[] ordw = null;
    if (env.getTextilePlot() != null) ordw = env.getTextilePlot().getOrderOfWarps();

    int dim = dvs.length;
    if (frq != null) dim++;

    String[] shortNames = new String[dim];
    String[] dataTypes = new String[dim];
    String[][] longNames = new String[dim][env.langs.numberOfLanguages];
    String[][] units = new String[dim][env.langs.numberOfLanguages];
    String[][] ufixs = new String[dim][env.langs.numberOfLanguages];

    for (int i = 0; i < dvs.length; i++) {
      shortNames[i] = dvs[i].getShortName();
      dataTypes[i] = dvs[i].getDataTypeByName();
      longNames[i] = dvs[i].getLongNames();
      units[i] = dvs[i].getUnits();
      ufixs[i] = dvs[i].getUfixs();
    }

    // Add the frequency information
    if (frq != null) {
      shortNames[dvs.length] = rel.getFrequencyShortName();
      longNames[dvs.length] = rel.getFrequencyLongNames();
      units[dvs.length] = rel.getFrequencyUnits();
      ufixs[dvs.length] = rel.getFrequencyUfixs();
      dataTypes[dvs.length] = "Frequency";
    }

    for (int i = 0; i < shortNames.length; i++) {
      shortNames[i] = RLegitimate(shortNames[i]);
    }
    
    // If there are non-unique short names, push V names in.
    if (!util.isUnique(shortNames)) {
      for (int i = 0; i < shortNames.length; i++) {
	shortNames[i] = "V" + (i + 1);
      }
    }
    createObject(dataName, shortNames, dataTypes, dvs, ordw,frq);     // Assign and declare data.frame in R
    hiddenObject.put(dataName,shortNames,longNames,dataTypes,units,ufixs, dvs);
    
    // Aux variables
    DataVector[] auxvars = rel.getAuxVectors();
    int dimA = auxvars.length;
    if (dimA > 0 ){
      String [] shortNamesA = new String[dimA];
      String [] dataTypesA = new String[dimA];
      String [][] longNamesA = new String[dimA][env.langs.numberOfLanguages];
      String [][] unitsA = new String[dimA][env.langs.numberOfLanguages];
      String [][] ufixsA = new String[dimA][env.langs.numberOfLanguages];
      
      for (int i = 0; i < auxvars.length; i++) {
	shortNamesA[i] = auxvars[i].getShortName();
	dataTypesA[i] = auxvars[i].getDataTypeByName();
	longNamesA[i] = auxvars[i].getLongNames();
	unitsA[i] = auxvars[i].getUnits();
	ufixsA[i] = auxvars[i].getUfixs();
      }
      
      // If there are non-unique short names, push V names in.
      if (!util.isUnique(shortNamesA)) {
	for (int i = 0; i < shortNamesA.length; i++) {
	  shortNamesA[i] = "V" + (i + 1);
	}
      }
      createObject(".Aux",shortNamesA,dataTypesA,auxvars,null,null);
      rInt.ParseAndEval("."+dataName+"$Aux=.Aux");
      hiddenObject.put("Aux",shortNamesA,longNamesA,dataTypesA,unitsA,ufixsA,auxvars);
      rInt.ParseAndEval("."+dataName+"$.Aux=.Aux");
      rInt.ParseAndEval("rm(.Aux)");
    }
    
    // ID variables
    DataVector[] idvars = rel.getIDVectors();
    int dimI = idvars.length;
    if (dimI > 0 ){
      String [] shortNamesI = new String[dimI];
      String [] dataTypesI = new String[dimI];
      String [][] longNamesI = new String[dimI][env.langs.numberOfLanguages];
      String [][] unitsI = new String[dimI][env.langs.numberOfLanguages];
      String [][] ufixsI = new String[dimI][env.langs.numberOfLanguages];
      
      for (int i = 0; i < dimI; i++) {
	shortNamesI[i] = idvars[i].getShortName();
	dataTypesI[i] = idvars[i].getDataTypeByName();
	longNamesI[i] = idvars[i].getLongNames();
	unitsI[i] = idvars[i].getUnits();
	ufixsI[i] = idvars[i].getUfixs();
      }
      
      // If there are non-unique short names, push V names in.
      if (!util.isUnique(shortNamesI)) {
	for (int i = 0; i < shortNamesI.length; i++) {
	  shortNamesI[i] = "V" + (i + 1);
	}
      }
      createObject(".ID",shortNamesI,dataTypesI,idvars,null,null);
      rInt.ParseAndEval("."+dataName+"$ID=.ID");
      hiddenObject.put("ID",shortNamesI,longNamesI,dataTypesI,unitsI,ufixsI,idvars);
      rInt.ParseAndEval("."+dataName+"$.ID=.ID");
      rInt.ParseAndEval("rm(.ID)");
    }
 
    rInt.historyList.addElement("#TRAD exports "+dataName+
				" on "+env.DandDSaveFile);
    rInt.imported = dataName;

    if(rInt.objectPanel != null) {
      rInt.objectPanel.updateObjects(dataName);}
  }


  /**
   * Gets an R list data frame object from a group of numerical vectors sets the specific attributes for for each vector.
   * @param dataName:  String 
   * @param shortNames:  String[]
   * @param dataTypes:  String[]
   * @param dvs:  DataVector[]
   * @param ordw: int[]
   * @param frq: DataVector holding the frequencies, or null
   */
  private void createObject(String dataName, String[] shortNames, String[] dataTypes,
      DataVector[] dvs, int[] ordw,DataVector frq) {

    int lang = env.getLanguageNumber();
    
    if (ordw == null) {
      ordw = new int[dvs.length];
      for (int i = 0; i < ordw.length; i++) {
	ordw[i] = i;
      }
    }

    String levLabs = "";

    RList rl = new RList();

    for (int i = 0; i < dvs.length; i++) {
      rl.put(shortNames[ordw[i]], new REXPDouble(dvs[ordw[i]].getBody()));
    }
    // Add frequency 
    if (frq != null) {
      rl.put(env.rel.getFrequencyShortName(), new REXPDouble(frq.getBody()));
    }
    
    try {
      rInt.Assign(dataName, REXP.createDataFrame(rl));
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(rInt.Rframe, "R data frame creation Error",
          "Error", JOptionPane.ERROR_MESSAGE);
    }

    // Add NAs for the frequency
    if (frq != null) {
      boolean[] isNA = frq.getIsNA();      
      int naFlag = 0;
      if (isNA != null) {
	for (int j = 0; j < isNA.length; j++) {
	  if (isNA[j]) naFlag = 1;
	}
      }

      if (naFlag > 0) {
	rInt.Assign(".na", new REXPLogical(isNA));
	rInt.ParseAndEval(dataName + "[[" + String.valueOf(dvs.length+1) + "]][.na]=NA");
      }
    }

    
   if (env.rel.getIDVectors().length > 0){

     Object organism = null;
     String[] labs = env.rel.getIDLabels();
     // Unique ID labels become the row names
     if (util.isUnique(labs)) {
       organism = labs;
       rInt.Assign(".id",new REXPString((String[])organism));
       rInt.ParseAndEval("rownames("+dataName+")=.id");
       rInt.ParseAndEval("remove( \".id\" )");
     }
   }

   for (int i = 0; i < dvs.length; i++) {

      boolean[] isNA = dvs[ordw[i]].getIsNA();
      String[][] codes = dvs[ordw[i]].getCodes();
      int dataType = dvs[ordw[i]].getDataType();
      String unit = dvs[ordw[i]].getUnit();

      int naFlag = 0;
      for (int j = 0; j < isNA.length; j++) {
	if (isNA[j]) {
	  naFlag = 1;
	}
      }

      if (naFlag > 0) {
	rInt.Assign(".na", new REXPLogical(isNA));
	rInt.ParseAndEval(dataName + "[[" + String.valueOf(i+1) + "]][.na]=NA");
      }
 
      // Time values are held in milliseconds
      if (dataType == 0){
	if( unit.equals("date") | unit.equals(env.dict.get("date")) ){
	  rInt.ParseAndEval(".x=as.integer(" + dataName + "[[" + String.valueOf(i+1) + "]]/(3600000*24))");
	  rInt.ParseAndEval("class(.x)=\"Date\"");
	  rInt.ParseAndEval(dataName + "[[" + String.valueOf(i+1) + "]]=.x");
	}else{
	  rInt.ParseAndEval(".x="+dataName + "[[" + String.valueOf(i+1) + "]]/1000");
	  rInt.ParseAndEval("class(.x)=\"POSIXct\"");
	  rInt.ParseAndEval(dataName + "[[" + String.valueOf(i+1) + "]]=.x");
	}
      }

      if (codes != null) {

	String sj = dataName + "[[" + String.valueOf(i + 1) + "]]";
        
        // Use the codes of the current language if present, else the first ones
        if (lang < codes.length) {
          codes = new String[][]{codes[lang]};
        }
        rInt.Assign(".code", new REXPString(codes[0]));
          
	String s0 = sj + "=as.integer(" + sj + ")";
	if (dataType == 4) {
	  if ( !dvs[ordw[i]].getOrderOfLevels(lang).equals("ascending") ) {
	    rInt.ParseAndEval(".code=rev(.code)");
	    s0 = sj + "=as.integer((" + codes[0].length + ":1)[" + sj + "])";
	  }

	  rInt.ParseAndEval(s0);
	  rInt.ParseAndEval("levels(" + sj + ")=.code");
	  rInt.ParseAndEval("class(" + sj + ")=c(\"ordered\",\"factor\")");
	} 
	else if ( dataType == 6 ) {
	  rInt.ParseAndEval(sj + "=as.logical("+sj+"-1 )"); 
	} else {
	  rInt.ParseAndEval(s0);
	  rInt.ParseAndEval("levels(" + sj + ")=.code");
	  rInt.ParseAndEval("class(" + sj + ")=\"factor\"");
	}

	rInt.ParseAndEval(sj + "=" + sj + "[, drop=T]");
	rInt.ParseAndEval("remove( \".code\" )");

      }
    }
  }


  /**
   * Gets string with no reserved R word.
   * @param s: String
   */
  private String RLegitimate(String s) {
    String newName = "";

    if (util.match(s, rInt.reservedObjectNames) | rInt.isReserved(s))
      return s + "_";

    if (Character.isDigit(s.charAt(0)))
      s = "x" + s;

    // Punctuation characters are replaced by underscores
    for (int i = 0; i < s.length(); ++i) {
      Character c = s.charAt(i);

      boolean punc = (( 0x20 <= c) & (c <= 0x2D)) |
	c == 0x2F |
	(( 0x3A <= c) & (c <= 0x40)) |
	(( 0x5B <= c) & (c <= 0x5E)) |
	c == 0x60 |
	(( 0x7B <= c) & (c <= 0x7E));

      if (punc) {
	if (i == 0) newName += "x";
	newName += "_";
      } else {
	newName += c.toString();
      }
    }
    return newName;
  }


}
