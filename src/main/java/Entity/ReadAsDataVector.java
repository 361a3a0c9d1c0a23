/*
 * Flattens a Vector of strings into one Vector of pieces, keeping input order: each string is
 * split by a NewStringTokenizer on the delimiter when one is set, or else into one-character
 * strings.
 */
package Entity;

import java.util.Vector;

public class ReadAsDataVector{
	private boolean skipLF = true;
	private String delimiter = null;

	public ReadAsDataVector(){}
	
	public ReadAsDataVector(String delimiter){
		this.delimiter = delimiter;		
	}

	public ReadAsDataVector(String delimiter,boolean skipLF){
		this.delimiter = delimiter;		
		this.skipLF = skipLF;
	}
	
	
	public Vector getContent(Vector content){
		Vector out = new Vector();
		for(int i=0;i<content.size();i++){
			// Each element must be a String, or the cast throws ClassCastException.
			String s = (String)content.elementAt(i);
			if(delimiter!=null){
				NewStringTokenizer st = new NewStringTokenizer(s,delimiter);
				while(st.hasMoreTokens())
					out.addElement(st.nextToken());
			}else{
				// no delimiter: one element per character
				char[] c = new char[1];
				for(int j=0;j<s.length();j++){
					c[0] = s.charAt(j);
					out.addElement(new String(c));
				}
			}
		}
		return out;
	}
}
