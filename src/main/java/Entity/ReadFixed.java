/*
 * Parses fixed-width text lines using format items made of a type letter, a width and an optional
 * precision after a dot. The constructor decodes every item once into the parallel arrays type,
 * length and precision. tokenize then cuts each line into consecutive fields using those arrays.
 * Skip items like "3X" keep their width, and their indices are collected for getSkipedColumn.
 */
package Entity;

import java.util.Vector;

public class ReadFixed{
	private String[] item = null;
	char[] type;
	int[] length;
	int[] precision;
	int[] skipedColumn;
	public ReadFixed(String[] item){
		this.item = item;
			type = new char[item.length]; 
			length = new int[item.length]; 
			precision = new int[item.length]; 
		init();
	}

	public void init(){
		char skip = 'n';
		Vector v = new Vector(); //for skipped column
		for(int cnt=0;cnt<item.length;cnt++){
			// An item whose first character is not a known type letter, such as the digit in "3X",
			// gets the marker 'n' and is then tried as a skip item.
			type[cnt] = getType(item[cnt]); 
			if(type[cnt] != skip){
				// For "F8.2", getLength reads 8 between the letter and the dot, and getPrecision
				// reads 2 after the dot.
				length[cnt] = getLength(item[cnt]); 
				precision[cnt] = getPrecision(item[cnt]); 
			}else if(type[cnt]==skip){
				String[] xa = getSkipInfo(item[cnt]);
				if(xa!=null){
					// The type becomes 'X' or 'x', which tokenize treats as text, so a skipped
					// field is still emitted as its raw substring.
					type[cnt] = xa[1].charAt(0);
					precision[cnt] = 0;
					v.addElement(cnt);
					try{
						length[cnt] = Integer.parseInt(xa[0]);
					}catch(NumberFormatException ex){
						ex.printStackTrace();
					} 
				}
			}
		}
		if(v.size()!=0){
			// If there are no skip items, skipedColumn stays null.
			skipedColumn = new int[v.size()];
			for(int i=0;i<skipedColumn.length;i++){
				skipedColumn[i] = (Integer) v.elementAt(i);    
			}
		}    
	}
	
	public Vector  tokenize(String line){
		Vector v = new Vector();
		int offset = 0;
		for(int i=0;i<item.length;i++){
			// Fields sit back to back, so a line shorter than the summed widths throws
			// StringIndexOutOfBoundsException.
			String datum = line.substring(offset,offset+length[i]); 
			int tmpl = datum.length();
		    if(type[i]=='d'||type[i]=='D'||type[i]=='f'||type[i]=='F'){  //float or double type
		   		if(hasDot(datum)){
		   			 // Double.valueOf trims spaces, so " 1.50" becomes "1.5" and is then padded
		   			 // back to "  1.5".
		   			 datum = Double.valueOf(datum).toString();
		   			 while(datum.length()<tmpl){
		     					datum = " "+datum;
		     		 }
		   			v.addElement(datum);
		   		}else{
		    		 // Without a dot there is an implied decimal point: with precision 2, "  1234"
		    		 // becomes 12.34 and is padded to " 12.34".
		    		 double d = Double.parseDouble(datum);
		    		 if(precision[i] != 0){
		     			d = d/ Math.pow(10, precision[i]);
		     		 }
		     		 String st = String.valueOf(d);
		     		 while(st.length()<tmpl){
		     					st = " "+st;
		     		 }
		     		v.addElement(st);
		    	}
		    }
		    else if(type[i]=='i'||type[i]=='I'){ //integer type
		    	v.addElement(datum);
		    }
		    else{
		    	v.addElement(datum);
		    }
		    offset += length[i];
		}
		return v;    
	}
	
	public boolean hasDot(String line){
		if(line.indexOf(".")==-1) return false;
		else return true;
	}
	
	//return the type of input format
	public char getType(String line){
		char ch =line.charAt(0);
		if(!isMeaningful(ch)){
			return 'n';
		}else return ch;
	}
	
	//return the length of input format
	public int getLength(String line) throws NumberFormatException{
		line = line.substring(1,line.length());
		int index = line.indexOf('.');
		try{
			if(index != -1){
				return Integer.parseInt(line.substring(0,index));
			}else{
				return Integer.parseInt(line);
			}
		}catch(NumberFormatException ex){
			throw ex;
		}
	}
	
	//return the precision wrt input format
	public int getPrecision(String line){
		int index = line.indexOf('.');
		try{
			if(index == -1) return 0;
			else{
				return Integer.parseInt(line.substring(index+1,line.length()));
			}
		}catch(NumberFormatException ex){
			throw ex;
		}
	}
	
	//is a meaningful type
	public boolean isMeaningful(char ch){	
		if((ch=='a')|(ch=='A')|(ch=='i')|(ch=='I')|(ch=='F')
			|(ch=='f')|(ch=='D')|(ch=='d')|(ch=='C')|(ch=='c')
			|(ch=='E')|(ch=='e')){
				return true;
		}else return false;
	}
	
	// parses a skip item such as "3X" into its width and the marker
	public String[] getSkipInfo(String line){
		String[] xa = new String[2];
		int index = line.indexOf("X");
		// The marker must be the last character and not the first: "3X" gives {"3","X"}, while
		// "X3" or "3X4" gives null.
		if(index!=-1&&index!=0){
			xa[0] = line.substring(0,index);
			xa[1] = line.substring(index);
			if(!xa[1].equals("X")) return null;
			return xa;
		}
		index = line.indexOf("x");
		if(index!=-1&&index!=0){
			xa[0] = line.substring(0,index);
			xa[1] = line.substring(index);
			if(!xa[1].equals("x")) return null;
			return xa;
		}
		
		return null;
	}
	
	public int[] getSkipedColumn(){
		return skipedColumn;
	}
}
