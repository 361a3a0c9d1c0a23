/*
 * Splits a string into a numeric part and a unit on one side of it, keeping the split position in
 * Index: negative when the unit follows the number, positive when it precedes it. check also needs
 * a parsable number, an allowed unit and, once a unit is stored, the same unit on the same side.
 */
package TAD;

import java.util.HashSet;

class NumericWithUnit {
  TRAD env;
  int Index;
  String Unit= null, numeric= null;
  HashSet heads= new HashSet();
  
  NumericWithUnit(TRAD env) {
    this.env= env;
    init();
  }
  
  NumericWithUnit(TRAD env, String text) {
    this.env= env;
    init();
    set(text);
  }
  
  void init() {
    heads.add('-');
    heads.add(':');
    heads.add('\'');
    heads.add('`');
    heads.add('"');
    heads.add('/');
    heads.add(';');
  }
  
  String getNumeric() {  return numeric; }
  
  String getUnit() {  return Unit; }
  
  String getFix() {
    if (Index<0)
      return "postfix";
    if (Index==0)
      return "";
    else
      return "prefix";
  }
  
  int index() {  return Index; }
  
  boolean check(String text) {  return set(text, true); }
  
  boolean set(String text) {  return set(text, false); }
  
  boolean set(String text, boolean check) {
    if (text.length()==0)
      return false;
    // If the text starts with accepted chars, tj ends as minus the first non-accepted position
    // ("12kg" gives -2 if digits are accepted). Otherwise tj is the first accepted position, or
    // the length if there is none. It stays 0 when every char is accepted.
    int tj= 0;
    boolean first= Utility.isDecimalPlus(text.charAt(0));
    if (!first)
      tj= text.length();
    for (int j= 1; j<text.length(); j++) {
      if (Utility.isDecimalPlus(text.charAt(j))) { // numeric char
        if (!first) {
          tj= j;
          break;
        }
      } else if (first) {
        tj= -j;
        break;
      }
    }
    if (tj==text.length()) {
      Index= tj;
      return false;
    }
    String pfx= "";
    if (tj<0) {
      numeric= text.substring(0, -tj);
      pfx= text.substring(-tj);
    } else if (tj>0) {
      numeric= text.substring(tj);
      pfx= text.substring(0, tj);
    } else {
      numeric= text;
      pfx= "";
      Index= tj;
      return false;
    }
    if (!check) {
      Unit= pfx;
      Index= tj;
      return true;
    }
    try {
      Double.parseDouble(numeric);
    } catch (Exception e) {
      return false;
    }
    if (isUnit(pfx)) {
      pfx= pfx.trim();
      if (Unit==null) {
        Unit= pfx;
        Index= tj;
        return true;
      } else {
        // Index*tj>0 holds only when the stored split and the new split are on the same side.
        if ((pfx.equals(Unit))&(Index*tj>0)) {
          Index= tj;
          return true;
        } else
          return false;
      }
    }
    return false;
  }
  
  boolean isUnit(String text) {
    return ( (text.charAt(0)==' ') | (!heads.contains(text.charAt(0))) );
  }
}
