package TAD;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads a file or URL chosen by the user (TopPanel.source): a DandD instance (.dad), an Excel workbook
 * (.xls, .xlsx) or a text table (CSV, tab or blank separated).
 */
public class FileSource {
	TRAD env;
	Utility util;
	MyJFileChooser fc;

	public FileSource(TRAD env) {
		this.env = env;
		this.util = env.util;
	}

	/**
	 * Lets the user choose a file and reads it.
	 * @param p where the file chooser is placed
	 * @param remember true: the folder of the chosen file becomes env.filechooserDirForOpen, where the next choice starts;
	 *  false: a one-off look into the folder f (the DandD library, whose index is missing)
	 * @param f the folder to start in; null = env.filechooserDirForOpen
	 */
	public void read(Point p, boolean remember, File f) {
		if (fc == null) fc = new MyJFileChooser(env);
		fc.setCurrentDirectory(f != null ? f : env.filechooserDirForOpen);
		fc.setLocation(p);
		if (fc.showOpenDialog(env.frame) != JFileChooser.APPROVE_OPTION) return;
		File file = fc.getSelectedFile();
		if (remember) env.filechooserDirForOpen = fc.getCurrentDirectory();
		read(file.getPath());
	}

	/**
	 * Reads a file or an http URL (e.g. typed into the URL box of the top panel).
	 */
	public void read(String path) {
		String ext = util.getExtension(util.getFileName(path)).toLowerCase();
		if (ext.equals("dad")) {
			env.inputFile(path);
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			readExcel(path);
		} else {
			readText(path, ext.equals("csv") ? "," : null);
		}
	}

	/** The sheets chosen are one table, one after another; env.SheetNames and env.SheetNumLines describe them. */
	void readExcel(String path) {
		Excel excel = new Excel(env, util);
		Workbook wbk = excel.readExcelFile(path);
		if (wbk == null) return;
		int n = wbk.getNumberOfSheets();
		String[] names = new String[n];
		for (int i = 0; i < n; i++) names[i] = wbk.getSheetName(i);
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (n == 1) {
			list.add(0);
			env.Union = false;
		} else {
			list = excel.sheetSelection(names, new Dimension((int) (400 * env.expand), (int) (80 * env.expand)), env);
			if (list == null || list.isEmpty()) return;
		}
		int[] sheets = new int[list.size()];
		env.SheetNames = new String[sheets.length];
		for (int i = 0; i < sheets.length; i++) {
			sheets[i] = list.get(i);
			env.SheetNames[i] = names[sheets[i]];
		}
		String[][] table = excel.sheets(path, sheets, env.Union, wbk);
		env.ProcessTbl(util.getPrefix(util.getFileName(path)), true, false, path, table, excel.LineNumString);
		env.Union = false; // the sheets are read; a later table is not one of them
		env.SheetNumLines = null;
	}

	/**
	 * Reads a text table in the encoding detected, which the user confirms or changes (Encode).
	 * @param delimiter null = found from the lines
	 */
	void readText(String path, String delimiter) {
		String encoding = Utility.charDetector(env, path);
		if (encoding == null) return;
		String[][] table;
		if (delimiter == null) table = env.txtFile.read(path, encoding, 0);
		else table = env.txtFile.read(path, encoding, delimiter);
		if (table == null) {
			if (!env.txtFile.readError) JOptionPane.showMessageDialog(env.frame, env.dict.get("Improper Encoding") + " " + encoding, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		Encode encode = new Encode(env, util);
		int rst;
		if (delimiter == null) rst = encode.check(table, path, encoding, 0);
		else rst = encode.check(table, path, encoding, delimiter);
		encode.fFrame.setVisible(false);
		encode.fFrame.dispose();
		if (rst != 0) return;
		env.Union = false;
		env.ProcessTbl(util.getPrefix(util.getFileName(path)), true, false, path, encode.table, env.txtFile.LineNumString);
	}
}
