/*
 * File chooser filter that lists directories and files whose extension is exactly "RData", with a
 * translated description.
 */
package R;

import TAD.TRAD;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//拡張子RDataのファイルとディレクトリだけを表示するフィルタ
public class RDataFilter extends javax.swing.filechooser.FileFilter {
	TRAD env;
	
	RDataFilter(TRAD env) {
		this.env = env;
	}
	
	public boolean accept(File f) {
		if(f.isDirectory()) return true;
		
		String s = f.toString();
		if(s == null) {
			return false;
		}
		// Text after the last dot, compared case-sensitively, so "a.rdata" is rejected.
		String type = s.substring(s.lastIndexOf('.')+1);
		if(type.equals("RData")) {
			return true;
		}
		return false;
	}
		
	public String getDescription() {
		return env.dict.get("Saved working space");
	}
}
