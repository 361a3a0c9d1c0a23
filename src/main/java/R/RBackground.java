package R;

import TAD.TRAD;
import TAD.TextilePlotOptions;
import TAD.Utility;

import javax.swing.JFrame;

import org.rosuda.REngine.JRI.JRIEngine;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;

/**
 * An R environment running through JRI without a console window;
 * output from R is written to standard output by RWriteConsole.
 *
 */
public class RBackground extends REnv {
    String[] reservedObjectNames ={".Options",".Random.seed",".First",".Last"};
    String R_MAJOR;
    String R_MINOR;
    double versionNum;
    JFrame parent;
    Utility util;
    TextilePlotOptions txpOptions;
    TRAD env;

    public RBackground(JFrame parent,TRAD env, String Rmajor, String Rminor){
	super(parent, env, Rmajor, Rminor);
	this.parent=parent;
	this.env=env;
	this.txpOptions = env.getTextilePlotOptions();
	this.util=env.util;
	R_MAJOR=Rmajor;
	R_MINOR=Rminor;
	versionNum= Double.valueOf(Rmajor)*10.0 + Double.valueOf(Rminor);
    }

    public boolean init(){
	if (!initR().equals("")) return false;
	return true;
    }


    private void Check(){
	// prints and removes .Out if it exists, then closes the engine
	int i=0;
	try{
	    i=ParseAndEval("exists(\".Out\")").asInteger();
	    if (i<=0) return;
	    REXP rexp=ParseAndEval(".Out");
	    System.out.println(rexp.asString());
	    ParseAndEval("rm(.Out)");
	    Close();
	}catch(Exception e){ e.printStackTrace(); }
    }

    public void Stop(){
	try{
	    rengine.getRni().rniStop(0);
	    Thread.sleep(100);
	}catch(Exception e){ e.printStackTrace(); }
    }

    public void Close(){
	addCommandToQueue("graphics.off()");
	rengine.close();
    }

    public String RReadConsole(REngine e, String prompt, int addToHistory){
	return super.RReadConsole(e, prompt, addToHistory); // waits for a command (the prompt itself is no command)
    }

    public void RWriteConsole(REngine e, String text, int oType){
	System.out.println(text);
    }

    public void RBusyState(REngine e, int b){}
    
}
