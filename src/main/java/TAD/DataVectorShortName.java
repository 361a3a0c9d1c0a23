package TAD;

import java.util.LinkedHashSet;
import java.util.Set;

class DataVectorShortName{
  Set<String> set= new LinkedHashSet<String>();
  DataVectorShortName(Relation rel){
    String[] snames= rel.getShortNames();
    for(int ii=0; ii < snames.length;ii++){
      set.add(snames[ii]);
    }
  }
  public String getNew(String name){//automatic search an index for a new name
    int index=1;
    String nname="";
    while(true){
      nname=name+String.valueOf(index);
      if(set.add(nname)){
	return nname;
      }
      index++;
    }
  }

  public String findNew(String name){// try to find a name, if it
  				     // exists, return the name with index
    if(set.add(name)){
      set.remove(name);
      return name;
    }
    
    int index=1;
    String nname="";
    while(true){
      nname=name+String.valueOf(index);
      if(set.add(nname)){
	set.remove(nname);
	return nname;
      }
      index++;
    }
  }
  
  public boolean exists(String name){
    if(name.equals("")){
      return true;
    }
    if(set.add(name)){
      set.remove(name);
      return false;
    }
    return true;
  }
  
}
