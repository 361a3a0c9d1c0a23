/*
 * Turns a fitted R linear model into a relation shown as a textile plot. It reads the
 * coefficients, per-column mean contributions, term labels, residuals and assign vector from R and
 * groups them per term. It then imports the residuals and each term's data column as data vectors
 * and builds and shows the relation. The finally block removes the R temporaries .Out, .tmp and
 * ..tmp on every exit path, including the early returns.
 */
package R;

import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.TopPanel;
import TAD.Utility;

import java.util.Vector;

import javax.swing.JOptionPane;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.RList;

/**
 * Takes R object containing a linear model and displays textile plots using relations.
 */

public class LinearModel{
    TRAD env;
    RInteractive rInt;
    Utility util;
    TextilePlotOptions txpOptions;
    DataFrame dataFrame;

    LinearModel(TRAD env, RInteractive rInt){
        this.env = env;
        this.rInt = rInt;
        dataFrame = new DataFrame(env, rInt);
        util = env.util;
        txpOptions = env.getTextilePlotOptions();
    }

    public void showResult(REXP model){
	// first is true when no document is open or the model carries the attribute new=1; it decides
	// whether a new document is set up.
	boolean first=env.doc==null;
	StringBuilder sb = new StringBuilder();

	try{
	    String lmodel = model.asString();
	    if (model.getAttribute("new")!=null)
		first |= model.getAttribute("new").asInteger()==1;
	    
	    // model holds the name of the R model object as a string; the data set name comes from the
	    // model's recorded call.
	    String dataName = rInt.ParseAndEval(lmodel+"$call$data").asString();
	    String dataTableName = dataName;
	    if (model.getAttribute("dataTableName")!=null){
		dataTableName = model.getAttribute("dataTableName").asString();
	    }
	    
	    String cmd = "coefficients("+lmodel+")";
	    String[] coefs = rInt.ParseAndEval(cmd).asStrings();
	    // For each model-matrix column this gives mean times coefficient, the column's average
	    // contribution to the fitted value.
	    cmd = "apply( model.matrix("+lmodel+"),2,mean)*coefficients("+lmodel+")";
	    double[] means = rInt.ParseAndEval(cmd).asDoubles();
	    
	    cmd = "attr(terms("+lmodel+"), \"term.labels\")";
	    String[] vars = rInt.ParseAndEval(cmd).asStrings();
	    REXP rv = rInt.ParseAndEval("resid("+lmodel+")");
	    cmd = lmodel+"$assign";
	    int[] assign = rInt.ParseAndEval(cmd).asIntegers();
	    
	    String[] coef = new String[vars.length];
	    double[] means1 = new double[vars.length];
	    // assign maps each coefficient to its term, with 0 for the intercept, which is skipped.
	    // With assign [0,1,2,2], coef[1] becomes "b2 b3" and means1[1] sums both contributions of
	    // term 2.
	    for (int i=0;i<assign.length;i++){
		int a = assign[i];
		if (a<1) continue;
		if (coef[a-1] == null)
		    coef[a-1] = coefs[i];
		else
		    coef[a-1] += " "+coefs[i];
		means1[a-1]+= means[i];
	    }
	    
	    String relationExplanation = "回帰診断";
	    relationExplanation = util.getNewRelationLongName(relationExplanation);
	    HiddenObject hobj=dataFrame.getHiddenObject(dataName,first,env.getLanguages());
		String docName = dataFrame.setDoc(hobj, dataName,first);
	    
		REXP rexp = rInt.ParseAndEval(dataName);		
	    if (rexp==null || rexp.isNull()){
		rInt.ParseAndEval("rm(.Out)");
		return;
	    }
	    RList rl = rexp.asList();
	    rl.at(0).length();
	    Vector dn = rl.names;
	    String[] dnames = new String[rl.size()];
	    for (int i=0;i<rl.size();i++){
		dnames[i]=dn.get(i).toString();
	    }
	    String[] dnames2 = util.makeUniqueNames(dnames);
	    
	    // Term labels are looked up among the deduplicated column names of the data to find each
	    // term's column.
	    int[] vars2 = util.match(vars , dnames2);
	    // Residuals are imported with offset "0" and coefficient "1"; each term's column gets its
	    // negated mean contribution and its coefficient string.
	    String error = dataFrame.importDv(rv,"resid",hobj,"0","1",null,null);
	    sb.append(error);
	    for (int i=0;i<vars2.length;i++){
		rv = rl.at(vars2[i]);
		String tableName=dnames2[vars2[i]];
		error = dataFrame.importDv(rv,tableName,hobj,String.valueOf(-means1[i]),coef[i],null,null);
		// A null result from importDv ends the method before any relation is built.
		if (error==null) return;
		if (sb.length() ==0)
		    sb.append(error);
		else
		    sb.append(" "+error);
	    }
	    int langNum = env.getLanguageNumber();
	    String[] longNames;
	    // With stored long names, langNum becomes the index of the stored language (the last match
	    // if repeated), so only that entry is replaced by the explanation; otherwise every
	    // language starts as docName.
	    if (hobj.LongName!=null){
		longNames = hobj.LongName;
		for (int i=0;i<hobj.Languages.length;i++){
		    if (hobj.Languages[i].equals(hobj.Language)) langNum=i;
		}
	    }else{
		longNames= new String[hobj.langNum];
		for (int i=0;i<longNames.length;i++) longNames[i]=docName;
	    }
	    if (relationExplanation == null) return;
	    longNames[langNum]=relationExplanation;
	    dataFrame.makeRelationAndShow(hobj, docName, longNames, sb.toString(), null, null, first, null);
                    ((TopPanel) env.topPanel).changePlotMode(TextilePlotOptions.GIVEN, true);

	}catch(Exception e){
	    e.printStackTrace();
	    JOptionPane.showMessageDialog(((RInteractive) rInt).parent, env.dict.get("Error in importing R object"), "Error", JOptionPane.ERROR_MESSAGE);
	}
    	finally{
	    rInt.ParseAndEval("rm(.Out)");
	    rInt.ParseAndEval("if(exists(\".tmp\")) rm(.tmp)");
	    rInt.ParseAndEval("if(exists(\"..tmp\")) rm(..tmp)");
	}
    }

}
