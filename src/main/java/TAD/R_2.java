/*
 * Finds an R installation, reads its version from Rversion.h and prepares the JRI native library
 * so that R sessions can start on background threads. interactive() is the entry point from a
 * mouse event. On Windows it checks the environment through checkREnv, which may rewrite user
 * variables with SETX and ask for a restart. On macOS it updates TRAD.cfg through TRADcfg and sets
 * the jri properties, and on other systems it searches java.library.path for libjri.so. The
 * getR_Version methods store R_MAJOR and R_MINOR as a side effect, and the task constructors read
 * them, so the version must be read before a task starts. execCmd refills execOut on every call,
 * so callers read it right after the call.
 */
package TAD;

import R.RBackground;
import R.RBatch;
import R.RInteractive;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class R_2 {
	TRAD env;
	Dictionary dict;
	JFrame frame;
	Utility util;

	String[] batchCommands;
	public RInteractiveTask rtask;
	ArrayList<String> execOut;
	/**
	 * Set when interactive() begins and cleared by a task thread or by an early return; while it
	 * is true, further clicks are ignored.
	 */
	boolean invokingR;
	/**
	 * Remembers a passed Windows check so later clicks skip checkREnv unless the click is a right
	 * click.
	 */
	boolean okR = false;
	
	/**
	 * Empty until a getR_Version call fills it; passed to RInteractive, RBatch and RBackground.
	 */
	public String R_MAJOR = "";
	public String R_MINOR = "";

	public R_2(TRAD env) {
		this.env=env;
		dict=env.dict;
		frame=env.frame;
		util=env.util;
	}
	
	void interactive(MouseEvent e) {
		boolean isDoubleClick = e.getClickCount() > 1;
		boolean isRightClick = SwingUtilities.isRightMouseButton(e);
		if (invokingR) {
			return;
		}
		invokingR = true;
		
		if (env.isWindows()) {
			// A right click forces a new check even after a success, and inside checkREnv it also
			// makes allEnvsOK false, so the user is asked for the R home again.
			if (!okR | isRightClick) {
				okR = checkREnv(isRightClick);
				if (okR) {
					RInteractiveTaskStart(isDoubleClick);
				} else  {
					invokingR = false;
				}
				return;
			}
			RInteractiveTaskStart(isDoubleClick);
		} else if (env.isMac()) {
			String R_HOME = System.getenv("R_HOME");
			if (R_HOME == null) {
				JOptionPane.showMessageDialog(env.frame, dict.get("no R_HOME set") + " ", dict.get("Error"), JOptionPane.ERROR_MESSAGE);
				invokingR = false;
				return;
			}
			File Rdir=new File(R_HOME);
			if (!Rdir.exists()) {
				JOptionPane.showMessageDialog(env.frame, dict.get("No R found. Please install an R") + " ", dict.get("Warning"), JOptionPane.WARNING_MESSAGE);
				invokingR = false;
				return;
			}
			// sets R_MAJOR and R_MINOR
			getR_Version(R_HOME);
			String DLLname="libjri.jnilib";
			String MacType="MacX64";
			if (System.getProperty("os.arch").equals("aarch64")) {MacType="MacAArch64";}
			// A nonzero result stops the start: 1 means TRAD.cfg now points at a different
			// REngine.jar, which only a restart picks up; 2 and 3 are I/O failures.
			int x=TRADcfg(R_MAJOR+"."+R_MINOR,MacType);
			if (x!=0) {
				Object[] options= {"OK"};
				String errorMsg = "";
				switch (x) {
				case 1 -> errorMsg = env.dict.get("Please restart TRAD by hand");
				case 2 -> errorMsg = env.dict.get("Failed to read R config file");
				case 3 -> errorMsg = env.dict.get("Failed to write R config file");
				}
				JOptionPane.showOptionDialog(env.frame, errorMsg + " ",
						env.dict.get("Message"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, options, options[0]);
				
				invokingR = false;
				return;
			}
			// For example, R 4.3 on aarch64 gives <TRADhome>/JRI/4.3/MacAArch64/libjri.jnilib.
			String DLLdir=env.getTRADhome()+"/JRI/"+R_MAJOR+"."+R_MINOR+"/"+MacType+"/";
			String dll=DLLdir+DLLname;
			System.setProperty("jri.dll",dll);
			System.setProperty("jri",dll);
			RInteractiveTaskStart(isDoubleClick);
		} else {
			// sets R_MAJOR and R_MINOR (Debian keeps Rversion.h in /usr/share/R/include)
			String R_HOME = System.getenv("R_HOME");
			// If R_HOME is unset the path becomes "null/include/Rversion.h", which does not exist,
			// so the lookup falls back to /usr/share/R.
			getR_Version(new File(R_HOME + "/include/Rversion.h").exists() ? R_HOME : "/usr/share/R");
			// The loop does not stop at a match, so the last directory on the path that holds
			// libjri.so wins.
			for (String dir : System.getProperty("java.library.path").split(File.pathSeparator))
				if (new File(dir, "libjri.so").exists()) System.setProperty("jri", dir + "/libjri.so");
			RInteractiveTaskStart(isDoubleClick);
		}
	}

	// run script file on R
	void ts() {
		// Writes a three-line R script into tmpDir, runs it with R.exe CMD BATCH to export the
		// iris data set as out.csv, then loads that CSV as a table through ProcessTbl.
		String Rhome = System.getenv("R_HOME");
		if (Rhome == null) {
			JOptionPane.showMessageDialog(env.frame, dict.get("no R_HOME set") + " ", dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// R string literals need forward slashes, so C:\Users\x\tmp becomes C:/Users/x/tmp before
		// it goes into setwd.
		String csv = env.tmpDir.toString().replaceAll("\\\\", "/");
		ArrayList<String> rs = new ArrayList<String>();
		rs.add("setwd(\"" + csv + "\")");
		rs.add("date()");
		rs.add("write.csv(iris, file=\"out.csv\")");
		String RscriptFile = env.tmpDir + "/scriptfile";
		File scriptFile = new File(RscriptFile);
		try {
			// write command file
			FileOutputStream fOutS = new FileOutputStream(scriptFile);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOutS));
			for (int i = 0; i < rs.size(); i++) {
				bw.write(rs.get(i));
				bw.newLine();
			}
			bw.flush();
			if (bw != null) {
				bw.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
			return;
		}
		// Passing the arguments as a list keeps each one as a single argument, and execCmd waits
		// for R to exit, so out.csv is complete before it is read.
		execCmd(Rhome + "/bin/R.exe", "CMD", "BATCH", "--no-save", "-q", RscriptFile);
		String[][] frametbl = env.txtFile.read(csv + "/out.csv", "UTF-8", ",");
		if (frametbl == null) {
			return;
		}
		// Row 0 holds the header, so each column gets rowNum-1 values; a CSV of 151 lines gives
		// 150 values per column.
		int ColNum = frametbl[0].length;
		int rowNum = frametbl.length;
		ArrayList<String[]> colmnAry = new ArrayList<String[]>();
		String[] colnamAry = new String[ColNum];
		for (int i = 0; i < ColNum; i++) {
			// column names
			colnamAry[i] = frametbl[0][i];
			// data
			String[] clmn = new String[rowNum-1];
			for (int i0 = 1; i0 < rowNum; i0++) {
				clmn[i0 - 1] = frametbl[i0][i];
			}
			colmnAry.add(clmn);
		}
		env.ProcessTbl("", true, false, csv+"/out.csv", frametbl, env.txtFile.LineNumString);
	}

	private boolean isNumeric(String string) {
		if (string == null) {
			return false;
		}
		try {
			double x=Double.parseDouble(string);
		}catch(NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates env.rInteractive once and reuses it. With no open document it calls init(),
	 * otherwise init(isDoubleClick), which receives the click type.
	 */
	class RInteractiveTask extends Thread {
		boolean isDoubleClick;
		RInteractiveTask(boolean isDoubleClick) {
			this.isDoubleClick=isDoubleClick;
		}
		public void run() {
			if (env.rInteractive==null) {
				env.rInteractive = new RInteractive(frame,env,R_MAJOR,R_MINOR);
			}
			if (env.doc == null) {
				env.rInteractive.init();
			}else {
				env.rInteractive.init(isDoubleClick);
			}
			// Reached only when init returns normally; a thrown exception ends the thread through
			// the handler set in RInteractiveTaskStart without clearing the flag.
			invokingR=false;
		}
	}
	public void RInteractiveTaskStart() {
		RInteractiveTaskStart(false);
	}
	public void RInteractiveTaskStart(boolean isDoubleClick) {
		// A new Thread is made on every start, because a Thread object cannot be started twice.
		rtask = new RInteractiveTask(isDoubleClick);
		rtask.setUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		rtask.start();
	}
	public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread t, Throwable e) {
			System.out. println("UncaughtExceptionHandler");
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new RBatch on every run and executes batchCommands, which must be assigned before
	 * the thread starts.
	 */
	class RBatchTask extends Thread {
		public void run() {
			RBatch r = new RBatch(frame,env,R_MAJOR,R_MINOR);
			r.initBatchR();
			r.exec(batchCommands);
			invokingR=false;
		}
	}

	/**
	 * Reuses env.rBackground once it exists and only calls init again.
	 */
	class RBackgroundTask extends Thread {
		public void run() {
			if (env.rBackground == null) {
				env.rBackground = new RBackground(frame,env,R_MAJOR,R_MINOR);
			}
			env.rBackground.init();
			invokingR=false;
		}
	}

	// Puts the REngine class path for the given R version and Mac type into TRAD.cfg.
	// Returns 0 if not modified, 1 if updated, 2 if reading failed, 3 if writing failed.
	int TRADcfg(String cfgVersion,String MacType) {
		// For cfgVersion 4.3 and MacX64 this is app.classpath=$APPDIR/JRI/4.3/MacX64/REngine.jar.
		String cfgCPline="app.classpath=$APPDIR/JRI/"+cfgVersion+"/"+MacType+"/REngine.jar";
		String TRADcfgFile = env.getTRADhome()+"/TRAD.cfg";
		File tradCfg = new File(TRADcfgFile);
		ArrayList<String> txtLines = new ArrayList<String>();
		// A missing or empty TRAD.cfg returns 0, so the caller goes on without a restart.
		if (!tradCfg.exists() || tradCfg.length()==0) {
			//no TRAD.cfg, do nothing
			return 0;
		} else {
			//TRADcfg exists in the file system
			try {
				FileInputStream CfgStr = new FileInputStream(TRADcfgFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(CfgStr));
				String line=null;
				boolean cpline=false;
				while (true) {
					line = br.readLine();
					if (line == null) {
						break;
					}
					// If no REngine line has been written yet, the new class path line goes in
					// before the first blank line.
					if (line.length() == 0) {
						if (!cpline) {
							txtLines.add(cfgCPline); cpline=true;
						}
						txtLines.add(line);
						continue;
					}
					// A line such as app.classpath=$APPDIR/JRI/4.2/MacX64/REngine.jar splits into
					// five parts, with the version at index 2. The same version returns 0 and
					// leaves the file unchanged. A different version is replaced once, keeping the
					// prefix, and later matching lines are dropped.
					String[] strs=line.split("/");
					if (strs.length==5 && strs[1].equals("JRI") && strs[3].equals(MacType) && strs[4].equals("REngine.jar")) {
						//class path line of REngine
						if (strs[2].equals(cfgVersion)) {
							return 0;
						} else {
							if (!cpline) {
								txtLines.add(strs[0]+"/"+strs[1]+"/"+cfgVersion+"/"+strs[3]+"/"+strs[4]); cpline=true;
							}
						}
						continue;
					} else {
						txtLines.add(line);
					}
				}
				if (br != null) {
					br.close();
				}
				// With no blank line and no REngine line in the file, the class path line is
				// appended at the end.
				if (!cpline) {
					txtLines.add(cfgCPline); cpline = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
		}

		//write txtLines to the file
		try {
			// Writes the whole file again from txtLines, and 1 tells the caller that a restart is
			// needed.
			File txt = new File(TRADcfgFile);
			FileOutputStream con = new FileOutputStream(txt);
			BufferedWriter cntns = new BufferedWriter(new OutputStreamWriter(con));
			for (int i = 0; i < txtLines.size(); i++) {
				cntns.write(txtLines.get(i));
				cntns.newLine();
			}
			cntns.flush();
			if (cntns != null) {
				cntns.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
		return 1;
	}

	boolean checkREnv(boolean isRightClick) {
		// For example, a 32-bit JVM on 64-bit Windows fails here.
		if (!( getOSArch().equals( getJREArch() ) )) {
			JOptionPane.showMessageDialog(frame, " " + dict.get("Inconsistent Architectures of OS and JRE") +" ", "Warning", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		String R_HOME = System.getenv("R_HOME");
		String R_version = getR_Version(R_HOME);
		String REnv = System.getenv("REngine");
		String cmd="";
		// The check passes only when R_HOME is set and valid, the click was not a right click and
		// the REngine variable is set; otherwise the user is asked for an R home.
		boolean allEnvsOK=( (R_HOME!=null) && checkR_HOME(R_HOME) && (isRightClick? false: true) & (REnv==null? false: true) );
		if (allEnvsOK) {
			//R_HOME exists
			//is R_HOME correct?
			if (R_version==null || !R_HOME.contains(R_version)) {
				JOptionPane.showMessageDialog(frame, dict.get("Wrong R version number ") + R_version + "; " + R_HOME, dict.get("Message"), JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			String DLL=env.getTRADhome()+"/JRI/"+R_version+"/"+getOSArch()+"/jri.dll";
			System.setProperty("jri.dll",DLL);
			System.setProperty("jri",DLL);
			// The short name PROGRA~1 is expanded on both sides so that the PATH entries and
			// RobjDLL can be compared as plain strings.
			String PATH=System.getenv("PATH").replaceAll("PROGRA~1", "Program Files");
			String RobjDLL=R_HOME+File.separator+"bin"+File.separator+getOSArch();
			RobjDLL=RobjDLL.replaceAll("PROGRA~1", "Program Files");
			//PATH contains R_HOME/bin/<arch> with R.dll
			String[] s=PATH.split(";");
			for (int i=0;i<s.length;i++) {
		        	if (
		        			Files.exists(Paths.get(s[i]+File.separator+"R.dll")) &&
		            		s[i].equals(RobjDLL)
		        	   ) {
		        		return true;
		        	}
			}
		}
		String username="HKCU";
		R_HOME = askR_HOME();
		if (R_HOME == null) {
			// Cancelling the chooser sets the user R_HOME variable to an empty value with SETX.
			cmd = "CMD /C SETX R_HOME \"\""; 
			execCmd(cmd);
			return false;
		}
		R_version = getR_Version(R_HOME);
		cmd = "CMD /C SETX R_HOME \"" + R_HOME + "\"";
		execCmd(cmd);

		// File.separator is a backslash on Windows, so this queries HKCU\Environment for the user
		// PATH. The value is read from execOut at index 2, whose last field is taken after
		// splitting on four spaces.
		cmd = "REG QUERY " + username + File.separator + "Environment /v PATH";
		execCmd(cmd);

		String PATH="";
		String tmp=null;
		if (execOut.size()>2) { tmp=execOut.get(2); }
		if (tmp!=null && tmp.length()>4) {
			String[] s=tmp.split("    ");
			tmp=s[s.length-1];
			String[] t=tmp.split(";");
			for (int i=0;i<t.length;i++) {
				// Drops entries that contain \bin\x64 and hold R.dll, such as the bin folders of
				// other R installs, and keeps all other entries.
				if (!t[i].contains("\\bin\\x64") || !new File(t[i], "R.dll").exists()) {
					PATH+=";"+t[i];
				}
			}
		}
		// The chosen R bin directory is put first, so it is found before any other entry.
		PATH = R_HOME+File.separator+"bin"+File.separator+getOSArch() + ";" + PATH;
		cmd = "CMD /C SETX PATH \"" + PATH + "\"";
		execCmd(cmd);

		REnv="JRI/"+R_version+"/"+getOSArch()+"/REngine.jar";
		cmd = "CMD /C SETX REngine \"" + REnv + "\"";
		execCmd(cmd);
		
		Object[] options= {"OK"};
		// SETX changes reach only new processes and this JVM still sees the old values, so it
		// returns false and no session starts.
		JOptionPane.showOptionDialog(env.frame, env.dict.get("Please restart TRAD by hand")+" ",
				env.dict.get("Message"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
		return false;
	}
	String getOSArch() {
		if (env.isWindows()) {
			// The ProgramFiles(x86) variable exists only on 64-bit Windows.
			var env = System.getenv("ProgramFiles(x86)");
			if (env != null)
			    return "x64";
		} else {
			// For example, amd64 and aarch64 both count as x64.
			if (System.getProperty("os.arch").indexOf("64")!=-1) {
			    return "x64";
			}
		}
	    return "i386";
	}
	String getJREArch() {
		// A name like "OpenJDK 64-Bit Server VM" contains 64.
		if ( System.getProperty("java.vm.name").matches("^.*64.*$") ) {
			return "x64";
		} else {
			return "i386";
		}
	}
	String getR_Version() {
		String R_HOME=System.getenv("R_HOME");
		if (R_HOME==null) { return null; }
		// full gives the whole version, e.g. 4.3.1 instead of 4.3.
		return getR_Version(R_HOME,true);
	}
	String getR_Version(String path) {
		if (path==null) { return null; }
		return getR_Version(path,false);
	}
	String getR_Version(String path,boolean full) {
		if (env.isMac()) {
			return getR_VersionMac(path,full);
		}
		try {
			// Lines such as #define R_MAJOR "4" and #define R_MINOR "3.1" split on spaces, with
			// the quoted value at index 2. Trimming the quotes gives 4 and 3.1, so the short
			// version is 4.3 and the full version is 4.3.1. A missing file returns null.
			FileInputStream Rversion = new FileInputStream(path + File.separator + "include" + File.separator + "Rversion.h");
			BufferedReader br = new BufferedReader(new InputStreamReader(Rversion));
			String line=null;
			while (true) {
				line = br.readLine();
				if (line==null) {
					break;
				}
				if (line.contains("R_MAJOR")) {
					String[] v1 = line.split("[ ]+");
					R_MAJOR=v1[2];
				}
				if (line.contains("R_MINOR")) {
					String[] v2 = line.split("[ ]+");
					R_MINOR=v2[2];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		R_MAJOR=R_MAJOR.substring(1,R_MAJOR.length()-1);
		R_MINOR=R_MINOR.substring(1,R_MINOR.length()-1);
        String[] v=R_MINOR.split("\\.");
        String ver=R_MAJOR+"."+v[0];
        if (full) {
        	ver=R_MAJOR+"."+R_MINOR;
        }
        return ver;
	}
	String getR_VersionMac(String path,boolean full) {
		// Takes the text between the first quote and the last character, so "3.1" becomes 3.1;
		// R_MINOR is then cut at the first dot to 3, so even a full result reads 4.3.
		if (execCmd("grep", "R_MAJOR", path+"/../Headers/Rversion.h")==0) {
			R_MAJOR=execOut.get(0).trim();
			int begin=R_MAJOR.indexOf('"')+1;
			int end=R_MAJOR.length()-1;
			if (begin<=end) {
				R_MAJOR=R_MAJOR.substring(begin,end);
			}
		}
		if (execCmd("grep", "R_MINOR", path+"/../Headers/Rversion.h")==0) {
			R_MINOR=execOut.get(0).trim();
			int begin=R_MINOR.indexOf('"')+1;
			int end=R_MINOR.length()-1;
			if (begin<=end) {
				R_MINOR=R_MINOR.substring(begin,end);
				R_MINOR=R_MINOR.substring(0,R_MINOR.indexOf("."));
			}
		}
        String ver=R_MAJOR+"."+R_MINOR.split("\\.")[0];
        if (full) {
        	ver=R_MAJOR+"."+R_MINOR;
        }
        return ver;
	}
	String askR_HOME() {
		String R_HOME = null;

		// Opens the chooser at the usual Windows R folder, written with its short name.
		File Rdir = new File("C:/PROGRA~1/R");

		JFileChooser jfc = new JFileChooser(Rdir);
		jfc.setLocale(env.locale);
		SwingUtilities.updateComponentTreeUI(jfc);
		jfc.setDialogTitle(dict.get("Select R home directory"));
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setApproveButtonText("OK");
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			R_HOME = jfc.getSelectedFile().toString();
			// An invalid choice returns null, and checkR_HOME has already shown its error dialog.
			if ((!R_HOME.equals("")) && checkR_HOME(R_HOME)) {
				return R_HOME;
			} else {
				R_HOME = null;
			}
		}
		return null;
	}
	boolean checkR_HOME(String R_HOME) {
		File check = new File(R_HOME + File.separator + "include");
		String R_version=getR_Version(R_HOME);
		boolean noR=( !check.exists() || R_version==null );
		if (noR) {
			JOptionPane.showMessageDialog(env.frame, dict.get("no good R home directory") + ":\n " + R_HOME, dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The version is parsed as a number, e.g. "3.6" gives 3.6, which is at least 3.5 and is
		// refused on a 32-bit OS.
		if (getOSArch().equals("i386") && (Double.parseDouble(R_version)>=3.5)) {
			JOptionPane.showMessageDialog(env.frame, dict.get("R version should be less than 3.5 for 32bit OS") + " ", dict.get("Warning"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}
	// one string is split at blanks; an argument list is passed as it is
	int execCmd(String... cmd) {
		Process p = null;
		int r=-1;
		// A new list on every call means earlier output is lost, so callers read it before the
		// next call.
		execOut=new ArrayList<String>();
		try {
			// Returns -1 when the process cannot be started, and output is gathered only after a
			// zero exit code.
			p = (Process)(cmd.length == 1 ? Runtime.getRuntime().exec(cmd[0]) : Runtime.getRuntime().exec(cmd));
			r = p.waitFor();
		} catch (Exception e) {e.printStackTrace();}
		if (r==0) {
			InputStream in = p.getInputStream();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = br.readLine();
				while (line!=null) {
					execOut.add(line);
					line = br.readLine();
				}
			}catch(Exception e) {e.printStackTrace();}
		}
		return r;
	}
}
