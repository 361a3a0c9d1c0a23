/*
 * Suggests the data types a column may be converted to. get returns an ordered list of type names
 * led by the declared type, or null for an unknown type. Measurement and Frequency columns are
 * judged by their data values, and Mark and Ordered Mark columns by their category labels, both
 * through the code from canbeNumber. The last code and the time and unit flags stay in fields
 * after each call.
 */
package TAD;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

class PossibleDataTypes {

		TRAD env;
		Utility util;
		/**
		 * Last canbeNumber code: 2 positive integers, 1 non-negative integers with a zero, 0
		 * integers with a negative, -1 fractions with no negative, -2 fractions with a negative,
		 * -3 not numeric, -4 date and time, -5 date only, -7 time only, -6 only NA.
		 */
		int nType;
		boolean withUnit = false;
		boolean timeFormat = false;
        /**
         * NA markers in UTF form; repeated markers collapse in the set.
         */
        private Set<String> naSet = new HashSet<String>();
		
		PossibleDataTypes(TRAD env) {
			this.env=env;
			this.util=env.util;
			setNAstrings(env.DefaultNAStrings);
		}
		String[] resultTime=new String[]{"Time","Measurement","Ordered Mark"};
		String[] resultETime=new String[]{"Elapsed Time","Measurement","Ordered Mark"};
		String[] result00=new String[]{"Measurement","Cardinal","Time","Elapsed Time","Frequency","Mark","Ordered Mark","Logical"};
		String[] result000=new String[]{"Measurement","Cardinal","Ordinal","Time","Elapsed Time","Frequency","Mark","Ordered Mark","Logical"};
		String[] result001=new String[]{"Measurement","Time","Elapsed Time","Mark","Ordered Mark"};
		String[] result01=new String[]{"Measurement","Frequency","Mark","Ordered Mark"};
		String[] result02=new String[]{"Measurement","Mark","Ordered Mark"};
		String[] result04=new String[]{"Measurement","Elapsed Time","Mark","Ordered Mark"};
		String[] result03=new String[]{"Measurement","Cardinal","Time","Elapsed Time","Mark","Ordered Mark","Logical"}; // only NA values
		String[] result1=new String[]{"Ordinal","Ordered Mark","Measurement"};
		String[] result2=new String[]{"Cardinal", "Measurement","Frequency","Ordered Mark"};
		String[] result3=new String[]{"Frequency","Measurement"};
		String[] result30=new String[]{"Frequency","Measurement","Cardinal"};
		String[] result402=new String[]{"Mark","Ordered Mark","Measurement","Logical"};
		String[] result403=new String[]{"Mark","Ordered Mark","Measurement","Cardinal","Ordinal","Elapsed Time"};	
		String[] result404=new String[]{"Mark","Ordered Mark","Measurement","Cardinal","Elapsed Time"};	
		String[] result400=new String[]{"Mark","Ordered Mark","Measurement","Elapsed Time"};
		String[] result44=new String[]{"Mark","Logical","Ordered Mark"};
		String[] result43=new String[]{"Mark","Ordered Mark"};
		String[] result42=new String[]{"Mark","Ordered Mark","Time","Elapsed Time"};
		String[] result41=new String[]{"Mark","Ordered Mark","Time"};
		String[] result46=new String[]{"Mark","Ordered Mark","Elapsed Time"};
		String[] result45=new String[]{"Mark","Orderd Mark","Measurement","Cardinal","Ordinal","Time","Elapsed Time","Ordered Mark","Logical"};
		String[] result502=new String[]{"Ordered Mark","Mark","Measurement","Logical"};
		String[] result503=new String[]{"Ordered Mark","Mark","Measurement","Cardinal","Ordinal"};
		String[] result504=new String[]{"Ordered Mark","Mark","Measurement","Cardinal"};
		String[] result500=new String[]{"Ordered Mark","Mark","Measurement"};
		String[] result54=new String[]{"Ordered Mark","Logical","Mark"};
		String[] result53=new String[]{"Ordered Mark","Mark"};
		String[] result52=new String[]{"Ordered Mark","Time","Elapsed Time","Mark"};
		String[] result51=new String[]{"Ordered Mark","Time","Mark"};
		String[] result56=new String[]{"Ordered Mark","Mark","Elapsed Time"};
		String[] result55=new String[]{"Ordered Mark","Measurement","Cardinal","Ordinal","Time","Elapsed Time","Mark","Logical"};
		String[] result6=new String[]{"Logical","Measurement","Mark","Ordered Mark"};
		void setNAstrings(String[] naStrings){
			for(int i=0;i<naStrings.length;i++){
				String naString=naStrings[i];
				String utfNaString=util.utfString(naString);
				naSet.add(utfNaString);
			}
		}
		private boolean isNA(String str){ // utf string of the data is required.
			return naSet.contains(str);
		}
		/**
		 * Keeps only candidates whose numeric status, by DataVector.isNumeric, matches the
		 * declared type's, in their original order.
		 */
		String[] get(String dataType,Element detailElem,boolean showOnlyNumericName){
			if(! showOnlyNumericName){
				return get(dataType,detailElem);
			}
			String[] ret0=get(dataType,detailElem);
			boolean[] tf=new boolean[ret0.length];
			for(int i=0;i<tf.length;i++){
				tf[i]=DataVector.isNumeric(ret0[i]);
			}
			ArrayList<String> list=new ArrayList<String>();
			if(DataVector.isNumeric(dataType)){
				for(int i=0;i<ret0.length;i++){
					if(tf[i]){
						list.add(ret0[i]);
					}
				}
			}
			else{
				for(int i=0;i<ret0.length;i++){
					if(! tf[i]){
						list.add(ret0[i]);
					}
				}
			}
			String[] value=new String[list.size()];
			list.toArray(value);
			return value;
		}
		String[] get(String dataType,Element detailElem){
			// Category labels stay an empty array when no code id is found for the current
			// language.
			String[] cats=new String[]{};
			String cname=util.getCid(detailElem,env.getLanguageNumber());
			if(cname!=null){
				 String fulln=env.docEId.getNodeValue(cname);
				 cats=util.getDoubleQuotedCell(fulln);
			}
			String[] obj=util.getDataBody(detailElem);
			if(dataType.equals("Elapsed Time")){
				return resultETime;
			}
			if(dataType.equals("Time")){
				return resultTime;
			}
			// Values 3, 0 and 7 give code 1, so Cardinal is offered, while 3 and 7 alone give code
			// 2, which adds Ordinal; codes -2 to -5 fall to the shortest list.
			if(dataType.equals("Measurement")){
				nType=canbeNumber(obj);
				if(nType==2){
					return result000;
				}
				if(nType==1){
					return result00;
				}
				if(nType==0){
					return result001;
				}
				if(nType==-1){
					return result01;
				}
				if(nType==-6){
					return result03;
				}
				if(nType==-7){
					return result04;
				}
				return result02;
			}
			if(dataType.equals("Ordinal")){
				return result1;
			}
			if(dataType.equals("Cardinal")){
				return result2;
			}
			if(dataType.equals("Frequency")){
				nType=canbeNumber(obj);
				// Only integer counts with no negative, codes 1 and 2, add Cardinal.
				if(nType>=1){
					return result30;
				}
				return result3;
			}
			if(dataType.equals("Mark")){
				if(util.isEmptyCode(cats)){
					return result45;
				}
				nType=canbeNumber(cats);
				if(nType==2){
					return result403;
				}
				if(nType==1){
					return result404;
				}
				// With 2 and 1 handled above, this takes codes 0, -1 and -2, numeric labels with a
				// negative or a fraction.
				if(nType> -3){
					if(canbeLogical(cats)){
						return result402;
					}
					else{
						return result400;
					}
				}
				if(nType== -3){
					if(canbeLogical(cats)){
						return result44;
					}
					return result43;
				}
				if(nType== -4){
					return result42;
				}
				if(nType== -5){
					return result41;
				}
				if(nType== -7){
					return result46;
				}
				if(nType== -6){
					return result45;
				}
			}
			if(dataType.equals("Ordered Mark")){
				if(util.isEmptyCode(cats)){
					return result55;
				}
				nType=canbeNumber(cats);
				if(nType==2){
					return result503;
				}
				if(nType==1){
					return result504;
				}
				if(nType>-3){
					if(canbeLogical(cats)){
						return result502;
					}
					return result500;
				}
				if(nType==-3){
					if(canbeLogical(cats)){
						return result54;
					}
					return result53;
				}
				if(nType== -4){
					return result52;
				}
				if(nType== -5){
					return result51;
				}
				if(nType== -7){
					return result56;
				}
				if(nType== -6){
					return result55;
				}
			}
			if(dataType.equals("Logical")){
				return result6;
			}
			return null;
		}
		/**
		 * NA entries are skipped by comparing the trimmed string with the literal NA, not with
		 * naSet. Each other value is tried as a time while all earlier ones were, then stripped of
		 * a unit while all earlier ones had one, then parsed. A parse failure, a differing time
		 * layout or a unit-checker index equal to the string length returns -3 at once.
		 */
		int canbeNumber(String[] val){
			boolean allPositive=true;
			boolean allInteger=true;
			boolean zero=false;
			// Integer tolerance: 2.0000000000001 counts as an integer, 2.5 does not.
			double Esm=1.0E-10;
			boolean noZero=true;
			// Both flags are cleared by the first value that fails their check, and later values
			// skip that check.
			timeFormat=true;
			withUnit=true;
			NumericWithUnit num=new NumericWithUnit(env);
			TimeUtility tutil=new TimeUtility(env);
			ArrayList config=null;
			ArrayList config0=null;
			try{
				for(int i=0;i<val.length;i++){
					String d1=util.trim(val[i]);
					if(d1.equals("NA")){
						continue;
					}
					noZero=false;
					if(timeFormat==true){
						timeFormat=tutil.isTimeFormat(d1);
						if(timeFormat==true){
							config0=tutil.getConfig();
							if(config!=null){
								if(! tutil.identical(config,config0)){
									return -3;
								}
							}
							// The first time value fixes the layout every later one must match.
							config=config0;
							continue;
						}
					}
					if(withUnit==true){
						withUnit=num.check(d1);
						if(num.index()==d1.length()){
							return -3;
						}
						d1=num.getNumeric();
					}
					double dn=Double.parseDouble(d1);
					// Truncation keeps the sign, so -1.5 leaves -0.5 and trips the lower bound.
					double dn2=dn-(long)dn;
					if(dn2 > Esm | dn2 < -Esm){
						allInteger=false;
					}
					if(dn < 0.0){
						allPositive=false;
					}
					if(dn==0.0){
						zero=true;
					}
				}
			}catch(NumberFormatException nfe) {
				return -3;
			}
			// noZero stays true only for an empty array or one holding only NA.
			if(noZero){
				return -6;
			}
			// Reached only when every non-NA value was a time in one layout; its separator list
			// decides between date and time, date only and time only.
			if(timeFormat){
				ArrayList<Character> sepw=(ArrayList)config.get(2);
				// If sepw contains - or / or blank then Date else Time.
				if(sepw.contains('-')|sepw.contains('/')|sepw.contains(' ')|
				   sepw.contains('年')|sepw.contains('月')|sepw.contains('日')){
					if(sepw.contains(':')|sepw.contains('.')|
					   sepw.contains('°')|sepw.contains('\'')|sepw.contains('"')|
					   sepw.contains('時')|sepw.contains('分')|sepw.contains('秒')
					   ){
						return -4; // datetime unspec
					}
					return -5; // Date only
				}
				return -7;
			}
			if(allInteger){
				if(allPositive){
					if(zero){
						return 1;
					}
					return 2;
				}
				return 0;
			}
			if(allPositive){
				return -1;
			}
			return -2;
		}
		/**
		 * Any label list of exactly two entries may be Logical, whatever the labels are.
		 */
		boolean canbeLogical(String[] distinctCellContent){
			if(distinctCellContent.length==2){
				return true;
			}
		    return false;
		}

	}
