/*
 * Loads and saves a table's metadata, kept in R as a list named after the object with a dot in
 * front, either at top level or under a parent expression. get fills the array fields from that
 * list and falls back to defaults where entries are missing. It returns the same instance, so
 * calls can be chained. put builds a fresh list from the arrays passed in plus language, long-name
 * and explanation data from the TRAD environment, then assigns it back. Per-variable entries
 * (LongNames, Codes, Units, Ufixs) are keyed by short name, so the ShortNames order fixes the row
 * order of those arrays.
 */
package R;

import TAD.DataVector;
import TAD.TRAD;
import TAD.Utility;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

/**
 * Reads and writes the metadata of a table (languages, names, data types, codes, units)
 * as a hidden R list object whose name starts with a dot.
 */
class HiddenObject{
    RList list=null;
    /**
     * langNum is the number of stored languages; langIndex is Language's position in Languages and
     * is updated only when the list stores a Languages entry.
     */
    int  langNum=1, langIndex=0;
    String[] Languages=null;  
    String   Language=null;  
    String[] LongName=null;
    String[] Explanation=null;
    String[] TargetObject=null;
    String[] ShortNames = null;
    String[][] LongNames=null;
    String[] DataTypes = null;
    /**
     * Indexed [variable][language][code]; a variable's row stays null when it has no stored codes
     * or when any language's code vector is empty.
     */
    String[][][] Codes = null;
    String[][] Units = null;
    String[][] Ufixs = null;
    REnv rEnv;
    TRAD env;
    Utility util;

    HiddenObject(TRAD env, REnv rEnv){
	this.env=env;
	this.rEnv=rEnv;
	this.util=env.util;
	// Holds the base language until get reads a stored one.
	Language=env.langs.BaseLanguage;
    }
    
    public HiddenObject get(String objectName, String parentObjectName){
	try{
	    // Starts from the names attribute of the R object itself; a stored ShortNames entry
	    // replaces it below. Any exception in this block is caught at the end, so get then returns
	    // the instance with only the fields filled so far.
	    ShortNames = rEnv.ParseAndEval(parentObjectName+objectName).getAttribute("names").asStrings();
	    boolean first;
	    String call;
	    // Concatenation decides the R expressions: with parent "p$" and name "df", the data is
	    // read from "p$df" and the metadata from "p$.df"; with no parent, exists(".df") is tested
	    // instead.
	    if (parentObjectName.equals("")){	    
		call = "exists(\""+"."+objectName+"\")";
		int  ret=rEnv.ParseAndEval(call).asInteger();
		first = ret>0;
	    }else{
		call = parentObjectName+"."+objectName;
		first = !rEnv.ParseAndEval(call).isNull();
	    }

	    if (first){		
		list=rEnv.ParseAndEval(parentObjectName+"."+objectName).asList();
	    }
	    if (first & list!=null){
		REXP lang = list.at("Language");
		if (lang!=null) Language = lang.asStrings()[0];
		REXP langs = list.at("Languages");
		if (langs !=null){
		    Languages = langs.asStrings();
		    langIndex = util.matchIndex(Language, Languages);
		}else{
		    // With no stored Languages only the base language is assumed, so langNum becomes 1.
		    Languages=new String[1];
		    Languages[0]=env.langs.BaseLanguage;
		}
		langNum=Languages.length;
		REXP rexp=list.at("LongName");
		if (rexp!=null)
		    LongName=rexp.asStrings();
		rexp=list.at("TargetObject");
		if (rexp!=null){
		    TargetObject=rexp.asStrings();
		}else{
		    String empty="Target?";
		    TargetObject=new String[langNum];
		    for (int i=0;i<TargetObject.length;i++)
			TargetObject[i]=empty;
		}
		rexp=list.at("Explanation");
		// An Explanation entry that is present but empty leaves the field untouched rather than
		// filling defaults.
		if (rexp!=null){ 
		    if (rexp.asStrings().length!=0)
			Explanation=rexp.asStrings();
		}else{
		    String empty="\"R object imported\"";
		    Explanation=new String[langNum];
		    for (int i=0;i<Explanation.length;i++)
			Explanation[i]=empty;
		}
		REXP snames=list.at("ShortNames");
		if (snames!=null){
		    ShortNames=snames.asStrings();
		}
		// The count of short names fixes the first dimension of every per-variable array built
		// below.
		int datatypeNo=ShortNames.length;
		rexp=list.at("DataTypes");
		if (rexp!=null)
		    DataTypes=rexp.asStrings();
		LongNames=new String[datatypeNo][];
		rexp=list.at("LongNames");
		if (rexp!=null){
		    RList dvLongNames=rexp.asList();
		    for (int i=0;i<datatypeNo;i++){
			LongNames[i]=dvLongNames.at(ShortNames[i]).asStrings();
		    }
		}
		rexp=list.at("Codes");
		if (rexp==null){
		    Codes=null;
		}else{
		    Codes=new String[datatypeNo][langNum][];
		    RList dvCodes=rexp.asList();
		    for (int i=0;i<datatypeNo;i++){
			if (dvCodes.at(ShortNames[i])!=null){
			    RList dvCodes1=dvCodes.at(ShortNames[i]).asList();
			    boolean failure=false;
			    // Code vectors are read by position k, not by language name, so their stored order
			    // must match Languages.
			    for (int k=0;k<langNum;k++){
				if (dvCodes1.at(k).asStrings().length==0)
				    failure=true;
			    }
			    if (failure){
				Codes[i]=null;
			    }else{
				for (int k=0;k<langNum;k++)
				    Codes[i][k]=dvCodes1.at(k).asStrings();
			    }
			}
		    }
		}
		// Units and Ufixs keep one null row per variable when the list has no such entry.
		Units=new String[datatypeNo][];
		rexp=list.at("Units");		
		if (rexp!=null){
		    RList dvUnits=rexp.asList();
		    for (int i=0;i<datatypeNo;i++)
			Units[i]=dvUnits.at(ShortNames[i]).asStrings();
		}
		Ufixs=new String[datatypeNo][];
		rexp=list.at("Ufixs");		
		if (rexp!=null){
		    RList dvUfixs=rexp.asList();
		    for (int i=0;i<datatypeNo;i++)
			Ufixs[i]=dvUfixs.at(ShortNames[i]).asStrings();
		}
	    }
	}catch(Exception e){ e.printStackTrace(); }
	
	return this;
    }

    /**
     * The per-variable loops index ShortNames by position, so it must be at least as long as
     * LongNames, Units, Ufixs and dv. Codes are keyed by the first numberOfLanguages language
     * names, and a variable is added only when its vector has codes. The list replaces any earlier
     * object named "."+varName.
     */
    public void put(String varName, String[] ShortNames,String[][] LongNames,
		    String[] DataTypes,String[][] Units,
		    String[][] Ufixs,DataVector[] dv){
	RList robj=new RList();
	robj.put("Language", new REXPString(env.langs.getLanguageName()));
	robj.put("Languages", new REXPString(env.langs.getLanguages()));
	robj.put("LongName",new REXPString(env.getLongNames()));	
	robj.put("TargetObject",new REXPString(env.getTargetObjects()));	
	if (env.util.getDataTableExplanations()!=null)
	    robj.put("Explanation",new REXPString(env.util.getDataTableExplanations()));
	robj.put("ShortNames",new REXPString(ShortNames));
	robj.put("DataTypes",new REXPString(DataTypes));

	RList Codes=new RList();
	for (int i=0;i<dv.length;i++){
	    String[][] dvCodes=dv[i].getCodes();
	    if (dvCodes!=null){
		RList codes=new RList();
		for (int k=0;k<env.langs.numberOfLanguages;k++){
		    codes.put(env.getLanguages()[k], new REXPString(dvCodes[k]));
		}
		Codes.put(ShortNames[i],new REXPList(codes));
	    }
	}
	robj.put("Codes",new REXPList(Codes));
	
	RList dvLongNames=new RList();
	for (int i=0;i<LongNames.length;i++)
	    dvLongNames.put(ShortNames[i],new REXPString(LongNames[i]));
	robj.put("LongNames",new REXPList(dvLongNames));
	
	RList uRList = new RList();
	for (int i=0;i<Units.length;i++)
	    uRList.put(ShortNames[i],new REXPString(Units[i]));
	robj.put("Units",new REXPList(uRList));
	
	RList uRList2 = new RList();
	for (int i=0;i<Ufixs.length;i++)
	    uRList2.put(ShortNames[i],new REXPString(Ufixs[i]));
	robj.put("Ufixs",new REXPList(uRList2));
	REXPList robjREXP=new REXPList(robj);
	rEnv.Assign("."+varName,robjREXP);
    }
}
