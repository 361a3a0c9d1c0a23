/*
 * Keeps a map from identifier strings to XML elements, filled at construction with every element
 * of a document that has a nonempty "Id" attribute. getNewId hands out fresh identifiers of the
 * form prefix_n that avoid every key already in the map, and reserves each one by mapping it to
 * null until setNewIdElement attaches its element. getElement reports reserved entries as absent.
 * Name and code lookups read an attribute holding a list of identifiers, decode it through the
 * utility object, pick one entry by language index and read that element's first child text.
 */
package TAD;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
  * Registration of Id.
 **/

public class Id {

private TRAD env;
private Utility util;

HashMap<String, Element> set = new HashMap<String, Element>(); //実体の場所リスト。nullはこの方法で割り当てを予約しただけの段階であることを意味する。
HashMap<String, Integer> lastId = new HashMap<String, Integer>(); //各プリフィクスの末尾にくる整数の最大値

Id(Document doc, TRAD env) {
	this.env = env;
	util = new Utility(env);
	NodeList nodeList;
	// A null document leaves the map empty, so any prefix_n is free for getNewId.
	if (doc == null) return;
	Element el = null;
	nodeList = doc.getElementsByTagName("*");

	if (nodeList == null) {
	    System.out.println("nodeList is null");
	    return;
	  }

	// getElementsByTagName("*") lists all elements in document order, so a later element with a
	// duplicate Id replaces the earlier one in the map.
	for (int i = 0; i < nodeList.getLength(); i++) {
		el = (Element) nodeList.item(i);
		String str = el.getAttribute("Id");
		// getAttribute gives an empty string for an absent attribute, so elements without an Id
		// are skipped.
		if (!str.equals("")) {
		  set.put(str, el);
		}
	  }
  }

//For Id Registration. Universally Used
public String getNewId(String prefix) { //Identifierにする接頭辞。末尾に数字があればそれは無視される。
 String pre = prefix;
 int len = pre.length();
 // Skips trailing digits and cuts them only if an underscore precedes them: "Var_12" becomes
 // "Var", while "Var12" and "Var_x" stay as given.
 for (int i = len-1; i > -1; i--) {
   char c = pre.charAt(i);
   if (('0' <= c) & (c <= '9')) continue;
   if (c == '_') {
     pre = prefix.substring(0, i);
   }
   break;
 }
 // Counting resumes one past the last number issued for this prefix and skips numbers already in
 // the map; with "Var_1" and "Var_2" loaded and no earlier call, the loop tries 1 and 2, then
 // returns "Var_3".
 int id = 1;
 if (lastId.containsKey(pre)) {
   id = lastId.get(pre)+1;
 }

 String ID = "";
 while(true) {
    ID = pre + "_" + String.valueOf(id);
 	if (set.containsKey(ID)) {
 	 id++;
 	} else {
 	 break;
 	}
 }

 // The null reservation stops a second call from issuing the same identifier before its element is
 // registered.
 set.put(ID, null);
 lastId.put(pre, id);
 return ID;
}

public Element getElement(String Id) {
    if (Id == null) return null;

    if (!set.containsKey(Id)) {
	    System.out.println("no such Id registered:"+Id);
        return null;
    }
    Element el = set.get(Id);
    if (el == null) {
	    System.out.println("The element is null in Id.getElement:"+Id);
        return null;
    }
    return el;
}


public String getNodeValue(String Id) {
	if ((Id == null) || (getElement(Id) == null)) return null;
	// Returns an empty string for a childless element, so null here means only an unknown or
	// reserved identifier.
	if ((getElement(Id).getChildNodes() == null) || (getElement(Id).getChildNodes().item(0) == null)) return "";
	return getElement(Id).getChildNodes().item(0).getNodeValue();
}

public String getLongName(String Id) {
	return getLongName(Id, env.getLanguageNumber());
}

public String getLongName(String Id, int index) {
	// Index picks one identifier from the LongName list; the single-argument form passes the
	// environment's language number.
	return getElement(util.getIDREFS(getElement(Id).getAttribute("LongName"))[index]).getChildNodes().item(0).getNodeValue();
}

public String getShortName(String Id) {
	return getElement(Id).getAttribute("ShortName");
}

public String[] getCode(String Id, int lang) {
	if (Id.equals("")) return null;

//If there is a dataVector, then get the code from there.
	String[] dvRefs = null;
	DataVector dv;
	Relation r = env.rel;
	// Codes from a data vector found through the relation take precedence over the element's own
	// Code attribute.
	if (r != null) {
	  dv = r.getDvById(Id);
	  if (dv != null) dvRefs= dv.getCode(lang);
	  if (dvRefs != null) return dvRefs;
	}

	Element e = getElement(Id);
	String code = e.getAttribute("Code");
	// An element without its own Code borrows it from the single element named in RefId; zero or
	// several references give null.
	if (code == null || code.equals("")) {
	  //For Id without own attribute. Refers to its own refId.
	  String[] eRefs = util.getIDREFS(e.getAttribute("RefId"));
	  if (eRefs.length != 1) return null;
	  code = getElement(eRefs[0]).getAttribute("Code");
	  if (code == null | code.equals("")) return null;
	}

	String[] refs = util.getIDREFS(code);
	String c;
	// A language index past the end falls back to the first code; with two codes and lang 2,
	// refs[0] is used.
	if (lang>=refs.length) {
	 c = refs[0];
	} else {
	 c = refs[lang];
	}
	return util.getDoubleQuotedCell(getNodeValue(c).trim());
}

public void setNewIdElement(String Id, Element e) { //Register an element under the given Id.
	set.put(Id, e);
}

public void setNodeValue(String Id, String value) {
	getElement(Id).getChildNodes().item(0).setNodeValue(value);
}

public void remove() {
	// Both maps become null here, and every other method reads them, so call this only when the
	// object is finished with.
	set.clear(); set = null;
	lastId.clear(); lastId = null;
}

/**
 * Once getNewId has issued an identifier for a prefix, its counter keeps that identifier from
 * being issued again after removal.
 */
public void remove(String id) {
	set.remove(id);
}

}
