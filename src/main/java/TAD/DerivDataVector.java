/*
 * Builds DataVector elements in the shared document env.doc. Each element gets a fresh Id from
 * env.docEId and is registered there, so later calls can find it by that Id. repeat and stack make
 * new vectors, while iterate derives one from a registered vector and copies its attributes
 * through inheritDvAttributes. makeCodeBodyStrings followed by setCodeAndLongName turn raw cells
 * into code lists and per-language text nodes, and the returned elements are not attached to any
 * parent here.
 */
package TAD;

import java.util.HashMap;

import org.w3c.dom.Element;



class DerivDataVector {
	TRAD env;

    DerivDataVector(TRAD env){
	    this.env = env;		
	}

    /**
     * Makes a Mark vector that points at refId and records the repeat count as text.
     */
    public Element repeat (String sName, String lName, String code, String refId, int repeat){
    	Element d = env.doc.createElement ("DataVector");

    	String id = env.docEId.getNewId("DV_"); 
    	d.setAttribute ("Id", id);
		env.docEId.setNewIdElement(id, d);
    	d.setAttribute ("DataType", "Mark");
    	d.setAttribute ("ShortName", sName);
    	d.setAttribute ("LongName", lName);
    	d.setAttribute ("Code", code);
    	d.setAttribute ("RefId", refId);
    	d.setAttribute ("Repeat", String.valueOf (repeat));
    	return d;
    }

	public Element iterate (String refId, int iterate){
		Element d = env.doc.createElement ("DataVector");
		
		// The new Id is prefixed with refId, and refId must already be registered because the
		// looked-up element is read straight away.
		String id = env.docEId.getNewId(refId + "_");
		d.setAttribute ("Id", id);
		env.docEId.setNewIdElement(id, d);
		Element dv = env.docEId.getElement(refId);
		inheritDvAttributes (d, dv);
		d.setAttribute ("RefId", refId);
		d.setAttribute ("Iterate", String.valueOf (iterate));
		
		// Code is copied only when the source has a non-empty one, since getAttribute gives an
		// empty string for an absent attribute.
		String code = dv.getAttribute("Code");
		if (code != null && !code.equals("")) {
			d.setAttribute ("Code", code);
		}
		return d;
	}
	
	public void inheritDvAttributes (Element target, Element toCopy) {
		target.setAttribute ("DataType", toCopy.getAttribute("DataType"));
		target.setAttribute ("ShortName", toCopy.getAttribute("ShortName"));
		target.setAttribute ("LongName", env.util.CopyAttr(target, "LongName", toCopy.getAttribute("LongName"))); 
		String sWk = toCopy.getAttribute("Unit");
		// Unit is written only when the source has one.
		if (! sWk.equals("")) target.setAttribute ("Unit", env.util.CopyAttr(target, "Unit", sWk)); 
	}

	Element stack (String sName, String lName, String dType, String unit, String refId) {
		Element d = env.doc.createElement ("DataVector");
		String id = env.docEId.getNewId("DV_"); 
		d.setAttribute ("Id", id);
		env.docEId.setNewIdElement(id, d);
		d.setAttribute ("DataType", dType);
		if (!unit.equals("")) d.setAttribute ("Unit", unit);
		d.setAttribute ("ShortName", sName);

		StringBuilder sb = new StringBuilder ();
		// One Name text node is added per language, each under its own fresh Id, and the values
		// returned by addTextNode are joined with spaces into LongName.
		for (int i = 0; i < env.langs.numberOfLanguages; i++) {
			sb.append(" ").append(env.util.addTextNode (env.doc, "Name", lName, env.docEId.getNewId(id+".ln")));
		}
		d.setAttribute ("LongName", sb.toString().trim());

		Element m = null;
		d.setAttribute ("RefId", refId.trim());

		return d;
	}

		/**
		 * Encodes cells as codes in order of first appearance: each distinct trimmed value, with
		 * one pair of surrounding quotes removed, gets the next number from 1, and a cell that is
		 * exactly two quote marks becomes NA. For cells a, "b", a, "" the code string is "a" "b"
		 * and the body string is 1 2 1 NA.
		 */
		public HashMap<String, String> makeCodeBodyStrings (String[] line){
			HashMap<String, String> result = new HashMap<String, String> ();

			StringBuilder codeString =  new StringBuilder ();
			StringBuilder bodyString = new StringBuilder () ;
			int j = 0;
			HashMap<String, String> map = new HashMap<String, String> ();

			for (int i = 0; i < line.length; i++) {
				String s = line[i].trim();
				if (s.equals("\"\"")) {
					bodyString.append(" ").append("NA");
				} else {
					if (s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
					if (map.containsKey(s)) {
						bodyString.append(" ").append(map.get(s));
					} else {
						map.put(s, String.valueOf(j + 1));
						codeString.append(" \"").append(s).append("\"");
						bodyString.append(" ").append(String.valueOf(j + 1)) ;
						j++;
					}
				}
			}
			// With no real values the code list becomes a lone empty quoted value and j is raised
			// to 1, so the next step still runs and yields "" "!".
			if (j == 0) {
				codeString.setLength(0);
				codeString.append("\"\"");
				j++;
			}
			// A single distinct value x gets a second code !x, giving "x" "!x", so the code list
			// never has fewer than two entries.
			if (j == 1) {
				String s = codeString.toString();
				codeString.append(" \"!").append(s.replaceAll("\"", "").trim()).append("\"");
			}

			result.put("codeString", codeString.toString().trim());
			result.put("bodyString", bodyString.toString().trim());
			codeString = null;
			bodyString = null;
			map.clear();
			map = null;

			return result;
		}
		/**
		 * Expects the map from makeCodeBodyStrings. For each language it adds one Code text node
		 * holding codeString and one Name text node holding longName, and returns their values
		 * joined by spaces under CodeIds and LongNameIds.
		 */
		public HashMap<String, String> setCodeAndLongName (HashMap<String, String> hash, String longName, String ln) {
			StringBuilder codeId = new StringBuilder ();
			StringBuilder longNameId = new StringBuilder ();
			for (int i = 0; i < env.langs.numberOfLanguages; i++) {
				codeId.append(" ").append(env.util.addTextNode (env.doc, "Code", hash.get("codeString"), env.docEId.getNewId("code")));
				longNameId.append(" ").append(env.util.addTextNode (env.doc, "Name", longName, env.docEId.getNewId(ln+".ln")));
			}
			HashMap<String, String> result = new HashMap<String, String> ();
			result.put("CodeIds", codeId.toString().trim());
			result.put("LongNameIds", longNameId.toString().trim());

			return result;
		}
}
