package TAD;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Reads a text table (comma, tab or blank separated) into String[lines][cells].
 * A file name starting with "http" is read from the URL.
 */
public class TextFile {
	TRAD env;
	public String[] LineNumString; // line labels of the last table read: "%4d. " up to env.maxlines, then "(continue)"
	public boolean readError; // after a read that gave null: the cause was not the encoding, and was reported

	public TextFile(TRAD env) {
		this.env = env;
	}

	/**
	 * Reads the whole file, each line split by the delimiter.
	 * @return the table, or null if the file cannot be read with the encoding
	 */
	public String[][] read(String file, String enc, String delimiter) {
		ArrayList<String> lines = readLines(file, enc, 0);
		if (lines == null) return null;
		return split(lines, delimiter);
	}

	/**
	 * Reads at most maxline lines (0 = all). The delimiter is a tab if a line has one, else a comma if a line has one,
	 * else blanks.
	 * @return the table, or null if the file cannot be read with the encoding
	 */
	public String[][] read(String file, String enc, int maxline) {
		ArrayList<String> lines = readLines(file, enc, maxline);
		if (lines == null) return null;
		String delimiter = " ";
		for (String line : lines) {
			if (line.indexOf('\t') >= 0) {
				delimiter = "\t";
				break;
			}
			if (line.indexOf(',') >= 0) delimiter = ",";
		}
		return split(lines, delimiter);
	}

	private String[][] split(ArrayList<String> lines, String delimiter) {
		String[][] table = new String[lines.size()][];
		for (int i = 0; i < table.length; i++) {
			if (delimiter.equals(" ")) table[i] = Utility.trimSplit(lines.get(i));
			else table[i] = CSV.splitLineWithSeparator(lines.get(i), delimiter);
		}
		setLineNumString(table.length);
		return table;
	}

	private void setLineNumString(int n) {
		LineNumString = new String[env.maxlines + 1];
		for (int i = 0; i < n && i <= env.maxlines; i++) {
			if (i < env.maxlines) LineNumString[i] = String.format("%4d. ", i + 1);
			else LineNumString[i] = "(continue)";
		}
	}

	private ArrayList<String> readLines(String file, String enc, int maxline) {
		ArrayList<String> lines = new ArrayList<String>();
		InputStream is = null;
		readError = true;
		try {
			if (file.startsWith("http")) {
				is = (new Http(env)).getInputStream(file);
				if (is == null) return null;
			} else {
				is = new FileInputStream(file);
			}
			CharsetDecoder decoder = Charset.forName(enc).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, decoder));
			String line;
			while ((line = br.readLine()) != null && (maxline <= 0 || lines.size() < maxline)) {
				if (lines.isEmpty() && line.startsWith("\uFEFF")) line = line.substring(1); // byte order mark
				lines.add(line);
			}
			br.close();
		} catch (CharacterCodingException e) { // improper encoding
			readError = false;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict.get("Read Error") + " " + file, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		}
		return lines;
	}
}
