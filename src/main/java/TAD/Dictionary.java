/*
 * Loads translations from conf/dictionary.xml under the TRAD home directory and looks words up by
 * key. The LanguageCode and Languages elements give the columns. Each Map element gives a Key
 * attribute plus a list of double-quoted cells, one per language, and key2Index finds the row for
 * a key. get and replace use the column picked by setCodeNo, getDisp picks the column from the
 * current display language name, and getKey maps a shown value back to its key through a cache.
 * When the file is absent or fails to parse, values stays null and get and getDisp return their
 * input.
 */
package TAD;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Dictionary {
	private TRAD env;
	private Utility util;

	int codeNo;
	String keyLanguageCode;
	String[] languageCodes;

	String displayLang = "";

	String[] languageNames;
	String keyLanguageName;

	String [][]values;
	String []keys;
	HashMap <String, Integer>key2Index = new HashMap <String, Integer>();

	HashMap <String, String>valueKey = new HashMap <String, String>();

	Dictionary (TRAD env) {
		this.env = env;
		util = new Utility(env);
		loadDictionary ();
	}

	/**
	 * Two-character keywords are matched as language codes and all others against the language
	 * names; get and getDisp treat a negative codeNo as no translation.
	 */
	void setCodeNo (String keyword) {
		if (keyword.length() == 2) codeNo = util.matchIndex (keyword, languageCodes);
		else codeNo = util.matchIndex (keyword, languageNames, languageNames.length, true);
	}
	
	private void loadDictionary () {
		File file = new File (env.getTRADhome() + File.separator + "conf" + File.separator + "dictionary.xml");
		if (!file.exists ()) return;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			// External entities are switched off, so the parser does not load entity content from
			// outside the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		} catch  (SAXException e) {
			e.printStackTrace();
			return;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch  (IOException e) {
			e.printStackTrace();
			return;
		}

		Element top = doc.getDocumentElement();
		NodeList nl;


		Element eWk = (Element)top.getElementsByTagName("LanguageCode").item(0);
		if (eWk != null && eWk.getFirstChild() != null) {
			String codeString = eWk.getFirstChild().getNodeValue().trim();
			languageCodes = util.getDoubleQuotedCell(codeString);
			keyLanguageCode = eWk.getAttribute("Key").toString();
		}
		
		eWk = (Element)top.getElementsByTagName("Languages").item(0);
		if (eWk != null && eWk.getFirstChild() != null) {
			String nameString = eWk.getFirstChild().getNodeValue().trim();
			languageNames = util.getDoubleQuotedCell(nameString);
			keyLanguageName = eWk.getAttribute("Key").toString();

// The list given to env.langs has an empty entry first and the key language second, so its indexes
// run two ahead of languageNames; names A and B with key K give "", K, A, B.
int pp = languageNames.length;
String []languageNames2 = new String [pp + 2];
languageNames2[0] = "";
languageNames2[1] = keyLanguageName;
for (int jj = 0; jj < pp; jj++) languageNames2[jj + 2] = languageNames[jj];
env.langs.languageNames = languageNames2;
		}
		
		nl = top.getElementsByTagName("Map");
		int nn = nl.getLength();
		values = new String[nn][];
		keys = new String[nn];
		// Row ii of values comes from the ii-th Map element; a repeated Key points key2Index at
		// the last such row.
		for (int ii = 0; ii < nn; ii++) {
			String str = nl.item(ii).getFirstChild().getNodeValue().trim();
			values[ii] = util.getDoubleQuotedCell(str);
			keys[ii] = ((Element)nl.item(ii)).getAttribute("Key").toString();	
			key2Index.put(keys[ii], ii);
		}
	}

		/**
		 * Falls back to the input when no row exists for the key, the row is empty or the chosen
		 * cell is blank.
		 */
		public String get (String string) {
			if (values == null || codeNo < 0) return string;
			Integer ii = key2Index.get(string);
			if (ii == null || ii < 0) return string;
			if (values[ii].length == 0) return string;
			if (values[ii][codeNo].equals("")) return string;
			else return values[ii][codeNo];
		}

		/**
		 * Tries the whole trimmed string first; if that gives no change, each space-separated word
		 * is looked up alone. If only a maps to A, the input "a b" gives " A b", with a leading
		 * space.
		 */
		public String replace (String original) {
			original = original.trim();
			String result;
			result = get(original);
			if (!result.equals(original)) return result;
			String[] s = original.split(" ");
			StringBuilder sb = new StringBuilder ();
			for (int i = 0; i < s.length; i++) {
				result = get(s[i]);
				sb.append(" ").append(result);
			}
			return sb.toString();
		}
	public String[] getDisp (String[] s) {
		String[] result = new String[s.length];
		for (int i = 0; i < s.length; i++) result[i] = getDisp(s[i]);
		return result;
	}

	public String getDisp (String key) {
		return getDisp (key, env.langs.getLanguageName());
	}

	public String getDisp (String string, int code) {
		return getDisp (string, env.langs.getLanguageName());
	}

	/**
	 * Unlike get, the column comes from matching mLangName against languageNames, though a
	 * negative codeNo still disables the lookup.
	 */
	public String getDisp (String string, String mLangName) {
		if (values == null || codeNo < 0) return string;
		Integer ii = key2Index.get(string);
		if (ii == null || ii < 0) return string;
		if (values[ii].length == 0) return string;
		int idx = util.matchIndex(mLangName, languageNames);
		if (idx < 0) return string;
		if (values[ii][idx].equals("")) return string;
		else return values[ii][idx];
	}

	/**
	 * A null or empty value gives an empty string, an unknown display language gives the value
	 * back, and a value with no entry gives null.
	 */
	public String getKey (String value) {
		String sLangName = env.langs.getLanguageName();
		int idx = util.matchIndex (sLangName, languageNames);
		if (value == null || value.equals("")) return "";
		if (idx < 0) return value;

		// The reverse map is rebuilt only when the display language differs from the one it was
		// built for; if two keys share a value, the later key wins.
		if (!sLangName.equals(displayLang)) {
			valueKey.clear();
			for (int i = 0; i < keys.length; i++) {
				if (values[i].length == 0) continue;
				valueKey.put(values[i][idx], keys[i]);
			}
			displayLang = sLangName;
		}
		return valueKey.get(value);
	}
	
}
