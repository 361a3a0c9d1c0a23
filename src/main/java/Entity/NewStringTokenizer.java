/*
 * Splits a string into a queue of tokens that nextToken drains from the front. By default the
 * delimiter is matched as a whole literal string, and empty tokens between adjacent delimiters are
 * kept. In fixed mode the delimiter is instead a comma-separated list of column specs handed to
 * ReadFixed. A null or empty input or delimiter leaves the queue empty.
 */
package Entity;

import java.util.StringTokenizer;
import java.util.Vector;

public class NewStringTokenizer {
    
    private String       s;
    private String       sep;
    private Vector       container   = new Vector();
    protected Vector     tmpVec      = new Vector();  
    /**
     * Column specs in fixed mode, null otherwise; getNewSepForFixed overwrites entries in place.
     */
    private String[]     item        = null;

    public NewStringTokenizer(String str, String delim) {
        this(str,delim,false);
    }
    
    public NewStringTokenizer(String str, String delim, boolean fixed){
        s = str;
        if (str==null || str.equals("")) return;
        sep = delim;
        if (sep==null || sep.equals("")) return;
        if (!fixed)  init(); 
        else		 init2(); //for fixedlength
    }

    private void init() {
        while (true){
            // Example: s "a,,b" with sep "," yields "a", "", "b"; a trailing delimiter yields a
            // final empty token.
            int where = s.indexOf(sep);
            if(where==-1) {
                tmpVec.addElement(s);
                break;
            }
            else{
                String element = s.substring(0,where);
                tmpVec.addElement(element);
                // Drops the token and one delimiter so the next search starts after them.
                s = s.substring(element.length()+sep.length(),s.length());
            }
        }
        
    }
    
    //for fixed length
    public void init2(){
        Vector tmp = new Vector();
        System.out.println("sep:"+sep);
        StringTokenizer st = new StringTokenizer(sep,",");
        item = new String[st.countTokens()];
        while(st.hasMoreTokens()){
            tmp.addElement(st.nextToken());
        }
        
        tmp.copyInto(item);
        // The vector ReadFixed returns replaces the queue.
        tmpVec = new ReadFixed(item).tokenize(s);
        System.out.println("Vec : "+tmpVec);
    }
    
    public String nextToken() {
        if (tmpVec.size()==0) {
            return null;
        }
        String ret = (String)(tmpVec.elementAt(0));
        tmpVec.removeElementAt(0);
        return ret;
    }
    
    public boolean hasMoreTokens() {
        if (tmpVec.size()==0) return false;
        else return true;
    }
    
    public int countTokens(){
        return tmpVec.size();
    }
    
    /*Return New sep.*/
    public String getNewSepForFixed( int[] skipedColumn){
        // Blanks the 1-based columns listed in skipedColumn, then joins the remaining specs with
        // commas, e.g. specs {"3","5","2"} with skipedColumn {2} give "3,2".
        if(item==null)
            return null;
        for(int i=0;i<skipedColumn.length;i++){
            item[skipedColumn[i]-1] = "";
        }
        
        StringBuffer buf = new StringBuffer();
        for(int i=0;i<item.length;i++){
            if(!item[i].equals("")){
                if(i==item.length-1) buf.append(item[i]);
                else buf.append(item[i]+",");
            }
        }
        return new String(buf);
    }
    
    public boolean contains(int[] ia , int a){
        for(int i=0;i<ia.length;i++){
            if(ia[i]==a) return true;
        }
        return false;
    }
    
    public static void main(String args[]) {
        // Prints a, an empty line for the empty token, then b through g.
        NewStringTokenizer st = new NewStringTokenizer("a,,b,c,d,e,f,g",",");
        System.out.println(st.tmpVec);
        while(st.hasMoreTokens()) {
            System.out.println(st.nextToken());
        }
    }
    
}
