/*
 * Parses a scanf-style format into literal and conversion tokens, then pulls one value out of each
 * input line with it. tokenize splits the format recursively and ends by calling interpret, which
 * turns each conversion into a descriptor vector; quarry needs that done first. quarry walks the
 * tokens left to right, consuming the line, and returns the first non-skipped conversion passed
 * through transform. The createDataVector methods apply quarry to the lines of a file or vector.
 */
package Entity;

import TAD.TRAD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

  public class PseudoScanf{

      /**
       * tokensVec and sepVec are parallel: "T" marks a literal, "F" a conversion, whose tokensVec
       * entry becomes a Vector once interpret runs.
       */
      private Vector tokensVec, sepVec, indexVec;
      /**
       * When true, a line shorter than a literal it should consume yields "NA".
       */
      private boolean vague =  true;
      private final char[] formatter =   {'c','d','i','e','f','g','o','x','x','p','n','u','s'};
      TRAD env;
      
      public PseudoScanf(TRAD env){
	  this.env = env;
		  
	  tokensVec = new Vector();
	  sepVec = new Vector();
	  indexVec = new Vector();
      }
      
      public PseudoScanf(boolean vague, TRAD env){
	  this.env = env;
		  
          tokensVec = new Vector();
          sepVec = new Vector();
          indexVec = new Vector();
          this.vague = vague;
      }

      public void tokenize(String format){
          int length, fID, lID;
          boolean skip = false;
          fID = 0;
	  lID = 0;
	  length = format.length();

	  // Example: for "x=%5d;%*s" this call finds '%' at 2 and 'd' at 4, storing "x=" and "%5d";
	  // the recursion on ";%*s" stores ";" and "%*s", then calls interpret because 's' is the last
	  // character.
	  for(int i = 0; i < length; i++){
	      if(format.charAt(i) == '%'){
		  fID = i;
		  skip = true;
		  break;
	      }
	  }

	  for(int i = (fID + 1); i < length; i++){
	      for(int j = 0; j < formatter.length; j++){
		  if(format.charAt(i) == formatter[j]){
		      lID = i;
		      break;
		  }
	      }
	      if(lID != 0){
		  break;
	      }
	  }
	  if(fID != 0){
	      tokensVec.addElement(format.substring(0, fID));
	      sepVec.addElement("T");
	  }
	  tokensVec.addElement(format.substring(fID, lID + 1));
	  if(skip){
	      sepVec.addElement("F");
	  }
	  else{
	      sepVec.addElement("T");
	  }

	  if(lID == format.length() - 1){
	      interpret();
	      return;
	  }
	  else{
	      tokenize(format.substring(lID + 1, format.length()));
	  }
	   
	  
      }

      public void interpret(){
          String temp;
          Vector tVec = new Vector();
	  int i;
	  Vector toBeAdd;

          // Each conversion becomes ["%", "*" or "target", width or "any", letter]; "%5d" gives
          // ["%","target","5","d"].
          for(i = 0; i < tokensVec.size(); i++){
	      if("F".equals((String)sepVec.elementAt(i))){
		  temp = (String)tokensVec.elementAt(i);
		  toBeAdd = new Vector();
		  toBeAdd.addElement("%");

		  /* Interpret "%" */
		  temp = temp.substring(1, temp.length());

		  if(temp.startsWith("*")){
		      temp = temp.substring(1, temp.length());
		      toBeAdd.addElement("*");
		  }
		  else{
		      toBeAdd.addElement("target");
		  }


		  temp = getInt(temp, toBeAdd);
		  if(temp.length() == 1 && isFormatter(temp.charAt(0))){
		      toBeAdd.addElement(temp);
		      tVec.addElement(toBeAdd);
		  }
		  else{
		      System.out.println("ScanFomat: Parse Error");
		  }
		  
	      }
	      else{
		  tVec.addElement((String)tokensVec.elementAt(i));
	      }
	  }
	  tokensVec = tVec;
   	  
      }



      /**
       * Appends the leading field width of str to v, or "any", and returns the conversion part:
       * "5d" adds "5" and returns "d"; "ld" adds "any" and drops 'l' to return "d".
       */
      public String getInt(String str, Vector v){
	  int index =  0;
	  if(isFormatter(str.charAt(0))){
	      v.addElement("any");
	      return str;
	  }
	  else{
	      try{
		  // find the longest numeric prefix
		  for(int i_1 = 1; i_1 <= str.length(); i_1++){
		      Integer.parseInt(str.substring(0, i_1));
		      index = i_1;
		  }
	      }
	      catch(NumberFormatException e2){
		  v.addElement(index == 0 ? "any" : str.substring(0, index));
		  String rest = str.substring(index, str.length());
		  // skip length modifier letters before the conversion character
		  while(rest.length() > 1 && !isFormatter(rest.charAt(0))){
		      rest = rest.substring(1);
		  }
		  return rest;
	      }
	  }
	  return null;
      }
	  
      


      
      /**
       * Literals are consumed by length only, without comparing text. A skipped field drops its
       * width in characters, or with "any" the text before the next literal. Example: format
       * "%*s,%d" on "ab,12" drops "ab", then ",", and returns "12".
       */
      public String quarry(String str){
          String copy = str;
	  
          int i;
	  NewStringTokenizer StTo;
	  
	  try{
	  
	      if(str.trim().equals("") || str.equals("") || str.trim().equals("NA")){
		  return "NA";
	      }

	      for(i = 0; i < sepVec.size(); i++){
		  if("F".equals((String)sepVec.elementAt(i))){
		      Vector t  = (Vector) tokensVec.elementAt(i);
		      if("*".equals((String)t.elementAt(1))){
			  if("any".equals((String)t.elementAt(2))){
			      if(i == (sepVec.size() - 1)){
				  return null;
			      }
			      else{
				  if("T".equals(sepVec.elementAt(i + 1))){
				      if((i + 1) == (sepVec.size() - 1)){
					  return null;
				      }
				      else{
					  StTo = new NewStringTokenizer(str, (String)tokensVec.elementAt(i + 1));
					  str = str.substring(StTo.nextToken().length(), str.length());
				      }
				  }
				  else{
				      System.out.println("ScanFormat Parse Error");
				  }
			      }
			  }
			  else{
			      str = str.substring(Integer.parseInt((String)t.elementAt(2)), str.length());
			      
			  }
		      }
		      else if("target".equals((String)t.elementAt(1))){
			  if("any".equals((String)t.elementAt(2))){
			      if(i == (sepVec.size() - 1)){
				  return  transform(str, t);
			      }
			      else{
				  StTo = new NewStringTokenizer(str, (String)tokensVec.elementAt(i + 1));
				  return  transform(StTo.nextToken(), t);
			      }
			  }
			  else{
			      return  transform(str.substring(0, Integer.parseInt((String)t.elementAt(2))), t);
			  }
		      }
		  }
		  else{
		      try{
			  if(((String)tokensVec.elementAt(i)).length() > str.length()){
                              if(vague){
                                  return "NA";
                              }
			  }
			  
			  str = str.substring(((String)tokensVec.elementAt(i)).length(), str.length());
		      }
		      catch(Exception e3){
			  Suicide  st =new Suicide();
			  st.commit(e3.toString(), "No match scanformat",env);
		      }
		  }
	      }
	      
	      
	  }
	  catch(NullPointerException npe){
	      return copy;
	  }
	  return null;

      }

	/**
	 * requireLine -1 reads every line; otherwise reading stops after that many lines, though the
	 * check follows the first read, so 0 still yields one. Returns null on IOException.
	 */
	public Vector createDataVector(File f,int requireLine){
		try{
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			int i=0;
			Vector out = new Vector();
			do{
				if(line==null)break;
				out.addElement(quarry(line));
				line = br.readLine();
				i++;
			}while(requireLine==-1||i<requireLine);
			return out;
		}catch(IOException e){return null;}
		
		
	}


	public Vector createDataVector(File f){
		return createDataVector(f,-1);
	}

	public Vector createDataVector(Vector content){
		return createDataVector(content,-1);
	}

	/**
	 * Here requireLine 0 yields an empty vector.
	 */
	public Vector createDataVector(Vector content,int requireLine){
		Vector out = new Vector();
		for(int i=0;i<content.size();i++){
			if(requireLine==-1||requireLine>i)
				out.addElement(quarry((String)content.elementAt(i)));
			else
				break;
		}
		return out;
	}
	
      /**
       * Converts by t's letter: "007" as d gives "7", "1" as f gives "1.0", "17" as o gives "15",
       * "0x1F" as i gives "31"; other letters return str unchanged. Unparseable text throws
       * NumberFormatException, which quarry does not catch.
       */
      public String transform(String str, Vector t){
	  if(str == null || str.equals("") || str.trim().equals("NA")){
	      return "NA";
	  }
	  String type, temp;
	  type = (String)t.elementAt(3);

	  if(type.equals("d") || type.equals("u")){
	      temp = String.valueOf(Integer.parseInt(str));
	      return temp;
	  }
	  else if(type.equals("e") || type.equals("f")){
	      temp = String.valueOf(Double.parseDouble(str));
	      return temp;
	  }
	  else if(type.equals("o")){
	      Integer temp_1;
	      temp_1 = Integer.valueOf(str, 8);
	      return temp_1.toString();
	  }
	  else if(type.equals("i")){
	      temp =  Integer.decode(str).toString();
	      return temp;
	  }
	  else{
	      return str;
	  }
      }


      public boolean isFormatter(char c){
	  for(int i = 0; i < formatter.length; i++){
	      if(c == formatter[i]){
		  return true;
	      }
	  }
	  return false;
      }
	}
