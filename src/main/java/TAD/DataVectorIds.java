/*
 * Holds three strings and an int flag; set copies the three strings onto a DOM element as
 * attributes of the same names, while the flag is never written there.
 */
package TAD;

import org.w3c.dom.Element;

public class DataVectorIds{
  String Columns;
  String IDvec;
  String Aux;
  int flag;
  DataVectorIds(){
  }
  DataVectorIds(String Columns, String IDvec, String Aux){
    this.Columns=Columns;
    this.IDvec=IDvec;
    this.Aux=Aux;
    flag=0;
  }
  DataVectorIds(String Columns, String IDvec, String Aux, int flag){
    this.Columns=Columns;
    this.IDvec=IDvec;
    this.Aux=Aux;
    this.flag=flag;
  }
  void set(Element element){
    element.setAttribute("Columns",Columns);
    element.setAttribute("IDvec",IDvec); 
    element.setAttribute("Aux",Aux);
  }

 }
