/*
 * Holds one variable of a data set, read from the document element named by its Id. The values are
 * parsed into double values in body, or into long values in bodyLong for time types, with per-row
 * weights and NA flags. Rows are selected through the relation's filter and weighted by its
 * frequencies. Categorical and logical values are stored as 1-based level numbers that index a
 * code table of labels per language. Mark tables (frequency per level or per distinct value) and
 * indicator data matrices are derived from body and weight, so those two arrays must be set before
 * either is requested.
 */
package TAD;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * clone() is overridden to copy the array fields one level deep.
 */
public class DataVector implements Cloneable
{
	private boolean debug=false;
	private TRAD env;
	private Utility util;
	private Relation rel;
	private String Id=null;
	/**
	 * Raw value strings from the data body, kept so that setBody can parse them after the data
	 * type is known.
	 */
	private String bodyTemp[];
	/**
	 * Filled by setBody for every non-time type; TIME and ELAPSED_TIME values go to bodyLong
	 * instead, and getBody converts them on demand.
	 */
	public double body[];
	public long[] bodyLong;
	public boolean outsideDataBody=false;
	/**
	 * Labels indexed as [language][level]; a body value k refers to code[lang][k-1], and body 0
	 * marks a missing row.
	 */
	private String code[][];
	/**
	 * Zero for NA rows, otherwise 1 or the row's frequency; many methods treat weight 0 as "skip
	 * this row".
	 */
	public double weight[]=null;
	public boolean isNA[];
	private int numOfActiveLevels=0; // Ordered Category,Categoryのとき、頻度が0でないカテゴリ数
	public boolean identified=false;
	public Color foregroundColor=Color.blue;
	private double givenLocation=0.0;
	private double[] givenScale=null;
	private boolean givenLocationAndScale=false;
	private String contrast;
	/**
	 * Start at the infinities so the first counted value replaces them; only numeric, non-NA rows
	 * with non-zero weight update them.
	 */
	private double bodyMax=Double.NEGATIVE_INFINITY;
	public int bodyMaxIndex=0;
	private double bodyMin=Double.POSITIVE_INFINITY;
	public int bodyMinIndex=0;
	private String rangeString[];
	private String longNames[],shortName=null;
	private String unit[],ufix[];
	private int numberOfMissing=0;
	private double naFreq=0.0;
	/**
	 * Active levels minus one for categories with more than one active level, otherwise 1; matches
	 * the row count of makeDataMatrix.
	 */
	private int NumberOfColumnsOfDataMatrix=1;
	/**
	 * One [min label, max label] pair per referenced range element, or empty pairs when no Range
	 * is given.
	 */
	private String ranges[][]=null;
	private String orderOfLevels[]=null;
	private MarkTable markTable=null;
	private int variableType=0;
	public static int RESPONSE=1;
	private int dataType;
	public static final int TIME=0;
	public static final int MEASUREMENT=1;
	public static final int CARDINAL=2;
	public static final int ORDINAL=3;
	public static final int ORDERED_CATEGORICAL=4;
	public static final int UNORDERED_CATEGORICAL=5;
	public static final int LOGICAL=6;
	public static final int FREQUENCY=7;
	public static final int ELAPSED_TIME=8;
	/**
	 * Position in this array must equal the matching constant, because DataType2int and
	 * getDataTypeByName convert by index.
	 */
	public static final String[] datatypes={"Time","Measurement","Cardinal","Ordinal","Ordered Mark",
			"Mark","Logical","Frequency","Elapsed Time"};
	public DateFormat dfmat;

	public DataVector(){
	}
	public DataVector(TRAD env){
		this.env=env;
		util=new Utility(env);
	}
	/**
	 * Builds a placeholder ORDINAL vector of the given length with all values and weights 0, so
	 * every row counts as missing. The long names are set to dashes for each language. util is not
	 * created on this path.
	 */
	public DataVector(int numberOfMissing,TRAD env){
		this.env=env;
		dataType=ORDINAL;
		identified=true;
		setForeground(Color.pink);
		body=new double[numberOfMissing];
		weight=new double[numberOfMissing];
		for (int i=0;i<weight.length;i++){
			weight[i]=0.0;
			body[i]=0.0;
		}
		int numberOfLanguages=env.langs.numberOfLanguages;
		longNames=new String[numberOfLanguages];
		orderOfLevels=new String[numberOfLanguages];
		for (int i=0;i<numberOfLanguages;i++){
			longNames[i]=" ------ ";
		}
		this.numberOfMissing=numberOfMissing;
	}
	
	/**
	  * A constructor
	  *@param Id
	  *@param rel
	  */
	public DataVector(String Id,Relation rel,TRAD env){
		this.Id=Id;
		this.env=env;
		util=new Utility(env);
		this.rel=rel;
		create(Id);
	}
	/**
	 * Reads the element, then picks a parse path by data type: frequency, other numeric types
	 * (units, ranges, range label), or categorical and logical (codes and mark table). Given
	 * location and scale, contrast and variable type are read last. Returning early on a missing
	 * body skips those attributes.
	 */
	private void create(String Id) {
		double frequency[]=rel.getFrequencyValues();
		boolean[] filter=rel.getFilter();
		Element dv=env.docEId.getElement(Id);
		if (dv==null){System.out.println("DataVector "+Id+" is null");}
		setShortName(dv);
		setLongName(dv);
		bodyTemp=util.getDataBody(dv);
		dataType=DataType2int(dv.getAttribute("DataType").trim());
		this.outsideDataBody=util.isOutsideDataBody();
		if (bodyTemp==null){return;}
		if (dataType==FREQUENCY){
			setBody(filter,frequency,dataType);
		}else if (isNumeric()&(dataType!=FREQUENCY)){
			setUnit(dv);
			String rangeId=dv.getAttribute("Range");//NA or a list of a numberID.
			// Each referenced range element supplies Min, falling back to Inf, and Max, falling
			// back to Sup.
			if (!(rangeId.equals(""))){
				String rangeIdA[]=Utility.getIDREFS(rangeId);
				ranges=new String[rangeIdA.length][2];
				for (int i=0;i<rangeIdA.length;i++){
					Element r=env.docEId.getElement(rangeIdA[i]);
					String min=r.getAttribute("Min");
					String uplimit=r.getAttribute("Max");
					if (!min.equals("")){
						ranges[i][0]=min;
					}else{
						ranges[i][0]=r.getAttribute("Inf");
					}
					if (!uplimit.equals("")){
						ranges[i][1]=uplimit;
					}else{
						ranges[i][1]=r.getAttribute("Sup");
					}
					// For time types the bounds are millisecond counts and are turned into labels
					// with the current unit as the format.
					if (dataType==ELAPSED_TIME){
						ranges[i][0]=getETimeLabel(Long.parseLong(ranges[i][0]));
						ranges[i][1]=getETimeLabel(Long.parseLong(ranges[i][1]));
					}
					else if (dataType==TIME){
						ranges[i][0]=getTimeLabel(Long.parseLong(ranges[i][0]));
						ranges[i][1]=getTimeLabel(Long.parseLong(ranges[i][1]));
					}
				}
			}else{
				ranges=new String[env.langs.numberOfLanguages][2];
				for (int i=0;i<env.langs.numberOfLanguages;i++){
					ranges[i][0]="";
					ranges[i][1]="";
				}
			}
			// setBody must run before makeRangeString, which reads bodyMin, bodyMax and their
			// indices.
			setBody(filter,frequency,dataType);
			rangeString=makeRangeString();
		}
		else if ((dataType==UNORDERED_CATEGORICAL)|(dataType==LOGICAL)){
			// With a code attribute the labels come from the referenced level elements; otherwise
			// they are derived from the data.
			String ordertable=util.getCodeAttribute(dv);
			if (ordertable!=""){
				setCode(ordertable);
				setBody(filter,frequency,dataType);
			}else{
			//Assume NA is outside of Code table.			
				if (dataType==LOGICAL){
					setBody(filter,frequency,dataType); 
					code=new String[1][2];
					code[0][0]="False";
					code[0][1]="True";
					for (int i=0;i<body.length;i++) {
						body[i]+=1;
					}
				}else{
					setBodyCode(dv,filter,frequency,UNORDERED_CATEGORICAL); 
				}		
			}
			// Needs rel, because the mark table reads the relation's frequencies.
			setMarkTable();
		}
		String givenLocation=dv.getAttribute("GivenLocation");
		if (!givenLocation.equals("")){
			givenLocationAndScale=true;
			setGivenLocation(Double.parseDouble(givenLocation));
		}
		// Only a present GivenScale leaves the flag as set above; without it the flag is cleared,
		// so it ends true only when both attributes exist.
		String givenScale=dv.getAttribute("GivenScale");
		if (!givenScale.equals("")){
			String[] tstrings=Utility.trimSplit(givenScale);
			double tscale[]=new double[tstrings.length];
			for (int i=0;i<tscale.length;i++){
				tscale[i]=Double.parseDouble(tstrings[i]);
			}
			setGivenScale(tscale);
		}else{
			givenLocationAndScale=false;
		}
		String contrastNumber=dv.getAttribute("Contrast");
		if (!contrastNumber.equals("")){
			setContrast(contrastNumber);
		}
		String vtype=dv.getAttribute("VariableType");
		if (!vtype.equals("")){
			setVariableType(Integer.parseInt(vtype));
		}
	}
	
	public boolean isIdentified(){
		return identified;
	}
	/**
	  *@param filterTable
	  *@param frequency
	  *@param dataType
	  */
	public int setBody(boolean[] filterTable, double[] frequency, int dataType) {
		if (bodyTemp==null){return 1;}
		boolean islong=
		((dataType==TIME)|(dataType==ELAPSED_TIME))?true:false;
		int nrow=bodyTemp.length;
		if (filterTable!=null){
			nrow=Utility.sum(filterTable);
		}
		if (islong){
			bodyLong=new long[nrow];
		}else{
			body=new double[nrow];
		}
		weight=new double[nrow];
		isNA=new boolean[nrow];
		int ind=0;
		for (int i=0;i<bodyTemp.length;i++) {
			if ((filterTable==null)||(filterTable[i])){
				if (bodyTemp[i].equals("NA")){
					isNA[ind]=true;
					if (islong){
						bodyLong[ind]=0;
					}else{
						body[ind]=0.0;		
					}
					weight[ind]=0.0;
					numberOfMissing++;
				}
				else {
					isNA[ind]=false;
					if (islong){
						// Time values written as decimals or exponents fall back to a double
						// parse, truncated toward zero.
						try{
							bodyLong[ind]=Long.parseLong(bodyTemp[i]);
						}catch(NumberFormatException e){
							double d=Double.parseDouble(bodyTemp[i]);
							bodyLong[ind]=(long)d;
						}
					}else{
						double d=Double.parseDouble(bodyTemp[i]);
						body[ind]=d;		
					}
					weight[ind]=1.0;
					// frequency is indexed by raw row i, not by the filtered index.
					if (frequency!=null){
						weight[ind]=frequency[i];
					}
					if (isNumeric()&(weight[ind]!=0)){
						double t;
						if (islong){
							t=(double)bodyLong[ind];
						}else{
							t=body[ind];
						}
						if (t < bodyMin){
								bodyMin=t;
								bodyMinIndex=ind;
						}
						if (t > bodyMax){
								bodyMax=t;
								bodyMaxIndex=ind;
						}				
					}
				}
				ind++;
			}
		}
		// Without frequencies naFreq is the missing count. With them it sums frequency times the
		// scale factor over kept rows of weight 0, which covers NA rows and rows of zero
		// frequency; for example frequencies with two decimals are scaled by 100.
		naFreq=numberOfMissing;
		if (frequency!=null){
			double cf=findScaleUp(frequency);
			naFreq=0.0;
			int ind2=0;
			for (int i=0;i<frequency.length;i++){
				if ((filterTable==null)||(filterTable[i])){
					if (weight[ind2]==0.0){
						naFreq+=frequency[i]*cf;
					}
					ind2++;
				}
			}
		}
		return 0;
	}	
	/**
	  *@param entries
	  */
	public void setCode(String entries) {
		String[] levelIds=Utility.getIDREFS(entries);
		code=new String[levelIds.length][];
		orderOfLevels=new String[levelIds.length];
		for (int i=0;i<levelIds.length;i++){
			Element l=env.docEId.getElement(levelIds[i]);
			String order=l.getAttribute("Order");
			if ((order!=null)&&(!order.equals(""))){
				dataType=ORDERED_CATEGORICAL;
				orderOfLevels[i]=l.getAttribute("Order");
			}else{
				orderOfLevels[i]="";
			}
			code[i]=env.docEId.getCode(Id,i);
		}
	}
	/**
	 * Numbers labels from 1 in order of first appearance in the raw data. Filtered-out rows still
	 * register their label, so level numbers do not depend on the filter. For example a,b,a,NA
	 * gives body 1,2,1,0 and code {a,b}.
	 */
	private void setBodyCode(Element elem,boolean[] filterTable, double[] frequency,int dataType){
		String[] temp=util.getDataBody(elem);
		if (temp==null){return;}
		this.outsideDataBody=util.isOutsideDataBody();
		int nrow=temp.length;
		if (filterTable!=null){
			nrow=Utility.sum(filterTable);
		}
		body=new double[nrow];
		weight=new double[nrow];
		isNA=new boolean[nrow];
		int numLevel=0;
		Map hash=new LinkedHashMap();
		int ind=0;
		String catName="";
		for (int i=0;i<temp.length;i++) {
			catName=temp[i];
			if ((filterTable==null)||(filterTable[i])){
				if (catName.equals("NA")){
					isNA[ind]=true;
					body[ind]=0.0;
					weight[ind]=0.0;
					numberOfMissing++;
				} else{
					isNA[ind]=false;
					if (!(hash.containsKey(catName))){
						numLevel++;
						hash.put(catName,new Integer(numLevel));
						body[ind]=numLevel;
					}else{
						Integer nm=(Integer)hash.get(catName);
						body[ind]=nm.intValue();
					}
					weight[ind]=1.0;
					if (frequency!=null){
						weight[ind]=frequency[i];
					}
				}
				ind++;
			}else{
				if (!(hash.containsKey(catName))){
					numLevel++;
					hash.put(catName,new Integer(numLevel));
				}
			}
		}
		// A single distinct label gets a second, synthetic level named "!" plus the last raw
		// label, so the code has two entries.
		if (hash.size()==1){
			hash.put("!"+catName,new Integer(2));
			numLevel++;
		}
		naFreq=numberOfMissing;
		if (frequency!=null){
			double cf=findScaleUp(frequency);
			naFreq=0.0;
			int ind2=0;
			for (int i=0;i<frequency.length;i++){
				if ((filterTable==null)||(filterTable[i])){
					if (weight[ind2]==0.0){
						naFreq+=frequency[i]*cf;
					}
					ind2++;
				}
			}
		}
		// LinkedHashMap keeps insertion order, so code[0][k-1] is the label numbered k.
		code=new String[1][numLevel];
		Set ks=hash.keySet();
		ind=0;
		for (Iterator iter=ks.iterator();iter.hasNext();){
			String key=(String)iter.next();
			code[0][ind]=key;
			ind++;
		}
	}
	public void setForeground(Color c){
		this.foregroundColor=c;
	}
	public void setRangeString(String s[]){
		rangeString=s;
	}
	public void setRangeString(){
		rangeString=makeRangeString();
	}
	public void setVariableType(int i){
		variableType=i;
	}
	public void setContrast(String s){
		contrast=s;
	}
	public void setGivenLocation(double l){
		givenLocation=l;
	}
	public void setGivenScale(double[] s){
		givenScale=s;
	}
	/**
	  *@param dv
	  */
	public void setLongName(Element dv) {
		String longNames_s = dv.getAttribute("LongName");
		String longNames_a[]=Utility.getIDREFS(longNames_s);
		longNames=new String[longNames_a.length];
		for (int i=0;i<longNames_a.length;i++){
			longNames[i]=util.trim(env.docEId.getNodeValue(longNames_a[i]));
		}
	}
	
	public void setShortName(Element dv){
		shortName=dv.getAttribute("ShortName");
		if (shortName.equals("")){
			shortName=Id;
			dv.setAttribute("ShortName",shortName);
		}
	}
	
	public void setUnit(Element dv) {
		String units_s = dv.getAttribute("Unit");
		if (units_s.equals("")) {
			return;
		}
		String units_a[]=Utility.getIDREFS(units_s);
		unit=new String[units_a.length];
		ufix=new String[units_a.length];
		for (int i=0;i<units_a.length;i++){
			Element u=env.docEId.getElement(units_a[i]);
			unit[i]=util.getValue(u);
			ufix[i]=util.getFix(u);
		}
	}
	/**
	 * Only categorical and logical vectors get a mark table here; frequency types return quietly
	 * and other numeric types print a message.
	 */
	public void setMarkTable() {
		if (dataType==FREQUENCY){return;}
		if (isNumeric()){
			System.out.println("no numerical Mark Table");
			return;
		}
		// Ordered Categorical, Categorical
		setMarkTableCategorical();
	}
	/**
	 * Counts each level over rows with positive weight and a non-zero body. (int)(body-0.99999)
	 * maps level k to slot k-1; for example 3 becomes (int)2.00001, which is 2. It then derives
	 * numOfActiveLevels and the data-matrix column count from the non-empty slots.
	 */
	private void setMarkTableCategorical() {
		if (code == null){return;}
		int nrow=body.length;
		double frequency[]=rel.getFrequency();
		double table[]=new double[code[0].length];
		double origin[]=new double[code[0].length];
		for (int i=0;i<code[0].length;i++){
			origin[i]=i+1;
		}
		double cf=findScaleUp(frequency);
		for (int i=0;i<nrow;i++){
			if ((weight[i] >0)&(body[i]>0)){
			int j=(int)(body[i]-0.99999);
			if (frequency==null)
				table[j]++;
			else table[j]+=frequency[i]*cf;
			}
		}
		numOfActiveLevels=0;
		for (int j=0;j<code[0].length;j++){
			if (table[j] > 0){numOfActiveLevels++;}
		}
		markTable=new MarkTable(origin,table);
		if (numOfActiveLevels > 1){
			NumberOfColumnsOfDataMatrix=numOfActiveLevels-1;
		}
		else NumberOfColumnsOfDataMatrix=1;
	}
	/**
	  *@return double[][]
	  */
	public double[][] makeDataMatrix() {
		double body[]=getBody();
		int nrow=body.length;
		double[][] dataMatrix=null;
		if (!isNumeric()){
			if (code == null) {return null;}
			int num=getNumOfActiveLevels();
			if (num>1){
				if (debug){System.out.println("Id="+Id+" num="+num+" n="+nrow);}
				dataMatrix= new double[num-1][nrow];
				// i starts at -1 so the first active level only advances it and produces no row.
				int i=-1;
				if (dataType==ORDERED_CATEGORICAL){
					for (int j=0;j<code[0].length;j++){
						if (getMarkTable().getFrequency()[j]>0){
							if (i>-1){
								for (int k=0;k<nrow;k++){
									// Ordered levels use cumulative indicators: the row is 1 when
									// the value is at or above the level value.
									if (weight[k]>0&&(body[k]>=getMarkTable().getValue()[j]))
										dataMatrix[i][k]=1.0;
										else dataMatrix[i][k]=0.0;
								}
							}
							i++;				
						}
					}
				}else{
					for (int j=0;j<code[0].length;j++){
						if (getMarkTable().getFrequency()[j]>0){
							if (i>-1){
								for (int k=0;k<nrow;k++){
									// Unordered levels use exact indicators; with active levels
									// 1,2,3 the rows mark level 2 and level 3.
									if ((weight[k]>0)&&(body[k]==j+1))
										dataMatrix[i][k]=1.0;
										else dataMatrix[i][k]=0.0;
								}
							}
							i++;				
						}
					}
				}}else{
					dataMatrix= new double[1][nrow];
					for (int i=0;i<nrow;i++){
					dataMatrix[0][i]=weight[i];       
                    }
                }
		}else{
			dataMatrix= new double[1][nrow];
			for (int i=0;i<nrow;i++){
				dataMatrix[0][i]=body[i]*weight[i];       
            }
		}
		return dataMatrix;
	}
	public void setDataType(int dataType){
		this.dataType=dataType;
	}
	public Color getForeground(){
		return foregroundColor;
	
	}
	public String[] getRangeString(){
		return rangeString;
	}
	public int getVariableType(){
		return variableType;
	}

	/**
	  *@return int
	  */
	public int getNumOfActiveLevels() {
		return numOfActiveLevels;
	}

	public String getContrast() {
		return contrast;
	}

	public double getGivenLocation() {
		return givenLocation;
	}

	public double[] getGivenScale() {
		return givenScale;
	}
	/**
	  *@return isNA
	  */
	public  boolean[] getIsNA() {
		return isNA;
	}
	public boolean isNA(int i){
		return isNA[i];
	}
	public double getBodyMin(){
		return bodyMin;
	}
	public int getBodyMinIndex(){
		return bodyMinIndex;
	}
	public double getBodyMax(){
		return bodyMax;
	}
	public int getBodyMaxIndex(){
		return bodyMaxIndex;
	}
	public double getNaFreq(){
		return naFreq;
	}

	/**
	  * @return body
	  */
	public double[] getBody() {
		// For time types this returns a new converted array, so writes to it never reach bodyLong.
		if (body!=null){
			return body;
		}else if (bodyLong!=null){
			double[] bodyd=new double[bodyLong.length];
			for (int i=0;i<bodyd.length;i++){
				bodyd[i]=(double)bodyLong[i];
			}
			return bodyd;
		}
		return null;
	}
	public double getBody(int i) {
		if (body!=null){
			return body[i];
		}else if (bodyLong!=null){
			return (double)bodyLong[i];
		}
		return Double.NaN;
	}
	
	public long[] getBodyLong() {
		return bodyLong;
	}
	
	public long getBodyLong(int i) {
		return bodyLong[i];
	}
	/**
	  * @return code
	  */	
	public String[] getCode() {
		return getCode(env.getLanguageNumber());
	}
	/**
	  * @return code
	  */	
	public String[] getCode(int langnumber) {
		// Falls back to the first language's labels when no row exists for the requested language.
		if (code==null){return null;}
		if ((langnumber+1)>code.length){
			return code[0];
		}
		return code[langnumber];
	}
	
	/**
	  * @return code
	  */	
	public String[][] getCodes() {
		int numberOfLanguages=env.langs.numberOfLanguages;
		if (code==null){return null;}
		if (numberOfLanguages>code.length){
			String[][] sA=new String[numberOfLanguages][];
			for (int i=0;i<numberOfLanguages;i++){
				if (i>(code.length-1)){
					sA[i]=code[0];
				}else{
					sA[i]=code[i];
				}
			}
			return sA;
		}
		return code;
	}

	/**
	 * @return int
	 */
	public int getCodeLength() {
		if (code==null){return 0;}
		return code.length;
	}
	
	/**
	 * Counts filter-true rows per level, skipping missing rows (body 0). A null filter gives all
	 * zeros. The filter is indexed like body.
	 */
	public int[] getNumOfHighlights(boolean [] filterTable){
		if (code==null){return null;}
		int [] num=new int[code[0].length];
		if (filterTable==null){return num;}
		for (int i=0;i<filterTable.length;i++){
			if (filterTable[i]&(body[i]!=0)){
				num[(int)body[i]-1]++;
			}
		}
		return num;
	}
	
	/**
	 * Fraction per level of non-missing rows that are filter-true; a level with 4 rows, 1 of them
	 * selected, gives 0.25. Empty levels give 0.
	 */
	public float[] getFractionOfHighlights(boolean [] filterTable){
		if (code==null){return null;}
		float [] frac=new float[code[0].length];
		if (filterTable==null){return frac;}
		int [] highlights=new int[code[0].length];
		int [] marginal=new int [code[0].length];
		for (int i=0;i<filterTable.length;i++){
			if (body[i]==0){continue;}
			marginal[(int)body[i]-1]++;
			if (filterTable[i])
				highlights[(int)body[i]-1]++;
		}
		for (int i=0;i<highlights.length;i++){
			if (marginal[i]==0){
				frac[i]=0.0F;
			}else{
				frac[i]=(float)highlights[i]/marginal[i];
			}
		}
		return frac;
	}
	
	/**
	  *@return the data matrix of DataVector
	  */
	public double[][] getDataMatrix() {
		return makeDataMatrix();
	}
	/**
	  * @return Mark Table
	  */	
	public MarkTable getMarkTable() {
		// Built lazily on first request and cached until removeMarkTable.
		if (markTable==null){setMarkTable();}
		return markTable;
	}
	public MarkTable getMarkTable(boolean [] filterTable) {
		if (!isNumeric()){
			return getMarkTableCategorical(filterTable);
		}
		return getMarkTableNumerical(filterTable);
	}
	/**
	  * @return markTable
	  */
	private MarkTable getMarkTableCategorical(boolean[] filterTable) {
		int nrow=body.length;
		double frequency[]=rel.getFrequency();
		double table[]=new double[code[0].length];
		double origin[]=new double[code[0].length];
		for (int i=0;i<code[0].length;i++){
			origin[i]=i+1;
		}
		double cf=findScaleUp(frequency);
		for (int i=0;i<nrow;i++){
			if ((weight[i] >0)&(body[i]>0)&filterTable[i]){
			int j=(int)(body[i]-0.99999);
			if (frequency==null)
				table[j]++;
			else table[j]+=frequency[i]*cf;
			}
		}
		return new MarkTable(origin,table);
	}
	/**
	  * @return markTable
	  */	
	private MarkTable getMarkTableNumerical(boolean[] filterTable) {
		double body[]=getBody();
		int nrow=body.length;
		double frequency[]=rel.getFrequency();
		Map frequencies=new TreeMap();
		double val;
		if (frequency==null){
			for (int i=0;i<nrow;i++){
				val=body[i];
				if ((weight[i] >0)&filterTable[i]){
					Double F=(Double)frequencies.get(val);
					if (F!=null){
						F=Double.valueOf(F.doubleValue()+1);
						frequencies.put(val,F);
					}else{
						frequencies.put(val,1.0);
					}
				}
			}
		}else{
			double cf=findScaleUp(frequency);	
			for (int i=0;i<nrow;i++){
				val=body[i];
				if ((weight[i] >0)&filterTable[i]){
					Double F=(Double)frequencies.get(val);
					if (F!=null){
						frequencies.put(val,F+frequency[i]*cf);
					}else{
						frequencies.put(val,frequency[i]*cf);
					}
				}
			}
		}
		double[] table=new double[frequencies.size()];
		double[] origin=new double[frequencies.size()];
		Set ks=frequencies.keySet();
		int ind=0;
		for (Iterator iter=ks.iterator();iter.hasNext();){
			Double key=((Double)iter.next());
			origin[ind]=key.doubleValue();
			table[ind]=((Double)frequencies.get(key)).doubleValue();
			ind++;
		}
		frequencies.clear();
		frequencies=null;
		return new MarkTable(origin,table);
	}
	/**
	  *@return int
	  */
	public int getDataType(){
		return dataType;
	}
	/**
	  *@return String
	  */
	public String getDataTypeByName(){
		return datatypes[dataType];
	}
	/**
	  *@return String
	  */
	public String getLongName() {
		// Falls back to the first name when no name exists for the current language.
		int i=env.langs.getLanguageNumber();
		if (i >= longNames.length){
			i=0;
		}
		return longNames[i];
	}
	/**
	  *@return String[]
	  */
	public String[] getLongNames() {
		return longNames;
	}
	public String getShortName(){
		return shortName;
	}
	
	/**
	  *@return int
	  */
	public int getNumberOfColumnsOfDataMatrix() {
		return NumberOfColumnsOfDataMatrix;
	}
	/**
	  *@return numberOfMissing
	  */
	public int getNumberOfMissing() {
		return numberOfMissing;
	}
	/**
	 * Counts NA rows that are also filter-true; a null filter returns the stored total.
	 */
	public int getNumberOfMissing(boolean[] filterTable) {
		if (filterTable==null){return numberOfMissing;}
		int num=0;
		for (int i=0;i<isNA.length;i++){
			if (filterTable[i]&isNA[i]){
				num++;
			}
		}
		return num;
	}
	public int getNumberOfRanges(){
		if (ranges==null){return 0;}
		return ranges.length;
	}
	public String getOrderOfLevels(int ind){
		if (ind >= orderOfLevels.length){
			ind=0;
		}
		return orderOfLevels[ind];
	}
	public String[][] getRanges(){
		return ranges;
	}
	/**
	  *@return &lt;Unit&gt;
	  */
	public String getUnit() {
		// Falls back to index 0 when no unit exists for the current language.
		String[] us=getUnits();
		int i=env.langs.getLanguageNumber();
		if (i >= us.length){
			i=0;
		}
		return us[i];
	}

	/**
	  *@return String[]
	  */
	public String[] getUnits() {
		// Without units, returns one empty string per language, so callers always get a usable
		// array.
		if (unit==null){
			int numberOfLanguages=env.langs.numberOfLanguages;
			String[] s=new String[numberOfLanguages];
			for (int i=0;i<numberOfLanguages;i++){
				s[i]="";
			}
			return s;
		}else{
			String[] s=new String[unit.length];
			for (int i=0;i<unit.length;i++){
				s[i]=util.trim(unit[i]);
			}
			return s;
		}
	}
	public String getUfix() {
		if (ufix==null){
			return null;
		}
		int i=env.langs.getLanguageNumber();
		if (i >= ufix.length){
			i=0;
		}
		return ufix[i];
	}
	public String[] getUfixs() {
		return ufix;
	}
	public double[] getWeight(){
		return weight;
	}
	/**
	 * 1.0 when weights were never set, so every row counts equally.
	 */
	public double getWeight(int i){
		if (weight==null){
			return 1.0;
		}
		return weight[i];
	}
	public String getId(){
		return Id;
	}
	/** 
	 *@param frequency
	 */
	private double findScaleUp(double[] frequency) {
		double scaleUp=1;
		double digit=ScaleUp2Int(frequency);
		if (digit!=0){
			scaleUp=Math.pow(10.0,digit);
		}
		return scaleUp;
	}
	// Largest number of decimal digits among the frequencies, at most 6
	private int ScaleUp2Int(double[] frequency) {
		if (frequency==null) return 0;
		int digit=0;
		int max=0;
		for (int i=0;i<frequency.length;i++){
			String freq=String.valueOf(frequency[i]);
			digit=0;
			// Whole numbers such as "3.0" count as zero decimals.
			if (!freq.matches("^.*\\.0+$")){
				digit=freq.substring(freq.indexOf(".")+1).length();
			}
			if (digit > max) max=digit;
		}
		return Math.min(max,6);
	}
	public void removeAll() {
		removeMarkTable();
		body=null;
		weight=null;
		code=null;
	}
	public void removeMarkTable(){
		if (markTable==null) return;
		markTable.remove();
		markTable=null;
	}
	/**
	 * 
	 * @param i
	 */
	public DataVector repeat(int i){
		double[] b2=new double[i*body.length];
		double[] w2=new double[i*body.length];
		for (int j=0;j<body.length;j++){
			for(int k=0;k<i;k++){
				b2[k*body.length+j]=body[j];
				w2[k*body.length+j]=weight[j];
			}
		}
		body=b2;
		weight=w2;
		return this;
	}
	
	/**
	 * True for any time type, and for categories whose row count equals their level count, where
	 * every row can carry its own level.
	 */
	public boolean isID(){
		if (dataType==UNORDERED_CATEGORICAL|dataType==ORDERED_CATEGORICAL){
			if (getBody().length==code[0].length) 
				return true;
		}else if (dataType==ELAPSED_TIME| dataType==TIME){
				return true;		
		}
		return false;
	}
	/**
	 * Only a categorical vector turning into ordered categorical changes anything. Its mark-table
	 * values are sorted, become labels such as "1.0", and each row with positive weight is
	 * renumbered to its position found by Utility.match plus one. Any other request only rebuilds
	 * the mark table.
	 */
	public void changeDataType(int newDataType) {
		if (newDataType==ORDERED_CATEGORICAL){
			if (!isNumeric()){
				code=new String[1][getMarkTable().getValue().length];
				orderOfLevels=new String[1];
				orderOfLevels[0]="ascending";
				dataType=ORDERED_CATEGORICAL;
				double origin[]=getMarkTable().getValue();
				double origin2[]=new double[origin.length];
				for (int i=0;i < origin2.length;i++){
					origin2[i]=origin[i];
				}
				Arrays.sort(origin2);
				for (int i=0;i<origin2.length;i++){
					code[0][i]=Double.toString(origin2[i]);
				}
				for (int i=0;i<body.length;i++){
					if (weight[i] > 0.0){
						body[i]=Utility.match(body[i],origin2)+1;
					}
				}
				ranges=null;
			}
		}
		setMarkTable();
	}

	@Override
	public DataVector clone() {
		DataVector clone=new DataVector(env);
		try {
			if (this.body!=null)clone.body=(double[])this.body.clone();
			if (this.bodyLong!=null)clone.bodyLong=(long[])this.bodyLong.clone();
			if (this.isNA!=null)clone.isNA=(boolean[])this.isNA.clone();
			clone.Id=this.Id;
			clone.rel=this.rel;
			clone.numOfActiveLevels=this.numOfActiveLevels;
			clone.NumberOfColumnsOfDataMatrix=this.NumberOfColumnsOfDataMatrix;
			clone.bodyMin=this.bodyMin;
			clone.bodyMinIndex=this.bodyMinIndex;
			clone.bodyMax=this.bodyMax;
			clone.bodyMaxIndex=this.bodyMaxIndex;
			clone.numberOfMissing=this.numberOfMissing;
			if (this.markTable!=null)clone.markTable=this.markTable.clone();
			clone.dataType=this.dataType;
			if (this.longNames!=null)clone.longNames=(String[])this.longNames.clone();
			if (this.unit!=null)clone.unit=(String[])this.unit.clone();
			if (this.ufix!=null)clone.ufix=(String[])this.ufix.clone();
			if (this.code!=null)clone.code=(String[][])this.code.clone();
			if (this.ranges!=null)clone.ranges=(String [][])this. ranges.clone();
			if (this.orderOfLevels!=null)
				clone.orderOfLevels=(String[])this.orderOfLevels.clone();
			if (this.weight!=null)clone.weight=(double[])this.weight.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clone;
	}
	public void updateNamesAndUnit(){
		updateNamesAndUnit(Id);
	}
	/**
	 * Re-reads names, and units for non-frequency numeric types, from the element for this Id;
	 * setShortName writes the Id back to the element when ShortName is empty.
	 */
	public void updateNamesAndUnit(String oldId){
		if (debug){System.out.println("updateNamesAndUnit");}
		this.Id=oldId;
		Element dv=env.docEId.getElement(this.Id);
		this.setShortName(dv);
		this.setLongName(dv);
		if (this.isNumeric()&(dataType!=FREQUENCY)){
			this.setUnit(dv);
		}
	}
	/**
	 * Min and max only widen: overwriting the extreme value with a smaller one leaves bodyMax
	 * unchanged.
	 */
	public void setBody(int i,double v){
		body[i]=v;
		if (v > bodyMax){
			bodyMax=v;
			bodyMaxIndex=i;
		}
		if (v < bodyMin){
			bodyMin=v;
			bodyMinIndex=i;
		}
	}
	public void setWeight(int i,double v){
		weight[i]=v;
	}
	/**
	 * Measurement bounds with magnitude between 0.0001 and 100000, or exactly 0, use plain number
	 * format; others use "0.##E0", so 250000 gives "2.5E5". Time types format bodyLong at the min
	 * and max indices. Other types truncate to int first.
	 */
	public String[] makeRangeString(){
		String[] rs=new String[2];
    	DecimalFormat df=new DecimalFormat("0.##E0");
    	NumberFormat nf=NumberFormat.getInstance(); 
    	NumberFormat nfi=NumberFormat.getIntegerInstance();
    	if (dataType==MEASUREMENT){
    		double temp=bodyMin;
    		if (temp<0){temp=-temp;}
    		if (((temp>0.0001)&(temp<100000))|(temp==0)){
    			rs[0]=nf.format(bodyMin);
    		}else{
    			rs[0]=df.format(bodyMin);
    		}
    		temp=bodyMax;
    		if (temp<0){temp=-temp;}
    		
    		if (((temp>0.0001)&(temp<100000))|(temp==0)){
    			rs[1]=nf.format(bodyMax);
    		}else{
    			rs[1]=df.format(bodyMax);
    		}
    	}else if (dataType==ELAPSED_TIME){    		
        	rs[0]=getETimeLabel(getBodyLong(bodyMinIndex));
        	rs[1]=getETimeLabel(getBodyLong(bodyMaxIndex));
    	}else if (dataType==TIME){    		
        	rs[0]=getTimeLabel(getBodyLong(bodyMinIndex));
        	rs[1]=getTimeLabel(getBodyLong(bodyMaxIndex));
    	}else{
    		int temp=(int)bodyMin;
    		if (temp<100000){
    			rs[0]=nfi.format(temp);
    		}else{
    			rs[0]=df.format(temp);
    		}
    		temp=(int)bodyMax;
    		if (temp<100000){
    			rs[1]=nfi.format(temp);
    		}else{
    			rs[1]=df.format(temp);
    		}
    	}
    	
	return rs;
	}

    /**
     * The current language's unit string serves as the time format.
     */
    public String getTimeLabel(long millis){
    	return env.timeUtil.getTimeLabel(millis, getUnit());
    }
    public String getETimeLabel(long millis){
    	String format=getUnit();
    	return env.timeUtil.formatElapsedTime(millis, format);
    }

	/**
	 * Returns the position of the name in datatypes; for example "Mark" gives 5,
	 * UNORDERED_CATEGORICAL.
	 */
	public static int DataType2int(String dataTypeName){
		return Utility.matchIndex(dataTypeName,datatypes);
	}
	public boolean isNumeric(){	
		return isNumeric(dataType);
	}
	/**
	 * Every type except logical and the two categorical types counts as numeric, including TIME,
	 * ELAPSED_TIME and FREQUENCY.
	 */
	public static boolean isNumeric(int dataType){
		return (dataType==DataVector.LOGICAL | dataType==DataVector.UNORDERED_CATEGORICAL |
				dataType==DataVector.ORDERED_CATEGORICAL)?false:true;
	}
	public static boolean isNumeric(String dataTypeName){
		return isNumeric(DataType2int(dataTypeName));
	}
	
	public boolean isGivenLocationAndScale(){
		return givenLocationAndScale;
	}
}
