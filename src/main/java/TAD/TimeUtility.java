/*
 * Recognises strings made of digit groups split by known separators, optionally wrapped in an
 * accepted leading prefix or trailing zone label. It lets the user assign each group to a date or
 * time field in a modal dialog, then turns matching strings into milliseconds; it also formats
 * times and elapsed times for display. Calls must follow an order: isTimeFormat fills separators,
 * and its call to removePrefixAndPostfix sets beginIndex and endIndex. config then builds combo
 * boxes from those separators and records selectedIndices, and getRadix and getMilliSec parse
 * later strings with that shared state. getConfig and setConfig save and restore the same five
 * values as a list.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TimeUtility {
  TRAD env;
  SimpleDateFormat fullDateTimeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yy/MM/dd HH:mm:ss");
  SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss.SSS");
  SimpleDateFormat dateFormat=new SimpleDateFormat("yy/MM/dd"); 
  DateFormat[] dfmats=new DateFormat[4];
  Locale locale;

  Character[] timeFormatSeparator=
    {'-','/',' ',':','.','°','\'','"','年','月','日','時','分','秒'};
  /**
   * Parallel to timeFormatSeparator; each value is an index into choices, so a leading ':' starts
   * the first combo at 4, the HH field.
   */
  int[] offsets  ={1,1,1,4,4,4,5,6,1,2,3,4,5,6}; // 先頭セパレータに対応する最初のComboの位置
  String[] prefixes={"明","大","昭","平","令","明治","大正","昭和","平成","令和"};
  /**
   * Used only as trailing text to strip; the zone they name never affects the computed
   * milliseconds.
   */
  String[] postfixes={"GMT","UTC","EST","CST","MST","PST","AKST","HST","WET","CET","EET","JST"};
  Set<Character> sepSet=new HashSet<Character>();
  Set<String> prefixSet=new HashSet<String>();
  Set<String> postfixSet=new HashSet<String>();
  String[] choices={"yy","yyyy","MM","dd","HH","mm","ss","SSS"};
  // index:                            0    1      2    3    4    5    6    7
  String[] choicesE={"HH","mm","ss","SSS"};
  /**
   * Holds one choice index per digit group, in choices numbering even for elapsed time; filled by
   * config or setConfig and read by getMilliSec.
   */
  int[] selectedIndices;
  /**
   * Shared by every call of the seven-argument getMillisec, so results use the default time zone
   * of Calendar.getInstance.
   */
  Calendar calendar=Calendar.getInstance();
  // 0: valid input  1: invalid input

  int flag;
  
  /**
   * beginIndex is the length of the stripped prefix, and endIndex is a zero or negative offset
   * from the end that drops the postfix.
   */
  int yyyy,MM,dd,HH,mm,ss,SSS,beginIndex,endIndex;
  ArrayList<Character> separators=new ArrayList<Character>();
  String DataType; // "Time" or "Elapsed Time"
  JComboBox[] combos;

  TimeUtility(TRAD env) {
    this.env=env;
    for(int i=0;i<timeFormatSeparator.length;i++) sepSet.add(timeFormatSeparator[i]);
    for(int i=0;i<prefixes.length;i++) prefixSet.add(prefixes[i]);
    for(int i=0;i<postfixes.length;i++) postfixSet.add(postfixes[i]);
    dfmats[0]=dateFormat;
    dfmats[1]=timeFormat;
    dfmats[2]=dateTimeFormat;
    dfmats[3]=fullDateTimeFormat;
  }

  /**
   * Display type 0 gives the full date-time pattern, 8 gives the elapsed form with no unit, and
   * any other value gives an empty string.
   */
  public String formattedTime(long t, int disptype) {
    if(disptype==0) return fullDateTimeFormat.format(t);
    else if(disptype==8) return formatElapsedTime(t,"");
    else return "";
  }
  
  /**
   * When unit matches a key or its dictionary display text, the result is a single truncated count
   * of that unit; otherwise it falls back to H:mm:ss.SSS. The sign is removed first, so division
   * works on the magnitude and the minus is written once.
   */
  public String formatElapsedTime(long dt, String unit) {
    StringBuilder sb=new StringBuilder(20);
    String sign="";
    if(dt<0) {
      sign="-";
      dt=Math.abs(dt);
    }
    if(unit.equals("days")|unit.equals(env.dict.getDisp("days"))) append(sb,sign,0,(dt)/(24*60*60*1000));
    else if(unit.equals("hours")|unit.equals(env.dict.getDisp("hours"))) append(sb,sign,0,(dt)/(60*60*1000));
    else if(unit.equals("min")|unit.equals(env.dict.getDisp("min"))) append(sb,sign,0,(dt)/(60*1000));
    else if(unit.equals("secs")|unit.equals(env.dict.getDisp("secs"))) append(sb,sign,0,(dt)/(1000));
    else if(unit.equals("msecs")|unit.equals(env.dict.getDisp("msecs"))) append(sb,sign,0,dt);
    else return sign+formatMillis(dt,"S");
    return sb.toString();
  }

  public static String formatMillis(long dt, String unit) {
    StringBuilder sb=new StringBuilder(20);
    String sign="";
    // Any unit other than these five letters leaves resolution 0 and yields whole days only.
    int resolution=0; // 0:d 1:H 2:m 3:s 4:S
    if(unit.equals("d")) resolution=0;
    if(unit.equals("H")) resolution=1;
    if(unit.equals("m")) resolution=2;
    if(unit.equals("s")) resolution=3;
    if(unit.equals("S")) resolution=4;
    
    if(dt<0) {
      sign="-";
      dt=Math.abs(dt);
    }
    boolean flagD=dt>(24*60*60*1000);
    // Example with unit S and 3723004 ms: hours 1, then :02 minutes, :03 seconds and .004 millis
    // give 1:02:03.004. The leading field is never padded and never wrapped at 24, so long spans
    // show as large hour counts.
    if(resolution==0) append(sb,sign,0,(dt)/(24*60*60*1000));
    if(resolution>0) append(sb,sign,0,(dt)/(60*60*1000));
    if(resolution>1) append(sb,":",2,(dt%(60*60*1000))/(60*1000));
    if(resolution>2) append(sb,":",2,(dt%(60*1000))/(1000));
    if(resolution>3) append(sb,".",3,dt%(1000));
    return sb.toString();
  }

  public String getTimeLabel(long t, String key) {
    Date d=new Date(t);
    // Each key matches either its internal name or its dictionary display text; any other key uses
    // the full pattern with milliseconds.
    if(key.equals("date")||key.equals(env.dict.getDisp("date"))) return dfmats[0].format(d).trim();
    else if(key.equals("time")||key.equals(env.dict.getDisp("time"))) return dfmats[1].format(d).trim();
    else if(key.equals("date_time")||key.equals(env.dict.getDisp("date_time"))) return dfmats[2].format(d).trim();
    else return dfmats[3].format(d).trim();
  }

  //  parse :   00000000001111111
  //          0123456789012345678
  // str:  yyyy/mm/dd hh:mm:ss.sss
  // str: string without prefix and postfix
  boolean isTimeFormat(String str) {
    // Stripping also sets beginIndex and endIndex, which getRadix reuses later.
    str=removePrefixAndPostfix(str);
    if(str==null || str.length()==0 || str.equals("")) return false;

    if(separators!=null) separators.clear();
    char c; 
    boolean dflag=true,ldflag;
    // dflag tells whether the previous character was a digit and starts true, so a non-digit at
    // position 0 is caught below. A digit after a separator resumes a group, two non-digits in a
    // row fail, and a non-digit after a digit must be in sepSet and is recorded. For 12:34:56.789
    // the list becomes ':' ':' '.'.
    for(int i=0;i<str.length();i++) {
      c=str.charAt(i);
      ldflag=Utility.isDecimal(c);
      if(!dflag & ldflag) dflag=ldflag;
      else if(!dflag & !ldflag) return false;
      else if(dflag & ldflag) continue;
      else if(dflag & !ldflag) {
	dflag=ldflag;
	if(i==0) return false;
	if(!sepSet.contains(c)) return false; 
	else separators.add(c);
      }
    }

    // A bare number with no separator is not treated as a time.
    if(separators.size()>0) return true;
    else return false;
  }

  String removePrefixAndPostfix(String str) {
    if(str==null || str.length()==0 | str.equals("")) return null;
    int i=0;
    for(;i<str.length();i++) if(Utility.isDecimal(str.charAt(i))) break;
    // Leading non-digits must trim to a listed prefix; otherwise the string is rejected.
    if(i>0 & !prefixSet.contains(str.substring(0,i).trim())) return null;
    beginIndex=i;
    i=str.length()-1;
    for(;i>-1;i--) if(Utility.isDecimal(str.charAt(i))) break;
    if(i==str.length()-2 && sepSet.contains(str.charAt(i+1))) { // for yyyy/MM/dd H:m:s.S -> 異常値
      endIndex=0;
    }
    // Trailing text must trim to a listed postfix. For "12:34:56 JST" the last digit is at index
    // 7, so endIndex is 8-12=-4 and the result is 12:34:56.
    if(i<str.length()-1 & !postfixSet.contains(str.substring(i+1).trim())) return null;
    endIndex=i+1-str.length();
    return str.substring(beginIndex,str.length()+endIndex);
  }  

  /**
   * Writes str, then writes val padded with leading zeros to lz digits when lz is above 1. With lz
   * 3, 4 gives 004 and 45 gives 045; values already that long are written as is.
   */
  private static void append(StringBuilder sb, String str, int lz, long val) {
    sb.append(str);
    if(lz>1) {
      int adjust=--lz;
      for(long k=val;k>9;k/=10) adjust--;
      for(int i=0;i<adjust;i++) sb.append('0');
    } 
    sb.append(val);
  }

  /* config: フォーマット設定GUIを表示し、選択結果を返す
  // 二重指定選択エラー OR yy-yyyy選択エラー、またはキャンセル時は null を返す */
  ArrayList config(String drcstr, Point p, String DataType) { 
    this.DataType=DataType;
    final JDialog dialog = new JDialog(env.dg0);
    dialog.setTitle(env.dict.get(DataType));
    dialog.setLayout(new BorderLayout());
    JPanel resPanel = new JPanel();
    JPanel formatPanel=makeComboPanel(); 
    resPanel.add(formatPanel);
    // 各引数種別(時間表現または時間間隔)に対して異なったformat/Elapsed-time format
    flag=1;
    JPanel bPanel=new JPanel();
    JButton button = new JButton("OK");
    button.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent arg0) {
	  flag=0;
	  dialog.setVisible(false);
	}
      });
    bPanel.add(button);
    dialog.add(resPanel,BorderLayout.CENTER);
    dialog.add(bPanel,BorderLayout.SOUTH);
    dialog.pack();
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setLocation(p);
    // The dialog is application-modal, so this call blocks until OK hides it or the user closes
    // it.
    dialog.setVisible(true);
    if(flag==1) return null;
    // One slot per digit group; combos holds exactly that many non-null boxes after the null slots
    // below the offset.
    selectedIndices=new int [separators.size()+1];
    int idx=0;
    for(int i=0; i<combos.length;i++) {
      if(combos[i]!=null) {
        selectedIndices[idx]=combos[i].getSelectedIndex();
        // Shifts choicesE positions into choices numbering, so HH is 4 for both data types.
        if(DataType.equals("Elapsed Time")) selectedIndices[idx]+=4;
	idx++;
      }
    }
    if(!Utility.isUnique(selectedIndices)) {
      JOptionPane.showMessageDialog(dialog,env.dict.get("Duplicated selection"),env.dict.get("Time format"),JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // Index 0 is yy and index 1 is yyyy; both describe the year.
    if(Utility.andMatch(new int[]{0,1},selectedIndices)) {
      JOptionPane.showMessageDialog(dialog,env.dict.get("Both yy and yyyy selected"),env.dict.get("Time format"),JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return getConfig();
  }
  
  // フォーマット選択パネル構築
  // 前提: 先頭のセパレータの種類から最初のComboの位置を決める。それより前のComboは作らない
  JPanel makeComboPanel() {
    JPanel p=new JPanel();
    // Requires separators filled by a successful isTimeFormat; an empty list makes get(0) throw.
    char sepChar=separators.get(0);
    int offset=1; // "/" or "-" or " "
    for(int i=0;i<timeFormatSeparator.length;i++) {
      if(sepChar==timeFormatSeparator[i]) {
        offset=offsets[i];
	break;
      }
    }
    // Slots below offset stay null, and config skips them when reading selections.
    int bound=separators.size()+1;
    combos=new JComboBox[offset+bound];
    for(int i=0;i<bound;i++) {
      if(DataType.equals("Time")) {
        combos[offset+i]=new JComboBox(choices);
	      // Preselects consecutive fields starting at offset; for 12:34:56.789 the boxes at 4 to 7
	      // start on HH, mm, ss and SSS.
	      combos[offset+i].setSelectedIndex(offset+i);
      }
      else {
        combos[offset+i]=new JComboBox(choicesE);
	      // Elapsed choices start at HH, so subtracting 4 maps a ':' offset of 4 to index 0.
	      combos[offset+i].setSelectedIndex(offset+i-4);
      }
      
      p.add(combos[offset+i]);
      // Each label shows the separator found between this group and the next.
      if(i<bound-1) {
        String sep=separators.get(i)+"";
        p.add(new JLabel(sep));
	    }
    }
    return p;
  }

  ArrayList getConfig() {
    // The layout is fixed as beginIndex, endIndex, separators, DataType, selectedIndices, and
    // setConfig and identical read the entries by position. The separators entry is the field's
    // list object itself.
    ArrayList olist=new ArrayList();
    olist.add(beginIndex);
    olist.add(endIndex);
    olist.add(separators);
    olist.add(DataType);
    olist.add(selectedIndices);
    return olist;
  }

  void setConfig(ArrayList list) {
    beginIndex=(Integer)list.get(0);
    endIndex=(Integer)list.get(1);
    separators=(ArrayList)list.get(2);
    DataType=(String)list.get(3);
    selectedIndices=(int[])list.get(4);
  }

  boolean identical(ArrayList list1,ArrayList list2) {
    // Two configs match when both have or both lack a prefix, both have or both lack a postfix,
    // and their separator sequences are equal. Prefix length, data type and field choices are not
    // compared.
    return (((Integer)list1.get(0)==0)==((Integer)list2.get(0)==0)) &
      (((Integer)list1.get(1)==0)==((Integer)list2.get(1)==0)) &
      ((ArrayList)list1.get(2)).equals((ArrayList)list2.get(2)); 
  }

  // config時のbeginIndex,endIndex,separatorsを用いて文字列を数値の列に分解する
  ArrayList<Integer> getRadix(String str) {
    // endIndex is zero or negative, so adding it to the length cuts off the postfix.
    if(beginIndex!=0|endIndex!=0) str=str.substring(beginIndex,str.length()+endIndex);
    ArrayList<Integer> nlist=new ArrayList<Integer>();
    StringBuilder token=new StringBuilder();
    char c, sep;
    int sepIndex=0;
    // Separators are consumed in order, one per split; after the last one is reached, it stays the
    // active separator for the rest of the string.
    sep=separators.get(sepIndex++);
    for(int i=0; i<str.length();i++) {
      c=str.charAt(i);
      if(c==sep) {
        // A token that is not an integer makes parseInt throw NumberFormatException.
        nlist.add(Integer.parseInt(token.toString()));
	token.setLength(0);
	if(sepIndex<separators.size())
	  sep=separators.get(sepIndex++);
      } else token.append(c);
    }
    // Adds the final group, which has no separator after it; 12:34:56.789 yields 12, 34, 56, 789.
    if(token.length()!=0) nlist.add(Integer.parseInt(token.toString()));
    return nlist;
  }

  long getMilliSec(String str) {
    ArrayList<Integer> nlist=getRadix(str);
    // indices:                   0    1    2    3    4    5    6    7
    // choices={"yy","yyyy","MM","dd","HH","mm","ss","SSS"};
    int[] radix=new int[8];
    // Fields not covered by any group stay 0, and a two-digit year is read as 2000 plus its value.
    for(int i=0;i<nlist.size();i++) {
      int idx=selectedIndices[i];
      if(idx==0) radix[1]=2000+nlist.get(i); // yyyy
      else radix[idx]=nlist.get(i);
    }
    // Elapsed example: groups 12, 34, 56 and 789 on HH, mm, ss and SSS give 45296789 ms.
    if(DataType.equals("Time")) return getMillisec(radix[1],radix[2],radix[3],radix[4],radix[5],radix[6],radix[7]);
    else return getMillisec(radix[4],radix[5],radix[6],radix[7]);
  }

  long getMillisec(int yyyy, int MM, int dd, int HH, int mm, int ss, int SSS) {
    // Calendar months start at 0, hence MM-1.
    calendar.set(yyyy,MM-1,dd,HH,mm,ss);
    // The six-field set leaves the shared calendar's millisecond unchanged, so it is set
    // explicitly to avoid carrying over an earlier value.
    calendar.set(Calendar.MILLISECOND, SSS);
    return calendar.getTimeInMillis();
  }

  long getMillisec(int HH, int mm, int ss, int SSS) {
    // The long literals make the products long; as int, HH*3600000 would overflow from 597 hours
    // upward.
    return 0l+SSS+ss*(1000l)+mm*(60*1000l)+HH*(60*60*1000l);
  }


}
