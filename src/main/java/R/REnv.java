/*
 * Starts an embedded R engine through JRI and acts as its console and UI callbacks. Console reads
 * block on a synchronized command queue that other threads fill with addCommandToQueue, letting R
 * idle while it is empty; console output is dropped. ParseAndEval and Assign wrap evaluation and
 * assignment, and isRLegitimate checks names against R naming rules. initR must succeed before
 * other methods, since rengine stays null until then.
 */
package R;

import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.Utility;

import java.awt.FileDialog;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JFrame;

import org.rosuda.REngine.JRI.JRIEngine;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineCallbacks;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.REngineInputInterface;
import org.rosuda.REngine.REngineOutputInterface;
import org.rosuda.REngine.REngineUIInterface;

//Rエンジンとの接続環境
public class REnv implements
	REngineCallbacks,
	REngineInputInterface,
	REngineOutputInterface,
	REngineUIInterface {
	JRIEngine rengine;
	String[] reservedObjectNames = { ".Options", ".Random.seed", ".First", ".Last" };
	String R_MAJOR;
	String R_MINOR;
	double versionNum;
	
	JFrame parent;
	Utility util;
	TextilePlotOptions txpOptions;
	TRAD env;

	LinkedList<String> commandQueue = new LinkedList<String>();

	public boolean busy = false;
	
	public REnv(JFrame parent, TRAD env, String r_major, String r_minor){
		this.parent = parent;
		this.env = env; 
		txpOptions = env.getTextilePlotOptions();
		util = env.util;
		R_MAJOR = r_major;
		R_MINOR = r_minor;
		// For example "3" and "6" give 36.0.
		versionNum = Double.valueOf(r_major)*10 + Double.valueOf(r_minor);
	}
	
	
	//R起動
	public String initR() {
		return initR(new String[] {"--no-save", "-q"});
	}
	
	//バッチモード
	public String initBatchR(){
		return initR(new String[] {"--vanilla", "-q"});
	}
	
	//各環境の引数セット
	public String initR(String[] rinitargs) {
		try {
			// The engine is created without its own loop; startMainLoop then runs R's read loop,
			// which calls back into RReadConsole.
			rengine = new JRIEngine(rinitargs, this, false);
			rengine.getRni().startMainLoop();
		}catch(REngineException e) {
			e.printStackTrace();
			String detail = e.toString()+ ":" + System.getProperty("jri.dll");
			if(env.isWindows()) {
				detail += env.dict.get( "No appropariate R.dll found" );
			}
			// Returns a translated error for engine failures; any other exception, like success,
			// yields the empty string.
			return env.dict.get( "Connection Error" );

		}catch( Exception ex ){
			ex.printStackTrace();
		}
		return "";
	}
	
	//強制終了
	public void Stop() {
		try {
			// Interrupts the running R computation; the short sleep gives R time to react.
			rengine.getRni().rniStop(0);
			Thread.sleep(100);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		rengine.close();
	}

	public synchronized void addCommandToQueue(String cmd) {
		//キューの最後に追加
		commandQueue.addLast(cmd);
		// Wakes getCommandFromQueue, which waits on this same monitor.
		this.notifyAll();
	}

	private synchronized String getCommandFromQueue() {
		// Loops until a command arrives, letting R process events and rechecking at least every
		// second; interrupts are ignored.
		while(commandQueue.isEmpty()) {
			rengine.getRni().rniIdle();
			try {
				this.wait(1000);
			} catch(InterruptedException e) {
			}
		}
		//キューの先頭を取得して削除
		return commandQueue.poll();
	}

	private void Check(){
		int ret=0;
		try{
			ret = ParseAndEval("exists(\".Out\")").asInteger();
		}catch(Exception e){
			e.printStackTrace();
		}
		if( ret > 0 ){
			try{
				ParseAndEval(".Out");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
	}

	//文字列をRで評価する（失敗時はnull）
	public REXP ParseAndEval(String s) {
		REXP r=null;
		try{
			r = rengine.parseAndEval(s);
		}catch(Exception e){
			e.printStackTrace();
			System.out.println( "Error in "+ s +", value=" + r );
			r = null;
		}
		return r;
	}
        
	public void Assign(String v,REXP r){
		try {
			if( isNonAscii( v ) ){
                                //非ASCIIの名前は一時変数を経由して代入
				rengine.assign(".tmp", r); 
				// The name goes inside an R string literal, and .tmp is removed afterwards so no
				// helper variable remains.
				ParseAndEval("assign(\"" + v + "\",.tmp)"); 
				ParseAndEval("remove( \".tmp\" )" );
			}else{
				rengine.assign( v, r );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	  public String RReadConsole(REngine re, String prompt, int addToHistory) {
                  //.Outの確認
			  Check();
	      // R expects each console line to end with a newline.
	      return getCommandFromQueue() + "\n";
	    }

	    public void RWriteConsole(REngine re, String text, int oType) {
	    }

	    public void RBusyState(REngine re, int which) {
		    busy = (which != 0);
	    }

	    public void RShowMessage(REngine re, String msg) {
		    System.out.println(msg);
	    }

	    /** ignored */
	    public void RFlushConsole(REngine re) { }

	    //ファイル選択ダイアログ
	    public String RChooseFile(REngine re, boolean newFile) {
		    FileDialog fd = new FileDialog(new Frame(), (newFile)?"Select a new file":"Select a file",
				    (newFile)?FileDialog.SAVE:FileDialog.LOAD);
		    fd.show();
		    String res = null;
		    // Directory and file are joined, so "dir/" plus "a.R" gives "dir/a.R"; a cancelled
		    // dialog leaves both null and returns null.
		    if(fd.getDirectory()!=null)
			    res = fd.getDirectory();
		    if(fd.getFile()!=null)
			    res = (res==null)?fd.getFile():res+fd.getFile();
		    return res;
	    }

	    public void RSaveHistory(REngine re, String filename)
	    {}
	    
	    public void RLoadHistory(REngine re, String filename)
	    {}
	    
		//Rの変数名の規則に従っているか
	    public boolean isRLegitimate(String varname) {
			if(varname.equals("")){
				return false;
			}
			if( Character.isDigit( varname.charAt( 0 ) ) ){
				return false;
			}
			if( varname.charAt( 0 ) == '_' ){
				return false;
			}
			if( util.match( varname,  reservedObjectNames) ){
				return false;
			}
			if( isReserved( varname ) ) {
				return false;
			}
			for ( int i = 0; i < varname.length(); i++ ) {
				Character c = varname.charAt( i );
				// Rejects ASCII punctuation except '.' and '_', so "my.var" passes and "a-b"
				// fails; letters, digits and characters above ASCII are allowed.
				if ( ( ( ' ' <= c ) & ( c <= '-' ) ) |
					( c == '/' ) |
					( ( ':' <= c ) & ( c <= '@' ) ) |
					( ( '[' <= c ) & ( c <= '^' ) ) |
					( c == '`' ) |
					( ( '{' <= c ) & ( c <= '~' ) ) ) {
					return false;
				}
			}
			return true;
	
		}
		
		String[] table = { "function", "break", "if", "else", "next", "for", "while",
				"repeat", "in", "NULL", "TRUE", "FALSE", "NA", "NaN", "NA_integer", "NA_real",
				"NA_complex", "NA_character", "Inf" };
	
		public boolean isReserved( String word ) {
			for ( int i = 0; i < table.length; i++ ) {
				if ( word.equals( table[ i ] ) )
					return true;
			}
			// Names such as "..1" are treated as reserved.
			if ( word.startsWith( ".." ) )
				return true;
			return false;
		}

		//ASCII外の文字を含むか
		private boolean isNonAscii(String name){
			for(int i=0;i<name.length();i++){
				// Codes above 126 count as non-ASCII, which triggers the temporary-variable route
				// in Assign.
				if(name.charAt(i)>126) return true;
			}
			return false;
		}
	

	
}
