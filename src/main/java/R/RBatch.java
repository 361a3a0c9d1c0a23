/*
 * Drives the R engine in batch mode: console reads are answered from a command array set by exec,
 * one line per read, and R output is printed to standard output. The array and its counter are
 * shared between the thread calling exec and the engine thread calling RReadConsole. showRobject
 * imports the object named by .Out when it is a data frame.
 */
package R;

import TAD.Relation;
import TAD.TRAD;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.Document;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;

//バッチ実行用のR環境
public class RBatch extends REnv {
	private Relation rel;
	private Document outputDocument;
	public String[] reservedObjectNames = { ".Options", ".Random.seed", ".First", ".Last" };
	
	//実行コマンド
	String[] batchCommands=null;
	//コマンドカウンタ
	int index = 0;
	//コンストラクタ
	public RBatch(JFrame parent, TRAD env, String r_major, String r_minor){
		super(parent,env,r_major,r_minor);	
	}
	
	//バッチ側からの実行コマンドセット
	public void exec(String[] cmds){
		// Setting this field releases the polling loop in RReadConsole; index is left as it is.
		batchCommands = cmds;
	}
	
	public String RReadConsole(REngine re, String prompt, int addtoHistory) {
		//実行コマンドがなくなったらバッチをクローズ
		if(batchCommands != null && index >= batchCommands.length){ 
			batchCommands = null;
			index = 0;
		}
		//コマンドがセットされるまで待つ
		while(batchCommands==null){
			try{
				Thread.sleep(100);
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
		//コンソールへインデックス順にコマンドを出力
	    return batchCommands[index++]+"\n";
	}
	
	public void RWriteConsole(REngine re, String text, int oType) {
	    //バッチ側のコンソールに出力
		System.out.println(text);
	}
	
	public void RBusyState(REngine re, int which) {
		busy = (which != 0);
	}
	
	
	private void Check(){
		int ret=0;
		try{
			ret = ParseAndEval("exists(\".Out\")").asInteger();
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog( this.parent, "Error1 in Check()", "Error",JOptionPane.ERROR_MESSAGE );
		}
		if( ret > 0 ){
			if( parent.getExtendedState() == JFrame.ICONIFIED ){
				parent.setExtendedState( JFrame.NORMAL );
			}
			showRobject();
		}
	}
	

	
	public void showRobject(){
		try{ 
			Object result = null;
			REXP robj = ParseAndEval( ".Out" );
			if( robj == null || robj.isNull() ){
				ParseAndEval( "rm(.Out)" );
				return;
			}else if( !ParseAndEval( "class(" + robj.asString() + ")" ).asString().equals( "data.frame" ) ){
				return;
			}else{
				//data.frameの時、R側のObjectをインポートする
				String error = new DataFrame( env, this ).imprt( robj );
				// imprt returns a dictionary key on failure, which is translated before display.
				if(error!=null)
					//nullでなかったら
					JOptionPane.showMessageDialog( this.parent, env.dict.get(error), "Error",JOptionPane.ERROR_MESSAGE );
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
