/*
 * Builds an XML DOM tree from a table of string cells, with a "DandD" root holding Title,
 * BackGround, Data, DataBody and Appendix sections. createNewDoc calls createDoc to make the empty
 * tree and then addToDoc, which runs four steps in order: reflectSettings nulls out annotation,
 * excluded, blank and duplicate rows and counts records per block; setDataType classifies each
 * column (or each row when transposed); setDataBody emits one DataVector per column; addRelation
 * then records them in a Relation. The steps pass results through instance fields such as maxCols,
 * maxTrimmed, Nrecords, Comment, datatype, ColLabel, bodyString and codeString, so their order
 * matters. Names, codes, titles and texts are stored as Appendix elements and referenced by Id
 * attributes registered through env.docEId.
 */
package TAD;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//######################################################################################
/**
 * 表データからXMLツリーを作成する。
 */
//######################################################################################
public class DocumentData {
	/**
	 * When true, setDataBody and createMarkDV print trace lines to standard output.
	 */
	private boolean debug = false;

	/**
	 * Shared context that supplies util, the parent frame, the message dictionary, the id registry
	 * docEId, the Union flag, sheet names, NumLevelsPref and dialog options.
	 */
	private TRAD env;
	private Utility	 util; // 各種ユーティリティ
	
	/**
	 * Filled by documentBuilder and read by setRoot, so documentBuilder must run before setRoot.
	 */
	private DocumentBuilder builder	= null;	// DocumentBuilder
	
	/**
	 * Assigned at the start of addToDoc; reflectSettings and processBody read lineType through it,
	 * so they depend on addToDoc having set it.
	 */
	InputSpecification iSpec;
	InputSpecification2 inputSpec2;
		/**
		 * The tree being built; addToDoc replaces it when the caller passes a non-null document.
		 */
		public	Document 		doc	= null; // ドキュメント

	/**
	 * root is taken from the document element in setBasalElements, and the five section elements
	 * below are created there and appended under it in the order shown.
	 */
	private Element root			= null; // ルート要素
	private Element Title		= null; // Title要素
	private Element BackGround	= null; // BackGround要素
	private Element Data		= null; // Data要素
	private Element DataBody	= null; // DataBody要素
	private Element Appendix	= null; // Appendix要素

	private JDialog msg = null;

	/**
	 * Strings that count as missing values, added by setNAstrings after util.utfString; isNA
	 * matches them exactly, so a value with extra spaces is a different string.
	 */
	private Set<String> naSet = new HashSet<String>();

	/**
	 * Text written into the Relation's target object Name element.
	 */
	private String TargetObject = "Target Object";
	/**
	 * Filled by processBody from annotation rows (cells joined by commas, rows by "<br>"), then
	 * prefixed in addToDoc with the header text.
	 */
	private String explanation	= null;

	/**
	 * One array of annotation cells per block, filled only when blocks are combined;
	 * reflectSettings replaces empty entries with a sheet name or "BlockN", and setDataBody may
	 * split the single cell on "*".
	 */
	private String[][] Comment;
	/**
	 * Record count per block, set by processBody; in transposed mode each entry is instead the
	 * number of columns that are neither label nor neglected.
	 */
	private int[] Nrecords;
	/**
	 * Ids of every data vector in output order: the Extra leading vectors first, then one per
	 * column; handed to input2.
	 */
	private String[] dvids;
	private String[] ids;
	/**
	 * Space-separated id lists: IDvec takes coded vectors whose level count equals the record
	 * count, AuxVec takes those with more levels than env.NumLevelsPref.
	 */
	private String IDvec = "", AuxVec = ""; // Aux. to keep irrelevant DV
	/**
	 * Extra is the number of leading vectors built from block annotations or transposed label
	 * rows; Extra0 starts equal and drops by one for each of them moved into IDvec.
	 */
	private int Extra = 0, Extra0 = 0;
	/**
	 * Scratch outputs: createMarkDV leaves codes in both, createBaseDvs leaves measurement text in
	 * bodyString, and createDV or createCode read them straight after.
	 */
	private	String	codeString  = "";
	private	String	bodyString  = "";

	private int maxCols = 0; // NOt Trimmed
	private int maxTrimmed = 0; // Column数 without End Blanks

	private int langNo;
	private String prev="";
	private int prevState = 0;
	/**
	 * Set in setDataBody; createBaseDvs loops over columnNumber + tOffset so that, when
	 * transposed, null rows in the range are counted and skipped.
	 */
	int tOffset = 0;
	int columnNumber = 0;
	/**
	 * One label per output vector; an empty string means the default "V" name is used, and
	 * multi-row labels have the form "/a/b/".
	 */
	private ArrayList ColLabel = null;
	/**
	 * One type name per column, or per non-null row when transposed, written by setDataType and
	 * read by position in createBaseDvs.
	 */
	private ArrayList<String> datatype = new ArrayList<String>();
	/**
	 * From util.makeColumnLabel; code treats entry 0 as the first label row (1-based, 0 for none)
	 * and entry 1 as the last, inclusive.
	 */
	private int[] columnLabel;
	/**
	 * Per-column flags used in transposed mode: tLabel columns supply labels and tNeglect columns
	 * are ignored, and neither is read as a value.
	 */
	private boolean[] tLabel;
	private boolean[] tNeglect;
	/**
	 * Written into measurement vectors in place of an empty cell.
	 */
	String NumBlank;
	boolean neglectBlankLines;
	/**
	 * Prints a double with no grouping and at most 19 fractional digits, dropping trailing zeros,
	 * so 1.0 and 1 both format as "1" and share one code.
	 */
	private DecimalFormat df2 = new DecimalFormat("0.###################");
	/**
	 * A fresh instance is made for each column or row scanned in setDataType so its check results
	 * belong to that one column; createBaseDvs uses it to split values into number and unit.
	 */
	private NumericWithUnit numericWithUnit;

	/**
	 * Copied from iSpec in addToDoc and passed on to input2.
	 */
	boolean confirm = false;

//	========================================================================
	public DocumentData(TRAD env) {
//	========================================================================
		this.env = env;
		// IDvec and AuxVec start empty so the emptiness test in addToDoc only sees vectors added
		// later.
		util = env.util;
		IDvec = "";
		AuxVec = "";
	}

//	ドキュメントの要素を解放する
//	========================================================================
	public void remove(){
//	========================================================================
		clearElement(Title);
		clearElement(BackGround);
		clearElement(Data);
		clearElement(DataBody);
		clearElement(Appendix);

		// The root is cleared after its five sections, each of which has already lost its
		// children.
		clearElement(root);
		// Detaches each top-level node of the document together with its direct children, then
		// drops the reference so isDocument returns false.
		if(doc!=null){
			NodeList nl = doc.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				Node node = nl.item(i);
				NodeList cl = node.getChildNodes();
				for(int j=0; j<cl.getLength(); j++){
					node.removeChild(cl.item(j));
				}
				doc.removeChild(node);
			}
			doc = null;
		}
		// documentBuilder and setRoot must run again before another document can be built.
		builder		= null;
		codeString  = null;
		bodyString  = null;
		ColLabel    = null;
		datatype    = null;
	}
//	========================================================================
	private void clearElement(Element e){
//	========================================================================
		if(e==null) return;
		// Removes two levels: each child's own children, then the child; every child is cast to
		// Element, so a text child here would raise ClassCastException.
		NodeList nl0 = e.getChildNodes();
		for(int i=0; i<nl0.getLength(); i++){
			Element ed = (Element)nl0.item(i);
			NodeList nl1 = ed.getChildNodes();
			for(int j=0; j<nl1.getLength(); j++){
				ed.removeChild(nl1.item(j));
			}
			e.removeChild(ed);
		}
	}
//	========================================================================
	public int addToDoc(String filePath, Document doc, int indexOfBlock, 
		boolean entryData, InputSpecification iSpec, String[][] matrix){
//	========================================================================
		this.iSpec				= iSpec;
		// Settings are copied out of iSpec into locals and fields that the later steps read.
		confirm					= iSpec.confirm;
		boolean Transpose		= iSpec.transpose;
		int[] skips				= iSpec.skips;
		int[] lines				= iSpec.lines;
		int[] annotationLast	= iSpec.lineType.annotationLast;
		columnLabel 			= util.makeColumnLabel(iSpec.clabel);
		boolean Combine 		= iSpec.Combine;
		int numberBlocks 		= iSpec.numBlocks;
		NumBlank 				= iSpec.NumBlank;
		neglectBlankLines	 	= iSpec.neglectBlankLines;
		tLabel 					= iSpec.tLabel;
		tNeglect 				= iSpec.tNeglect;
		String hd 				= iSpec.hd;
		MyJDialog sFrame 		= iSpec.sFrame;

		// With an existing document, new vectors, names and the relation go into its first
		// Appendix, DataBody and Data elements; root and Title are left as they were.
		if(doc!=null){
			this.doc = doc;
			this.Appendix 	= (Element)this.doc.getElementsByTagName("Appendix").item(0);
			this.DataBody 	= (Element)this.doc.getElementsByTagName("DataBody").item(0);
			this.Data 		= (Element)this.doc.getElementsByTagName("Data").item(0);
		}

		// reflectSettings returns 0 on success, 1 on an error that gets the message below, and 2
		// when the user declined to go on with mismatched labels, which aborts without a further
		// message.
		int reflectMarck = reflectSettings(columnLabel, skips, lines, indexOfBlock, Combine, Transpose, matrix);
		if(reflectMarck == 1){
			JOptionPane.showMessageDialog(env.frame, 
				env.dict.get("Reflect Settings error"), 
				"Error", JOptionPane.ERROR_MESSAGE);
			return 1;
		} else if(reflectMarck == 2) return 1;

		// When combining, the range runs from the first block's start to the end of the last
		// block, or to the end of the table when the last length is 0; for example skips {2,10}
		// and lines {5,4} give start 2 and block 10+4-2 = 12.
		int start = skips[indexOfBlock];
		int block = lines[indexOfBlock];
		if(Combine){
			start = skips[0];
			int lastSkip = lines[skips.length-1];
			if(lastSkip == 0){
				block = matrix.length - skips[0];
			}else{
				block = skips[skips.length-1] + lastSkip - skips[0];
			}
		}
		
		// Must follow reflectSettings, which sets maxCols and nulls the rows that are not data.
		setDataType(start, block, Transpose, matrix);

		// Combined non-transposed data sums every block, so Nrecords {3,4} gives 7 records;
		// transposed data uses Nrecords[0], which counts value columns.
		int numberRecords = Nrecords[indexOfBlock];
		if(Combine){
			if(!Transpose)
				for(int i=1; i<Nrecords.length; i++) numberRecords += Nrecords[i]; // Nrecords[0] is counted above (Combine: indexOfBlock 0)
			else numberRecords = Nrecords[0];
		}
		if(!Combine & Transpose) numberRecords = Nrecords[0];
		// Returns the space-separated ids of the main vectors, or null when there were too few
		// column labels.
		String dvids = setDataBody(
			start, block, numberRecords, 
			Combine, numberBlocks, Transpose, matrix);
		if(dvids==null) return 1;
		// All three lists empty means no data vector was produced at all.
		if(dvids.equals("") && IDvec.equals("") & AuxVec.equals("")){
			JOptionPane.showMessageDialog(env.frame, 
				env.dict.get("Empty"), "Error", JOptionPane.ERROR_MESSAGE);
			return 1;
		}

		// Header text from the rows given in the settings is placed before the annotation text
		// collected by processBody.
		explanation = createExplanation(util.makeHeader(hd), matrix) + explanation;

		// A nonzero flag from input2 aborts before any Relation is added.
		inputSpec2 = new InputSpecification2();
		DataVectorIds dvi = inputSpec2.input2(this.doc, dvids,
					filePath, entryData, this.dvids, 
					Extra, env, IDvec, AuxVec, sFrame, 
					numberRecords, confirm
			);
		if(dvi.flag!=0) return dvi.flag;
		// The file path becomes the relation's short name and, since the long name passed is
		// empty, its long name as well.
		addRelation(
			env.docEId.getNewId("rel"), dvi.Columns, "", 
			filePath, TargetObject, explanation,
			dvi.Aux, dvi.IDvec);

		return 0;
	}
//	========================================================================
	private int reflectSettings(int[] aClabel, int[] skip, int[] block, int n,  
		boolean Combine, boolean Transpose, String[][] stringarray){
//	========================================================================
		String[][] tStringarray = null;

		// With Union set and label rows given, each block must repeat block 0's label rows at the
		// same offset from its start: diff is the label start minus skip[0], so for labels {2,3}
		// and skips {3,20} block 1's labels are read from 1-based rows 19 and 20.
		if(     env.Union 
			& aClabel[0]>0
		){  // 列名は共通である場合がある
			int diff = aClabel[0] - skip[0];
			tStringarray = new String[aClabel[1]-aClabel[0]+1][];
			for(int i=aClabel[0]-1, k=0; k<tStringarray.length; i++, k++)
				tStringarray[k] = stringarray[i];

			boolean sameColumnLabel = true;
			for(int j=1; j<skip.length; j++){
				int i = diff + skip[j];
				for(int k=0; k<tStringarray.length; k++)
					sameColumnLabel &= util.compare(tStringarray[k], stringarray[i-1+k]);
			}

			// showOptionDialog returns the index of the chosen option, so any value above 0 means
			// the first option was not picked and the build stops with code 2.
			if(!sameColumnLabel){
				if(JOptionPane.showOptionDialog(
					env.frame,
					env.dict.get("Column Labels are inconsistent"), 
					"OK to proceed ?", 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE,
					null, env.options, env.options[0] 
					) > 0 // Pushed NO
				)return 2;
			}else tStringarray = new String[0][0];
		}

		// Only non-null rows from the first block start that are not annotation, excluded or
		// skipped set the widths; a row {"a","","b","",""} gives maxCols 5 and a trimmed width of
		// 3, and an all-empty row adds nothing to maxTrimmed.
		maxCols = 0;
		maxTrimmed = 0;
		for(int row=skip[0]; row<stringarray.length; row++)
		if( stringarray[row] != null
			&& !iSpec.lineType.isAnnotation(row) 
			&& !iSpec.lineType.isExclude(row)
			&& !iSpec.lineType.isSkip(row)
		){
			int ncol = stringarray[row].length;
			if(ncol>maxCols) maxCols = ncol;
			int col = ncol - 1;
			while((col>=0) && (stringarray[row][col].equals(""))) col--;
			boolean b = !(col==0 & stringarray[row][0].equals(""));
			if(b & (col+1 > maxTrimmed))
				maxTrimmed = col+1;
		}
		// No counted row had any non-empty cell.
		if(maxTrimmed==0){
			JOptionPane.showMessageDialog(
				env.frame, 
				"Empty Input Data", 
				"Error", JOptionPane.ERROR_MESSAGE);
			return 1;
		}

		// Only non-transposed labels are built here; transposed labels come later from
		// createExtraDvs and makeColLabelTransposed.
		if(!Transpose & aClabel[0]>0) ColLabel 
			= createColLabel(stringarray, aClabel, maxCols);

		int start; 							// 表の開始行
		int length; 						// Block 表の行数
		Nrecords=new int[skip.length]; 		// 記録数  
		// Start is the row after the previous block ends, so annotation rows between two blocks
		// belong to the later one; skips {2,10} with lines {5,4} give Start 7 for block 1.
		if(!Combine){
			start = skip[n];
			length = block[n];
			int Start = 0; 					// Block 中の注記開始行
			if(n>0) Start = skip[n-1] + block[n-1];

			return processBody(start, length, Combine, n, Start, Transpose, stringarray);
		}else{
			// Each block is processed in turn, and the first failure stops the loop with code 1.
			Comment = new String[skip.length][];
			for(int i=0; i<skip.length; i++){
				start = skip[i];
				length = block[i];
				int Start = 0; // Block 中の注記開始行
				if(i>0) Start = skip[i-1] + block[i-1];
				if(processBody(start, length, Combine, i, Start, Transpose, stringarray)>0) return 1;
			}

			// Blocks with no annotation get a name so every block has at least one field: the
			// sheet name under Union, otherwise "Block" plus its 1-based number.
			for(int i=0; i<Comment.length; i++) if(Comment[i]==null){
				String[] Name = new String[1];
				if(env.Union) Name[0] = env.SheetNames[i];
				else          Name[0] = "Block" + String.valueOf(i+1);
				Comment[i] = Name;
			}

			// Rows lying between the end of one block and the start of the next are nulled so the
			// combined range sees only data; block 0 ending at row 7 with block 1 starting at 10
			// clears rows 7 to 9.
			for(int k=1; k<skip.length; k++) 
			for(int row = block[k-1]+skip[k-1];row<skip[k];row++) 
				stringarray[row] = null;
			return 0;
		}
	}
//	========================================================================
	private ArrayList createColLabel(String[][] stringarray, int col){
//	========================================================================
		int[] aClabel = new int[2];
		// Treats every row of the given array as a label row.
		aClabel[0] = 1;
		aClabel[1] = stringarray.length;
		return createColLabel(stringarray, aClabel, col);
	}
//	========================================================================
	private ArrayList createColLabel(String[][] stringarray, int[] aClabel, int col){
//	========================================================================
		ArrayList	ColLabel = new ArrayList();
		// Label rows are widened to col cells: a missing row becomes an array of nulls, and a
		// short row is padded with empty strings.
		for(int row=aClabel[0]-1; row<aClabel[1]; row++)
			if(stringarray[row] == null) stringarray[row] = new String[col];
			else if(stringarray[row].length<col){
				String[] stmp = new String[col];
				for(int i=0;i<col;i++){
					if(i<stringarray[row].length) stmp[i] = stringarray[row][i];
					else stmp[i] = "";
				}
				stringarray[row] = stmp;
			}

		// With a single label row each label is the cell with surrounding double quotes removed
		// and trimmed, or "" when nothing is left.
		if(aClabel[0] == aClabel[1]){
			String[] s = stringarray[aClabel[0]-1];
			String t = "";
			for(int i=0; i<col; i++){
				t = trimDQ(s[i]);
				if(t==null || t.equals("")) ColLabel.add("");
				else ColLabel.add(t);
			}
		}else{
			// In the top row an empty cell copies its left neighbour, spreading a merged heading
			// across the columns below it; in lower rows it copies left only when some row further
			// down has a value in that column, and the bottom row never copies.
			for(int row=aClabel[0]-1; row<aClabel[1]; row++){
				String str = "";
				if(row==aClabel[0]-1){
					for(int c=1; c<col; c++){
						if(stringarray[row][c]==null || stringarray[row][c].equals(""))
							stringarray[row][c] = stringarray[row][c-1];
					}
				}else{
					for(int c=1; c<col; c++){
						if(stringarray[row][c]==null || stringarray[row][c].equals("")){
							boolean b = true;
							for(int c2=1; (row + c2)<aClabel[1]; c2++){
								if(stringarray[row + c2][c].equals("")) b &= true;
								else b &= false;
							}
							if(!b)stringarray[row][c] = stringarray[row][c-1];
						}
					}
				}
			}

			// Each label joins the column's cells between slashes with any "/" inside a cell
			// turned into "_", so cells A and x give "/A/x/" when trimming leaves them unchanged;
			// a column whose cells are all empty gets "".
			for(int c=0; c<col; c++){
				String str="/";
				boolean b=true;
				for(int row=aClabel[0]-1; row<aClabel[1]; row++) 
					if(stringarray[row][c]==null) str += "/";
					else{
						if(!stringarray[row][c].equals("")) b = false;
						str += util.Trim(stringarray[row][c]).replaceAll("/", "_") + "/";
					}
				if(b)ColLabel.add("");
				else ColLabel.add(str);
			}
		}
		return ColLabel;
	}
//	========================================================================
	ArrayList	makeColLabelTransposed(int start, int block, 
		String[][] stringarray, boolean Combine, int numberBlocks){
//	========================================================================
		int nLabel = 0; for(int n=0; n<tLabel.length; n++)
			if(tLabel[n])nLabel++;
		int stop = start + block;
		if(block==0) stop = stringarray.length;
		int ncol = 0;
		for(int row=start; row<stop; row++) if(stringarray[row]!=null) ncol++;
		String[][] s1 = new String[nLabel][ncol];

		int n0 = 0;
		// When combining, the first n0 label rows come from the block annotations, with each block
		// taken to own ncol/numberBlocks columns; for ncol 6 and 2 blocks, columns 0 to 2 use
		// Comment[0] and columns 3 to 5 use Comment[1].
		if(Combine & Comment!= null){
			n0 = Comment[0].length;
			if(nLabel==0) s1 = new String[n0+1][ncol];
			else s1 = new String[n0+nLabel][ncol];
			int ninBlock = ncol/numberBlocks;

			for(int m=0; m<n0; m++){
				int n=0, i=0;
				for(int j=0; j<ncol; j++){
					if(i==ninBlock){
						n++;
						i=0;
					}
					s1[m][j] = Comment[n][m];
					i++;
				}
			}

			// Without label columns an extra label row numbers the columns within each block,
			// giving V1 V2 V3 V1 V2 V3 in the example above.
			if(nLabel==0){
				String[] cVec = new String[ncol];
				int n=0;
				for(int i=0; i<ncol; i++){
					if(n==ninBlock) n=0;
					s1[n0][i] = "V" + String.valueOf(n+1);
					n++;
				}
				cVec = null;
			}
		}

		// The label cells of each non-null row fill one column, placed below the n0 annotation
		// rows.
		int i=0;
		for(int row=start; row<stop; row++) if(stringarray[row]!=null){
			int n = 0;
			for(int k=0; k<tLabel.length; k++) if(tLabel[k]){
				s1[n+n0][i] = stringarray[row][k];
				n++;
			}
			i++;
		}

		// When there are no label rows at all, ColLabel keeps its previous value.
		if(s1.length!=0){
			int[] aClabel = new int[2];
			aClabel[0] = 1;
			aClabel[1] = s1.length;
			ColLabel = createColLabel(s1, aClabel, ncol);
		}
		s1 = new String[0][0];

		return ColLabel;
	}
//	========================================================================
	private void setDataType(int start, int block, boolean Transpose, String[][] stringarray){
//	========================================================================
		int stop = start + block;
		if(block==0) stop = stringarray.length;
		String str = "";
		datatype.clear();
		int m1=1, m2=1, m3=1, m4=0, num0, num1=-1;
		if(!Transpose){
			for(int col=0; col<maxCols; col++){ // Column
				numericWithUnit = new NumericWithUnit(env);
				// Every column starts as Measurement; a value that is neither numeric, TRUE nor
				// FALSE and is rejected by numericWithUnit.check makes it Mark and stops the scan,
				// and missing-value strings are skipped.
				datatype.add("Measurement");
				boolean for01=false, forTRUEFALSE=false, forInt=false, forMark=false;
				int num=-1;
				num0 = -1;
				boolean first = true;
				for(int row=start; row<stop; row++){ // Row
					if(stringarray[row]==null) continue;
					str = stringarray[row][col].trim();
					if(isNA(str)) continue;
					if(                   // 別種データの捜索
						!isNumeric(str) & !str.equals("TRUE") & !str.equals("FALSE")
					)if(!numericWithUnit.check(str)){ // char型入力
						forMark = true;
						break;
					}else{}
					else if(first){ // Markデータかの捜索
						forInt = isInt(str);
						forTRUEFALSE  = str.equals("TRUE") | str.equals("FALSE");
						for01 = str.equals("0") | str.equals("1");
					}else{
						if(forInt){ // Ordered Mark dataかの捜索
							if(!isInt(str) | isNA(str)) forInt = false;
							else{
								// num0 is still -1 for the second value, so it only has to be
								// positive; from the third on each value must be one more than the
								// one before, so 1 2 3 stays integer while 1 2 4 does not.
								int n = Integer.parseInt(str); // n>0 1,2,3,4... のみ
								if(n<=0 || num0 != -1 && (n - num0)!=1) forInt = false; // 1増える場合のみ
								num0 = n;
							}
						}
						if(forTRUEFALSE) forTRUEFALSE = str.equals("TRUE") |str.equals("FALSE");
						if(for01) for01 = str.equals("0") | str.equals("1");
					}
					first = false;
				}// row
				// Mark wins first, then a unit found by numericWithUnit (negative index gives
				// postfix, positive gives prefix), then the integer sequence; otherwise an all 0/1
				// column becomes Logical and an all TRUE/FALSE one LogicalTF.
				if(forMark) datatype.set(col, "Mark");
				else if(numericWithUnit.index()!=0){
					if(numericWithUnit.index()<0)datatype.set(col, "numericWithUnit.postfix");
					else                         datatype.set(col, "numericWithUnit.prefix");
				}else if(forInt) datatype.set(col, "Mark"); // "Ordered Mark"
				else{
					if(for01)datatype.set(col, "Logical");
					if(forTRUEFALSE) datatype.set(col, "LogicalTF");
				}
			}

		}else{
			// n counts only non-null rows, so datatype positions match the vectors createBaseDvs
			// emits for them.
			int n=0;
			for(int row=start; row<stop; row++){
				numericWithUnit = new NumericWithUnit(env);
				if(stringarray[row]==null) continue;
				datatype.add("Measurement");
				boolean for01=false, forTRUEFALSE=false, forInt=false, forMark=false;
				boolean first = true;
				num0 = -1;
				for(int col=0; col<maxCols; col++){ // Column
					// Label and neglected columns are not values and take no part in the
					// classification.
					if(tLabel[col] | tNeglect[col]) continue;
					str = stringarray[row][col].trim();
					if(isNA(str)) continue;
					if(                   // 別種データの捜索
						!isNumeric(str) & !str.equals("TRUE") & !str.equals("FALSE")
					)if(!numericWithUnit.check(str)){ // char型入力
						forMark = true;
						break;
					}else{}
					else if(first){ // Markデータかの捜索
						forInt = isInt(str);
						forTRUEFALSE  = str.equals("TRUE") | str.equals("FALSE");
						for01 = str.equals("0") | str.equals("1");
					}else{
						if(forInt){ // Ordered Mark dataかの捜索
							if(!isInt(str)) forInt = false;
							else{
								int num = Integer.parseInt(str); // n>0 1,2,3,4... のみ
								if(num<=0 || num0 != -1 && (num - num0)!=1) forInt = false; // 1増える場合のみ
								num0 = num;
							}
						}
						if(forTRUEFALSE) forTRUEFALSE = str.equals("TRUE") |str.equals("FALSE");
						if(for01) for01 = str.equals("0") | str.equals("1");
					}
					first = false;
				}// col
				if(forMark) datatype.set(n, "Mark");
				else if(numericWithUnit.index()!=0){
					if(numericWithUnit.index()<0)datatype.set(n, "numericWithUnit.postfix");
					else                         datatype.set(n, "numericWithUnit.prefix");
				}else if(forInt) datatype.set(n, "Mark");
				else{
					if(for01)datatype.set(n, "Logical");
					if(forTRUEFALSE) datatype.set(n, "LogicalTF");
				}
				n++;
			} // row
		}
	}
//	========================================================================
	private int processBody(int start, int block, boolean Combine, int n, 
		int Start, boolean Transpose, String[][] stringarray){
//	========================================================================
		int noteStop = iSpec.lineType.annotationLast[n];
		int stop = start + block;
		if(block==0) stop = stringarray.length;
		int nobs = stop - start;
		ArrayList xc = new ArrayList();
		explanation = "";
		String linebreak = "<br>";
		int notestop = stop;
		if(noteStop > stop) notestop = noteStop;
		boolean[] citeRows = new boolean[stringarray.length];
		// When duplicates are to be neglected, the flags for duplicated rows come from env.iSpec.
		if(env.iSpec.neglectDuplication) citeRows = env.iSpec.getDuplicated();
		for(int row=Start; row<notestop; row++){
			int n0 = 0;
			// Without combining, annotation cells are joined with commas and lines with "<br>";
			// when combining, the non-empty cells are kept for Comment. Either way the row is
			// nulled and, if inside the block, no longer counted.
			if(iSpec.lineType.isAnnotation(row)){ // 文字だけの行=注記→Explanationにする
				if(stringarray[row]!=null) n0 = stringarray[row].length;
				if(!Combine){
					if(!explanation.equals("")) explanation += linebreak;
					for(int k=0; k<n0-1; k++) explanation +=stringarray[row][k] + ",";
					explanation += stringarray[row][n0-1];
				}else{
					for(int k=0; k<n0; k++) if(!stringarray[row][k].equals(""))
						xc.add(stringarray[row][k]);
				}
				stringarray[row] = null;
				if(stop>row & row>=start) nobs--;
			}else if(row >=stop | row<start){
				
			}else{
				// Rows already nulled, excluded rows, blank rows when blanks are neglected and
				// duplicated rows are all dropped from the count; a block of 5 rows with one blank
				// and one annotation row leaves 3 records.
				if(stringarray[row] == null){
					if(stop>row & row>=start) nobs--;
					continue;
				}
				if( iSpec.lineType.isExclude(row)){
					if(stringarray[row] != null){
						nobs--;
						stringarray[row] = null;
					}
					continue;
				}
				boolean isBlank = true;
				int ncol = stringarray[row].length;
				for(int k=0; k<ncol; k++) if(!stringarray[row][k].equals("")){
					isBlank = false;
					break;
				}
				if(isBlank & neglectBlankLines){ // 列が空の行
					if(stringarray[row] != null){
						stringarray[row] = null;
						nobs--;
					}
				}else if(env.iSpec.neglectDuplication & citeRows[row]){
					if(stringarray[row] != null){
						stringarray[row] = null;
						nobs--;
					}
				}else if(maxCols > ncol){ // 列数が足らない場合、"" を加える
					String[] s1 = new String[maxCols];
					for(int i=0; i<maxCols; i++) 
						if(i<ncol) s1[i] = stringarray[row][i];
						else       s1[i] = "";
					stringarray[row] = s1;
				}
			}
		}
		Nrecords[n] = nobs;
		// In transposed mode the records are the value columns, not the rows.
		if(Transpose){
			Nrecords[n] = 0;
			for(int k=0; k<tLabel.length; k++) if(!tLabel[k] & !tNeglect[k])Nrecords[n]++;
		}

		if(Combine){
			if(xc.isEmpty()) Comment[n] = null;
			else Comment[n] = (String[])xc.toArray(new String[0]);
		}
		return 0;
	}
//	========================================================================
	private String setDataBody(int start, int block, int numberRecords,
		boolean Combine, int numberBlocks, boolean Transpose, String[][] stringarray){
//	========================================================================
		if(debug)System.out.println("\tsetDataBody");
		// Non-transposed data gets maxTrimmed columns, so trailing empty columns have no vector,
		// or none at all when every row from start is null.
		tOffset = 0;
		columnNumber = 0;
		if(!Transpose){
			for(int k=start; k<stringarray.length; k++)
			if(stringarray[k]!=null){
				columnNumber = maxTrimmed;
				break;
			}
		}else{
			// In transposed mode each non-null row is one column and each null row adds to
			// tOffset.
			int stop = start + block;
			if(block==0) stop = stringarray.length;
			for(int k=start; k<stop; k++){
				if(stringarray[k]!=null) columnNumber++;
				else tOffset++;
			}
		}

		// When block 0 has a single annotation cell containing "*", every block's first cell is
		// split on "*" into fields, so "A*B*C" gives three fields; the -1 limit keeps trailing
		// empty fields.
		if(Combine && Comment[0]!= null 
			&& Comment[0][0]!=null && Comment[0].length==1
		){
			String[] s = Comment[0][0].split("\\*",-1);
			if(s.length>1)
				for(int k=0; k<Comment.length; k++)
					Comment[k] = Comment[k][0].split("\\*",-1);
		}
		// Extra starts at the number of annotation fields and drops while the last remaining field
		// is equal in every block; Comments {"X","P"} and {"Y","P"} give 1, and a single block
		// gives 0.
		Extra = 0;
		if(!Transpose & Comment != null){
			Extra = Comment[0].length;
			while(Extra>0){
				boolean b = false;
				for(int i=1; i<Comment.length; i++) 
					if(!Comment[i][Extra - 1].equals(Comment[0][Extra - 1])){
						b = true;
						break;
					}
				if(b)break;
				Extra--;
			}
		}
		// Transposed data with label rows gets one leading vector per label row.
		if(Transpose & columnLabel[0]!=0)
			Extra = columnLabel[1] - columnLabel[0] + 1;
		Extra0 = Extra;
		// The array field holds one slot per vector; the local string below shadows it and
		// collects the main id list.
		dvids = new String[Extra+columnNumber];
		IDvec = "";
		// Extra vectors are built first so their ids come before the per-column ones.
		String dvids = 
		createExtraDvs(stringarray, Transpose, start, numberRecords, block, numberBlocks, Combine);
		dvids = createBaseDvs(dvids, stringarray, Transpose, start, numberRecords, block);
		return dvids;
	}
//	========================================================================
	String createExtraDvs(String[][] stringarray, boolean Transpose,
		int start, int numberRecords, int block, int numberBlocks, 
		boolean Combine){
//	========================================================================
		String	dvids = "";
		// Each kept annotation field becomes a coded column that repeats every block's value once
		// per record in that block; Nrecords {2,3} with fields X and Y gives X X Y Y Y, codes 1 1
		// 2 2 2 and 2 levels.
		if(!Transpose && Combine 
		&&  Comment[0]!= null 
		){// Combined Annotation
			String[][] S = new String[numberRecords][Extra];
			for(int i=0; i<Extra; i++){ // Columns
				int h = 0;
				for(int j=0; j<Comment.length; j++){ // Block
					for(int row=0; row<Nrecords[j]; row++){ //records
						S[h][i] = Comment[j][i];
						h++;
					}
				}

				String dvid = env.docEId.getNewId("dv");
				this.dvids[i] = dvid;
				int nlevel = createMarkDV(0, h, dvid + ".code1", S, i, false); //Ordered Mark
				// A level count equal to the record count means every record has its own value, so
				// the vector goes to IDvec; otherwise it joins the main list when it has at most
				// NumLevelsPref levels, and AuxVec when it has more.
				if(numberRecords==nlevel){
					IDvec += " " + dvid;
					Extra0--;
				}
				else if(nlevel<=env.NumLevelsPref) dvids += " " + dvid;
				else AuxVec += " " + dvid;

				// Annotation vectors are labelled C1, C2 and so on, with short names c1, c2.
				String vl = "C" + String.valueOf(i + 1);
				String sn = "c" + String.valueOf(i + 1);

				Element dv = createDV(
					dvid, "Mark", vl, sn, 
					dvid + ".ln1", dvid + ".code1", bodyString);
				DataBody.appendChild(dv);
			}
		}
		int n = 0;
		// Label cells of the label rows are gathered with each label row as one column, so
		// ColLabel here names the label rows.
		if(Transpose){
			if(columnLabel[0]!=0){
				int from = columnLabel[0], // 1 index
					to =  columnLabel[1];
				int m = util.sum(tLabel);
				String[][] s1 = new String[m][to - from + 1];
				for(int col=from-1; col<to; col++){
					int i = 0;
					for(int j=0; j<tLabel.length; j++) if(tLabel[j]){
						s1[i][col - from + 1] = stringarray[col][j];
						i++;
					}
				}
				ColLabel = createColLabel(s1, to - from + 1);

				// With one label row its cells across the value columns become a single coded
				// vector named l1.
				if(columnLabel[0]==columnLabel[1]){
					String dvid = env.docEId.getNewId("dv");
					this.dvids[n] = dvid;
					int nlevel = createMarkDV(start, block, dvid + ".code1", stringarray, columnLabel[0] - 1, Transpose); //Ordered Mark
					if(numberRecords==nlevel){
						IDvec += " " + dvid;
						Extra0--;
					}
					else if(nlevel<=env.NumLevelsPref) dvids += " " + dvid;
					else AuxVec += " " + dvid;

					String vl = (String)ColLabel.get(n);
					Element dv = createDV(
						dvid, "Mark", vl, "l" + String.valueOf(1), 
						dvid + ".ln1", dvid + ".code1", bodyString);
					DataBody.appendChild(dv);
					n++;
				}else{
					int l=1;
					for(int col=columnLabel[0]-1; col<columnLabel[1]; col++) if(stringarray[col]!=null){
						if(col==columnLabel[0]-1){
							for(int c=1; c<stringarray[col].length; c++)
								if(stringarray[col][c].equals(""))
								stringarray[col][c] = stringarray[col][c-1];
						}else{
							for(int c=1; c<stringarray[col].length; c++){
								if(stringarray[col][c].equals("")){
									boolean b = true;
									for(int c2=1; (col + c2)<columnLabel[1]; c2++){
										if(stringarray[col + c2][c].equals("")) b &= true;
										else b &= false;
									}
									if(!b)stringarray[col][c] = stringarray[col][c-1];
								}
							}
						}

						String dvid = env.docEId.getNewId("dv");
						this.dvids[n] = dvid;
						int nlevel = createMarkDV(start, block, dvid + ".code1", stringarray, col, Transpose); //Ordered Mark
						if(numberRecords==nlevel){
							IDvec += " " + dvid;
							Extra0--;
						}
						else if(nlevel<=env.NumLevelsPref) dvids += " " + dvid;
						else AuxVec += " " + dvid;

						String vl = (String)ColLabel.get(n);
						Element dv = createDV(
							dvid, "Mark", vl, "l" + String.valueOf(l), 
							dvid + ".ln1", dvid + ".code1", bodyString);
						DataBody.appendChild(dv);
						l++;
						n++;
					}
				}
			}
			// Replaces the label-row names with labels for the value rows, which createBaseDvs
			// reads from position 0.
			ColLabel = makeColLabelTransposed(start, block, stringarray, Combine, numberBlocks);
		}
		return dvids;
	}
//	========================================================================
	String createBaseDvs(String dvids, String[][] stringarray,
		boolean Transpose, int start, int numberRecords, int block){
//	========================================================================
		int N = 0, n = 0;
		// n counts only emitted vectors and indexes datatype, ColLabel and the id slots after
		// Extra.
		for(int col = 0; col<columnNumber + tOffset; col++){ // Columns
			StringBuilder sb = new StringBuilder(3000);
			if(Transpose && stringarray[col + start]==null) continue;
			// Unit-bearing columns are written as Measurement; Logical is coded as 0/1 (flag 1)
			// and LogicalTF as Logical with FALSE/TRUE codes (flag 2).
			String dType = (String)datatype.get(n); // "Measurement", "numericWithUnit.postfix"...
			String dt;
			if(dType.startsWith("numericWithUnit")) dt = "Measurement";
			else dt = dType;
			int tfFlag = 0;
			if(dt.equals("Logical"))tfFlag = 1;
			if(dt.equals("LogicalTF")){
				dt = "Logical";
				tfFlag = 2;
			}

			String dvid = env.docEId.getNewId("dv");
			this.dvids[Extra + n] = dvid;

			// Coded vectors take their body from createMarkDV, which leaves it in bodyString.
			if(dt.equals("Mark")| dt.equals("Logical")){
				int i = col;
				if(Transpose) i = col + start;
				int nlevel = createMarkDV(start, block, dvid + ".code1", stringarray, i, Transpose, tfFlag); //Ordered Mark
				if(numberRecords==nlevel)IDvec += " " + dvid;
				else{
					if(nlevel<=env.NumLevelsPref)dvids += " " + dvid;
					else AuxVec += " " + dvid;
					N++;
				}
			}else{
				// Measurement values are joined with a leading space each: an empty cell becomes
				// NumBlank, a missing-value string becomes "NA" and a unit-bearing value is
				// reduced to its number.
				if(!Transpose){
					int stop = start + block;
					if(block==0) stop = stringarray.length;
					for(int row=start; row<stop; row++){
						if(stringarray[row]==null) continue;
						String c = stringarray[row][col].trim();
						if(c.equals("")) c = NumBlank;
						else if(isNA(c)) c = "NA";
						else if(dType.startsWith("numericWithUnit")){
							numericWithUnit.set(c.trim());
							c = numericWithUnit.getNumeric();
						}
						sb.append(" ").append(c);
					}
				}else{
					for(int i=0; i<stringarray[col+start].length; i++){
						if(tLabel[i] | tNeglect[i]) continue;
						String c = stringarray[col+start][i];
						if(c.equals("")) c = NumBlank;
						else if(isNA(c)) c = "NA";
						else if(dType.startsWith("numericWithUnit")){
							numericWithUnit.set(c.trim());
							c = numericWithUnit.getNumeric();
						}
						sb.append(" ").append(c);
					}
				}
				bodyString = sb.toString();
				sb = null;
				N++;
				dvids += " " + dvid;
			}

			// The default label is V plus the 1-based vector number, replaced by a non-empty entry
			// from ColLabel.
			String vl = "V" + String.valueOf(n+1);
			if(ColLabel != null){
				if(n>=ColLabel.size()){
					JOptionPane.showMessageDialog(
						env.frame, 
						"Not enough column labels", 
						"Error", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				String str = (String)ColLabel.get(n);
				if(!str.equals("")) vl = str;
			}

			// A unit id is requested for every vector, but only unit-bearing ones use it;
			// "numericWithUnit.postfix" gives the symbol "postfix".
			String sn = "v" + String.valueOf(n + 1);
			String unitName = "", unitSymbol = "";
			String unitId = env.docEId.getNewId(dvid + ".unit");
			if( dType.startsWith("numericWithUnit")){
				unitName = numericWithUnit.getUnit();
				int i = dType.indexOf('.');
				if(i!=-1) unitSymbol = dType.substring(i+1); 
			}

			Element dv = createDV(
				dvid, dt, vl, sn, 
				dvid + ".ln1", dvid + ".code1", bodyString, 
				unitName, unitId, unitSymbol
			);

			DataBody.appendChild(dv);
			n++;
		}
		return dvids;
	}
//	========================================================================
	private Element createDV(String id, String dt, String vl, 
		String sn, String lnId, String cid, String body){
//	========================================================================
		return createDV(id, dt, vl, sn, lnId, cid, body, "", "", "");
	}
//	========================================================================
	private Element createDV(String id, String dt, String vl,
		String sn, String lnId, String cid, String body, // cid === "dv*.code??"
		String unitName, String unitId, String unitSymbol
	){
//	========================================================================
		Element dv = doc.createElement("DataVector");
		dv.setAttribute("Id", id);
		env.docEId.setNewIdElement(id, dv);
		if(dt.equals("Ordered Mark")) dt = "Mark";
		dv.setAttribute("DataType", dt);

		// Only coded types point at a Code element.
		if( dt.equals("Mark")| dt.equals("Logical")){
			dv.setAttribute("Code", cid);
		}

		// The long name is stored as a Name element in Appendix, and the vector refers to it by
		// id.
		createLongName(vl, lnId);
		dv.setAttribute("LongName", lnId);
		dv.setAttribute("ShortName", sn);

		// A Unit element is created only when a unit name was found.
		if(unitName!=null && !unitName.equals("")){
			util.createUnitElement(unitName, unitId, unitSymbol, doc);
			dv.setAttribute("Unit", unitId);
		}

		dv.appendChild(doc.createTextNode(body));
		body = null;
		return dv;
	}
//	============================================================================
	private int createMarkDV(int start, int block, String code, String[][] stringarray,
			int col, boolean Transpose){
		// Option 0 codes values in order of first appearance.
		return createMarkDV(start, block, code, stringarray, col, Transpose, 0);
	}
//	============================================================================
	private int createMarkDV(int start, int block, String codeID, String[][] stringarray, 
			int col, boolean Transpose, int tfOption){
//	============================================================================
		if(debug)System.out.println("\tcreateMarkDV:" + codeID);
		// Maps each distinct value to its 1-based code, assigned in the order values first appear.
		HashMap<String, String> codeDict = new HashMap<String, String>();
		int nlevel = 0;
		int stop = start + block;
		String str = "";
		if(block==0) stop = stringarray.length;
		StringBuilder sbb = new StringBuilder(3000);
		StringBuilder sb  = new StringBuilder(1000);

		// Values are first gathered from non-null rows; when all of them parse as numbers (literal
		// "NA" allowed), each is reformatted with df2 so that 1 and 1.0 share a code.
		if(!Transpose){
			if(tfOption==0){
				boolean toDouble=false;
				String[] s = new String[stop-start];
				int i = 0;
				for(int row=start; row<stop; row++)
					if(stringarray[row] != null){
						s[i] = stringarray[row][col];
						i++;
					}
				if(CanbeNumeric(s, i)) toDouble = true;

				for(int row=start; row<stop; row++)
				if(stringarray[row] != null){
					str = stringarray[row][col];
					// Surrounding double quotes are removed and any quote left inside becomes
					// backslash plus quote.
					if(str.startsWith("\"") && str.endsWith("\""))
						str = str.substring(1,str.length()-1);
					str = str.replaceAll("\"", "\\\\\"");
					if(toDouble & !isNA(str)) str = df2.format(Double.parseDouble(str));
					// A value seen before reuses its code; a column b a b "" gives body "1 2 1
					// NA", codes "b" "a" and 2 levels.
					if(codeDict.containsKey(str)){
						sbb.append(" ").append((String)codeDict.get(str));
						continue;
					}
					// Empty cells become NA and are never a level.
					if(str.equals("")){
						str = "NA";
						sbb.append(" ").append("NA");
						continue;
					}
					codeDict.put(str, String.valueOf(nlevel + 1));
					sb.append(" \"").append(str).append("\"");
					sbb.append(" ").append(String.valueOf(nlevel + 1));
					nlevel++;
				}
				bodyString = sbb.toString().trim();
				sbb = null;
				codeString = sb.toString().trim();
				sb = null;

			}else if(tfOption==1){ // 0, 1 -> 1, 2
				for(int row=start; row<stop; row++)
				if(stringarray[row] != null){
					str = stringarray[row][col];
					if(isNA(str)) sbb.append(" ").append("NA");
					else if(str.equals("0")) sbb.append(" ").append("1");
					else sbb.append(" ").append("2");
				}
				bodyString = sbb.toString().trim();
				sbb = null;
				codeString = "\"0\" \"1\"";
				nlevel = 2;

			}else if(tfOption==2){ // FALSE, TRUE -> 1, 2
				for(int row=start; row<stop; row++)
				if(stringarray[row] != null){
					str = stringarray[row][col];
					if(isNA(str)) sbb.append(" ").append("NA");
					else if(str.equals("FALSE")) sbb.append(" ").append("1");
					else sbb.append(" ").append("2");
				}
				bodyString = sbb.toString().trim();
				sbb = null;
				codeString = "\"FALSE\" \"TRUE\"";
				nlevel = 2;
			}

		}else{
			// The transposed branch reads across one row, skipping label and neglected columns,
			// and applies no numeric reformatting or quote escaping.
			if(tfOption==0){
				for(int j=0; j<tLabel.length; j++){//row
					if(tLabel[j] | tNeglect[j]) continue;
					str = stringarray[col][j];
					if(str.startsWith("\"") && str.endsWith("\""))
						str = str.substring(1,str.length()-1);

					if(codeDict.containsKey(str)){
						sbb.append(" ").append((String)codeDict.get(str));
						continue;
					}
					if(str.equals("")){
						str = "NA";
						sbb.append(" ").append("NA");
						continue;
					}
					codeDict.put(str, String.valueOf(nlevel + 1));
					sb.append(" \"").append(str).append("\"");
					sbb.append(" ").append(String.valueOf(nlevel + 1));
					nlevel++;
				}
				codeString = sb.toString().trim();
				bodyString = sbb.toString().trim();
				sbb = null;
				sb = null;

			}else if(tfOption==1){ // 0, 1 -> 1, 2
				for(int j=0; j<stringarray[col].length; j++){
					if(tLabel[j] | tNeglect[j]) continue;
					str = stringarray[col][j];
					if(isNA(str)) sbb.append(" ").append("NA");
					else if(str.equals("0")) sbb.append(" ").append("1");
					else sbb.append(" ").append("2");
				}
				bodyString = sbb.toString().trim();
				sbb = null;
				codeString = "\"0\" \"1\"";
				nlevel = 2;

			}else if(tfOption==2){ // FALSE, TRUE -> 1, 2
				for(int j=0; j<stringarray[col].length; j++){
					if(tLabel[j] | tNeglect[j]) continue;
					str = stringarray[col][j];
					if(isNA(str)) sbb.append(" ").append("NA");
					else if(str.equals("FALSE")) sbb.append(" ").append("1");
					else sbb.append(" ").append("2");
				}
				bodyString = sbb.toString().trim();
				sbb = null;
				codeString = "\"FALSE\" \"TRUE\"";
				nlevel = 2;
			}
		}
		// The level list becomes a Code element under the given id; bodyString is kept for the
		// caller's createDV.
		createCode(codeString, codeID);

		codeDict.clear();
		str = null;
		codeString = null;
		
		return nlevel;
	} 
//	========================================================================
	public boolean isDocument(){
//	========================================================================
		if(doc==null) return false;
		return true;
	}
//	========================================================================
	public void setSource(String str){
//	========================================================================
		root.setAttribute("Source", str); // Save Fileの記入
	}
//	========================================================================
	public void setIDvec(String str){
//	========================================================================
		IDvec = str;
	}
//	========================================================================
	public String getIDvec(){
//	========================================================================
		return IDvec;
	}
//	========================================================================
	public void setAuxVec(String str){
//	========================================================================
		AuxVec = str;
	}
//	========================================================================
	public String getAuxVec(){
//	========================================================================
		return AuxVec;
	}
//	========================================================================
	private String createExplanation(int[][] hd, String[][] matrix){
//	========================================================================
		if(hd==null) return "";
		// Each pair gives a 1-based first row and a last row (0 meaning the table end); the cells
		// of each non-null row are joined by spaces and rows by "<br>\n", so rows {"a","b"} and
		// {"c"} give "a b<br>\nc<br>\n".
		String linebreak = "<br>\n";
		StringBuilder sbb = new StringBuilder();
		for(int i=0; i<hd.length; i++){
			int start = hd[i][0];
			int stop = hd[i][1];
			if(stop==0) stop = matrix.length;

			for(int row=start-1; row<stop; row++){
				if(matrix[row]!=null){
					for(int col=0; col<matrix[row].length; col++){
						sbb .append(matrix[row][col]);
						if(col<matrix[row].length-1) sbb.append(" ");
					}
					if(row<stop-1) sbb .append(linebreak);
				}
			}
			if(i<hd.length-1) sbb .append(linebreak);
		}
		sbb .append(linebreak);
		String str = sbb.toString();
		sbb = null;
		return str;
	}
//	========================================================================
	void setNAstrings(String[] NAstrings){
//	========================================================================
		for(int i=0; i<NAstrings.length; i++){
			String s = NAstrings[i];
			s = util.utfString(s);
			naSet.add(s);
		}
	}
//	========================================================================
	private boolean CanbeNumeric(String[] s, int I){
//	========================================================================
		try{
			if(s==null || s.length==0) return false;
			for(int i=0; i<s.length & i<I; i++){
				if(s[i] == null) return false;
				s[i] = s[i].trim();
				if(s[i].equals("NA")) continue;
				double x = Double.parseDouble(s[i]);
			}
			return true;
		}catch(NumberFormatException e1){
			return false;
		}
	}
//	========================================================================
	private boolean isNA(String str){
//	========================================================================
		return naSet.contains(str);
	}
//	========================================================================
	private boolean isNumeric(String str){
//	========================================================================
		if(str == null) return false;

		// Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", which all
		// count as numeric here.
		try{
			double x = Double.parseDouble(str);
		}catch(NumberFormatException e1){
			return false;
		}
		return true;
	}
//	========================================================================
	private boolean isInt(String str){
//	========================================================================
		if(str == null) return false;

		// Integer.parseInt rejects decimals such as "1.0", so those do not count as integers.
		try{
			int x = Integer.parseInt(str);
		}catch(NumberFormatException e1){
			return false;
		}
		return true;
	}
//	========================================================================
	private String trimDQ(String s){
//	========================================================================
		if(s.startsWith("\"") && s.endsWith("\"")){
			// A lone double-quote character both starts and ends the string, so it gives "".
			if(s.length()==1) return "";
			return util.Trim(s.substring(1,s.length()-1));
		}else return util.Trim(s);
	}

//	========================================================================
	public Document getDocument(){
//	========================================================================
		return doc;
	}
//	========================================================================
	public void setDocument(Document d){
//	========================================================================
		doc = d;
	}

//	========================================================================
	public int createNewDoc(String filePath, String language, boolean entryData, 
		int indexOfBlock, InputSpecification iSpec, String[][] matrix, String instanceTitle){
//	========================================================================
		createDoc(language, "", instanceTitle);
		// A null document makes addToDoc build into the tree just created by createDoc.
		return addToDoc(filePath, null, indexOfBlock, entryData, iSpec, matrix);
	}
//	========================================================================
	public void createDoc(String language, String an_string, String instanceTitle){
//	========================================================================
		documentBuilder();
		// The order matters: builder, new document with root, a fresh id registry for that
		// document, then the sections, whose root id is registered through it, and finally title
		// and introduction.
		setRoot("DandD");
		// Any previous registry is released first because it belongs to the old document.
		if(env.docEId!=null){
			env.docEId.remove(); env.docEId = null;
		}
		env.docEId = new Id(doc, env);
		setBasalElements();
		setTitle(instanceTitle, language);
		setIntroduction(an_string);
	}
//	========================================================================
	public void createDoc(String[] L, String[] an_string, String[] instanceTitle){
//	========================================================================
		documentBuilder();
		// Same sequence as the single-language form, with one title and one introduction per
		// language.
		setRoot("DandD");
		if(env.docEId!=null){
			env.docEId.remove(); env.docEId = null;
		}
		env.docEId = new Id(doc, env);
		setBasalElements();
		setTitle(instanceTitle, L);
		setIntroduction(an_string);
	}
//	========================================================================
	public void documentBuilder(){
//	========================================================================
		try{ // DocumentBuilderFactoryを生成
			// On a configuration failure the stack trace is printed and builder is left unchanged.
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}catch (ParserConfigurationException e){
			e.printStackTrace();
		}
	}
//	========================================================================
	public void setRoot(String rootName){// ルート要素をドキュメントに追加
//	========================================================================
		doc = builder.newDocument();
		Element load = doc.createElement(rootName);
		doc.appendChild(load);
	}
//	========================================================================
	public void setBasalElements(){// ルート下位要素をドキュメントに追加
//	========================================================================
		root = doc.getDocumentElement();

		Title = doc.createElement("Title");
		BackGround = doc.createElement("BackGround");
		Data = doc.createElement("Data");
		DataBody = doc.createElement("DataBody");
		Appendix = doc.createElement("Appendix");

		root.appendChild(Title);
		root.appendChild(BackGround);
		root.appendChild(Data);
		root.appendChild(DataBody);
		root.appendChild(Appendix);

		// The root id comes from the current time in milliseconds, so two documents made in the
		// same millisecond get the same id.
		String myId = String.valueOf(System.currentTimeMillis());
		root.setAttribute("Id", myId);
		env.docEId.setNewIdElement(myId, root);
	}

//	========================================================================
	public void setTitle(String str){
//	========================================================================
		setTitle(str, "English");
	}
//	========================================================================
	public void setTitle(String str, String language) {// title属性の設定
//	========================================================================
		String titleId = "title1";
		// Title holds only the id of a Text element stored in Appendix, together with the
		// language.
		Title.setAttribute("Title", titleId);
		Title.setAttribute("Language", language);

		Element text = doc.createElement("Text");
		text.setAttribute("Id", titleId);
		env.docEId.setNewIdElement(titleId, text);

		// An empty title is replaced with "No Instance Title".
		if (str.equals("")) str = "No Instance Title";
		text.appendChild(doc.createTextNode(str));
		Appendix.appendChild(text);
	}
//	========================================================================
	public void setTitle(String[] str, String[] L){
//	========================================================================
		String titleIds = "";
		String languageAttr = "";

		// Builds ids title1, title2 and so on, one per language; str needs at least as many
		// entries as L, and empty entries are replaced in the array itself.
		for(int i=0; i< L.length; i++){
			String titleId = "title" + String.valueOf(i+1);
			Element text = doc.createElement("Text");
			text.setAttribute("Id", titleId);
			env.docEId.setNewIdElement(titleId, text);

			if(str[i].equals("")) str[i] = "No Instance Title";
			text.appendChild(doc.createTextNode(str[i]));
			Appendix.appendChild(text);

			titleIds += " " + titleId;
			languageAttr += " " + L[i];
		}

		// Both attributes are space-separated lists kept in the same order, so the nth id goes
		// with the nth language.
		Title.setAttribute("Title", titleIds.trim());
		Title.setAttribute("Language", languageAttr.trim());
	}

//	========================================================================
	public void setIntroduction(String str){
//	========================================================================
		String introId = "intro1";

		// The Introduction element in BackGround refers to a Text element in Appendix by the fixed
		// id intro1.
		Element introduction = doc.createElement("Introduction");
		introduction.setAttribute("Introduction", introId);
		BackGround.appendChild(introduction);

		Element text = doc.createElement("Text");
		text.setAttribute("Id", introId);
		env.docEId.setNewIdElement(introId, text);

		text.appendChild(doc.createTextNode(str));
		Appendix.appendChild(text);
	}
//	========================================================================
	public void setIntroduction(String[] str){
//	========================================================================
		Element introduction = doc.createElement("Introduction");
		// Ids intro1, intro2 and so on are collected into one space-separated attribute, one per
		// entry.
		String introIds = "";
		for(int i=0; i<str.length; i++){
			String introId = "intro" + String.valueOf(i+1);
			introIds += " " + introId;

			Element text = doc.createElement("Text");
			text.setAttribute("Id", introId);
			env.docEId.setNewIdElement(introId, text);

			text.appendChild(doc.createTextNode(str[i]));
			Appendix.appendChild(text);
		}
		introduction.setAttribute("Introduction", introIds.trim());
		BackGround.appendChild(introduction);
	}

//	========================================================================
	public void addRelation(String relId, String columns, String longName,
		String shortName, String TargetObject, 
		String explanation, String Aux, String IDvec){
//	========================================================================
		if(longName.equals("")) longName = shortName;
		// The IDvec and Aux attributes are trimmed and set only when non-empty.
		Element relation = doc.createElement("Relation");
		relation.setAttribute("Id", relId);
		env.docEId.setNewIdElement(relId, relation);
		if(!IDvec.equals(""))relation.setAttribute("IDvec", IDvec.trim());
		if(Aux !=null && !Aux.equals(""))relation.setAttribute("Aux", Aux.trim());

		relation.setAttribute("Columns", columns);
		relation.setAttribute("ShortName", shortName);

		// Long name, target object and explanation are stored as Appendix elements whose ids are
		// the relation id with the suffixes .ln1, .tobj1 and .exp1.
		String lnId = relId +".ln1";

		Element el = doc.createElement("Name");
		el.setAttribute("Id", lnId);
		env.docEId.setNewIdElement(lnId, el);
		el.appendChild(doc.createTextNode(longName));
		Appendix.appendChild(el);
		relation.setAttribute("LongName", lnId);

		String tobjId = relId + ".tobj1";
		Element tobj = doc.createElement("Name");
		tobj.setAttribute("Id", tobjId);
		env.docEId.setNewIdElement(tobjId, tobj);
		tobj.appendChild(doc.createTextNode(TargetObject));
		Appendix.appendChild(tobj);
		relation.setAttribute("TargetObject", tobjId);

		if(explanation!=null){
			String expId = relId + ".exp1";
			Element exp = doc.createElement("Text");
			exp.setAttribute("Id", expId);
			env.docEId.setNewIdElement(expId, exp);
			exp.appendChild(doc.createTextNode(explanation));
			Appendix.appendChild(exp);
			relation.setAttribute("Explanation", expId);
		}
		util.Stamp(relation, true);

		// The changed flag on env is raised, and Data is looked up again so the relation goes into
		// the current document's first Data element.
		env.relationChange = true;
		Data = (Element)doc.getElementsByTagName("Data").item(0);
		Data.appendChild(relation);
	}

//	============================================================================
	public void appendDV(String id, String dt, String[] vl, String sn,
		String lnId, String cid, String body){
//	============================================================================
		appendDV(id, dt, vl, sn, lnId, cid, 
			body, null, "", null);
	}
//	========================================================================
	public void appendDV(String id, String dt, String[] vl, String sn,
		String lnId, String cid, String body, String[] unitName, 
		String unitId, String[] unitSymbol){
//	========================================================================

	    DataBody = (Element)doc.getElementsByTagName("DataBody").item(0);

		// DataBody is looked up again so the vector lands in the current document even if the
		// field refers to an older one.
		DataBody.appendChild(createDV(id, dt, vl, sn, lnId, cid, body, unitName, 
			unitId, unitSymbol, null, null, null, null));
	}
//	============================================================================
	public void appendDV(String id, String dt, String[] vl, String sn,
		String lnId, String cid, String body,
		String[] unitName, String unitId, String[] unitSymbol, 
		String given, String level, String contrast, String VariableType){
//	============================================================================
	    DataBody = (Element)doc.getElementsByTagName("DataBody").item(0);
		
		DataBody.appendChild(createDV(id, dt, vl, sn, lnId, cid, body, 
			unitName, unitId, unitSymbol, given, level, contrast, VariableType));
	}
//	============================================================================
	private Element createDV(String id, String dt,  String[] vl, String sn,
		String lnIds, String cid, String body, // cid === "dv*.code??"
		String[] unitNames, String unitIds, String[] unitSymbols
	){
		return createDV(id, dt, vl, sn, lnIds, cid, body, 
			unitNames, unitIds, unitSymbols, null, null, null, null);
	}
//	============================================================================
	private Element createDV(String id, String dt, String[] vl, String sn,
		String lnIds, String cid, String body, // cid === "dv*.code1"
		String[] unitNames, String unitIds, String[] unitSymbols, 
		String given, String level, String contrast, String VariableType
	){
//	    ==================================================================
		Element dv = doc.createElement("DataVector");
		// Id registration and the "Ordered Mark" to Mark mapping work as in the single-name form.
		dv.setAttribute("Id", id);
		env.docEId.setNewIdElement(id, dv);
		if(dt.equals("Ordered Mark")) dt = "Mark";
		dv.setAttribute("DataType", dt);

		// The Code reference is set only for coded types with a non-empty code id.
		if((dt.equals("Mark")| dt.equals("Logical")) & cid.equals("")==false){
			dv.setAttribute("Code", cid);
		}

		dv.setAttribute("ShortName", sn);

		// Each optional attribute is written only when its argument is non-null.
		if(given != null) dv.setAttribute("GivenLocation", given);
		if(level != null) dv.setAttribute("GivenScale", level);
		if(contrast!=null) dv.setAttribute("Contrast", contrast);
		if(VariableType!=null) dv.setAttribute("VariableType", VariableType);

		// The long-name ids are space-separated, and vl must hold one name per id.
		String[] s = util.getIDREFS(lnIds);
		for(int i=0; i<s.length; i++){
			createLongName(vl[i], s[i]);
		}
		dv.setAttribute("LongName", lnIds);

		// One Unit element is made per id in unitIds, with names and symbols taken from the same
		// positions.
		if( unitNames!=null && unitNames.length!=0
			& unitSymbols!=null && unitSymbols.length!=0
		){
			String[] s1 = util.getIDREFS(unitIds);
			for(int i=0; i<s1.length; i++)
			util.createUnitElement(unitNames[i], s1[i], unitSymbols[i], doc);
			dv.setAttribute("Unit", unitIds);
		}

		dv.appendChild(doc.createTextNode(body));
		body = null;
		return dv;
	}
//	========================================================================
	private void createLongName(String vl, String lnId){
//	========================================================================
		Element el = doc.createElement("Name");
		el.setAttribute("Id", lnId);
		env.docEId.setNewIdElement(lnId, el);
		el.appendChild(doc.createTextNode(vl));
		// Appendix is looked up again so names go into the current document's first Appendix.
		Appendix = (Element)doc.getElementsByTagName("Appendix").item(0);
		Appendix.appendChild(el);
	}
//	============================================================================
	public void createCode(String str, String cid){
//	============================================================================
		createCode(str, cid, "");
	}
//	============================================================================
	public void createCode(String str, String cid, String bodyString){
//	============================================================================
		String[] s = util.getDoubleQuotedCell(str);
		// The quoted code list is split into cells; with no cells it becomes one empty code, and a
		// single code gets a second "!" code, so "a" becomes "a" plus "!a" and the empty case
		// becomes "" plus "!".
		int nCode = 0;
		if(s!=null) nCode = s.length;
		if(nCode==0){
			str = "\"\""; nCode++;
		}
		if(nCode==1) str += " \"!" + str.replaceAll("\"","").trim() + "\"";
		util.createCodeElement(str, cid, doc, bodyString);
	}

}//DocumentData
