/*
 * Encodes string values as small integer codes through a shared lookup table: "NA" maps to 0 and
 * every other value gets a code from 1 up. The table is filled either from an explicit code list
 * or from the first data passed to convertCode, and later calls reuse it, so the first array seen
 * fixes the codes. Helper methods split files or strings into whitespace-separated tokens and test
 * whether an array is numeric.
 */
package Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class Coding {
	private int coding_error = 0;
	/**
	 * Maps a value to its Integer code, with "NA" always at 0; shared by every conversion on this
	 * instance.
	 */
	private Hashtable table;
	/**
	 * Holds the distinct non-NA values in order of first appearance, so the value for code c is at
	 * index c-1.
	 */
	private String[] decode_elements;
	private boolean stdio = false;

	public Coding() {
		table = new Hashtable();
	}

	public Coding(boolean output) {
		stdio = output;
		table = new Hashtable();
	}

	public Coding(String[] code) {
		table = new Hashtable();
		createTableFromCode(code);
	}

	public Coding(String[] code, boolean output) {
		stdio = output;
		table = new Hashtable();
		createTableFromCode(code);
	}

	/**
	 * Codes follow array position: {"x","y"} gives x=1 and y=2. A value listed twice keeps its
	 * later index.
	 */
	public void createTableFromCode(String[] elem) {
		table.put("NA", new Integer(0));
		for (int i = 0; i < elem.length; i++) {
			table.put(elem[i], new Integer(i + 1));
		}
		if (stdio) {
			System.out.println("Table No. 0 is "
					+ String.valueOf(((Integer) table.get("NA")).intValue()));
			for (int i = 0; i < elem.length; i++) {
				System.out.println(elem[i]);
				System.out.println("Table No."
						+ String.valueOf(i + 1)
						+ String.valueOf(((Integer) table.get(elem[i]))
								.intValue()));
			}
		}
	}

	/**
	 * Fileから空白文字・タブ文字を無視してToken毎にStringの配列へ変換
	 * 重複チェックはしてない
	 */
	public String[] createArray(File code) {
		Vector vec = new Vector();
		try {
			BufferedReader br = new BufferedReader(new FileReader(code));
			String line = br.readLine();
			while (line != null) {
				vec = separateValues(line, vec);
				line = br.readLine();
			}
			String[] cotmp = new String[vec.size()];
			vec.copyInto(cotmp);
			br.close();
			return cotmp;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 文字列を空白文字・タブ文字を無視してToken毎にStringの配列へ変換
	 * 重複チェックはしてない
	 */
	public String[] createArray(String code) {
		Vector vec = new Vector();
		try {
			vec = separateValues(code, vec);
			String[] cotmp = new String[vec.size()];
			vec.copyInto(cotmp);
			return cotmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Appends tokens to dest and returns the same Vector, so repeated calls across lines add up in
	 * one list.
	 */
	public Vector separateValues(String src, Vector dest) {
		StringTokenizer st = new StringTokenizer(src.trim(), "\n\r\t ");
		String tmp = new String("");
		if (st.countTokens() > 0) {
			while (st.hasMoreTokens()) {
				tmp = st.nextToken();
				dest.addElement(tmp);
			}
		}
		return dest;
	}

	/**
	 * elementsのCodingを実施
	 */
	public String[] convertCode(String[] elements) {
		// The table is built only when empty, so later arrays are coded with the first array's
		// mapping, and any value not in it fails.
		if (table.size() == 0) {
			createTable(elements);
		}
		return replaceV2DC(elements);
	}

	/**
	 * ValueとCodeのHashtableを作成する．
	 */
	public boolean createTable(String[] elements) {
		Vector decodetmp = new Vector();
		int value = 1;
		for (int i = 0; i < elements.length; i++) {
			if (!table.containsKey(elements[i])) {
				if (elements[i].trim().equals("NA")) {
					table.put(elements[i], new Integer(0));
				} else {
					decodetmp.addElement(elements[i]);
					table.put(elements[i], new Integer(value));
					value++;
				}
			}
		}
		decode_elements = new String[decodetmp.size()];
		decodetmp.copyInto(decode_elements);
		return true;
	}

	/**
	 * 1からnumberまでの文字列の番号の配列を返す．
	 */
	public String[] codeNumber(int number) {
		String[] ret = new String[number];
		for (int j = 0; j < number; ++j) {
			ret[j] = String.valueOf(j + 1);
		}
		return ret;
	}

	public String[] replaceV2DC(String[] elements) {
		Integer code;
		if (stdio) {
			System.out.println("replaceV2DC のとき，引数の配列の長さは："
					+ String.valueOf(elements.length));
		}
		for (int i = 0; i < elements.length; i++) {
			code = null;
			// A value starting with a quote is looked up with its first and last characters
			// removed, so "\"a\"" and "a" share a code.
			if(elements[i].startsWith("\""))
				code = (Integer) table.get(elements[i].substring(1, elements[i].length()-1));
			else
				code = (Integer) table.get(elements[i]);
			// Returns on the first unknown value, but elements before it have already been
			// overwritten in place.
			if (code == null) {
				coding_error = 1;
				System.out.println("コーディングエラー");
				return null;
			}
			// Code 0 leaves the element as it is, so NA stays the text "NA" rather than "0".
			if (code.intValue() != 0) {
				elements[i] = String.valueOf(code.intValue());
			}
		}
		if (stdio) {
			System.out.println("処理後は :" + String.valueOf(elements.length));
		}
		return elements;
	}

	/**
	 * elementsが数値列であるか判定
	 */
	public boolean isNumeric(String[] elements) {
		double dd = 0.0;
		try {
			for (int i = 0; i < elements.length; i++) {
				if (!elements[i].trim().equals("NA"))
					dd = Double.parseDouble(elements[i]);
			}
			return true;
		} catch (NumberFormatException ne) {
			return false;
		}
	}

	/**
	 * getDecodeElements まつよりも decode_elements にアクセスした方が 効率がいいが念のため
	 */
	public String[] getDecodeElements() {
		return decode_elements;
	}

}
