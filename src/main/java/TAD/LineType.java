/*
 * Sorts each of n lines into record, annotation, exclude, skip, header or column label, from block
 * offsets and widths plus ranges typed into text fields. set must run first: it lays out record
 * blocks and skips, lets header ranges in text[2] and a column label range in text[1] override
 * them, then stamps annotation and exclude offsets from text[5] and text[4] onto every block. The
 * is* methods read the result per line. set returns 1 when a header or label covered record lines,
 * 3 when an annotation or exclude range failed and was rolled back, else 0.
 */
package TAD;

import javax.swing.JTextField;

class LineType{
    TRAD env;
    Utility util;
    /**
     * One type code per line, indexed from 0 to n-1.
     */
    int[] type;
    int n, effectiveN;
    /**
     * Per block, the index just past its last annotation line.
     */
    int[] annotationLast;

    JTextField[] text;
    LineType(int n, TRAD env){
	this.env = env;
	this.n = n;
	effectiveN = n;
	this.type = new int[n];
	this.util = env.util;
    }
    //line typeは０から始まる
    int RECORD = 0, ANNOTATION = 1, EXCLUDE = 2, SKIP = 3, HEADER = 4, COLUMN_LABEL = 5;

    int getEffectiveN(){
	return effectiveN;
    }
    boolean isRecord(int line){
	return type[line] == RECORD;
    }
    boolean isAnnotation(int line){
	return type[line] == ANNOTATION;
    }
    boolean isExclude(int line){
	return type[line] == EXCLUDE;
    }
    boolean isSkip(int line){
	return type[line] == SKIP;
    }
    boolean isHeader(int line){
	return type[line] == HEADER;
    }
    boolean isColumnLabel(int line){
	return type[line] == COLUMN_LABEL;
    }
    

    int set(int[] shift, int[] width, JTextField[] text){
	this.text = text;
	int ret = 0;
	setSkip(shift, width);
	if(setHeader() > 0){
	    ret = 1;
	}
	//ただし引数は０始まりなので、行数は１を足す。
	if( setColumnLabel() > 0){
	    ret = 1;
	}
	int annoRet = setAnnotation(shift);
	if(annoRet > 0){
	    return annoRet;
	}
	// Exclude runs after annotation, so it may turn annotation lines into exclude lines.
	int exclRet = setExclude(shift);
	if(exclRet > 0){
	    return exclRet;
	}
	return ret;

    }
    int setSkip(int[]shift, int[] width){
	effectiveN = shift[shift.length - 1] + width[shift.length - 1];
	for(int i = 0; i < shift.length; i++){
	    int start = 0;
	    if(i > 0){
		start = shift[i - 1] + width[i - 1];
	    }
	    for(int j = start; j < shift[i]; j++){
		type[j] = SKIP;
	    }
	    for(int j = shift[i]; j < shift[i] +  width[i]; j++){
		type[j] = RECORD;
	    }	 
	}
	for(int i = effectiveN; i< n; i++){
	    type[i] = SKIP;
	}	
	return 0;
    }

    int setHeader(){
	int ret = 0;
	if(text[2].getText().length() != 0){
	    String[] h = text[2].getText().split(",");
	    for(int hIndex = 0; hIndex < h.length; hIndex++){
		boolean hasRecord = false;
		int[] range = util.HyphenRange(h[hIndex]);
		if(range != null){
		    // Ranges are 1-based and inclusive: "3-4" marks indexes 2 and 3, clipped at n.
		    for(int i = range[0] - 1; i < range[1] & i < n; i++){
			if(type[i] == RECORD)hasRecord = true;
			type[i] = HEADER;
		    }
		}
		if(hasRecord & range != null){
		    text[3].setText(util.maskAll(range[0], range[1], text[3].getText(), true));
		    ret = 1;
		}    
	    }
	}
	return ret;
    }
    int setColumnLabel(){
	int ret = 0;
	boolean hasHeader =  false;
	if(text[1].getText().length() != 0){
	    int[] range = util.HyphenRange(text[1].getText());
	    if(range != null){
		// Applied after headers, so the label replaces any header lines it covers and then masks
		// them in text[2].
		for(int i = range[0] -1; i < range[1] & i < n; i++){
		    if(type[i] == RECORD) ret = 1;
		    if(type[i] == HEADER) hasHeader = true;
		    type[i] = COLUMN_LABEL;
		}
	    }
	    if(ret == 1 & range != null){
		text[3].setText(util.maskAll(range[0], range[1], text[3].getText(), true));
	    }
	    if(hasHeader & range != null){
		text[2].setText(util.maskAll(range[0], range[1], text[2].getText(), false));
	    }	    

	}
	if(ret == 1 | hasHeader) {
	    return 1;}
	return 0;
    }
    int setAnnotation(int[] shift){
	// Splitting empty text yields one empty string, which means no annotations.
	String[] a = text[5].getText().split(",");
	int[][] anRange;
	if(a.length == 1 & a[0].equals("")){
	    anRange = null;
	}else{
	    anRange = new int[a.length][2];
	    for(int i = 0; i < a.length; i++){
		anRange[i] = util.HyphenRange(a[i]);
		if(anRange[i] == null){
		    return 3;
		}
		anRange[i][0] -= shift[0] + 1;
		anRange[i][1] -= shift[0] + 1;
	    }
	}
	annotationLast = new int[shift.length];
	if(anRange == null){
	}else{ 
	    int last = anRange[0][1];
	    for(int i = 1; i < anRange.length; i++){
		if(anRange[i][1] > last) last = anRange[i][1];
	    }
	    for(int i = 0; i < shift.length; i++){
		// Here: 2 + 2 + 1 = 5 for the first block.
		annotationLast[i] =shift[i] + last + 1;
	    }

	}
	int ret = setAnnotation(anRange, shift);

	if(ret == 3){
	    text[5].setText("");
	}
	return ret;
    }
    /**
     * All or nothing: a target outside the array or already skip, header or label sets 3; break
     * leaves only the shift loop, so lines already marked, and later ones, are undone by restoring
     * the snapshot.
     */
    int setAnnotation(int[][] anRange, int[] shift){
	int ret = 0;
	int[] saved = new int[type.length];
	for(int i = 0; i < saved.length; i++){
	    saved[i] = type[i];
	}
	if(anRange != null){
	    for(int i = 0; i < anRange.length; i++){
		//mixは不可//anRngeはshift 基準
		for(int j = anRange[i][0]; j <= anRange[i][1]; j++){ 
		    for(int sf = 0; sf < shift.length; sf++){
			if(j + shift[sf] < 0 || j + shift[sf] >= type.length || type[j + shift[sf]] != RECORD & type[j + shift[sf]] != ANNOTATION & type[j + shift[sf]] != EXCLUDE){
			    ret = 3;
			    break;
			}
			type[j + shift[sf]] = ANNOTATION;
		    }
		}
	    }
	}
	if(ret == 3){
	    for(int i = 0; i < saved.length; i++){
		type[i] = saved[i];
	    }
	}	
	return ret;
    }
    int setExclude(int[] shift){
	// Mirrors setAnnotation with offsets from text[4], but records no last-line positions.
	String[] e = text[4].getText().split(",");
	int[][] exRange;
	if(e.length == 1 & e[0].equals("")){
	    exRange = null;
	}else{
	    exRange = new int[e.length][2];
	    for(int i = 0; i < e.length; i++){
		exRange[i] = util.HyphenRange(e[i]);
		if(exRange[i] == null){
		    return 3;
		}
		exRange[i][0] -= shift[0] + 1;
		exRange[i][1] -= shift[0] + 1;
	    }
	}

	int ret = setExclude(exRange, shift);
	if(ret == 3){
	    text[4].setText("");
	}
	return ret;
    }
    int setExclude(int[][] exRange, int[] shift){
	int ret = 0;
	int[] saved = new int[type.length];
	for(int i = 0; i < saved.length; i++){
	    saved[i] = type[i];
	}

	if(exRange != null){
	    for(int i = 0; i < exRange.length; i++){
		//mixは不可
		for(int j = exRange[i][0]; j <= exRange[i][1]; j++){ 
		    for(int sf = 0; sf < shift.length; sf++){
			if(j + shift[sf] < 0 || j + shift[sf] >= type.length || type[j + shift[sf]] != RECORD & type[j + shift[sf]] != EXCLUDE & type[j + shift[sf]] != ANNOTATION){
			    ret = 3;
			    break;
			}
			type[j + shift[sf]] = EXCLUDE;
		    }
		}
	    }
	}
	if(ret == 3){
	    for(int i = 0; i < saved.length; i++){
		type[i] = saved[i];
	    }
	}
	return ret;
    }
}
