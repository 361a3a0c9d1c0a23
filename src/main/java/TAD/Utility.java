/*
 * Serves one TRAD environment with helpers for a multilingual XML document. In that document,
 * attributes hold space-separated IDREFS, one id per language, that point at text elements kept
 * under Appendix and found through env.docEId. The editing paths build elements with
 * createCodeElement, addUnitNode, makeAttr and similar methods, register each new id in docEId,
 * and append the element to Appendix, DataBody or Data; cloneRelation, CopyAttr and createRefDv
 * copy existing elements under fresh ids. The setUnit, setLongAndShort and setExplanation methods
 * compare new values with stored ones, raise the shared change flags, and, when pending output
 * exists, edit a referring copy made once per row. Around these sit array and string utilities,
 * range-string masking, time stamps, encoding detection, file writing and small Swing dialogs.
 */
package TAD;

import Entity.Entity_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.FontUIResource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.universalchardet.UniversalDetector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utility {

	/**
	 * Application environment through which the document, its id index docEId, the language
	 * settings, the dictionary dict and the main frame are reached.
	 */
	TRAD env;
    /**
     * Data reader used by getDataBody. Its outsideData flag is cleared before each read and read
     * back by isOutsideDataBody.
     */
    Entity_2 entity;
    /**
     * Size caps for the ShowCode popup, set in the constructor; makeDialog shrinks a packed dialog
     * to these caps.
     */
    int maxH;
    int maxW;
    /**
     * Text of the last parse failure in HyphenRange; it is set only there and not cleared by this
     * class.
     */
    String ErrorMessage;
    /**
     * The one transient message window: Message hides any previous one before building a new one,
     * and MessageOff hides it.
     */
    JDialog msg = null;
	/**
	 * Modal long-name dialog built in getNewRelationLongName; the OK listener reaches it through
	 * this field to hide it.
	 */
	JDialog dialog;
	/**
	 * Outcome of the long-name dialog, reset to -1 before each showing and 0 after OK.
	 */
	private int dialogFlag = -1;
	
	/**
	 * Maps an operation code (the env_ argument of makeUniqueRelationName) to the suffix chosen
	 * for it; calls with num of 2 or more reuse the stored suffix instead of recomputing it.
	 */
	HashMap<String,String> operationMap = new HashMap<String,String>();
	
	/**
	 * Change flags raised by the setUnit, setLongAndShort and setExplanation methods when a new
	 * value differs from the stored one; those methods only ever set them to true.
	 */
	boolean shortNameChange = false;
	boolean longNameChange = false;
	boolean unitChange = false;
	boolean ufixChange = false;
	boolean expChange = false; //explanation

	/**
	 * Language folder suffix for help pages; help switches it to ja when the base language is
	 * Japanese.
	 */
	String langCode = "en";
	
	/**
	 * Builds the Entity_2 reader on the same environment and scales the popup caps, e.g.
	 * env.expand 1.5 gives maxH 210 and maxW 180.
	 */
	public Utility(TRAD env) {
		this.env = env;
		entity = new Entity_2(env);
		maxH = (int)(140*env.expand);
		maxW = (int)(120*env.expand);
	}

	public void help(String page){
		help(env.getHelpDir(),page);
	}

	public void help(){
		help(env.getHelpDir(),"index.htm");
	}

	/**
	 * Builds the URL as help + "help." + language code + "/" + page, so help must already end with
	 * a path separator, and opens it in the built-in HtmlBrowser.
	 */
	public void help(String help, String page){
		if(env.langs.BaseLanguage.equals("Japanese")) langCode = "ja";
		String url = help+"help."+langCode+"/"+page;
		HtmlBrowser hb=new HtmlBrowser(env);
		hb.show(url);
	}
	
	/**
	 * True when the first id in the Code attribute names a code element whose Order attribute is
	 * non-empty. The lookup goes through getAttributes, so a missing Code attribute gives a null
	 * node and a false result.
	 */
	boolean isOrdered(Element code, TRAD env){
		Node n = code.getAttributes().getNamedItem("Code");
		if(n == null) return false;
		
		String ref = n.getNodeValue();
		String [] codeIds = getIDREFS(ref);
		String codeId = codeIds[0];
		Element codeElmt = env.docEId.getElement(codeIds[0]);
		String code0 = getValue(codeElmt);
		String order = codeElmt.getAttribute("Order");
		if(order == null || order.equals(""))
			return false;
		
		return true;
	}
	
	/**
	 * Picks the code-th id of the space-separated Code attribute and falls back to the first id
	 * when the index is past the end; returns null when Code is absent or empty. Example: Code "c1
	 * c2" with code 3 gives c1.
	 */
	public String getCid(Element dElement, int code){
		String cid = dElement.getAttribute("Code");
		if(cid == null || cid.equals("")){
			return null;
		}else{			
			String [] cids = getIDREFS(cid);
			int codeId = code;
			if(code >= cids.length) codeId = 0;
			cid = cids[codeId];
		}	
		return cid;
	}
	
	/**
	 * Returns the trimmed value of the first child, which is expected to be a text node; a null
	 * element or one without children gives an empty string.
	 */
	public String getValue(Element e){
		if(e == null) return "";
		if(e.getChildNodes() == null) return "";
		Node n0 = e.getChildNodes().item(0);
		if(n0!=null){
			return n0.getNodeValue().trim();
		}else{	
			return "";
		}
	}
	
	/**
	 * Overwrites only an existing first child. An element without children is left as it is,
	 * unlike the Document overload below, which creates the text node.
	 */
	public void setValue(Element element, String value){
		if(element == null) return;
		Node n0 = element.getChildNodes().item(0);
		if(n0!=null){
			 n0.setNodeValue(value);
		}
	}
	
	/**
	 * A null unit gives an empty string, and a unit without Fix gives postfix, the same default
	 * the setUnit overloads use for non-left-aligned fields.
	 */
	public String getFix(Element unit){
		if(unit == null) return "";
		String fix = unit.getAttribute("Fix");
		if(fix != null && !fix.equals("")){
			return fix;
		}else{
			return "postfix";
		}
	}

	/**
	 * Writes into the first child when one exists, otherwise appends a new text node made by doc;
	 * a null element only prints a message.
	 */
	public void setValue(Element element, String value, Document doc){
		if(element == null){
			System.out.println("Null element in Utililty.setValue()");
			return;
		}
		if(element.hasChildNodes()){
			Node n0 = element.getChildNodes().item(0);
			n0.setNodeValue(value);
		}else{
			Node n0 = doc.createTextNode(value);
			element.appendChild(n0);
		}
	}

	public String [] getDataBody(String id){
		return getDataBody(env.docEId.getElement(id));
	}

	/**
	 * Delegates to Entity_2 after clearing outsideData, so isOutsideDataBody reports on this read
	 * alone. Any exception is printed and turned into null, as is a null result; otherwise the
	 * Vector is copied into a new array.
	 */
	public String [] getDataBody(Element e0){
		Vector<String> r;
		try{
			entity.outsideData = false;
			r = entity.getDataBody(e0);
		}catch(Exception ee){
			ee.printStackTrace();
			return null;
		}
		if(r == null) return null;
		String [] d = new String[r.size()];
		r.copyInto(d);
		r=null;
		return d;
	}

	public boolean isOutsideDataBody(){
		return entity.outsideData;
	}


	/**
	 * Selects every check box between the boxes labelled a and b, inclusive and in either order,
	 * when select is 1, and clears them for any other value. Example: labels x, y, z, w with a = w
	 * and b = y affect boxes 1 to 3. If either label is missing nothing changes; with repeated
	 * labels the last match is used.
	 */
	public static void othello(String a, String b, JCheckBox [] box, int select){
		int k1 = -1;
		int k2 = -1;
		for(int i =0; i<box.length; i++){
			if(box[i].getText().equals(a))
				k1 = i;
			if(box[i].getText().equals(b))
				k2 = i;
		}
		if(k1 == -1 || k2 == -1){
			return;
		}
		if(k1<k2){
			for(int i = k1; i<=k2; i++)
				if(select ==1){
					box[i].setSelected(true);
				}else{	
					box[i].setSelected(false);
				}
		}else{
			for(int i = k2; i<=k1; i++)
				if(select ==1){
					box[i].setSelected(true);
				}else{	
					box[i].setSelected(false);
				}
		}
	}

	/**
	 * Sorts x into descending order and applies the same swaps to g, so g[i] stays paired with
	 * x[i]. Pass i swaps every larger value it meets into slot i, which leaves the maximum of
	 * x[i..] there. Trace for x = {1, 3, 2}: pass 0 gives {3, 1, 2}, pass 1 gives {3, 2, 1}. g
	 * must be at least as long as x.
	 */
	public void bsort(double [] x, double [] g){
		double xii;
		double gii;
		for(int i=0; i<x.length; i++){
			double xi = Double.NEGATIVE_INFINITY;
			for(int ii = i; ii<x.length; ii++){
				if(xi<x[ii]){
					xi = x[ii];
					xii = x[ii];
					x[ii] = x[i];
					x[i] = xii;
					gii = g[ii];
					g[ii] = g[i];
					g[i] = gii;
				}
			}
		}
	}
	
	/**
	 * Mirror of bsort: each pass swaps every smaller value into slot i, giving ascending x with g
	 * permuted alongside, e.g. {3, 1, 2} becomes {1, 2, 3}.
	 */
	public void bsort2(double [] x, double [] g){
		double xii;
		double gii;
		for(int i=0; i<x.length; i++){
			double xi = Double.POSITIVE_INFINITY;
			for(int ii = i; ii<x.length; ii++){
				if(xi>x[ii]){
					xi = x[ii];
					xii = x[ii];
					x[ii] = x[i];
					x[i] = xii;
					gii = g[ii];
					g[ii] = g[i];
					g[i] = gii;
				}
			}
		}
	}
	
	/**
	 * Same descending selection as the double version, carrying an int companion array.
	 */
	public void bsort(double [] x, int [] g){
		double xii;
		int gii;
		for(int i=0; i<x.length; i++){
			double xi = Double.NEGATIVE_INFINITY;
			for(int ii = i; ii<x.length; ii++){
				if(xi<x[ii]){
					xi = x[ii];
					xii = x[ii];
					x[ii] = x[i];
					x[i] = xii;
					gii = g[ii];
					g[ii] = g[i];
					g[i] = gii;
				}
			}
		}
	}
	
	/**
	 * Integer version of the descending sort, with Integer.MIN_VALUE as the starting sentinel in
	 * place of negative infinity.
	 */
	public void bsort(int [] x, int [] g){
		int xii;
		int gii;
		for(int i=0; i<x.length; i++){
			int xi = Integer.MIN_VALUE;
			for(int ii = i; ii<x.length; ii++){
				if(xi<x[ii]){
					xi = x[ii];
					xii = x[ii];
					x[ii] = x[i];
					x[i] = xii;
					gii = g[ii];
					g[ii] = g[i];
					g[i] = gii;
				}
			}
		}
	}
	
	/**
	 * Ascending version with an int companion array.
	 */
	public void bsort2(double [] x, int [] g){
		double xii;
		int gii;
		for(int i=0; i<x.length; i++){
			double xi = Double.POSITIVE_INFINITY;
			for(int ii = i; ii<x.length; ii++){
				if(xi>x[ii]){
					xi = x[ii];
					xii = x[ii];
					x[ii] = x[i];
					x[i] = xii;
					gii = g[ii];
					g[ii] = g[i];
					g[i] = gii;
				}
			}
		}
	}
	
	/**
	 * Counts tokens separated by tabs, newlines or spaces; a run of separators counts once, so "
	 * a\t\tb " gives 2.
	 */
	public int countValues(String line){
		StringTokenizer st = new StringTokenizer(line,"\t\n ");
		return st.countTokens();
	}

	/**
	 * Uses the same separators as countValues, so the array length equals countValues(line) for
	 * the same text.
	 */
	public String [] createDataCell(String line){
		StringTokenizer st = new StringTokenizer(line,"\n\t ");
		String [] strs = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()){
			strs[i] = st.nextToken(); i += 1;
		}    	
		return strs;
	}

	/**
	 * Flattens a Vector of String arrays into one Vector of strings in order; an element that is
	 * not a String array makes the cast throw.
	 */
	public Vector createVector(Vector lvs){
		Vector<String> vs = new Vector<String>();
		for(int i=0; i<lvs.size(); i++){
			String[] sl = (String[])lvs.elementAt(i);
			for(int j=0; j<sl.length; j++){
				vs.addElement(sl[j]);
			}
		}
		return vs;
	}

	/**
	 * Returns a new array holding a AND NOT b element by element. If b is shorter than a, the
	 * index error is printed and the remaining entries stay false.
	 */
	public boolean [] diff(boolean [] a, boolean [] b){
		boolean [] c = new boolean[a.length];
		try{	
			for(int i=0; i<a.length; i++){
				c[i] = a[i];
				if(b[i]){ 
					c[i] = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Returns the part after whichever separator, backslash or slash, comes last; a path with
	 * neither is returned whole. Example: C:\dir/sub\f.txt gives f.txt.
	 */
	public String getFileName(String path){
		String sep = "\\";
		int p1 = path.lastIndexOf(sep);
		sep = "/";
		int p2 = path.lastIndexOf(sep);
		if(p1 == -1 && p2 == -1) return path;

		if(p1 >= p2){
			return path.substring(p1+1,path.length());
		}else
			return path.substring(p2+1,path.length());
	}


	/**
	 * Splits a comma-separated format list; StringTokenizer drops empty fields between adjacent
	 * commas.
	 */
	public String[] getFORMAT(String format){
		StringTokenizer st = new StringTokenizer(format,",");
		String[] r = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()){
			r[i] = st.nextToken(); i += 1;
		}    	
		return r;
	}

	/**
	 * Finds the intercept b, at index 0, of a line that lies on or above the first N values. It
	 * starts from slope (maxV - v[0])/N - 1 with b = v[0]. Each round finds the index ii where
	 * v[i] - a*i is largest; if that exceeds b, the line is redrawn through (ii, v[ii]) and (N-1,
	 * maxV), and the round repeats. Otherwise b is returned. N must not exceed xa.length.
	 */
	public double getLeftMargin(double[] xa, int N, double maxV){
		double[] v = xa;
		double a = (maxV-v[0])/(double)N -1.0;
		double b = v[0];
		while(true){
			double mx = Double.NEGATIVE_INFINITY;
			int ii=0;
			for(int i=0; i<N; i++){
				double mm = v[i] - a*(double)i;
				if(mx<mm){
					mx = mm;
					ii=i;
				}
			}
			if(b<mx){
				a = (maxV-v[ii])/(double)(N-ii-1);
				b = v[ii] - a*(double)ii;
			}else{	
				return b;
			}	
		}
	}

	/**
	 * ANDs y into x in place; a shorter y stops the loop with a printed exception and leaves the
	 * later entries of x unchanged.
	 */
	public void intersect(boolean [] x, boolean [] y){
		try{	
			for(int i=0; i<x.length; i++){
				x[i] = x[i] && y[i];
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1.0 where both x and y are positive and 0.0 elsewhere, a numeric AND over indicator
	 * vectors.
	 */
	public double[] logicalProduct (double [] x , double [] y){
		double[] p = new double[x.length];
		for(int i=0; i<p.length; i++){
			if(x[i]>0.0 && y[i]>0.0){
				p[i] = 1.0;
			}else
				p[i] = 0.0;
		}  	
		return p;
	}

	/**
	 * True only when both arrays are non-null, equal in length and equal element by element. Every
	 * element is compared even after a mismatch, and a null element in a throws.
	 */
	public boolean compare(String [] a, String [] b){

		if(a==null || b==null) return false;
		if(a.length != b.length) return false;

		boolean same = true;
		for(int i=0; i<a.length; i++)
			same &= a[i].equals(b[i]);

		return same;
	}

	/**
	 * The first repeated text returns false at once.
	 */
	public static boolean isUnique(JTextField [] b){
		Set<String> hs = new HashSet<String>();
		for(int i=0; i<b.length; i++){
			if(!hs.add(b[i].getText())){
				return false;
			}
		}
		return true;
	}  

	public static boolean isUnique(String [] b){
		Set<String> hs = new HashSet<String>();
		for(int i=0; i<b.length; i++){
			if(!hs.add(b[i])){
				return false;
			}
		}
		return true;
	}

	public static boolean isUnique(int [] b){
		Set<Integer> hs = new HashSet<Integer>();
		for(int i=0; i<b.length; i++){
			if(!hs.add(b[i])){
				return false;
			}
		}
		return true;
	}

	/**
	 * True if any field is empty or exactly one space; text of two spaces counts as filled.
	 */
	public static boolean isBlank(JTextField [] b){
		boolean a = false;
		for(int ii = 0; ii < b.length; ii++){
			a = a || b[ii].getText().equals("") || b[ii].getText().equals(" ");
		}
		return a;
	}


	/**
	 * Tag names accepted as children of Appendix, compared exactly.
	 */
	public boolean isAppendixChild(String cs){
		String [] ac = {"Text", "Code", "Explanation",  "Transform",  "RefList",  "Book", "Article", "Other"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].equals(cs)) return true;
		}
		return false;
	}

    public boolean isArray(String name){
		String [] ac = {"Array", "Graph"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].equals(name)) return true;
		}
		return false;
    }
	
	public boolean isAttributeForInterDatabase(String name){
		String [] ar = {"Access",  "Protocol",  "PostProcessing",  "Query"};
		for(int i = 0; i < ar.length; i++){
			if(ar[i].equals(name)) return true;
		}
		return false;
	}

	public boolean isFirstLevelNode(String cs){
		String [] ac = {"Title", "BackGround", "Appendix", "Model",  "Data",  "DataBody",  "Analysis"};
		for(int i = 0; i < ac.length; i++){
			if(cs.trim().equals(ac[i])) return true;
		}
		return false;
	}

	/**
	 * Attribute names that hold a single IDREF, as opposed to the space-separated lists recognised
	 * by isIDREFS.
	 */
	public boolean isIDREF(String cs){
		String [] ac = {"Domain","Missing","MissingType","Invalid","InvalidType",
				"Truncation","TruncationType","RandomCensoring","RandomCensoringType","HttpParameter",
		"DatabaseCode"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].equals(cs)) return true;
		}
		return false;
	}

	/**
	 * Attribute names whose values are space-separated IDREFS lists.
	 */
	public boolean isIDREFS(String cs){
		String [] ac = {"LongName","Explanation","Transform","Code","Unit","UnitDefenition", "PopulationDefinition"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].equals(cs)) return true;
		}
		return false;
	}

	/**
	 * True when some index is true in both arrays; a null argument gives false, and b must be at
	 * least as long as a.
	 */
	public static boolean isIntersect(boolean [] a, boolean [] b){
		if(a == null | b == null) return false;
		for(int i = 0; i<a.length; i++){
			if(a[i]&b[i]) return true;
		}
		return false;
	}

	/**
	 * Uses prefix matching for the listed names, so suffixed tags also match. Data is compared
	 * exactly because a Data prefix would also catch DataVector and similar tags.
	 */
	public boolean isNoAttributeElement(String cs){
		String [] ac = {"BackGround", "Introduction", "Reference", "Revised", "DandD", "DataBody", "Appendix", "Relatives"};
		for(int i = 0; i < ac.length; i++){
			if(cs.startsWith(ac[i])) return true;
		}
		if(cs.equals("Data")) return true;
		return false;
	}

	/**
	 * Same prefix rule as isNoAttributeElement with a shorter list; Introduction and Revised are
	 * not included here.
	 */
	public boolean isNoBodyElement(String cs){
		String [] ac = {"BackGround", "DandD", "Reference", "DataBody", "Appendix", "Relatives"};
		for(int i = 0; i < ac.length; i++){
			if(cs.startsWith(ac[i])) return true;
		}
		if(cs.equals("Data")) return true;
		return false;
	}

	public boolean isRelation(String cs){
		String [] ac = {"Relation", "TimeSeries", "PointProcess"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].equals(cs)) return true;
		}
		return false;
	}

	public boolean isSingleDataElement(String cs){
		String [] ac = {"DataVector", "Code"};
		for(int i = 0; i < ac.length; i++){
			if(cs.trim().equals(ac[i])) return true;
		}
		return false;
	}

	public boolean isTextAttribute(String cs){
		String [] ac = {"Definition", "LongName", "PopulationDefinition", "Unit", "UnitDefinition"};
		for(int i = 0; i < ac.length; i++){
			if(cs.trim().equals(ac[i])) return true;
		}
		return false;
	}

	public boolean isTextElement(String cs){
		String [] ac = {"Title", "Introduction", "Appendix",  "Model", "Reference", "Text"};
		for(int i = 0; i < ac.length; i++){
			if(cs.trim().equals(ac[i])) return true;
		}
		return false;
	}

	/**
	 * True when x has no repeated value. Boxing into Double means NaN counts as equal to NaN and
	 * 0.0 as different from -0.0.
	 */
	public boolean isID(double[] x){
		Set<Double> hs = new HashSet<Double>();
		for(int i=0; i<x.length; i++){
			if(!hs.add(x[i])){
				return false;
			}
		}
		return true;
	}

	public boolean isGeMeasurement(int i){
		if(i == 1 || i == 2 || i == 3)
			return true;
		else
			return false;
	}

	/**
	 * Returns true at the first character that falls in a Japanese-related block; null or empty
	 * text gives false.
	 */
	public boolean isJapanese(String text){
		if(text != null){
			for(int i = 0; i < text.length(); i++){
				if(isJapaneseChar(text.charAt(i))) return true;
			}
		}
		return false;
	}

	/**
	 * Checks hiragana, katakana, halfwidth and fullwidth forms, CJK unified ideographs, and CJK
	 * symbols and punctuation, so fullwidth Latin letters also count.
	 */
	public boolean isJapaneseChar(char c){

		Character.UnicodeBlock block=
				Character.UnicodeBlock.of(c);

		if(Character.UnicodeBlock.HIRAGANA.equals(block)){
			return true;
		}
		if(Character.UnicodeBlock.KATAKANA.equals(block)){
			return true;
		}
		if(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(block)){
			return true;
		}
		if(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)){
			return true;
		}
		if(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)){
			return true;
		}
		return false;
	}

	/**
	 * True when every character equals a; the empty string returns true.
	 */
	public static boolean isOnly(String line, char a){
		for(int i=0; i<line.length(); i++)
			if(line.charAt(i) != a) return false;
		return true;
	}

	public static boolean match(int a, int [] b){
		return match(a,b,b.length);
	}

	/**
	 * True when every value of a occurs in b, with lookups in a set built from b; an empty a
	 * returns true.
	 */
	public static boolean andMatch(int [] a, int [] b){
		Set<Integer> hs = new HashSet<Integer>();
		for(int i=0; i<b.length; i++)
			hs.add(b[i]);
		for(int i=0; i<a.length; i++)
			if(!hs.contains(a[i])) return false;
		return true;
	}

	/**
	 * True when at least one value of a occurs in b; an empty a returns false.
	 */
	public static boolean orMatch(int [] a, int [] b){
		Set<Integer> hs = new HashSet<Integer>();
		for(int i=0; i<b.length; i++)
			hs.add(b[i]);
		for(int i=0; i<a.length; i++)
			if(hs.contains(a[i])) return true;  
		return false;
	}

	/**
	 * Scans only the first length entries of b.
	 */
	public static boolean match(int a, int [] b, int length){
		for(int i=0; i<length; i++)
			if(a == b[i]) return true;
		return false;
	}

	public static boolean match(double a, double [] b, int length){
		for(int i=0; i<length; i++)
			if(a == b[i]) return true;
		return false;
	}

	/**
	 * Returns the index of the first element equal to a, or 0 when none matches.
	 */
	public static int match(double a, double [] b){
		for(int i=0; i<b.length; i++)
			if(a == b[i]) return i;
		return 0;
	}

	public boolean match(String a, String [] b){
		return match(a,b,b.length);
	}			

	public boolean match(String a, String [] b, int length){
		for(int i=0; i<length; i++)
			if(a.equals(b[i])) return true;
		return false;
	}		

	/**
	 * For each x[i], gives its position in y, or -1 if it is absent. When y holds a value more
	 * than once, the later put overwrites the earlier one, so the last position wins. Example: x =
	 * {b, q}, y = {a, b, b} gives {2, -1}.
	 */
	public int[] match(String [] x, String [] y){
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		int [] xp = new int[x.length];
		for(int i=0; i<y.length; i++)
			hm.put(y[i], i);
		for(int i=0; i< x.length; i++){
			Integer g = hm.get(x[i]);
			if(g == null) xp[i] = -1;
			else	
				xp[i] = g.intValue();
		}
		return xp;
	}

	public static int matchIndex(int a, int [] b){
		for(int i=0; i<b.length; i++)
			if(a == b[i]) return i;
		return -1;
	}	

	public static int matchIndex(String a, String [] b){
		return matchIndex(a, b, b.length, false);
	}			

	/**
	 * With ignoreCase, both sides are lowercased in the default locale before equals; only the
	 * first length entries of b are checked.
	 */
	public static int matchIndex(String a, String [] b, int length, boolean ignoreCase){
		if(ignoreCase){
			a = a.toLowerCase();
		}
		for(int i=0; i<length; i++){
			String b0 = b[i];
			if(ignoreCase){
				b0 = b0.toLowerCase();
			}
			if(a.equals(b0)) return i;
		}
		return -1;
	}		

	public static int matchIndex(double a, double [] b, int length){
		for(int i=0; i<length; i++)
			if(a == b[i]) return i;
		return -1;
	}		

	/**
	 * Counts the matches first to size the result, then fills it with their positions in order,
	 * e.g. x = {5, 2, 5} and i = 5 give {0, 2}.
	 */
	public static int[] sameIndex(int [] x, int i){
		int c = 0;
		for(int ii=0; ii<x.length; ii++)
			if(x[ii] == i) c += 1;
		int [] ind = new int[c];
		int cc = 0;
		for(int ii=0; ii<x.length; ii++)
			if(x[ii] == i) ind[cc++] = ii;
		return ind;
	}	

	/**
	 * Complement of sameIndex: the positions whose value differs from i.
	 */
	public int[] differentIndex(int [] x, int i){
		int c = 0;
		for(int ii=0; ii<x.length; ii++)
			if(x[ii] != i) c += 1;
		int [] ind = new int[c];
		int cc = 0;
		for(int ii=0; ii<x.length; ii++)
			if(x[ii] != i) ind[cc++] = ii;
		return ind;
	}	

	/**
	 * Counts how often each level xfl[i] appears in xf. Levels absent from xf get 0, and values of
	 * xf outside the levels are not counted. Example: xf = {1, 2, 1} with xfl = {1, 3} gives {2,
	 * 0}.
	 */
	public int[] table(int [] xf, int [] xfl){
		int [] c = new int[xfl.length];
		for(int i=0; i<c.length; i++){
			c[i] = 0;
			for(int j=0; j<xf.length; j++)
				if(xf[j] == xfl[i]) c[i] += 1;
		}
		return c;
	}

	/**
	 * String version of the frequency table; a null entry in x throws.
	 */
	public int[] table(String [] x, String [] y){
		int[] c = new int[y.length];
		for(int i=0; i<c.length; i++){
			c[i] = 0;
			for(int j=0; j<x.length; j++)
				if(x[j].equals(y[i])) c[i] += 1;
		}
		return c;
	}

	public int includes(int [] xi, int i){
		for(int ii=0; ii<xi.length; ii++){
			if(xi[ii] == i){
				return ii;
			}
		}
		return -1;
	}

	/**
	 * Writes the values as one space-separated line through paste; any failure shows an error
	 * dialog on the main frame and prints the trace.
	 */
	public void writeTable(double[] d, File file){
		try{
			FileWriter filewriter = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(filewriter);
			bw.write(paste(d));
			bw.newLine();
			bw.close();
			filewriter.close();
		} catch(Exception we){
			JOptionPane.showMessageDialog(env.frame, "Write Error: " + file.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			we.printStackTrace();
		}	    
	}

	/**
	 * Writes one space-separated line per row, with the same error handling as the one-row
	 * version.
	 */
	public void writeTable(double[][] d, File file){
		try{
			FileWriter filewriter = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(filewriter);
			for(int i=0; i<d.length; i++){
				bw.write(paste(d[i]));
				bw.newLine();
			}
			bw.close();
			filewriter.close();
		} catch(Exception we){
			JOptionPane.showMessageDialog(env.frame, "Write Error: " + file.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			we.printStackTrace();
		}	    
	}

	/**
	 * Maximum of a over the positions where b is positive; negative infinity when there are none.
	 */
	public static double max(double [] a, double [] b){
		double m = Double.NEGATIVE_INFINITY;
		for(int i=0; i<a.length; i++){
			if(b[i]>0)
				m = Math.max(a[i],m);
		}
		return m;
	}

	/**
	 * Integer.MIN_VALUE for an empty array.
	 */
	public static int max(int [] a){
		int m = Integer.MIN_VALUE;
		for(int i=0; i<a.length; i++){
			m = Math.max(a[i],m);
		}
		return m;
	}

	/**
	 * Same result as max(double[]); Math.max makes the result NaN if any element is NaN.
	 */
	public static double Max(double [] a){
		double m = Double.NEGATIVE_INFINITY;
		for(int i=0; i<a.length; i++){
			m = Math.max(m, a[i]);
		}
		return m;
	}

	public static double max(double [] a){
		double m = Double.NEGATIVE_INFINITY;
		for(int i=0; i<a.length; i++){
			m = Math.max(a[i],m);
		}
		return m;
	}

	/**
	 * Index of the first largest value. An empty array gives 0, and so does an array whose entries
	 * all equal Integer.MIN_VALUE, because the strict comparison never fires.
	 */
	public static int maxIndex(int [] x){
		int m = Integer.MIN_VALUE;
		int i = 0;
		for(int ii=0; ii<x.length; ii++){
			if(x[ii]>m){
				i = ii;
				m = x[ii];
			}
		}
		return i;
	}

	/**
	 * Positive infinity for an empty array.
	 */
	public static double min(double [] a){
		double m = Double.POSITIVE_INFINITY;
		for(int i=0; i<a.length; i++){
			m = Math.min(a[i],m);
		}
		return m;
	}

	/**
	 * Minimum of a over the positions where b is positive; positive infinity when there are none.
	 */
	public static double min(double [] a, double [] b){
		double m = Double.POSITIVE_INFINITY;
		for(int i=0; i<a.length; i++){
			if(b[i]>0.0) m = Math.min(a[i],m);
		}
		return m;
	}

	public static int min(int [] a){
		int m = Integer.MAX_VALUE;
		for(int i=0; i<a.length; i++){
			m = Math.min(a[i],m);
		}
		return m;
	}

	/**
	 * Adds an HTML line break at each newline unless one is already next to it. A newline with
	 * <br> in the four characters before or after it is kept as it is; otherwise it becomes
	 * newline, <br>, newline. Newlines within the first four or last five characters are left
	 * unchanged. Example: abcd\nefghi gets the break, xxxx\n<br>y does not.
	 */
	public String return2br(String str){
		StringBuilder sb = new StringBuilder();
		int n = str.length();
		char c;
		for(int i=0; i < n; i++){
			c = str.charAt(i);
			if(c=='\n'){
				if(i-4>=0 && i+5 < n){				
					if( str.substring(i-4,i).equals("<br>")
							|| str.substring(i+1,i+5).equals("<br>") ){
						sb.append(c);
					}else{	
						sb.append("\n<br>\n");
					}
				}else sb.append(c);
			}else
				sb.append(c);
		}
		String s = sb.toString();
		sb = null;
		return s;
	}

	/**
	 * Replaces an empty name or one of the words NA, Inf, NaN, TRUE, FALSE, NULL with the fallback
	 * varstr, so NA with varstr v3 becomes v3.
	 */
	public String AsShortName(String shortName, String varstr, boolean judgeInt){
		if(shortName.equals("") || shortName.equals("NA")|| shortName.equals("Inf")|| shortName.equals("NaN")
				|| shortName.equals("TRUE") || shortName.equals("FALSE") || shortName.equals("NULL"))
			shortName = varstr;
		return shortName;
	}

	/**
	 * Text after the last dot of the file name, or empty when there is none; a name ending in a
	 * dot also gives empty.
	 */
	public String getExtension(File file){
		String name = file.getName();
		int p1 = name.lastIndexOf('.');	
		if(p1 != -1)
			return name.substring(p1+1,name.length());
		else
			return "";
	}

	public String getExtension(String name){
		int p1 = name.lastIndexOf('.');	
		if(p1 != -1)
			return name.substring(p1+1,name.length());
		else
			return "";
	}

	/**
	 * For strings that start with file, drops the first eight characters and everything from the
	 * last backslash on; without a backslash the string is returned whole. Other strings lose
	 * their extension from the last dot.
	 */
	public String getPath(String file){
		if(file.startsWith("file")){
			int p1 = file.lastIndexOf('\\');
			if(p1 != -1)
				return file.substring(8,p1);
			else
				return file;
		}else{	
			int p1 = file.lastIndexOf('.');
			if(p1 != -1)
				return file.substring(0,p1);
			else
				return file;
		}
	}

	/**
	 * Cuts at the last dot anywhere in the string, so a dot in a directory name counts when the
	 * file name itself has none.
	 */
	public String getPrefix(String file){
		int p1 = file.lastIndexOf('.');
		if(p1 != -1)
			return file.substring(0,p1);
		else
			return file;
	}

	/**
	 * Keeps names in first-seen order. A repeat gets _1, and if that is taken too, the next number
	 * is appended to the already suffixed name. Example: {x, x, x} gives {x, x_1, x_1_2}. The
	 * result has one entry per input.
	 */
	public String[] makeUniqueNames(String[] name){
		Set<String> hs = new LinkedHashSet<String>();
		for(int i=0; i<name.length; i++){
			String named = name[i];
			if(hs.contains(named)){
				int ii = 1;
				while(true){
					named += "_" + String.valueOf(ii);
					if(!hs.contains(named)){
						hs.add(named);
						break;
					}else{
						ii += 1;
					}
				}	
			}else{
				hs.add(named);
			}		
		}

		String [] names = hs.toArray(new String[0]);
		hs = null;
		return names;
	}

	/**
	 * Splits on spaces with runs collapsed, so "a  b" gives {a, b}; an empty or blank value gives
	 * an empty array, so callers that read element 0 need a non-empty value.
	 */
	public static String[] getIDREFS(String str){
		StringTokenizer st = new StringTokenizer(str," ");
		String[] parsed = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()){
			parsed[i] = st.nextToken(); i += 1;
		}    	
		return parsed;
	}

	public static String[] trimSplit(String str){
		return trimSplit(str,' ');
	}

	/**
	 * Splits on split, collapsing runs of separators and ignoring leading and trailing ones, so
	 * ",a,,b," with a comma gives {a, b}. Null input gives null; an empty or all-separator string
	 * gives a one-element array holding the empty string.
	 */
	public static String[] trimSplit(String str, char split){
		String[] parsed=new String[]{""};
		if(str==null){
			return null;
		} else if(str.equals("")){
			return parsed;
		}
		ArrayList<String> tmp = new ArrayList<String>();
		StringBuilder tokenBuff = new StringBuilder();
		int type = 0, c;
		for(int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if(type==0){
				if(c!=split){
					type=1;
					tokenBuff.append((char)c);
				}
			} else if(c==split){
				tmp.add(tokenBuff.toString());
				tokenBuff.setLength(0);
				type=0;
			} else
				tokenBuff.append((char)c);
		}
		if(tokenBuff.length()!=0){
			tmp.add(tokenBuff.toString());
		}
		if(tmp.size()==0){
			return parsed;
		}
		parsed = tmp.toArray(new String[0]);
		return parsed;
	}

	//The array does not contain sequencial endings, but only endings of ".
	public String[] getDoubleQuotedCell(String parameter){
		// Null and empty input stay null; otherwise the quoted cells come back as an array.
		ArrayList<String> v = DoubleQuotedCellArrayList(parameter);
		if(v==null){
			return null;
		} else{
			parameter=null;
			return v.toArray(new String[0]);
		}
	}

	/**
	 * Collects the text between each pair of double quotes and ignores text outside them. A quote
	 * preceded by a backslash stays inside the cell, and \" is then turned into a plain quote.
	 * Example: "a" x "b\"c" gives [a, b"c]. An unclosed last cell is dropped, and null or empty
	 * input gives null.
	 */
	public ArrayList<String> DoubleQuotedCellArrayList(String parameter){
		if(parameter==null || parameter.equals("")){
			return null;
		}
		ArrayList<String> tmp = new ArrayList<String>();
		boolean inq=false;
		StringBuilder tokenBuff = new StringBuilder();

		for(int i = 0; i < parameter.length(); i++) {
			char c = parameter.charAt(i);
			if(!inq){
				if(c=='"'){
					inq=true;
				}
			} else if(c=='"' & parameter.charAt(i-1)!='\\'){
				inq=false;
				tmp.add(tokenBuff.toString().replaceAll("\\\\\"", "\""));
				tokenBuff.setLength(0);
				continue;
			} else
				tokenBuff.append(c);
		}
		return tmp;
	}

	public String utfString(String var){
		StringBuilder sb = new StringBuilder();
		char c,uc;
		for(int i=0; i<var.length(); i++){
			c=var.charAt(i);
			if(c=='\\'&(i+5<var.length()&&var.charAt(i+1)=='u')){
				char[] utfs = Character.toChars(Integer.parseInt(var.substring(i+2,i+6),16));
				for(int j=0; j<utfs.length; j++){
					uc = utfs[j]; sb.append(uc);
				}
				i+=5;
			} else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Same idea for the form <U+XXXX>. The test needs U and + right after < and a closing > seven
	 * characters on; the four hex digits before > are decoded, so <U+0041> becomes A.
	 */
	public String utfString2(String var){
		StringBuilder sb = new StringBuilder();
		char c,uc;
		int len=7;
		for(int i=0; i<var.length(); i++){
			c=var.charAt(i);
			if(c=='<'&(i+len<var.length()&&(var.charAt(i+1)=='U'&var.charAt(i+2)=='+'&var.charAt(i+len)=='>'))){
				char[] utfs = Character.toChars(Integer.parseInt(var.substring(i+len-4,i+len),16));
				for(int j=0; j<utfs.length; j++){
					uc = utfs[j]; sb.append(uc);
				}
				i+=len;
			} else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Distinct data values of the element; the set does not keep their order.
	 */
	public Set<String> IndexSet(Element d){
		Set<String> d2 = new HashSet<String>();
		for(String b:getDataBody(d)){
			d2.add(b);
		}
		return d2;
	}

	/**
	 * Returns a new array one longer with add at the end; var itself is not changed.
	 */
	public String[] append(String[] var, String add){
		String[] varAdd = new String[var.length+1];
		for(int i=0; i<var.length; i++){
			varAdd[i] = var[i];
		}
		varAdd[var.length] = add;
		return varAdd;
	}

	/**
	 * True when every line has the length of the first, as in fixed-width data, and false at the
	 * first line that differs. An empty file gives a null first line, which lands in the catch,
	 * shows Read Error and returns false.
	 */
	public boolean isFixed(File file){
		try{
			FileReader input = new FileReader(file);
			BufferedReader bufRead = new BufferedReader(input);
			String line = bufRead.readLine();
			int ln = line.length();
			while(true){
				if(line.length() == ln){
					line = bufRead.readLine();
				}else{	
					bufRead.close();	
					input.close();
					return false;
				}
				if(line==null){
					break;
				}
			}    	
			bufRead.close();	
			input.close();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, "Read Error","Error", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Trims whitespace, then removes one pair of surrounding double quotes. A lone pair gives an
	 * empty string, and a single quote character is left alone. Example: "  "ab" " becomes ab.
	 */
	public String trim(String s){
		s = s.trim();
		if(s.length() == 2 && s.startsWith("\"") && s.endsWith("\"")){
			s = "";
		}else if(s.length() > 2 && s.startsWith("\"") && s.endsWith("\"") ){
			s = s.substring(1,s.length()-1);
		}
		return s;
	}

	/**
	 * Like String.trim, but also strips the ideographic space U+3000 at both ends. Returns s
	 * itself when nothing is removed, and returns null or empty input unchanged.
	 */
	public String Trim(String s) {
		if ( s == null || s.length() == 0 ) {
			return s;
		}
		int st = 0;
		int len = s.length();

		while ((st < len) && (s.charAt(st) <= ' ' || s.charAt(st) == '\u3000')) {
			st++;
		}
		while ((st < len) && (s.charAt(len-1) <= ' ' || s.charAt(len-1) == '\u3000')) {
			len--;
		}
		return (st > 0 || len < s.length()) ? s.substring(st, len) : s;
	}

	/**
	 * Joins the values with separator p using Double.toString; an empty array gives an empty
	 * string.
	 */
	public String paste(double[] v, String p){
		String r = "";
		if(v.length == 0) return "";
		for(int i=0; i<v.length-1; i++){
			r += Double.toString(v[i]) + p;
		}		
		r += Double.toString(v[v.length-1]);
		return r; 
	}

	/**
	 * Joins the strings with single spaces; a one-element array returns its element directly.
	 */
	public String paste(String[] a){
		StringBuilder sb = new StringBuilder();
		if(a.length == 1) return a[0];
		for(int i=0; i<a.length-1; i++){
			sb.append(a[i]).append(" ");
		}	
		sb.append(a[a.length-1]);
		String t = sb.toString();
		sb = null;
		return t;
	}

	public String paste(int[] a){
		StringBuilder sb = new StringBuilder();
		if(a.length == 1){
			return Integer.toString(a[0]);
		}
		for(int i=0; i<a.length-1; i++){
			sb.append(Integer.toString(a[i])).append(" ");
		}
		sb.append(a[a.length-1]);
		String t = sb.toString();
		sb = null;
		return t;
	}

	/**
	 * Truncates each value toward zero with an int cast before joining, e.g. {1.9, -1.9} gives "1
	 * -1".
	 */
	public String pasteAsInt(double[] a){
		StringBuilder sb = new StringBuilder();
		if(a.length == 1) return Integer.toString((int)a[0]);
		for(int i=0; i<a.length-1; i++){
			sb.append((int)a[i]).append(" ");
		}	
		sb.append((int)a[a.length-1]);
		String t = sb.toString();
		sb = null;
		return t;
	}

	public String paste(double[] a){
		StringBuilder sb = new StringBuilder();
		if(a.length == 1) return Double.toString(a[0]);
		for(int i=0; i<a.length-1; i++){
			sb.append(Double.toString(a[i])).append(" ");
		}
		sb.append(a[a.length-1]);
		String t = sb.toString();
		sb = null;
		return t;
	}

	/**
	 * Every value is followed by a space, including the last.
	 */
	public String getVectorString(double [] v){
		String line = "";
		for(int i=0; i<v.length; i++)
			line += String.valueOf(v[i])+" ";
		return line;
	}

	/**
	 * Multiplies v1 by v2 in place; a shorter v2 stops the loop with a printed exception.
	 */
	public void product(double [] v1, double [] v2){
		try{	
			for(int i=0; i<v1.length; i++)
				v1[i] *= v2[i];
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Turns 1-based code numbers into names: NA stays NA and n becomes codeName_[n-1], e.g. {2,
	 * NA} with {a, b} gives {b, NA}. A number above the name count makes the whole call return
	 * null, and non-numeric entries make parseInt throw.
	 */
	public String [] replaceCode(String [] code, String [] codeName_){
		String [] code1 = new String[code.length];
		for(int i=0; i<code.length; i++){
			if(code[i].equals("NA")){ 
				code1[i]="NA";
			}else{
				int ic = Integer.parseInt(code[i]);	
				if(codeName_.length<ic)
					return null;
				else{	
					code1[i] = codeName_[ic-1];
				}	
			}	
		}
		return code1;
	}

	/**
	 * Sets every look-and-feel default whose key ends in font or Font to f, wrapped as a
	 * FontUIResource. Components built afterwards pick it up; updateUiAll refreshes the ones that
	 * already exist.
	 */
	public void setFont(Font f){
		javax.swing.plaf.FontUIResource fu = new javax.swing.plaf.FontUIResource(f);
		Enumeration<Object> keys = UIManager.getLookAndFeelDefaults().keys();
		while(keys.hasMoreElements()){
			Object key = keys.nextElement();
			if(key instanceof String){
				String keys0 = (String)key;
				if(keys0.endsWith("font") ||
						keys0.endsWith("Font")){
					UIManager.put(keys0,fu);
				}
			}
		}
	}

	/**
	 * True when text is a prefix of one of the Appendix child names, e.g. Ex matches Explanation;
	 * the empty string matches every name.
	 */
	public boolean startsWithAppendixChildName(String text){
		String [] ac = {"Text", "Code", "Explanation",  "Transform",  "RefList",  "Book", "Article", "Other"};
		for(int i = 0; i < ac.length; i++){
			if(ac[i].startsWith(text)) return true;
		}
		return false;
	}

	/**
	 * Sizes come from m and m[0], so m must be rectangular and non-empty.
	 */
	public double[][] transpose(double [][] m){
		double [][] mt = new double[m[0].length][m.length];
		for(int i=0; i<m.length; i++){
			for(int j=0; j<m[0].length; j++){
				mt[j][i] = m[i][j];
			}
		}
		return mt;
	}

	public int[][] transpose(int [][] m){
		int [][] mt = new int[m[0].length][m.length];
		for(int i=0; i<m.length; i++){
			for(int j=0; j<m[0].length; j++){
				mt[j][i] = m[i][j];
			}
		}
		return mt;
	}

	/**
	 * Counts the true entries.
	 */
	public static int sum(boolean [] s){
		int a = 0;
		for(int i=0; i<s.length; i++){
			if(s[i]) a += 1;
		}
		return a;
	}

	/**
	 * A null array sums to 0.0.
	 */
	public static double sum(double [] s){
		double a = 0.0;
    if(s==null) return a;
		for(int i=0; i<s.length; i++){
			a = a + s[i];
		}
		return a;
	}

	public static int sum(int [] s){
		int a = 0;
		for(int i=0; i<s.length; i++){
			a += s[i];
		}
		return a;
	}
  
  /**
   * An empty array gives false.
   */
  public static boolean any(boolean [] x){
    for(int i=0; i<x.length; i++){
      if(x[i]) return true;
    }
    return false;
  }
  
  /**
   * An empty array gives true.
   */
  public static boolean all(boolean [] x){
    for(int i=0; i<x.length; i++){
      if(!x[i]) return false;
    }
    return true;
  }  

  /**
   * Averages x squared without subtracting the mean, so it equals the variance only when x is
   * already centred; {1, 3} gives 5. An empty array gives NaN.
   */
  public double var(double [] x){
    double pxy = 0.0;
		for(int i=0; i<x.length; i++){
			pxy += x[i]*x[i];
    }
    return pxy/(double)x.length;
  }
  
	/**
	 * Treats rows as variables and columns as observations. Returns the row-by-row matrix of
	 * summed products divided by the column count, again without centring; {{1, 3}} gives {{5}}.
	 */
	public double[][] var(double [][] m){
		double[][] mt = new double[m.length][m.length];
		for(int i=0; i<m.length; i++){
			for(int j=0; j<m.length; j++){
				mt[i][j] = 0.0;
				for(int k=0; k<m[0].length; k++){
          mt[i][j] = mt[i][j] + m[i][k]*m[j][k];
        }
        mt[i][j] = mt[i][j]/(double)m[0].length;
			}
		}
		return mt;
	}

	/**
	 * Cuts v into consecutive groups of dim values, one group per row, and passes them to
	 * var(double[][]). The result is square in the number of groups, and values beyond the last
	 * whole group are ignored.
	 */
	public double[][] var(double [] v, int dim){
		double[][] m = new double[v.length/dim][dim];
    for(int j=0; j<m[0].length; j++){
			for(int i=0; i<m.length; i++){
        m[i][j] = v[j+(i*dim)];
			}
		}
    return var(m);
  }
  
	/**
	 * An empty array gives NaN.
	 */
	public double mean(double [] x){
		double mu = 0.0;
		for(int i=0; i<x.length; i++){
			mu += x[i];
    }
    return mu/(double)x.length;
  }  

	/**
	 * Means of consecutive groups of dim values, e.g. {1, 2, 3, 4} with dim 2 gives {1.5, 3.5}.
	 */
	public double[] mean(double [] v, int dim){
		double[][] m = new double[v.length/dim][dim];
    for(int j=0; j<m[0].length; j++){
			for(int i=0; i<m.length; i++){
        m[i][j] = v[j+(i*dim)];
			}
		}
    return mean(m);
  }
  
	/**
	 * Mean of each row.
	 */
	public double[] mean(double [][] m){
		double[] mt = new double[m.length];
		for(int i=0; i<m.length; i++){
      mt[i] = 0.0;
			for(int k=0; k<m[0].length; k++){
          mt[i] = mt[i] + m[i][k];
      }
      mt[i] = mt[i]/(double)m[0].length;
  	}
		return mt;
	}

	/**
	 * Returns a new array holding a OR b; a shorter b stops with a printed exception and leaves
	 * the later entries false.
	 */
	public boolean [] union(boolean [] a, boolean [] b){
		boolean [] c = new boolean[a.length];
		try{	
			for(int i=0; i<a.length; i++){
				c[i] = a[i] || b[i];
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Creates a tag element holding val with Id id, registers it in docEId and appends it to the
	 * first Appendix element. id is returned unchanged so callers can add it to an IDREFS string.
	 */
	public String addTextNode(Document doc, String tag, String val, String id){
		Element e0 = doc.createElement(tag);
		e0.appendChild((Node)doc.createTextNode(val));
		NodeList nl = doc.getElementsByTagName("Appendix");
		e0.setAttribute("Id", id);
		env.docEId.setNewIdElement(id, e0);
		nl.item(0).appendChild(e0);	
		return id;
	}

	/**
	 * Same pattern as addTextNode for a Unit element, which also gets its Fix attribute.
	 */
	public String addUnitNode(Document doc, String val, String fix, String id){
		Element e0 = doc.createElement("Unit");
		env.docEId.setNewIdElement(id, e0);
		e0.appendChild(doc.createTextNode(val));
		e0.setAttribute("Id", id);
		e0.setAttribute("Fix", fix);
		doc.getElementsByTagName("Appendix").item(0).appendChild(e0);
		return id;
	}

	/**
	 * Writes the whole document as UTF-16 to fileName; write failures show a dialog and print the
	 * trace.
	 */
	public void writeDOMTree(Document doc, String fileName){
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t;
		try{	
			t = tf.newTransformer();
			DOMSource source = new DOMSource(doc);
			try{
				PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),"UTF-16")));
				StreamResult result = new StreamResult(pw);
				t.transform(source, result);
				pw.close();
			}catch(Exception ee){
				JOptionPane.showMessageDialog(env.frame, "writeDOMTree Error", "Error", JOptionPane.ERROR_MESSAGE);
				ee.printStackTrace();
			}
		}catch(TransformerException e){
		}
	}

	public String writeDocument(Document doc, String xmlFile) {
		return writeDocument(doc, xmlFile, true);
	}

	/**
	 * Writes the document element to xmlFile as UTF-16, with a DOCTYPE that points at env.DTD
	 * unless insertDoctypeDeclaration is false. Returns an empty string on success and the
	 * exception text on failure; a location that cannot be opened also shows a dialog.
	 */
	public String writeDocument(Document doc, String xmlFile, boolean insertDoctypeDeclaration) {            
		Transformer transformer = null;
		try{
			transformer = TransformerFactory.newInstance().newTransformer();
		}
		catch(TransformerConfigurationException e){ 
			JOptionPane.showMessageDialog(env.frame, "writeDocument Error", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return e.toString();
		}
		if(doc == null)
			return "doc is null";
		// UTF-16 is declared here and used again for the writer below; the two must agree so that
		// the declared encoding matches the bytes.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		// The system id is the DTD path from env, taken from a throwaway DocumentType named
		// doctype.
		if(insertDoctypeDeclaration) transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getImplementation().createDocumentType("doctype",null,env.DTD).getSystemId());

		PrintWriter pw = null;
		FileOutputStream os = null;
		try{
			os = new FileOutputStream(new File(xmlFile));
			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os,"UTF-16")));
			transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(pw)); // the element: the document would declare the encoding it was read in
		}catch(TransformerException e){
			e.printStackTrace();
			return e.toString();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, xmlFile + " not accessible, can be caused by your antiVirus software", "Error", JOptionPane.ERROR_MESSAGE);
			return e.toString();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return e.toString();
		}finally{
			try{
				pw.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Keeps each font's name and style and sets only the size. Every key ending in font, in any
	 * case, must map to a FontUIResource, or the cast throws.
	 */
	public void setFontSize(int fontSize){
		Enumeration<Object> keys = UIManager.getLookAndFeelDefaults().keys();
		while(keys.hasMoreElements()){
			Object key = keys.nextElement();
			if(key.toString().toLowerCase().endsWith("font")){
				FontUIResource f = (FontUIResource)UIManager.get(key);
				UIManager.put(key, new FontUIResource(f.getName(),f.getStyle(),fontSize));
			}
		}
	}

	/**
	 * The given value is stored directly as ScrollBar.width.
	 */
	public void setScrollBarWidth(int fontSize){
		UIManager.put("ScrollBar.width", fontSize);
	}

	/**
	 * Calls updateUI on every JComponent below component, depth first, so changed defaults such as
	 * fonts reach existing children; component itself is not updated.
	 */
	public void updateUiAll(JComponent component){
		for(Component c : component.getComponents()){
			if(c instanceof JComponent){
				JComponent jc = (JComponent)c;
				jc.updateUI();
				updateUiAll(jc);
			}
		}
	}	

	/**
	 * Scales both sides and truncates, e.g. 100 x 40 with 1.5 gives 150 x 60.
	 */
	public Dimension expandDim(Dimension d,double expand){
		return new Dimension((int)(d.width*expand), (int)(d.height*expand));
	}	

	/**
	 * True only for exactly two cells, an empty string followed by !.
	 */
	public static boolean isEmptyCode(String[] codeclass){
		return codeclass.length == 2 & codeclass[0].equals("") & codeclass[1].equals("!");
	}  
  
	public static boolean isDecimal(char a){
		return a>='0' & a<='9';
	}  
  
	/**
	 * Digits plus the characters that can appear in a signed decimal: dot, minus and plus.
	 */
	public static boolean isDecimalPlus(char a){
		return (a>='0' & a<='9') | a=='.' | a=='-'| a=='+';
	}  
  
	public void copyTransfer(String inf, String outf) throws IOException { // Copy even the directory into the directory.
		copyTransfer(new File(inf), new File(outf));
	}

	/**
	 * Copies a directory tree recursively, creating each missing target directory before its
	 * contents, or copies a single file with FileChannel.transferTo; both channels close through
	 * try-with-resources, and an existing target file is overwritten.
	 */
	public void copyTransfer(File infile, File outfile) throws IOException { // Copy even the directory into the directory.
		if(infile.isDirectory()){
			if(!outfile.exists()) outfile.mkdir();
			for(String f:infile.list()){
				copyTransfer(new File(infile,f),new File(outfile,f));
			}
		}else{
			try(
				FileChannel inChannel = new FileInputStream(infile).getChannel();
				FileChannel outChannel = new FileOutputStream(outfile).getChannel();
			){
				inChannel.transferTo(0,inChannel.size(),outChannel);
			}
		}
	}

	public void Stamp(Element elmt){
		Stamp(elmt,false,0);
	}	

	public void Stamp(Element elmt, boolean blank){
		Stamp(elmt,blank,0);
	}	

	/**
	 * Adds a stamp to the element's tab-separated Stamp history, newest last: the current time in
	 * milliseconds, or delay itself when delay is nonzero. An existing history is first normalized
	 * by convertStamp, so older Date.toString entries become milliseconds; an empty attribute
	 * starts a new history.
	 */
	public void Stamp(Element elmt, boolean blank, long delay){
		Date date = new Date();	
		String stamp;
		if(delay == 0) stamp = String.valueOf(date.getTime());
		else           stamp = String.valueOf(delay);		
		String timestamp = elmt.getAttribute("Stamp");
		if( timestamp == null && blank || timestamp.equals("") ){
		}else{
			stamp = convertStamp(timestamp) +"\t"+ stamp;
		}	
		elmt.setAttribute("Stamp",stamp);
	}

	/**
	 * Normalizes each tab-separated entry to epoch milliseconds. Numbers pass through, and text in
	 * Date.toString form is parsed with a US locale. An entry that is neither becomes an empty
	 * field but keeps its tab.
	 */
	public String convertStamp(String text){
		String[] ss = trimSplit(text,'\t');
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<ss.length; i++){
			long num=0;
			try{
				num = Long.parseLong(ss[i]);
				sb.append(ss[i]);
			}catch(Exception e){
				// Not a number: read it in the Date.toString() form
				try{
					SimpleDateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
					String date = String.valueOf(df.parse(ss[i]).getTime());
					sb.append(date);
				}catch(Exception e2){
				}
			}
			if(i!=ss.length-1) sb.append('\t');
		}
		return sb.toString();
	}
  
	/**
	 * Formats the latest stamp with getDfmat; null when there is no history or the last entry
	 * cannot be read.
	 */
	public String getLastStamp(Element elmt){
		Date date = getLastDate(elmt);
		if(date==null) return null;
		DateFormat dfmat = getDfmat();
		String time = dfmat.format(date).trim();
		return time;
	}

	/**
	 * Short date and medium time, with a Japanese locale when that is the language name and
	 * English otherwise.
	 */
	public DateFormat getDfmat(){
		Locale locale = Locale.ENGLISH;
		if(env.langs.getLanguageName().equals("Japanese")) locale = Locale.JAPANESE;
		DateFormat dfmat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM,locale);
		return dfmat;
	}
  
	/**
	 * Formats every history entry with short date and time. Entries that are not millisecond
	 * numbers are returned unchanged, and an empty history gives null.
	 */
	public String[] getStamp(Element elmt){
		Locale locale = Locale.ENGLISH;
		if(env.langs.getLanguageName().equals("Japanese")) locale = Locale.JAPANESE;
		DateFormat dfmat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,locale);
		String timestamp = elmt.getAttribute("Stamp");
		String[] ss = null;
		if(timestamp != null && !timestamp.equals("") ){
			ss = trimSplit(timestamp,'\t');
		}
		if(ss==null){
			return null;
		}else{
			for(int i=0; i<ss.length; i++){
				try{
					String time = dfmat.format(new Date(Long.parseLong(ss[i]))).trim();
					ss[i] = time;
				}catch(Exception e){
					
				}
			}	
		}	
		return ss;
	}  
  
  /**
   * Reads the last tab-separated entry as milliseconds and falls back to the Date.toString form;
   * null when neither parses or there is no history.
   */
  public Date getLastDate(Element elmt){
		String[] ss = null;
		String timestamp = elmt.getAttribute("Stamp");
		if(timestamp != null && !timestamp.equals("") ){
			ss = trimSplit(timestamp,'\t');
		}
		if(ss==null){
			return null;
		}
		Date date=null;
		try{
			date = new Date(Long.parseLong(ss[ss.length-1]));
		}catch(Exception e){
			try{
				SimpleDateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
				date = df.parse(ss[ss.length-1]);
			}catch(Exception e2){
			}
		}
		return date;
  }

  public static String elipsis(String text){
		return elipsis(text, 7);
  }

  /**
   * Shows tabs as the two characters \t first, so they count toward len, then keeps len characters
   * and adds "...". With the default 7, abcdefghij becomes abcdefg....
   */
  public static String elipsis(String text, int len){
  	text = text.replaceAll("\t", "\\\\t"); //tab -> \t
  	if(text.length()>len) return text.substring(0,len)+"...";
  	else return text;
  }

  /**
   * Largest count of digits after the decimal point in Double's string form, e.g. {1.25, 3.0}
   * gives 2; a whole value such as 3.0 still counts 1.
   */
  public int NumDecimal(double[] d){
  	int num_decimal = 0;
  	for(int i=0; i<d.length; i++){
      String dStr = String.valueOf(d[i]);
      int dlen=dStr.length();
      int pos_dec = dStr.lastIndexOf(".");
      if(pos_dec>0&dlen-pos_dec-1>num_decimal) num_decimal = dlen-pos_dec-1;
  	}
  	return num_decimal;
  }

  /**
   * Same count, skipping the entries flagged in isNea.
   */
  public int NumDecimal(Double[] d, boolean[] isNea){
  	int num_decimal = 0;
  	for(int i=0; i<d.length; i++){
      if(isNea[i]) continue;
      String dStr = String.valueOf(d[i]);
      int dlen=dStr.length();
      int pos_dec = dStr.lastIndexOf(".");
      if(pos_dec>0&dlen-pos_dec-1>num_decimal) num_decimal = dlen-pos_dec-1;
  	}
  	return num_decimal;
  }
  
	/**
	 * Turns the five predefined XML entities back into characters; null or empty input gives an
	 * empty string.
	 */
	public String AccomodateBackWithXML(String text){
    if(text==null||text.equals("")) return "";
		text = text.replaceAll("&amp;", "&");
		text = text.replaceAll("&lt;", "<");
		text = text.replaceAll("&gt;", ">");
		text = text.replaceAll("&quot;", "\"");
		text = text.replaceAll("&apos;", "'");
		return text;
	}

	/**
	 * Decodes decimal character references such as &#65; when at least eight characters remain
	 * from the ampersand, so a lone short reference at the very end is copied unchanged. Up to six
	 * characters are read before the ;, and i is left on the ; for the loop increment to skip.
	 * Text that does not parse as a number yields the character with code 0.
	 */
	public String convertNumToChar(String text){
    if(text==null) return "";
		StringBuilder sb = new StringBuilder();
		StringBuilder sbTmp = new StringBuilder();
		char c;
		int len = text.length();
		for(int i=0; i<len; i++){
			if(i+7<len && text.charAt(i)=='&' && text.charAt(i+1)=='#'){
				int ii=i+2; int j=0;
				sbTmp.setLength(0);
				while(j<6&ii+j<len){
					c=text.charAt(ii+j); if(c==';') break;
					sbTmp.append(c);
					j+=1;
				}
				i=ii+j;
				int code=0;
				try{
					code = Integer.parseInt(sbTmp.toString());
				}catch(NumberFormatException ne){
					System.out.println(ne); 
				}
				c=(char)code; sb.append(c);
			}else{
				c=text.charAt(i); sb.append(c);
			}
		}
		return sb.toString();
	}

	public void ShowMemory(){
		env.setBottomPanel(env.dict.get("Used Heap Memory")+":"+getMemory(), Color.blue);
  }

	/**
	 * Reports used, total and maximum heap in units of 10^6 bytes, e.g. 120M (256M)  <= 4096M,
	 * where used is total minus free.
	 */
	public String getMemory(){

		Runtime r = Runtime.getRuntime();
		long m1 = r.totalMemory()/1000000;
		long m0 = r.freeMemory()/1000000;
		long cm = m1-m0;
		long m2 = r.maxMemory()/1000000;
		return cm+"M ("+m1+"M)  <= " + m2+"M";
	}

	public JDialog Message(String msg_str){
	  return Message(env.frame, msg_str, true);
	}

	public JDialog Message(String msg_str, boolean visible){
	  return Message(env.frame, msg_str, visible);
	}
  
  /**
   * Hides any previous message, then builds a borderless dialog owned by the main frame, with its
   * top-left corner at the centre of frame, showing msg_str on a raised panel. With visible false
   * the caller shows it later; MessageOff hides the latest one.
   */
  public JDialog Message(JFrame frame, String msg_str, boolean visible){
  	if(msg!=null) msg.setVisible(false);
  	msg = new JDialog(env.frame);
  	msg.setUndecorated(true);
  	msg.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

  	msg.setLocation(frame.getX()+frame.getWidth()/2, frame.getY()+frame.getHeight()/2);

  	JPanel panel = new JPanel();
  	panel.add(new JLabel(msg_str));
  	panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

  	msg.setLayout(new BorderLayout());
  	msg.add(panel);
  	msg.pack();
  	if(visible) msg.setVisible(true);
  	return msg;
  }
  
  public void MessageOff(){
  	if(msg!=null) msg.setVisible(false);
  }

	public String getNewRelationShortName(Relation rel, String env_){
		return getNewRelationShortName(rel,env_,0);
	}
	
	/**
	 * Derives a new short name from rel's ShortName element, checked against
	 * env.relationShortNames, using operation code env_ and series number num.
	 */
	public String getNewRelationShortName(Relation rel, String env_, int num){
		return makeUniqueRelationName(env.docEId.getElement(rel.getRelationId()).getAttribute("ShortName"),env.relationShortNames,env_,num);
	}

	/**
	 * Appends an operation suffix to shortname that does not clash with existing relation names.
	 * Names that share every chunk of shortname are gathered, and the chunk right after the shared
	 * part shows which suffixes this operation has already used.
	 */
	public String makeUniqueRelationName(String shortname, String[] names, String env_, int num){
		ArrayList<String> as = splitShortName(shortname);
		int asLen = as.size();
		// Only a call with num 0 or 1 scans the existing names; later calls in a series reuse the
		// suffix stored for env_ in operationMap.
		if(num<2){
			Set<String> hs = new TreeSet<String>();
			for(int i=0; i<names.length; i++){
				ArrayList<String> bs = splitShortName(names[i]);
				boolean same=true;
				if(bs.size()<asLen) same=false;
				else{
					for(int j=0; j<asLen; j++){
						if(!bs.get(j).equals(as.get(j))){
							same=false; break;
						}
					}
				}
				// Records the chunk that follows the shared prefix, e.g. shortname rel and
				// existing name rel.r1m2 collect r1.
				if(same&bs.size()>asLen) hs.add(bs.get(asLen));	
			}

			String last = "";
			if(hs!=null){
				for(String h:hs){
					// hs is a TreeSet, so last ends up as the greatest matching chunk in string
					// order, cut at its first underscore.
					if(h.startsWith(env_)) last = h.split("_")[0];
				}
			}

			String lastEnv;
			// With no earlier chunk the suffix is env_ itself, a bare env_ chunk leads to env_1,
			// and otherwise the digits after the first character are incremented, e.g. r2 gives
			// r3. This reads env_ as one character; a non-number falls back to env_ followed by
			// 0000.
			if(last.equals("")){
				operationMap.put(env_,env_);
			}else if(last.equals(env_)){
				lastEnv = env_+"1";
				operationMap.put(env_,lastEnv);
			}else{
				lastEnv = last.substring(1,last.length());
				try{
					int n = Integer.parseInt(lastEnv);
					n += 1;
					lastEnv = env_ + String.valueOf(n);
				}catch(Exception e){
					e.printStackTrace();
					lastEnv = env_+"0000";
				}
				operationMap.put(env_,lastEnv);
			}
		}

		String newName;
		// A name without a dot gets one before the suffix, so rel becomes rel.r3 and rel.x becomes
		// rel.xr3; with num above 0, an underscore and num follow, as in rel.r3_2.
		if(shortname.lastIndexOf('.')==-1){
			newName = shortname+".";
		}else{
			newName = shortname;
		}
		if(num>0){
			newName = newName+operationMap.get(env_)+"_"+String.valueOf(num);
		}else{
			newName = newName+operationMap.get(env_);
		}
		return newName;
	}

	/**
	 * Splits a short name into the part before its last dot, then the chunks after it, each chunk
	 * being one character plus the non-letter characters that follow it. Example: rel.r1m2 gives
	 * [rel, r1, m2]; rel. and rel both give [rel].
	 */
	ArrayList<String> splitShortName(String shortname){
		int len = shortname.length();
		int p = shortname.lastIndexOf('.');
		ArrayList<String> as = new ArrayList<String>();
		if(p == -1 | p >= len-1){
			if(p>=len-1){
				as.add(shortname.substring(0,p));
			}else{
				as.add(shortname);
			}
		} else{
			as.add(shortname.substring(0,p));
			String prefix = shortname.substring(p+1,len);
			int pre=0;
			while(pre<prefix.length()){
				StringBuilder prefix_STRH = new StringBuilder();
				Character pch = prefix.charAt(pre);	
				prefix_STRH.append(pch);
				pre += 1;
				if(pre<prefix.length()){
					pch = prefix.charAt(pre);
					while(true){
						if(Character.isAlphabetic(pch)){
							break;
						}else{
							prefix_STRH.append(pch);
							pre += 1;
							if(pre>=prefix.length()) break;
							pch = prefix.charAt(pre);
						}
					}
				}
				as.add(prefix_STRH.toString());
			}
		}
		return as;
	}

	/**
	 * Builds a LongName IDREFS value with one new Name element per language. The current language
	 * gets inc0, and each other language i gets env.getLongNames()[i] joined to env_ with an
	 * underscore. New ids derive from the relation id plus .ln, and the result ends with a space.
	 */
	public String getNewRelationLongNameAttr(Relation rel, String env_, String inc0){
	  String[] arr = env.getLongNames();
	  StringBuilder sb = new StringBuilder();
	  for(int i=0; i<arr.length; i++){
	    String sr = inc0;
	    if(i!=env.getLanguageNumber()) sr = arr[i]+"_"+env_;
	    String idref =env.docEId.getNewId(rel.getRelationId()+".ln");
			createNameElement(sr,idref,env.doc);
	    sb.append(idref).append(" ");
	  }
	  return sb.toString();
	}

	public String getNewRelationLongNameAttr(Relation rel){
		return getNewRelationLongNameAttr(rel,null,null,null);
	}
	
	public String getNewRelationLongNameAttr(Relation rel, String env_){
		return getNewRelationLongNameAttr(rel,env_,null,null);
	}
	
	/**
	 * Asks the user for the current-language long name, offering env_ and that language's entry of
	 * env.getLongNames(), and returns null if the dialog is not confirmed or the relation element
	 * is missing. Other languages keep their ids from the relation's LongName, which must hold one
	 * id per language; the current slot gets a new Name element. Example: ln1 ln2 in language 1
	 * gives ln1 and a new id, space-joined.
	 */
	public String getNewRelationLongNameAttr(Relation rel, String env_, String addlabel, String label){
		int langN = env.langs.numberOfLanguages;
		int i=env.langs.getLanguageNumber();
		String[] ls = new String[2];
		ls[0]=env_;
		ls[1] = env.getLongNames()[i];
	  String aLongName = getNewRelationLongName(ls, addlabel, label);
	  if(aLongName==null) return null;
	  StringBuilder sb = new StringBuilder();
	  Element e = env.docEId.getElement(rel.getRelationId());
	  if(e==null) return null;
	  String[] ln = getIDREFS(e.getAttribute("LongName"));
	  for(int j=0; j<langN; j++){
	  	String ids = ln[j];
	  	if(j==i){
	  		ids =env.docEId.getNewId(rel.getRelationId()+".ln");
				createNameElement(aLongName,ids,env.doc);
	  	}	
	    sb.append(ids).append(" ");
	  }
	  return sb.toString();
	}
	
	public String getNewRelationLongName(String env_){
		return getNewRelationLongName(env_,null,null);
	}	
	
	public String getNewRelationLongName(String env_,String addlabel, String label){
		String[] ls = new String[1];
		ls[0]=env_;
		return getNewRelationLongName(ls, addlabel, label);
	}	

	public String getNewRelationLongName(String[] env_){
		return getNewRelationLongName(env_,null,null);
	}

	/**
	 * Shows a modal dialog titled addlabel (by default the dictionary text for create a data
	 * table) under a label (by default Long Name). It offers a text field for one suggestion and
	 * an editable combo box for several. setVisible blocks until the dialog hides; the typed or
	 * selected text is returned after OK, and null otherwise.
	 */
	public String getNewRelationLongName(String[] env_,String addlabel, String label){
		if(addlabel==null) addlabel = env.dict.get("create a data table");
  	JPanel p = new JPanel();
  	p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
  	p.setBorder(BorderFactory.createEmptyBorder((int)(10*env.expand), (int)(10*env.expand), (int)(10*env.expand), (int)(10*env.expand)));

  	JPanel bp = new JPanel();
  	if(label==null) label = env.dict.get("Long Name");
  	JLabel lab = new JLabel(label);
  	lab.setForeground(Color.blue);

  	bp.add(lab);
  	p.add(bp);

  	JTextField jti = null;
  	JComboBox jc = null;
  	if(env_.length==1){
	  	jti = new JTextField();
	  	jti.setText(env_[0]);
	  	jti.setEditable(true);
	  	p.add(jti);
  	}else{
  		jc = new JComboBox(env_);
	  	jc.setEditable(true);
	  	p.add(jc);
  	}

		JPanel bP = new JPanel();
		JButton OkButt = new JButton("OK");

		OkButt.addActionListener(new ActionListener(){
	  	   @Override
    	 public void actionPerformed(ActionEvent e){
		    dialog.setVisible(false);
        dialogFlag = 0;
    	}});

		bP.add(OkButt);

		dialog = new JDialog(env.frame);
		
		Dimension d = new Dimension(env.effectiveFontSize*30,env.effectiveFontSize*13);
		dialog.setLayout(new BorderLayout());
		dialog.setPreferredSize(d);		
		dialog.setTitle(addlabel);
		if(env.isWindows()) dialog.setIconImage(env.images.dataTable);
		Point prPoint = env.frame.getLocation();
		Dimension prSize = env.frame.getSize();	
		// Places the dialog just below the top panel, horizontally aligned with its
		// filterTableMenu.
		dialog.setLocation(new Point(env.frame.getX()+env.topPanel.filterTableMenu.getX(),env.frame.getY()+env.topPanel.getHeight()));
  	dialog.add(p,BorderLayout.CENTER);
		dialog.add(bP,BorderLayout.SOUTH);
  	dialog.setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialogFlag = -1;

		dialog.pack();
		dialog.setVisible(true);
		
		// The modal dialog has closed; only the OK button sets the flag
		if(dialogFlag==0){
			if(jti!=null){
				return(jti.getText());
			}else{
				return((String)jc.getSelectedItem());
			}
		}
		return null;
	}

	public Element SelectWith(HashMap<String,String> NewWith, String[] old, String[] oldSelect, String op){
		return SelectWith(NewWith,old,oldSelect,op,null,null);
	}
	
  /**
   * Builds a new relation from env.rel whose With and Select attributes merge the old paired lists
   * with NewWith, which maps a column id to its new selection or to null to drop the column. Old
   * entries keep their position and take the new selection when one is given, and the remaining
   * NewWith entries are appended in map order. Returns null if the long-name dialog is not
   * confirmed.
   */
  public Element SelectWith(HashMap<String,String> NewWith, String[] old, String[] oldSelect, String op, String[] noDeletable, String[] selectedTexts){
    StringBuilder with=new StringBuilder();
    StringBuilder select=new StringBuilder();
    for(int i=0; i<old.length; i++){
      String k=old[i];
      if(k.equals("")) continue;
      // Shared keys are removed from NewWith here, so the loop below appends only new ones; a null
      // value leaves the key out of both lists.
      if(NewWith.containsKey(k)){
        if(NewWith.get(k)!=null) with.append(" ").append(k);
          if(NewWith.get(k)!=null) select.append(" ").append(NewWith.get(k));
          NewWith.remove(k);
      }else {
	with.append(" ").append(k);
	select.append(" ").append(oldSelect[i]);
      }
    }
    for(String k:NewWith.keySet()){
      if(NewWith.get(k)==null) continue;
      with.append(" ").append(k);
      select.append(" ").append(NewWith.get(k));
    }

    String with_ = with.toString();
    String select_ = select.toString();
    with=null; select=null;
    String newRName=null;
    newRName=getNewRelationShortName(env.rel,op);
    // The long-name label depends on op: m uses Missing Deleted, r with selected texts joins them
    // with semicolons, and other ops use Record Selected.
    String recordSelect = env.dict.get("Record Selected");
    if(op.equals("m")) recordSelect = env.dict.get("Missing Deleted");
    if(op.equals("r") & selectedTexts!=null && selectedTexts.length>0){
      StringBuilder sb=new StringBuilder();
      sb.append(selectedTexts[0]);
      if(selectedTexts.length>1){
        for(int i=1; i<selectedTexts.length; i++){
          sb.append(";").append(selectedTexts[i]);
        }
      }
      recordSelect = sb.toString();
    }
    String lner = getNewRelationLongNameAttr(env.rel,recordSelect);  
    if(lner==null) return null;
    Element relClone = cloneRelation(env.docEId.getElement(env.rel.getRelationId()),newRName,lner);
    relClone.removeAttribute("With");
    relClone.removeAttribute("Select");
    with_ = with_.trim();
    if(!with_.equals("")) relClone.setAttribute("With",with_);
    select_ = select_.trim();
    if(!select_.equals("")) relClone.setAttribute("Select",select_);
    // A column whose id equals noDeletable at the same index moves to the front of Aux, followed
    // by the old Aux ids, and the rest stay in Columns. Example: Columns a b c, noDeletable {a, x}
    // and Aux z give Columns b c and Aux a z.
    if(noDeletable!=null){
      StringBuilder deleted=new StringBuilder();
      StringBuilder ndeleted=new StringBuilder();
      String[] oldColumns=getIDREFS(relClone.getAttribute("Columns"));
      String[] oldAux=getIDREFS(relClone.getAttribute("Aux"));
      for(int i=0; i<oldColumns.length; i++){
        if(i<noDeletable.length&&noDeletable[i].equals(oldColumns[i])){
          ndeleted.append(" ").append(oldColumns[i]);
        } else{
          deleted.append(" ").append(oldColumns[i]);
        }
      }
      for(int i=0; i<oldAux.length; i++){
        ndeleted.append(" ").append(oldAux[i]);
      }
      relClone.setAttribute("Columns",deleted.toString().trim());
      relClone.setAttribute("Aux",ndeleted.toString().trim());
    }
    // The clone is attached to the document only here; cloneRelation returns it detached.
    env.Data.appendChild(relClone);
    Stamp(relClone);
    env.relationChange = true;
    return relClone;
  }

  /**
   * Deep-clones the relation, gives it a fresh id with prefix rel registered in docEId, and sets
   * the given names. TargetObject and Explanation are replaced with copies of the elements they
   * reference, so the clone does not share those elements with the source.
   */
  public Element cloneRelation(Element e, String shortName, String longName){
    Element relClone = (Element)e.cloneNode(true);
    String idref = env.docEId.getNewId("rel");
    relClone.setAttribute("Id",idref);
    env.docEId.setNewIdElement(idref,relClone);
    relClone.setAttribute("ShortName",shortName);
    relClone.setAttribute("LongName",longName);
    relClone.setAttribute("TargetObject",CopyAttr(e,"TargetObject"));
    relClone.setAttribute("Explanation",CopyAttr(e,"Explanation"));
    return relClone;
  }

	public String CopyAttr(Element e, String attr){
		return CopyAttr(e, attr, null);
	}
	
	/**
	 * Deep-clones each element named in attr's IDREFS, or in tobjaddition when that is given, and
	 * gives each a fresh id whose prefix follows the attribute (ln, tobj, unit, exp, otherwise
	 * xxx). Each clone is appended to env.Appendix, and the new ids come back space-joined. Every
	 * id must resolve, since cloneNode is called on the lookup result.
	 */
	public String CopyAttr(Element e, String attr, String tobjaddition){
    StringBuilder sb=new StringBuilder();
    String[] ids = null;
    if(tobjaddition==null){
    	ids = getIDREFS(e.getAttribute(attr));
   	}else{
   		ids = getIDREFS(tobjaddition);
   	}	
    String pfx = "xxx";
    if(attr.equals("LongName")) pfx = "ln";
    else if(attr.equals("TargetObject")) pfx = "tobj";
    else if(attr.equals("Unit")) pfx = "unit";
    else if(attr.equals("Explanation")) pfx = "exp";
    for(int i=0; i<ids.length; i++){
      Element etmp = env.docEId.getElement(ids[i]);
			Element eClone = (Element)etmp.cloneNode(true);
      String idref = env.docEId.getNewId(pfx);
			eClone.setAttribute("Id",idref);
			env.docEId.setNewIdElement(idref,eClone);
      env.Appendix.appendChild(eClone);
      sb.append(" ").append(idref);
    }
    String x=sb.toString(); sb=null;
    return x.trim();
	}

	public String createCodeElement(String c, String idref, Document doc){
	  return createCodeElement(c, idref, doc, "");
	}

	/**
	 * Adds a Code element with text c and id idref to the first Appendix element and registers it;
	 * Order is written only when non-empty.
	 */
	public String createCodeElement(String c, String idref, Document doc, String order){
		Element e0 = doc.createElement("Code");
		e0.appendChild(doc.createTextNode(c));
		e0.setAttribute("Id",idref);
		if(order!=null&&!order.equals("")) e0.setAttribute("Order",order);
		env.docEId.setNewIdElement(idref,e0);
		NodeList nl0 = doc.getElementsByTagName("Appendix");
		nl0.item(0).appendChild(e0);
		return idref;
	}  

	public String createUnitElement(String line, String idref, Document doc){
		return createUnitElement(line, idref, "", doc);
	}  
  
	/**
	 * Same pattern for Unit; Fix is written only when non-empty, so getFix later reports postfix.
	 */
	public String createUnitElement(String line, String idref, String fix, Document doc){
	  Element e0 = doc.createElement("Unit");
	  e0.appendChild(doc.createTextNode(line));
	  e0.setAttribute("Id",idref);
	  if(fix!=null&&!fix.equals("")) e0.setAttribute("Fix",fix);
	  env.docEId.setNewIdElement(idref,e0);
	  NodeList nl0 = doc.getElementsByTagName("Appendix");
	  nl0.item(0).appendChild(e0);
	  return idref;
	}

	public String createTextElement(String c, String idref, Document doc){
	  Element e0 = doc.createElement("Text");
	  e0.setAttribute("Id",idref);
	  env.docEId.setNewIdElement(idref,e0);
	  e0.appendChild(doc.createTextNode(c));
	  NodeList nl0 = doc.getElementsByTagName("Appendix");
	  nl0.item(0).appendChild(e0);
	  return idref;
	}

  /**
   * Same pattern for a Name element, as used for long names.
   */
  public String createNameElement(String c, String idref, Document doc){
    Element e0 = doc.createElement("Name");
    e0.setAttribute("Id",idref);
    env.docEId.setNewIdElement(idref,e0);
    e0.appendChild(doc.createTextNode(c));
    NodeList nl0 = doc.getElementsByTagName("Appendix");
    nl0.item(0).appendChild(e0);
    return idref;
  }

	public String makeNamesAttr(String prefix, String[] shortnames, Document doc){
		return makeAttr(prefix,shortnames,doc,"Name");
  }

  public String makeTextsAttr(String prefix, String[] unittexts, Document doc){
    return makeAttr(prefix,unittexts,doc,"Text");
	}
  
	/**
	 * Creates one tagname element per text, each with a fresh id from prefix, and appends each to
	 * the first Appendix element. Returns the ids space-joined in input order.
	 */
	public String makeAttr(String prefix, String[] nametexts, Document doc, String tagname){
		StringBuilder sb2=new StringBuilder();
		for(int i=0; i<nametexts.length; i++){
			NodeList nl0=doc.getElementsByTagName("Appendix");
			Element e0=(Element)nl0.item(0);
			String idref0 = env.docEId.getNewId(prefix);
			Element eUnit = doc.createElement(tagname);
			eUnit.setAttribute("Id",idref0);
			eUnit.appendChild(doc.createTextNode(nametexts[i]));
			env.docEId.setNewIdElement(idref0,eUnit);
			e0.appendChild(eUnit);
			sb2.append(" ").append(idref0);
		}
		String longNameAttr = sb2.toString().trim(); sb2 = null;
		return longNameAttr;
  }

  /**
   * Prints the whole document to standard output with default transformer settings; transformer
   * errors are ignored.
   */
  public void printDOMTree(Document doc){
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer t;
    try{
      t = tf.newTransformer();
      DOMSource source = new DOMSource(doc);
      PrintStream ps = System.out;
      StreamResult result = new StreamResult(ps);
      t.transform(source, result);
    }catch(TransformerException e) {
    }
  }

	/**
	 * Splits the field text with the regex splitString and keeps at most var pieces; empty text
	 * gives null. Example: a,b,c split on a comma with var 2 gives {a, b}.
	 */
	public static String[] ByString(JTextField jtf, int var, String splitString){
		String[] colClasses=null;
		if(!jtf.getText().equals("")){
			String[] cl = jtf.getText().split(splitString);
			if(cl.length<var) var = cl.length;
			colClasses = new String[var];
			for(int i = 0; i<var; i++){
				colClasses[i] = cl[i];
			}
		}
		return colClasses;
	}

	/**
	 * Same as the JTextField version, for a text area.
	 */
	public static String[] ByString(JTextArea jtf, int var, String splitString){
		String[] colClasses=null;
		if(!jtf.getText().equals("")){
			String[] cl = jtf.getText().split(splitString);
			if(cl.length<var) var = cl.length;
			colClasses = new String[var];
			for(int i = 0; i<var; i++){
				colClasses[i] = cl[i];
			}
		}
		return colClasses;
	}

	/**
	 * Number of quoted cells in the current language's code element, e.g. "a" "b" "c" gives 3; 0
	 * when there is no Code attribute.
	 */
	public int Nlevels(Element el){
		String cid = getCid(el,env.getLanguageNumber());
		if(cid==null) return 0;
		else{
			String[] vs = getDoubleQuotedCell(env.docEId.getNodeValue(cid));
			return vs.length;
		}	
	}

	/**
	 * Makes a shallow copy of data vector id, without children, that points back to it through
	 * RefId, so its values stay with the original. The copy gets a fresh id derived from id, loses
	 * Access, Iterate and Repeat, and is appended to the first DataBody element. The unit, name
	 * and explanation setters use it to change a copy instead of the original.
	 */
	public Element createRefDv(String id, Document doc, TRAD env){
		Element e0 = (Element)env.docEId.getElement(id).cloneNode(false);
		e0.setAttribute("RefId", id);
		String idRef = env.docEId.getNewId(id);
		env.docEId.setNewIdElement(idRef, e0);
		e0.setAttribute("Id", idRef);
		e0.removeAttribute("Access");
		e0.removeAttribute("Iterate");
		e0.removeAttribute("Repeat");
		NodeList nl=doc.getElementsByTagName("DataBody");
		nl.item(0).appendChild(e0);
		return e0;
	}
	
	/**
	 * Reads the current language's code list and splits it into its quoted cells; Code may come
	 * from the RefId target through getCodeAttribute.
	 */
	public String[] getCode(String id){
		Element e0=env.docEId.getElement(id);
		String[] codeAttrID = getIDREFS(getCodeAttribute(e0));
		String codeList=env.docEId.getNodeValue(codeAttrID[env.getLanguageNumber()]);
		return getDoubleQuotedCell(codeList.trim());
	}	

	/**
	 * Falls back to the Code of the element named in RefId when this element has none, but only
	 * when RefId holds exactly one id; otherwise the empty value is returned.
	 */
	public String getCodeAttribute(Element e0){
		String codeAttr = e0.getAttribute("Code");
		if(codeAttr==null || codeAttr.equals("")){
			String[] intaIDList = getIDREFS(e0.getAttribute("RefId"));
			if(intaIDList.length==1){ //Should be only one ID with RefId.
				codeAttr = env.docEId.getElement(intaIDList[0]).getAttribute("Code");
			}
		}
		return codeAttr;
	}	
	
  /**
   * Removes id from With and the Select entry at the same position, keeping the two lists aligned;
   * Select needs at least as many entries as With.
   */
  void cleanSelectWith(Element md, String id){
    String with_=md.getAttribute("With");
    String select_=md.getAttribute("Select");
    String[] old=getIDREFS(with_);
    String[] oldSelect=getIDREFS(select_);
    String newW="";
    String oldS="";
    for(int j=0; j<old.length; j++){
      if(old[j].equals(id)) continue;
      newW += " "+ old[j];
      oldS += " "+ oldSelect[j];
    }
    md.setAttribute("With",newW.trim());
    md.setAttribute("Select",oldS.trim());
  }
  
  /**
   * Deep-clones md with a fresh id derived from id and without Access. When md refers to another
   * vector, RefId, Repeat, Iterate and With are removed too, so the copy stands alone. The copy is
   * registered in docEId but not attached.
   */
  public Element createNewDv(Element md, String id, boolean cleanWithSelect, TRAD env){
  	Element dv = (Element)md.cloneNode(true);
  	if(!md.getAttribute("RefId").equals("")){
  		dv.removeAttribute("RefId");
			dv.removeAttribute("Repeat");
			dv.removeAttribute("Iterate");
  		dv.removeAttribute("With");
		}	
		String idDv = env.docEId.getNewId(id);
		env.docEId.setNewIdElement(idDv, dv);
		dv.setAttribute("Id",idDv);
		dv.removeAttribute("Access");
		return dv;
	}

  /**
   * When exactly one code id is given and there are several languages, adds one copy of that code
   * element per extra language, keeping its text and Order. Returns all ids space-joined, original
   * first; otherwise returns null.
   */
  public String setLangConsistencyOfCode(String[] codeIDs, Document doc){
  	if(codeIDs.length!=1) return null;
  	if(env.langs.numberOfLanguages==1) return null;
  	String ret = codeIDs[0];
  	Element e=env.docEId.getElement(codeIDs[0]);
  	String code0=getValue(e);
  	String order = e.getAttribute("Order");
  	String id;
  	for(int i=1; i<env.langs.numberOfLanguages; i++){
    	id = createCodeElement(code0,env.docEId.getNewId("code"),doc,order);
  		ret += " "+ id;
  	}
  	return ret.trim();
	}

	/**
	 * Trimmed text of the langNum-th LongName element; null when the attribute is missing or
	 * empty.
	 */
	String getLongName(Element dv, int langNum){
		String longNameShort;
		String longNameAttr=dv.getAttribute("LongName");
		if(longNameAttr!=null&&!longNameAttr.equals("")){
			String[] longNameRow=getIDREFS(longNameAttr);
			longNameShort=env.docEId.getNodeValue(longNameRow[langNum]).trim();
		} else return null;
		return longNameShort;
	}

  /**
   * Canonical name of the charset given by the file.encoding system property.
   */
  public static String defaultFileEncoding(){
    return Charset.forName(System.getProperty("file.encoding")).name();
  }
  
  /**
   * Feeds chunks of up to 4096 bytes to UniversalDetector until it is sure or the stream ends.
   * Sources starting with http are opened through Http, and a null stream returns null. Read
   * errors are printed, and whatever was seen still decides; with no verdict the platform default
   * is used.
   */
  public static String charDetector(TRAD env, String filePath){
    final byte[] buf = new byte[4096];
    UniversalDetector detector = new UniversalDetector(null);
    try{
      InputStream fis = null;
      if(filePath.startsWith("http")){
        fis = (new Http(env)).getInputStream(filePath);
        if(fis==null) return null;
      }else{
        fis = new FileInputStream(filePath);
      }
      int nread;
      while((nread = fis.read(buf)) > 0 && !detector.isDone()) {
        detector.handleData(buf, 0, nread);
      }
      detector.dataEnd();      
    }catch(Exception e){
      e.printStackTrace();
    }
    String encoding = detector.getDetectedCharset();
    if (encoding == null) encoding = Utility.defaultFileEncoding();
    // Java names the Windows variant of Shift_JIS windows-31j, a superset of it, so the detected
    // label is mapped to that name.
    if(encoding.equals("SHIFT_JIS")) encoding = "windows-31j";
    return encoding;
  }
  
  /**
   * Read-only text pane using MyEditorKit, the fixed-width font and the secondary background
   * colour from env.
   */
  public JTextWrapPane makeOutputTextPane(){
    JTextWrapPane result_txt = new JTextWrapPane();
    result_txt.setEditorKit(new MyEditorKit());
    result_txt.setFont(env.fixedFont);
    result_txt.setBackground(env.bgcolor2);
    result_txt.setEditable(false);     	    
    return result_txt;
  }  
  
  /**
   * Applies restrict to each comma-separated range, drops the ranges that come back empty, and
   * rejoins the rest with commas. Example: 1-3,5-8 restricted to 4 through 6 gives 5-6.
   */
  public String restrictAll(int ibeg, int iend, String fileClapList){
    String[] fclist = fileClapList.split(",");
    String newFclist="";
    for(int i=0; i<fclist.length; i++){
      String newFilecrap = restrict(ibeg, iend, fclist[i]);
      if(newFilecrap.equals("")) continue;
      if(!newFclist.equals("")) newFclist += ",";
      newFclist += newFilecrap;
    }
    return newFclist;
  }
  
  /**
   * Cuts one range to the window ibeg through iend: the first mask drops numbers below ibeg and
   * the second drops numbers above iend. ibeg 1 means no lower cut and iend 0 no upper cut. A
   * surrounding [] or {} is removed first and put back afterwards, so an emptied wrapped range
   * comes back as [] or {}.
   */
  public String restrict(int ibeg, int iend, String fileClap){
	String sideCodeL="";
	String sideCodeR="";
  	if(fileClap.startsWith("[")&fileClap.endsWith("]")){
  		sideCodeL="["; 
  		sideCodeR="]"; 
  		fileClap=fileClap.substring(1,fileClap.length()-1);
  	}  
	if(fileClap.startsWith("{")&fileClap.endsWith("}")){
  		sideCodeL="{"; 
  		sideCodeR="}"; 
  		fileClap=fileClap.substring(1,fileClap.length()-1);
  	}  
  	
  	String endnoeed = fileClap;
  	if(ibeg!=1) endnoeed = mask(1, ibeg-1, fileClap, true); 
  	if(iend!=0) endnoeed = mask(iend+1, 0, endnoeed, false);
  	return sideCodeL+endnoeed+sideCodeR;
  }

  /**
   * Applies mask to each comma-separated range and rejoins the ranges that survive.
   */
  public String maskAll(int ibeg, int iend, String fileClapList, boolean keepBetween){
    String[] fclist = fileClapList.split(",");
    String newFclist="";
    for(int i=0; i<fclist.length; i++){
      String newFilecrap = mask(ibeg, iend, fclist[i], keepBetween);
      if(newFilecrap.equals("")) continue;
      if(!newFclist.equals("")) newFclist += ",";
      newFclist += newFilecrap;
    }
    return newFclist;
  }
  
  /**
   * Takes a range beg-end, a single n (read as n-n) or an open range beg-, optionally wrapped in
   * [] or {}. With keepBetween it returns the part after iend; otherwise it returns the part
   * before ibeg. An empty result means nothing remains or the range could not be read. Examples:
   * keepBetween with iend 2 turns 1-10 into 3-10 and 1- into 3-; without it, ibeg 7 turns 3-10
   * into 3-6.
   */
  public String mask(int ibeg, int iend, String fileClap, boolean keepBetween){
	String sideCodeL="";
	String sideCodeR="";
  	if(fileClap.startsWith("[")&fileClap.endsWith("]")){
  		sideCodeL="["; 
  		sideCodeR="]"; 
  		fileClap=fileClap.substring(1,fileClap.length()-1);
  	}  
	if(fileClap.startsWith("{")&fileClap.endsWith("}")){
  		sideCodeL="{"; 
  		sideCodeR="}"; 
  		fileClap=fileClap.substring(1,fileClap.length()-1);
  	}  
  	int[] inu = HyphenRange(fileClap);
  	if(inu==null) return ""; 
  	int beg = inu[0];
  	int end = inu[1];
  	String masked;
  	// Here iend 0 removes every range, and a range that starts after iend comes back unchanged.
  	if(keepBetween){
	  	if(beg!=0&end==0){ // open-ended range "beg-"
	  		if(iend==0){
	  		  return "";
	  		}else if(beg>iend) return (sideCodeL+fileClap+sideCodeR);
	  		else return (sideCodeL+(iend+1)+"-"+sideCodeR);
	  	}else if(beg!=0&end!=0){ // closed range "beg-end"
	  		if(iend==0){
	  		  return "";
	  		}else if(beg>iend) return (sideCodeL+fileClap+sideCodeR);
	  		else if(end>iend) return (sideCodeL+(iend+1)+"-"+end+sideCodeR);
	  		else return "";
	  	}else return "";
  	}else{
	  	// An open range vanishes when ibeg is 1 or below beg, and otherwise becomes beg-(ibeg-1);
	  	// a closed range vanishes when ibeg is at most beg, and otherwise its end is capped at
	  	// ibeg-1.
	  	if(beg!=0&end==0){ // open-ended range "beg-"
			if(ibeg==1|ibeg<beg){
				return "";
	  		} else masked = sideCodeL+beg+"-"+(ibeg-1)+sideCodeR;
		}else if(beg!=0&end!=0){ // closed range "beg-end"
	  		if(ibeg<=beg) return "";
	  		else if(ibeg>beg) masked = sideCodeL+beg+"-"+Math.min(end,ibeg-1)+sideCodeR;	
	  		else masked=sideCodeL+fileClap+sideCodeR;
		}else return "";
	}
  	return masked;
  }

  /**
   * Parses comma-separated ranges, e.g. 1-2,3-5 into {1,2} and {3,5}. An empty string gives null,
   * and an entry that cannot be read leaves a null row.
   */
  int[][] makeHeader(String colLabs){
  	int[][] mergeCell;
  	if(colLabs.length()==0){
      mergeCell=null;
    }else{
      String[] tmp = colLabs.split(",");
      mergeCell = new int[tmp.length][2];
      for(int i=0; i<tmp.length; i++){
	mergeCell[i] = HyphenRange(tmp[i]);
      }
    }
  	return mergeCell;
  }

  /**
   * {0,0} for an empty line, otherwise HyphenRange's result, which may be null.
   */
  int[] makeColumnLabel(String columnLabLine){
  	int[] columnLab = new int[] {0,0};
  	if(columnLabLine.length()!=0){
      columnLab = HyphenRange(columnLabLine);
    }  
  	return columnLab;
  }

  //returns null if not interpretable
  public int[] HyphenRange(String hyphenText){
  	// Parses n into {n,n}, a-b into {a,b} and a- into {a,0}, where end 0 means open; blank text
  	// gives {0,0}. The split is at the last hyphen. A number format error, or an end smaller than
  	// the start as in 5-2, returns null and stores the reason in ErrorMessage.
  	int[] range = new int[]{0,0};
  	hyphenText=hyphenText.trim();
  	if(hyphenText.length()==0) return range; //{0,0}
  	int p=hyphenText.lastIndexOf('-');
  	if(p==-1){
  		try{
  			range[0]=range[1]=Integer.parseInt(hyphenText);
  		}catch(NumberFormatException e){
			ErrorMessage = e.toString();
  			return(null);
  		}
  	}else{
  		try{
  			range[0]=Integer.parseInt(hyphenText.substring(0,p).trim());
  		}catch(NumberFormatException e){
			ErrorMessage = e.toString();
  			return(null);
  		}
  		String endS = hyphenText.substring(p+1);
		if(endS.equals("")) range[1]=0; //1-_
		else{
			try{
    			range[1]=Integer.parseInt(hyphenText.substring(p+1).trim());
      			if(range[1]<range[0]){
					ErrorMessage = env.dict.get("Wrong order of range numbers");
      				return null;
				}	
			}catch(NumberFormatException e){
				ErrorMessage = e.toString();
				return null;
			}	
		}	
	}	
	return range;
  }
  
  /**
   * Gives each entry a new Unit element in Appendix with its text and Fix, writes the space-joined
   * ids to Data's Unit attribute in place of the old value, and raises both unit flags without
   * comparing.
   */
  void setUnit(Document doc, Element Data, String[] NewUnitShorts, String[] NewUnitAttributes){
		String attrs="";
		for(int i=0; i<NewUnitShorts.length; i++){
			String idref0 = env.docEId.getNewId("unit");
			addUnitNode(doc,NewUnitShorts[i],NewUnitAttributes[i],idref0);
			attrs = attrs + " " + idref0;
		}
		Data.setAttribute("Unit", attrs.trim());
		unitChange=true;
		ufixChange=true;
  }
  
  /**
   * Reads each checked row's unit text from its field: a left-aligned field marks the unit as
   * prefix, any other alignment as postfix. Unchecked rows stay null, and the core overload does
   * not read them.
   */
  String[] setUnit(Document doc, String[] NdidRows, JTextField[] NewUnitShort, boolean[] checked, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  	String[] NewUnitShorts=new String[NdidRows.length];
  	String[] NewUnitAttributes=new String[NdidRows.length];
  	for(int i=0; i<NdidRows.length; i++){
      if(!checked[i]) continue;
    	NewUnitShorts[i] = NewUnitShort[i].getText().trim();
    	NewUnitAttributes[i]="postfix";
    	if(NewUnitShort[i].getHorizontalAlignment()==JTextField.LEFT) NewUnitAttributes[i]="prefix";
    }
    return setUnit(doc, NdidRows, NewUnitShorts, NewUnitAttributes, checked, langNum, PendingIsWritten, writeReferedOnce);
  }

  /**
   * Same as the overload above, except that a non-empty selection in the row's suggestion box
   * takes the place of the typed text.
   */
  String[] setUnit(Document doc, String[] NdidRows, JTextField[] NewUnitShort, JComboBox[] SuggUnits, boolean[] checked, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  	String[] NewUnitShorts=new String[NdidRows.length];
  	String[] NewUnitAttributes=new String[NdidRows.length];
  	for(int i=0; i<NdidRows.length; i++){
      if(!checked[i]) continue;
      String suggested=(String)SuggUnits[i].getSelectedItem();
      if(!suggested.equals("")) NewUnitShorts[i]=suggested;
      else NewUnitShorts[i] = NewUnitShort[i].getText().trim();
    	NewUnitAttributes[i]="postfix";
    	if(NewUnitShort[i].getHorizontalAlignment()==JTextField.LEFT) NewUnitAttributes[i]="prefix";
    }
    return setUnit(doc, NdidRows, NewUnitShorts, NewUnitAttributes, checked, langNum, PendingIsWritten, writeReferedOnce);
  }
  
  /**
   * For each checked row, compares the new unit text and fix with the langNum-th Unit of the data
   * vector (empty when there is none) and rewrites the Unit IDREFS when either differs; unchecked
   * rows lose their Unit attribute. Returns the row ids, possibly replaced by referring copies, or
   * null when neither unit flag is set; because the flags are fields, an earlier recorded change
   * also counts.
   */
  String[] setUnit(Document doc, String[] NdidRows, String[] NewUnitShorts, String[] NewUnitAttributes, boolean[] checked, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  	for(int i=0; i<NdidRows.length; i++){
  		Element sd = env.docEId.getElement(NdidRows[i]);
    if(checked[i]){
  		String[] unids = getIDREFS(sd.getAttribute("Unit"));
  		String oldUnitName="";
  		String oldFixName="";
  		if(langNum<unids.length){
  			Element e=env.docEId.getElement(unids[langNum]);
  			oldUnitName=getValue(e);
  			oldFixName=getFix(e);
  		}
		if(!oldUnitName.equals(NewUnitShorts[i])) unitChange=true;
  		if(!oldFixName.equals(NewUnitAttributes[i])) ufixChange=true;
  		if(!oldUnitName.equals(NewUnitShorts[i])||!oldFixName.equals(NewUnitAttributes[i])){
				// Make a referring copy of the data vector only once.
				if(PendingIsWritten&&!writeReferedOnce[i]){
					// The copy's id replaces the row id in NdidRows and its Unit ids are reread,
					// so the new unit goes onto the copy while the original keeps its own.
					writeReferedOnce[i]=true;
					sd = createRefDv(NdidRows[i], doc, env);
					NdidRows[i] = sd.getAttribute("Id");
					unids = getIDREFS(sd.getAttribute("Unit"));
				}

			String attrs=createUnitIdsString(NewUnitShorts[i], NewUnitAttributes[i], langNum, unids, doc);
				sd.setAttribute("Unit", attrs);
System.out.println(attrs);
			}
		}else{
    	// Unchecked rows drop any Unit attribute they have.
    	String attrU = sd.getAttribute("Unit");  			
	  		if(attrU!=null&&!attrU.equals("")){
	  			sd.removeAttribute("Unit");
	  		}	
  	}
  	}

    	if(!unitChange&!ufixChange) return null;
  	return NdidRows;
  }
  
/**
 * Builds one Unit id per language. langNum gets a new Unit with the new text and fix, languages
 * already covered by unids keep their id, and missing languages get a new Unit that copies the
 * first existing unit or, when there is none, the new one. Example: three languages, unids {u1}
 * and langNum 0 give a new id followed by two copies of u1.
 */
public String createUnitIdsString(String NewUnitShort, String NewUnitAttribute, int langNum, String[] unids, Document doc){
	String attrs="";
  for(int k=0; k<env.langs.numberOfLanguages; k++){
  	if(k==langNum){
  		String idref = env.docEId.getNewId("unit");
  		addUnitNode(doc,NewUnitShort,NewUnitAttribute,idref);
			attrs = attrs + " " + idref;
		}else if(k<unids.length){
			attrs = attrs + " " + unids[k];
		}else{
			String idref = env.docEId.getNewId("unit");
			if(unids.length!=0){
				Element su = env.docEId.getElement(unids[0]);
				addUnitNode(doc,getValue(su),getFix(su),idref);
			}else{
				addUnitNode(doc,NewUnitShort,NewUnitAttribute,idref);
			}	
			attrs = attrs + " " + idref;
		}
	}
  return attrs.trim();
}

  /**
   * Collects the trimmed texts of the long-name and short-name fields and delegates to the core
   * overload.
   */
  String[] setLongAndShort(Document doc, String[] NdidRows, JTextField[] NewLongName, JTextField[] NewShortName, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  	String[] NewLongNames=new String[NdidRows.length];
  	String[] NewShortNames=new String[NdidRows.length];
  	for(int i=0; i<NdidRows.length; i++){
  		NewLongNames[i]=NewLongName[i].getText().trim();
  		NewShortNames[i]=NewShortName[i].getText().trim();
  	}
    return setLongAndShort(doc, NdidRows, NewLongNames, NewShortNames, langNum, PendingIsWritten, writeReferedOnce);  	
  }

  /**
   * Compares each row's new long name in langNum and its new short name with the stored ones, and
   * skips rows where neither changed. Changed rows are written to a referring copy made once per
   * row when PendingIsWritten, otherwise in place. Empty or reserved short names become v plus the
   * 1-based row number. Returns null when neither name flag is set.
   */
  String[] setLongAndShort(Document doc, String[] NdidRows, String[] NewLongNames, String[] NewShortNames, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  for(int i=0; i<NdidRows.length; i++){
		Element sd = env.docEId.getElement(NdidRows[i]);
		String shortName = sd.getAttribute("ShortName").trim();
		String longName = getLongName(sd,langNum);
		String attrLN=sd.getAttribute("LongName");
		String NewShortName = NewShortNames[i];
		String NewLongName = NewLongNames[i];
		if(!NewLongName.equals(longName)) longNameChange=true;
		if(!NewShortName.equals(shortName)) shortNameChange=true;
		if(NewLongName.equals(longName)&&NewShortName.equals(shortName)) continue;  
		// Make a referring copy of the data vector only once.
		if(PendingIsWritten&&!writeReferedOnce[i]){
  			writeReferedOnce[i]=true;
			Element rd = createRefDv(NdidRows[i], doc, env);
			String[] unids = getIDREFS(rd.getAttribute("LongName"));
			// On the copy, only the current language's LongName id is replaced by a new Text
			// element whose id derives from the old one; the other languages keep the ids they
			// share with the original.
			rd.setAttribute("LongName", replaceId(unids, createTextElement(NewLongName,env.docEId.getNewId(unids[langNum]),doc), langNum));
			rd.setAttribute("ShortName", AsShortName(NewShortName,"v"+String.valueOf(i+1),true));
			NdidRows[i] = rd.getAttribute("Id");
		}else{	
			Element lne = env.docEId.getElement(getIDREFS(attrLN)[langNum]);
			setValue(lne, NewLongName, doc); 
			sd.setAttribute("ShortName", AsShortName(NewShortName,"v"+String.valueOf(i+1),true));
		}
	}

  if(!shortNameChange&!longNameChange) return null;
	return NdidRows;
  }

  public String replaceId(String inta,String newone,int langNum){
  	return replaceId(getIDREFS(inta),newone,langNum);
  }
  
  /**
   * Returns the ids with slot langNum replaced by newone, space-joined; a langNum past the end
   * replaces nothing. Example: a b c with x at 1 gives a x c.
   */
  public String replaceId(String[] inta, String newone, int langNum){
  	String replaced="";
  	for(int i=0; i<inta.length; i++){
  		if(i==langNum) replaced += " "+newone;
  		else replaced += " "+inta[i];
  	}
  	return replaced.trim();
  }
  
	/**
	 * Explanation in the current language, or empty when the relation has none; the language
	 * number must lie within the explanation list.
	 */
	public String getDataTableExplanation(){
  	String[] exp = getDataExplanations();
		if(exp!=null && exp.length>0){
			return exp[env.getLanguageNumber()];
		}else{
			return "";
		}
	}	
	
	/**
	 * Gives null rather than an empty array when there are no explanations.
	 */
	public String[] getDataTableExplanations(){
  	String[] exp = getDataExplanations();
		if(exp!=null && exp.length>0){
			return exp;
		}else{
			return null;
		}
	}	
	
	//Translated versions of the current data table explanation
	public String[] getDataExplanations(){
    // Reads the current relation's Explanation IDREFS and returns each element's text, with an
    // empty string for ids that do not resolve; null when the relation or the attribute is
    // missing.
    Element oldrel = env.docEId.getElement(env.currentRelationId);
    if(oldrel==null) return null;
    String explanAttr=oldrel.getAttribute("Explanation");
		if(explanAttr!=null && !explanAttr.equals("")){
			String[] expids=getIDREFS(explanAttr);
			String[] explans = new String[expids.length];
			for(int i=0; i<explans.length; i++){
				explans[i]="";
				Element et=env.docEId.getElement(expids[i]);
				if(et!=null) explans[i]=getValue(et);
			}
			return explans;
		}else{
			return null;
		}
	}

	/**
	 * For each row, decodes numeric character references in the trimmed new text and compares the
	 * result with the stored explanation in langNum. On a change it writes new Explanation IDREFS,
	 * first switching to a referring copy once per row when PendingIsWritten. Returns the possibly
	 * replaced row ids when expChange is set, otherwise null.
	 */
	public String[] setExplanation(Document doc, String[] NdidRows, String[] explan, int langNum, boolean PendingIsWritten, boolean[] writeReferedOnce){
  for(int i=0; i<NdidRows.length; i++){
		Element sd = env.docEId.getElement(NdidRows[i]);
		String newExplan=convertNumToChar(explan[i].trim());
		String attrExp=sd.getAttribute("Explanation");
		String[] explanids = getIDREFS(attrExp);
		String oldExplan="";
		if(langNum<explanids.length){
			Element e=env.docEId.getElement(explanids[langNum]);
			oldExplan=getValue(e);
		}	
		if(!oldExplan.equals(newExplan)) expChange = true;  
		if(!oldExplan.equals(newExplan)){
				// Make a referring copy of the data vector only once.
				if(PendingIsWritten&!writeReferedOnce[i]){
  				writeReferedOnce[i]=true;
					sd = createRefDv(NdidRows[i], doc, env);
					NdidRows[i] = sd.getAttribute("Id");
					attrExp=sd.getAttribute("Explanation");
	  			if(attrExp!=null&&!attrExp.equals("")){
	  				explanids = getIDREFS(attrExp);
					}else{
	  				// A copy without Explanation passes null, which makes
	  				// createExplanationIdsString give the other languages empty Text elements.
	  				explanids = null;
	  			}	
				}
				sd.setAttribute("Explanation", createExplanationIdsString(newExplan, langNum, explanids, doc));
			}
		}
	if(expChange) return NdidRows;
	return null;
  }

  /**
   * With exprel null, creates one Text element per language in Appendix, with ids derived from
   * pendingShortName, and fills only the current language's element. It then sets the Explanation
   * attribute of the element whose id is pendingShortName. Otherwise it overwrites the text of
   * exprel's element.
   */
  public void setExplanation(Document doc, String exprel, String newExplan, String pendingShortName){
	  if(exprel==null){
			String exprelstrb="";
		  	for(int i=0; i<env.langs.numberOfLanguages; i++){
	  			String expId = env.docEId.getNewId(pendingShortName+".txt");
				Element e0 = doc.createElement("Text");
				e0.setAttribute("Id", expId);
				env.docEId.setNewIdElement(expId, e0);
				if(i==env.langs.getLanguageNumber()) e0.appendChild((Node)doc.createTextNode(newExplan));
				NodeList nl0 = doc.getElementsByTagName("Appendix");
				nl0.item(0).appendChild(e0);			
				exprelstrb += expId + " ";
			}
			Element parentRel = env.docEId.getElement(pendingShortName);
			parentRel.setAttribute("Explanation", exprelstrb.trim());
	  }else{
	  Element e0 = env.docEId.getElement(exprel);
	  if(e0!=null) setValue(e0, newExplan);
	  else e0.appendChild((Node)doc.createTextNode(newExplan));
		}	
  }

  /**
   * Builds one id per language: langNum gets a new Text with the explanation, and the other
   * languages keep explanids[k] or, when explanids is null, get an empty Text. A non-null
   * explanids needs an entry for every language.
   */
  public String createExplanationIdsString(String newExplan, int langNum, String[] explanids, Document doc){
		String attrs="";
  for(int k=0; k<env.langs.numberOfLanguages; k++){
  	if(k==langNum){
  		String idref = env.docEId.getNewId("explanation");
  		addTextNode(doc,"Text",newExplan,idref);
			attrs = attrs + " " + idref;
		}else{
			if(explanids!=null) attrs = attrs + " " + explanids[k];
			else{
	  		String idref = env.docEId.getNewId("explanation");
				addTextNode(doc,"Text","",idref);
				attrs = attrs + " " + idref;
			}
		}
	}
  return attrs.trim();
}
 
/**
 * True only for pure black; alpha is ignored.
 */
public static boolean isColorLess(Color col){
	if(col.getRed()==0 & col.getGreen()==0 & col.getBlue()==0) return true;
	else return false;
}	

/**
 * Treats the colour's channels as being at brightness 1.0 and scales them by newMaxBrightness,
 * e.g. (100, 50, 0) with 2.0 becomes (200, 100, 0).
 */
public Color setBrightness(Color col, double newMaxBrightness){
	double[] rgb = new double[] {col.getRed(), col.getGreen(), col.getBlue()};
	return getColor(rgb,1.0,newMaxBrightness);
}

/**
 * Maps alpha from 0..1 to 0..255 by truncation, e.g. 0.5 gives 127; values outside 0..1 make the
 * Color constructor throw.
 */
public Color setAlpha(Color col, float alpha){
	return new Color(col.getRed(), col.getGreen(), col.getBlue(), (int)(alpha*255)); //alpha must be int	
}

/**
 * Scales each row of rgb by its own brightness entry.
 */
public Color[] getColor(double[][] rgb, double[] brightness, double newMaxBrightness){
	Color[] cols = new Color[rgb.length];
	for(int i=0; i<rgb.length; i++){
		cols[i] = getColor(rgb[i],brightness[i],newMaxBrightness);		
	}
	return cols;
}

/**
 * Multiplies each channel by newMaxBrightness / brightness and truncates, e.g. (100, 50, 0) with
 * brightness 50 and target 100 gives (200, 100, 0). The results must stay within 0..255 for the
 * Color constructor.
 */
public Color getColor(double[] rgb, double brightness, double newMaxBrightness){
	double ratio = newMaxBrightness/brightness;
	int r = (int)(rgb[0]*ratio);
	int g = (int)(rgb[1]*ratio);
	int b = (int)(rgb[2]*ratio);
	return new Color(r, g, b);	
}
  
  /**
   * Pops up the codes of data vector id. These are the current language's quoted code cells when a
   * Code attribute exists, otherwise the distinct non-NA data values cut to long and sorted, so
   * 2.7, 1, NA, 2 gives 1, 2. The dialog is titled with the shortened long name, capped at maxW by
   * maxH, and closed by Hide.
   */
  void ShowCode(String id, Window wind, Point pointed){
    int langNum = env.getLanguageNumber();
    String[] codes=null;
    String cids = getCid(env.docEId.getElement(id),langNum);
    if(cids==null){
      String[] dvbody = getDataBody(env.docEId.getElement(id));
      List<Long> dvbodyL = new ArrayList<Long>();
      for(int i=0; i<dvbody.length; i++){
        if(dvbody[i].equals("NA")) continue;
        long dvl = (long)Double.parseDouble(dvbody[i].trim());
        if(!dvbodyL.contains(dvl)) dvbodyL.add(dvl);
      }
      Collections.sort(dvbodyL);
      codes = new String[dvbodyL.size()];
      int i=0;
      for(long l: dvbodyL){
        codes[i]=String.valueOf(l);
        i+=1;
      }
      dvbodyL=null;
    } else{
      codes=getDoubleQuotedCell(env.docEId.getNodeValue(cids));
    }

    int buttonFontSize = env.buttonFont.getSize();
    String warpLayerFontName = env.getWarpLayerFontName();
		Font currentFont = new Font(warpLayerFontName, Font.PLAIN, buttonFontSize);
		Font currentFontI = new Font(warpLayerFontName, Font.ITALIC, buttonFontSize);
		JPanel msgPane = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();	
    c.gridx = 0;
    c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;	
		for(int i=0;i<codes.length;i++){
			c.gridy = i;
			JLabel label = new JLabel(codes[i].replaceAll("\t", "\\\\t")); //tab -> \t
			label.setFont(currentFontI);
			msgPane.add(label,c);
		}
		JScrollPane msgPanel = new JScrollPane(msgPane);
 	  MyJDialog dialog = makeDialog(elipsis(env.docEId.getLongName(id))+" ", msgPanel, wind, pointed, maxH, maxW);
		dialog.setVisible(true);
		// The first visibility check runs one second after the dialog appears.
		new Timer().schedule(new Hide(dialog), 1000);
  }

/**
 * Checks once a second: while the dialog is the active window or env.stopMotion is set, it
 * schedules another check; otherwise it hides the dialog, so the popup stays up while the user
 * works in it.
 */
class Hide extends TimerTask{ 
  MyJDialog dg;
  Hide(MyJDialog dg){ 
  	this.dg = dg;
  }
  public void run(){
  	if((dg!=null&&dg.isActive())|env.stopMotion){
  		new Timer().schedule(new Hide(dg), 1000);
		}else{	
			if(dg!=null)dg.setVisible(false);  	
		}	
  }
}

	private MyJDialog makeDialog(String msg, JScrollPane msgPanel, Window window, Point pointed, int maxH, int maxW){
		return makeDialog(msg, msgPanel, window, pointed, maxH, maxW, 0, null);
	}	

	/**
	 * Builds a MyJDialog at the pointed location with msg as a header label above the scroll pane;
	 * closing through the window frame does nothing.
	 */
	private MyJDialog makeDialog(String msg, JScrollPane msgPanel, Window window, Point pointed, int maxH, int maxW, int a, Font font){
		MyJDialog dialog = new MyJDialog(window,env);
		JPanel p1 = dialog.getContentPanel(a);
		if(font==null) font = env.buttonFont;
		dialog.setCloseIconScale(0.9);
		JPanel p1Top = dialog.getHeaderPanel();

		JPanel pCenter = new JPanel();

		pCenter.setBackground(env.bgcolor);
		JLabel label = new JLabel(msg);		
		label.setBackground(env.bgcolor);

		pCenter.add(label);
		p1Top.add(pCenter,BorderLayout.CENTER);
	
		p1.add(p1Top,BorderLayout.NORTH);
		p1.add(msgPanel,BorderLayout.CENTER);
		dialog.add(p1);

		dialog.setLocation(pointed);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		dialog.pack();	
		// After the first pack, each side that exceeds its cap is set to the cap while the other
		// keeps its packed size, and the dialog is packed again so the scroll pane takes up the
		// excess. Example: packed 300 wide by 100 high with caps 120 wide and 140 high gives 120
		// by 100.
		if(dialog.getHeight()>maxH | dialog.getWidth()>maxW){
			int maxHS = maxH; int maxWS = maxW;
			if(dialog.getHeight()<=maxH) maxHS = dialog.getHeight();
			if(dialog.getWidth()<=maxW) maxWS = dialog.getWidth();
			dialog.setPreferredSize(new Dimension(maxWS,maxHS));
			dialog.pack();
		}	
		return dialog;				
	}
  
  /**
   * Copies a text file line by line, reading with Java's JISAutoDetect decoder and writing in the
   * platform default encoding, so detectable Japanese encodings are re-encoded and line endings
   * become the platform's. Errors are printed, and the streams are flushed and closed in finally.
   */
  public void copyFile(File inputFile, File outputFile){
    BufferedReader br = null;
    BufferedWriter bw = null;
    try{
      br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "JISAutoDetect"));
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
      String line = br.readLine();
      while(line!=null){
        bw.write(line);
        bw.newLine();
        line=br.readLine();
      }
    }catch(IOException e){
      e.printStackTrace();
    } finally{
      try{
        if(bw!=null) bw.flush();
        if(br!=null) br.close();
        if(bw!=null) bw.close();
      }catch(IOException e){
        e.printStackTrace();
      }
    }    
  }

  /**
   * Detaches every window listener currently registered on the dialog.
   */
  public void removeAllWindowListeners(JDialog windNet){
    WindowListener[] wlistener = windNet.getWindowListeners();
    if(wlistener==null) return;
    for(int i=0; i<wlistener.length; i++){
      windNet.removeWindowListener(wlistener[i]);
    }
  }
  
  /**
   * Sends a HEAD request and returns true only for status 200; any exception leaves the code at 0
   * and gives false.
   */
  public static boolean exists(URL url){
    int code = 0;
    try{
      HttpURLConnection conn =(HttpURLConnection)url.openConnection();
      conn.setRequestMethod("HEAD");
      conn.connect();
      code = conn.getResponseCode();
      conn.disconnect();
    }catch (Exception e) {
     e.printStackTrace();
    }
    if(code == 200){
      return true;
    }else{
      return false;
    }
  }

  /**
   * For combo box UIs whose popup is a JPopupMenu, gives the popup's first component, taken to be
   * its JScrollPane, a horizontal scroll bar shown only when needed; other UIs are left unchanged.
   */
  public static void adjustScrollBar(JComboBox combobox) {
    if(!(combobox.getUI().getAccessibleChild(combobox, 0) instanceof JPopupMenu)) return;
    Container c = (Container)combobox.getUI().getAccessibleChild(combobox, 0);
    JPopupMenu popup = (JPopupMenu)c;  
    JScrollPane scroller = (JScrollPane)popup.getComponent(0);
    JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
    scroller.setHorizontalScrollBar(bar);
    scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  }



/**
 * Orders pure digit strings first by numeric value, then strings with a leading number by that
 * number, breaking ties case-insensitively, then everything else case-insensitively. Example: abc,
 * 10b, 3a, 10, 2 sort as 2, 10, 3a, 10b, abc. Integer.valueOf limits the numbers to int range.
 */
public static Comparator comparator =
new Comparator(){
    public int compare(Object o1, Object o2) {
	String os1 = o1.toString();
	String os2 = o2.toString();
	boolean os1imatch = os1.matches("\\d+"); 
	boolean os2imatch = os2.matches("\\d+"); 
	if(os1imatch){
	    if(os2imatch){
		return (Integer.valueOf(os1).compareTo(Integer.valueOf(os2)));
	    }else{
		return -1;
	    }
	}else if(os2imatch){
	    return 1;
	}else{
	    // split with limit 2 on the first non-digit leaves the leading digits, or an empty string
	    // when the text starts with a non-digit.
	    String os1i = os1.split("[^0-9]", 2)[0];
	    String os2i = os2.split("[^0-9]", 2)[0];
	    boolean os1iimatch = os1i.matches("\\d+"); 
	    boolean os2iimatch = os2i.matches("\\d+"); 
	    if(os1iimatch){
		if(os2iimatch){
		    int comparedi = (Integer.valueOf(os1i).compareTo(Integer.valueOf(os2i)));
		    if(comparedi == 0){
			return os1.compareToIgnoreCase(os2);
		    }else{
			return comparedi;
		    }
		}else{
		    return -1;
		}
	    }else if(os2iimatch){
		return 1;
	    }else{
		return os1.compareToIgnoreCase(os2);
	    }
	}
    }
};

/**
 * Sorts integer strings numerically and places NA after every number; two NA values compare equal,
 * and any other non-integer makes Integer.valueOf throw.
 */
public static Comparator comparatorINT =
new Comparator(){
    public int compare(Object o1, Object o2) {
	String os1 = o1.toString();
	String os2 = o2.toString();
	boolean os1na = ! (os1.equals("NA"));
	boolean os2na = ! (os2.equals("NA"));
	if(os1na&os2na){
	    return (Integer.valueOf(os1).compareTo(Integer.valueOf(os2)));
	}else if(os1na&!os2na){
	    return -1;
	}else if(!os1na& os2na){
	    return 1;
	}else{
	    return 0;
	}
    }
};

/**
 * Same ordering as comparatorINT for decimal strings, using Double.valueOf.
 */
public static Comparator comparatorDBL =
new Comparator(){
    public int compare(Object o1, Object o2) {
	String os1 = o1.toString();
	String os2 = o2.toString();
	boolean os1na = ! (os1.equals("NA"));
	boolean os2na = ! (os2.equals("NA"));
	if(os1na&os2na){
	    return (Double.valueOf(os1).compareTo(Double.valueOf(os2)));
	}else if(os1na&!os2na){
	    return -1;
	}else if(!os1na& os2na){
	    return 1;
	}else{
	    return 0;
	}
    }
};

}
