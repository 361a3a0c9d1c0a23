/*
 * Reads one data element of an XML document into a Vector of strings. Inline elements have their
 * text split on whitespace. RefId elements read each referenced element recursively, join the
 * results, map coded values through a merged code table, then apply Repeat and Iterate. Access
 * elements get connection settings from the Appendix into the shared map, fetch through
 * DatabaseAccess or DatafileAccess, then run the PostProcessing steps in order. Precision
 * truncation comes last. getDataBody sets doc, which the helpers then use. It also changes the
 * document, setting DataType and Code attributes and adding Code elements under Appendix.
 */
package Entity;

import TAD.TRAD;
import TAD.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import pnuts.lang.Context;
import pnuts.lang.Pnuts;

public class Entity_2 {

	//for Appendix
	protected Document doc;	
	/**
	 * Set to 1 by unsupport, and to 2 or 3 by createAttributeMap when the Access or Protocol
	 * lookup finds nothing.
	 */
	protected int errorFlag=0;
	
	//Only used in debug mode
	private boolean stdio = false; 
	//***********************
	
	public boolean outsideData=false;
	/**
	 * String settings of the selected Access and Protocol, keyed by attribute name plus
	 * ProtocolName and SQL. Cleared on each createAttributeMap call and read through getFromMap.
	 */
	private HashMap map = new HashMap();
	
	/**
	 * Supplies the dialog parent frame, Id lookup and new-Id creation (docEId), and the language
	 * count used by IntegrateCodes.
	 */
	private TRAD env;
	
	public Entity_2(TRAD env){
		stdio = false;
		this.env = env;
	}
	
	/**
	 * Returns null when the referenced elements lack a DataType or when any recursive read returns
	 * null. Otherwise it returns the collected values, possibly empty.
	 */
	public Vector getDataBody(Node targetNode) 
				throws Exception{
		Vector data = new Vector();
		Element e = (Element)targetNode;
		// Stored for createCodeElement and createAttributeMap, which read it from the field
		// instead of taking a parameter.
		doc = e.getOwnerDocument();
		
		String id = getAttributeValue(e,"Id");
		String precision = getAttributeValue(e,"Precision");
		String accessId = getAttributeValue(e,"Access");
		if(accessId.equals("")){
			String refId = getAttributeValue(e,"RefId");
			// if Id exists
			if(!refId.equals("")){
				// RefId holds space-separated Ids, so "a b" gives ["a","b"], read in that order.
				StringTokenizer st = new StringTokenizer(refId," ");
				Vector refIds = new Vector();
				while (st.hasMoreTokens()){
					refIds.addElement(st.nextToken());
				}
				String[] refIdArray = new String[refIds.size()]; 
				refIds.copyInto(refIdArray);

				//Get DataType
				if(getAttributeValue(e,"DataType")==""){
					// isIdentical gives null when some element lacks the attribute and "" when
					// values differ. A mismatch only shows a dialog, and the read goes on without
					// a DataType.
					String DataType = isIdentical(refIdArray,"DataType");				
					if(DataType==null){
						JOptionPane.showMessageDialog(
							env.frame,
							"DataType is missing");
						return null;
					}else if(DataType.equals("")){
						JOptionPane.showMessageDialog(
							env.frame,
							"DataTypes are not common");
					}else{
						//DataTypeIsCommon
						e.setAttribute("DataType", DataType);
					}
				}
				
				//get Code
				Coding code = null;
				// With no Code yet, differing tables are merged by IntegrateCodes, which writes
				// new Code elements and sets this element's Code attribute. On a later read that
				// attribute exists, so the else-if rebuilds the same merged labels from it.
				if(getAttributeValue(e,"Code")==""){
					String Code = isIdentical(refIdArray,"Code");
					if(Code==null){
						// no Code on the referenced elements
					}else if(Code.equals("")){
						//CodeNotCommon
						String[] codes = IntegrateCodes(e,refIdArray);
						code = new Coding(codes);
					}else{
						//CodeIsCommon
						e.setAttribute("Code", Code);
					}
				}else if("".equals(isIdentical(refIdArray,"Code"))){
					//CodeNotCommon, integrated at an earlier read
					code = new Coding(getCodeArray(id,0));
				}
				
				// get data from the other part
				ArrayList datas = new ArrayList();			
				
				// Each referenced element goes back through getDataBody, so a reference may itself
				// be a RefId, inline or Access element.
				for(int i=0; i<refIdArray.length; i++){
					
					//TODO: Ecode parse edilmeden 
					// JDBC ya ugrarsa tamama, burda bir if istoyon
					Vector eachData = getDataBody(env.docEId.getElement(refIdArray[i]));
			
					// One failed reference aborts the whole read instead of returning partial
					// data.
					if(eachData==null){
						return null;
					}
					datas.add(eachData);
				}
				
				// IDREF binding
				
				data = bindDataVectors(datas,code,refIdArray);
				
				if(! ( getAttributeValue(e,"Repeat").equals("") ) ){
					Vector newData = new Vector();
					// Repeat=2 turns [a,b] into [a,a,b,b]. A non-numeric value throws
					// NumberFormatException out of getDataBody.
					int times = Integer.parseInt(getAttributeValue(e,"Repeat"));
					
					// each value is repeated "times" times in a row
					for(int i=0; i<data.size(); i++){
						for(int j=0; j<times; j++){
							newData.add(data.get(i));
						}
					}
					data = newData;
				}
				
				if(! ( getAttributeValue(e,"Iterate").equals("") ) ){
					Vector newData = new Vector();
					// Runs after Repeat, so Repeat=2 with Iterate=2 turns [a,b] into
					// [a,a,b,b,a,a,b,b].
					int times = Integer.parseInt(getAttributeValue(e,"Iterate"));
					
					// the whole sequence is repeated "times" times
					for(int i=0; i<times; i++){
						for(int j=0; j<data.size(); j++){
							newData.add(data.get(j));
						}
					}
					data = newData;
				}

			}else{
				// Only the first child node is read. Text "1 2\n3" becomes ["1","2","3"].
				String strData = e.getChildNodes().item(0).getNodeValue();
	
				//for breaking white-spase[\n\t ]
				if(strData!=null){
					StringTokenizer st = new StringTokenizer(strData,"\n\t ");
					while (st.hasMoreTokens()){
						data.addElement((String)st.nextToken());
					}
				}				
			}

			// Applied after Repeat and Iterate. Each referenced element was already truncated by
			// its own Precision in the recursive call.
			if(!precision.equals("")){
				data = setScale(data, precision);										
			}
			return data;	
		// processing data in outside DB, HTTP or FTP
		}else{
			// integrated processing for outside data
			outsideData=true;
			String protocol = getAttributeValue(e,"Protocol");
			String postProcessing = getAttributeValue(e,"PostProcessing");
			// create all Attribute HashMap
			createAttributeMap(
					accessId,
					protocol,
					getAttributeValue(e,"Query")
					);

			// ProtocolName comes from createAttributeMap. A name matching neither branch leaves
			// data as the empty Vector created at the top.
			if(((String)map.get("ProtocolName")).equals("JDBC") ||
					((String)map.get("ProtocolName")).equals("ODBC") ){
				if(stdio)System.out.println("Connect through JDBC");
				data = getData(e,"DB");
			}else if(((String)map.get("ProtocolName")).equals("HTTP") ||
					((String)map.get("ProtocolName")).equals("HTTPS")||
					((String)map.get("ProtocolName")).equals("FTP")
							){
				if(stdio)System.out.println("Connect HTTP daemon");
				data = getData(e,"File");
			}
			
			// PostProcessing
			if(e.hasAttribute("PostProcessing")==true){
				if(stdio)System.out.println("has postprocessing");
				//TODO: "Id" or "#PCDATA"
				StringTokenizer st = new StringTokenizer(postProcessing," \t\n");
				Vector elementIds = new Vector();
				while (st.hasMoreTokens()){
					elementIds.addElement((String)st.nextToken());
				}
				String[] ids = new String[elementIds.size()];
				elementIds.copyInto(ids);
				// The raw attribute text goes along as fullTag so doNewDBCode can rewrite the Id
				// it replaces.
				data = doPostProcessing(ids,data,postProcessing, e);
			}
			
			if(!precision.equals("")){
				data = setScale(data, precision);										
			}

			return data;
		}
	}

	
	/////////////// Get Data from outside source by protocol ///////////////
	private Vector getData(Element e,String target) 
			throws Exception{
		// Every setting is read through getFromMap, so a missing key is "" rather than null.
		Vector data = null;
		String databaseServerType=null;
		String ip=null;
		String databaseName=null;
		String sql=null;
		String userId=null;
		String port=null;
		String password=null;
		String encoding=null;
		
		String Offset=null;
		String Lines=null;
		
		String protocolName =null;
		String suffix = null;
		
		databaseServerType = (String)getFromMap("DatabaseServerType");
		ip = (String)getFromMap("IP");
		databaseName = (String)getFromMap("DatabaseName");
		sql = (String)getFromMap("SQL");
		userId = (String)getFromMap("UserId");
		port = (String)getFromMap("Port");
		//TODO: can't get userId from Map
		if(userId.equals("")){
			userId = "anonymous";
		}
		password = (String)getFromMap("Password");
		Offset = (String)getFromMap("Offset");
		Lines = (String)getFromMap("Lines");
		encoding = (String)getFromMap("Encoding");
		
		// an unparsable offset counts as 0 for file access
		int fileOffset = 0;
		// A non-numeric Offset is treated as 0 for file access.
		if(!Offset.equals("")){
			try{
				fileOffset = Integer.parseInt(Offset);
			}catch(NumberFormatException nfe){
				fileOffset = 0;
			}
		}
		
		protocolName = (String)getFromMap("ProtocolName");
		suffix = (String)getFromMap("Suffix");
		
		if(target.equals("DB")){
			DatabaseAccess dbAccess = 
				new DatabaseAccess(
						ip, userId, password,
						databaseServerType, port,
						databaseName,encoding,env);

			// default Offset=0
			//TODO: change negative value to 0 (at DatabaseAccess) 	
			int offsetInt = 1;
			if(! (Offset.equals(""))){
				offsetInt = Integer.parseInt(Offset)+1;
			}

			data = dbAccess.execSQL(sql, offsetInt ,-1);
			// TODO: pickup printable String option
			
		}else if(target.equals("File")){
			String url = protocolName.toLowerCase()+
				"://"+ip+suffix;
			if(stdio)System.out.println("URL : "+url);
			DatafileAccess df = new DatafileAccess(
					url,
					fileOffset,
					stdio,
					env
			);
			File ret = df.getDatafile(encoding);
			// Lines goes along unparsed, so DatafileAccess interprets it.
			data = df.convertToVector(ret,Lines);
		}
		return data;
	}
	
	
	/////////////// Do post processing  ///////////////
	public Vector doPostProcessing(String[] tagName,Vector data,String fullTag,Element e){

		if(stdio)System.out.println("****PostProcessing Start******");
		Document d = e.getOwnerDocument();
		// Each Id is first resolved through docEId. If that fails, the Code, ScanFormat,
		// Arithmetic and PrintFormat elements are searched by their Id attribute, and the first
		// match wins.
		Element[] elements = new Element[tagName.length];
		for(int i=0; i<tagName.length; i++){
			elements[i] = env.docEId.getElement(tagName[i]);
			
			if(elements[i]==null){
				String[] keys = {"Code","ScanFormat","Arithmetic",
						"PrintFormat"};
				for(int k=0; k<keys.length; k++){		
					NodeList nl = d.getElementsByTagName(keys[k]);
					for(int j=0; j<nl.getLength(); j++){
						if(((Element)nl.item(j)).getAttribute("Id").equals(tagName[i])){
							elements[i]=((Element)nl.item(j));
							break;
						}
					}
					if(elements[i]!=null) break;
				}
			}
		}
			
		for(int i=0; i<elements.length; i++){
			if(stdio)System.out.println("id in PostProcessing"+i+" : "+elements[i]);
			// Dispatch is by element name, so an element with any other name leaves data
			// unchanged. Each step receives the previous step's output.
			if(elements[i].getNodeName().equals("Code")==true){
				// if Coding inside tag exists
				if(elements[i].getChildNodes().getLength()>0){
					data = doDBCode(data, elements[i]);
				}else{
				// if Coding outside exists
					data = doNewDBCode(data, elements[i], fullTag, e);
				}
			}else if(elements[i].getNodeName().equals("ScanFormat")==true){
				data = doScanFormat(data, elements[i]);
			}else if(elements[i].getNodeName().equals("Arithmetic")==true){
				data = doArithmetic(data, elements[i]);
			}else if(elements[i].getNodeName().equals("PrintFormat")==true){
				data = doPrintFormat(data, elements[i]);
			}else if(elements[i].getNodeName().equals("ReadAsDataVector")==true){
				data = doReadAsDataVector(data, elements[i]);
			}
		}		
		return data;
	}//doPostProcessing
	
	//////////// methods for each duty ////////////
	
	private Vector doDBCode(Vector data, Element e){
		if(stdio)System.out.println("doDBCode");
		// if Coding inside tag exists
		String coding = e.getChildNodes().item(0).getNodeValue(); 
		// create Code table
		createCodeArray(coding);
		Coding code = new Coding(createCodeArray(coding),stdio);
		//TODO: maybe to be Byte Array
		String[] preCodedArray = new String[data.size()];
		data.copyInto(preCodedArray);
		String[] codedArray = code.convertCode(preCodedArray);
		Vector dataAfterProcessing = new Vector();
		for(int a=0; a<codedArray.length; a++){
			dataAfterProcessing.addElement(codedArray[a]);
		}
		if(stdio)System.out.print("return \u76f4\u524d\u306e\u9577\u3055");
		if(stdio)System.out.println(dataAfterProcessing.size());
		return dataAfterProcessing;
	}
	
	private Vector doNewDBCode(Vector data, Element inEl, 
			String fullTag,Element e){
		// Built without a table, so its decode entries come from the values converted here. Those
		// entries are stored as a new Code element under Appendix.
		Coding code = new Coding(stdio);
		String id=inEl.getAttribute("Id");
		//TODO: maybe to be Byte Array
		String[] preCodedArray = new String[data.size()];
		data.copyInto(preCodedArray);
		String[] codedArray = code.convertCode(preCodedArray);
		//set new codeElement to Appendix
		String newId =env.docEId.getNewId("code");
		createCodeElement(newId, code.getDecodeElements());
		//set new Id 
		e.setAttribute("Code",newId);
		//remove Attribute(PostProcessing)
		e.removeAttribute("PostProcessing");
		fullTag = replaceId(fullTag,id,newId);
		//TODO: this has to be updated(at the process of the PostProcessing)
		e.setAttribute("PostProcessing",fullTag);
		Vector dataAfterProcessing = new Vector();
		for(int a=0; a<codedArray.length; a++){
			dataAfterProcessing.addElement(codedArray[a]);
		}
		return dataAfterProcessing;	
	}
	
	private String replaceId(String fullTag, String id, String newId){
		
		// Replaces only the first occurrence: "c1 s1" with id "c1" and newId "code3" gives "code3
		// s1".
		fullTag = 
			fullTag.substring(0,fullTag.indexOf(id))
				+newId
				+fullTag.substring(
						fullTag.indexOf(id)+id.length()
						,fullTag.length());
		return fullTag;
	}
	
	private Vector doArithmetic(Vector data, Element e){
		//TODO: treat double or real value
		String expression = e.getChildNodes().item(0).getNodeValue().trim();
		Context context = new Context();
		Object o;
		Vector eachData = new Vector();
		
		try{
			// The script is loaded once into the shared context before any value is evaluated. A
			// load failure is passed to Suicide.commit.
			Pnuts.load("Entity/arithmetic.pnut",context); 
		}catch (Exception ee){
			//Pnuts.load
			Suicide su = new Suicide();
			su.commit(ee.toString(),"arithmetic.pnut",env);
		}
		for(int a=0; a<data.size(); a++){
			try{
				// TODO: Encoding
				String value = (String)data.elementAt(a);
				// only numeric values are substituted into the expression
				if(value.equals("NA")){eachData.addElement(value); continue;}
				new BigDecimal(value);
				// Every "x" in the expression is replaced by the value, so "x*2" with "3"
				// evaluates "3*2".
				o = Pnuts.eval(
						expression.replaceAll("x", value)
						,
						context
				);
				eachData.addElement(o.toString());
			}catch (Exception ee) {
				//Pnuts.eval
				Suicide su = new Suicide();
				su.commit(ee.toString(),"Pnuts.eval",env);
			}
		}
		return eachData;	
	}
	
	private Vector doPrintFormat(Vector data, Element e){
		//TODO: make PrintFormat
		return data;
	}
	
	private Vector doScanFormat(Vector data, Element e){
		try{
			// If tokenizing or conversion throws, the trace is printed and the incoming data is
			// returned unchanged.
			String scanFormat = e.getChildNodes().item(0).getNodeValue().trim();
			if(stdio)System.out.println("ScanFormat : "+scanFormat);
			PseudoScanf ds = 
				new PseudoScanf(env);
			ds.tokenize(scanFormat);
			data=ds.createDataVector(data);
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		return data;	
	}
	
	private Vector doReadAsDataVector(Vector data, Element e){
		try{
			// Same failure rule as doScanFormat: on an exception the input vector comes back
			// unchanged.
			ReadAsDataVector rv = new ReadAsDataVector();
			data = rv.getContent(data);			
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return data;	
	}
	
	////////////binding each data Vector
	public Vector bindDataVectors(ArrayList dataVectors,
								Coding code,
								String[] refIdArray){
		// Vectors are joined in reference order. Without a code table, values are copied as they
		// are.
		Vector data = new Vector();
		
		for(int i=0; i<dataVectors.size(); i++){
			Vector dataVector = (Vector)dataVectors.get(i);
			if(code==null){
				for(int j=0; j<dataVector.size(); j++){
					data.addElement(dataVector.elementAt(j));
				}
			}else{
				// Each reference's own language-0 labels are converted through the merged Coding,
				// so its stored numbers keep their meaning.
				String[] tmpCodeArray = code.convertCode(getCodeArray(refIdArray[i],0));

				for(int j=0; j<dataVector.size(); j++){
					String str = (String)dataVector.elementAt(j);
					
					// in the case of NA
					if(str.equals("NA")){
						data.addElement("NA");						
					}else{
						// Values are 1-based indexes into that reference's table. "2" with table
						// [Male,Female] gives the converted entry for Female.
						data.addElement(
							tmpCodeArray[Integer.parseInt(str)-1]);
					}
				}
			
			}
		}
		return data;
	}
	
	private Vector setScale(Vector data, String Precision){
		String[] eachData = new String[data.size()];
		data.copyInto(eachData);	
		String[] newData = setScale(
				eachData,Precision);
		Vector newVector = new Vector();
		for(int i=0; i<newData.length; i++){
			newVector.addElement(newData[i]);
		}
		return newVector;
	}
	
	/**
	 * Truncates by BigDecimal.setScale with ROUND_DOWN, rounding toward zero, and writes the
	 * results back into the passed array.
	 */
	private String[] setScale(String[] data, String precision){
		//if "-"  -->  if. char
		//if 0 	-->  "."     or not
		//if >0	-->  "."     or not
		String[] newData = null;
		int preTrue = Integer.parseInt(precision);
		int calSpot =0;
		boolean calc = true;
		for(int x=0; x<data.length; x++){
			calSpot = data[x].indexOf(".");
			int con = data[x].length();
			// A negative precision skips values no longer than its magnitude: "12" with -2 stays
			// "12", while "1234" becomes "1.2E+3". Otherwise values without "." are skipped, and
			// "3.789" with "2" becomes "3.78".
			if(precision.startsWith("-")){
				if(con<=Math.abs(preTrue)){
					calc=false;
				}
			}else if(precision.equals("0")){
				if(calSpot==-1)	calc=false;
			}else{
				if(calSpot==-1)	calc=false;
			}
			
			if(calc==true){
				BigDecimal bd = new BigDecimal(data[x]);
				data[x]=bd.setScale(preTrue,BigDecimal.ROUND_DOWN).toString();
			}
			// The flag is reset per value, so one skipped value does not skip the next.
			calc=true;
		}
		newData = data;
		return newData;	
	}
	
	private String[] getCodeArray(String targetId,int LangNo){
		// Code may list one table Id per language. A single Id serves every LangNo, otherwise
		// entry LangNo is taken.
		String[] codeRef = Utility.getIDREFS(
				env.docEId.getElement(targetId).getAttribute("Code")
		);
		String codeRefId = null;
		if(codeRef.length==1){
			codeRefId = codeRef[0];
		}else{
			codeRefId = codeRef[LangNo];
		}
		return createCodeArray(
				env.docEId.getElement(codeRefId).getChildNodes().item(0).getNodeValue()
		);
	}
	
	private void createCodeElement(String newId, String[] decodeElements){
		String decodeElString = "";
		for(int i=0; i<decodeElements.length; i++){
			// Quotes each entry and adds a trailing space, so createCodeArray turns ["a","b"] back
			// into ["a","b"].
			decodeElString = decodeElString+"\""+decodeElements[i]+"\" ";
		}
		Text t = doc.createTextNode(decodeElString);
		Element e = doc.createElement("Code");
		e.setAttribute("Id", newId);
		// Registered with docEId before being attached, so later getElement calls can find the new
		// Id. It is then appended to the first Appendix element.
		env.docEId.setNewIdElement(newId,e);
		e.appendChild(t);
		Element a = (Element)doc.getElementsByTagName("Appendix").item(0);
		a.appendChild(e);
	}
	
	private String[] IntegrateCodes(Element e,String[] refIdArray){

		ArrayList  booleanArray = new ArrayList();
		Set codeIdNameSet = new LinkedHashSet();
		
		//get First Code Id Name
		for(int i=0; i<refIdArray.length; i++){
			String[] codes = getCodeArray(refIdArray[i],0);
			for(int j=0; j<codes.length; j++){
				if(codeIdNameSet.add(codes[j])){
					booleanArray.add(new Boolean(true));
				}else{
					booleanArray.add(new Boolean(false));
				}
			}			
		}
		
		String codeIds = "";
		
		// For each language, the entries at flagged positions are kept, so every language's merged
		// table lines up with the language-0 labels. This relies on each language table matching
		// language 0's length.
		for(int i=0; i<env.langs.numberOfLanguages; i++){
			int count=0;
			ArrayList useCodeElements = new ArrayList();

			for(int j=0; j<refIdArray.length; j++){
				String[] codes = getCodeArray(refIdArray[j],i);
				for(int k=0; k<codes.length; k++){
					if(((Boolean)booleanArray.get(count)).booleanValue()){
						//TODO: Integrate Code(and ID)
						useCodeElements.add(codes[k]);
					}
					count++;
				}			
			}
			
			
			String[] useCodes = new String[useCodeElements.size()];
			for(int j=0; j<useCodeElements.size(); j++){
				useCodes[j] = (String)useCodeElements.get(j);
			}
			
			String newId = env.docEId.getNewId("code");
			createCodeElement(newId, useCodes);
			codeIds = codeIds+" "+newId;
		}
		//setAttribute to CODE
		e.setAttribute("Code",codeIds.trim());
		
		String[] setCodeElement = new String[codeIdNameSet.size()];
		setCodeElement = (String[])
			codeIdNameSet.toArray(new String[]{});
		
		return setCodeElement;
	}

	// returns the common attribute value, "" if the values differ, null if one is missing
	private String isIdentical(String[] refIdArray, String target){
		String base = env.docEId.getElement(refIdArray[0]).getAttribute(target);
		if(base.equals("")){
			return null;
		}
		String baseCompact = base.replaceAll(" ","");

		String compare = null;
		boolean identical = true;
		for(int i=1; i<refIdArray.length; i++){
			compare = env.docEId.getElement(refIdArray[i]).getAttribute(target);
			if(compare.equals("")){
				JOptionPane.showMessageDialog(
					env.frame,
					target+" is missing at "+refIdArray[i]);
				return null;
			}
			compare = compare.replaceAll(" ","");
			// The loop keeps going after a mismatch so that a missing value on a later reference
			// is still reported.
			identical = identical & (compare.equals(baseCompact));
		}
		if(identical){
			return base;
		}else{
			return "";
		}
	}
	
	private String getFromMap(String key){
		if(map.containsKey(key)){
			return (String)map.get(key);
		}
		return "";
	}
	
	private void createAttributeMap(String accessId,
									String protocolId,
									String sqlId
									){
		Element ep;
		// Settings from an earlier call are cleared so they cannot carry over. With no Appendix
		// the map stays empty.
		map.clear();
		
		//Get Appendix
		NodeList nl = doc.getElementsByTagName("Appendix");
		if(nl.getLength()<=0){
			//no Appendix
			System.out.println("No Appendix");
		}else{
			//Appendix exists
			//Get <Access>
			NodeList accessList = doc.getElementsByTagName("Access");
			if(nl.getLength()<=0){
				System.out.println("No Access");
				errorFlag=2;
			}else{
				//<Access> exists, get attribute
				for(int i=0;i<accessList.getLength();i++){
					// Only the first Access and the first Protocol whose Id matches are used.
					if(
						((Element)accessList.item(i)).getAttribute("Id").equals(accessId)
					){
						//SET IP, Port, UserId, Password 
						map.put("IP", ((Element)accessList.item(i)).getAttribute("IP"));
						if(stdio)System.out.println("IP : "+map.get("IP"));
						map.put("Port", ((Element)accessList.item(i)).getAttribute("Port"));
						if(stdio)System.out.println("Port : "+map.get("Port"));
						map.put("UserId", ((Element)accessList.item(i)).getAttribute("UserId"));
						if(stdio)System.out.println("UserId : "+map.get("UserId"));
						map.put("Password", ((Element)accessList.item(i)).getAttribute("Password"));
						if(stdio)System.out.println("Password : ****");
						break;
					}
				}

				// Get Protocol
				nl = doc.getElementsByTagName("Protocol");
				if(nl.getLength()<=0){
					System.out.println("No Protocol");
					errorFlag=3;
				}else{
					for(int i=0;i<nl.getLength();i++){
						if(
							((Element)nl.item(i)).getAttribute("Id").equals(protocolId)
						){
							// get Physical state
							map.put("Physical", ((Element)nl.item(i)).getAttribute("Physical"));
							if(stdio)System.out.println("Physical : "+map.get("Physical"));
							
							// get Encoding
							map.put("Encoding", ((Element)nl.item(i)).getAttribute("Encoding"));
							if(stdio)System.out.println("Encoding : "+map.get("Encoding"));
							
							//get protocol
							// if DB, ODBC .....
							ep = (Element)nl.item(i);
							NodeList snl = ep.getChildNodes();
							for(int j=0; j<snl.getLength(); j++){
								// Skips whitespace text nodes, so the first child element names
								// the protocol.
								if(!snl.item(j).getNodeName().equals("#text")){ 
									//SET protocol	
									map.put("ProtocolName", snl.item(j).getNodeName());
									if(stdio)System.out.println("ProtocolName : "+map.get("ProtocolName"));
									
									if(((String)map.get("ProtocolName")).equals("JDBC")){
										//DB
										doDB((Element)snl.item(j),sqlId);											
									}else if(((String)map.get("ProtocolName")).equals("ODBC")){
										//ODBC
										doDB((Element)snl.item(j),sqlId);
									}else if(((String)map.get("ProtocolName")).equals("FTP")){
										//FTP
										doFile((Element)snl.item(j));
									}else if(((String)map.get("ProtocolName")).equals("HTTP")){
										//HTTP
										doFile((Element)snl.item(j));
									}else if(((String)map.get("ProtocolName")).equals("HTTPS")){
										//HTTPS
										doFile((Element)snl.item(j));

									}else{
										unsupport();
									}
									break;
								}
							}
							break;
						}//if end
					}//each protocol end
				}//if protocol end		
			}//each access end
		}//if Appendix end
	}//createAttributeMap
	
	private void doFile(Element ep){
		//SET other attributes: suffix, separarator, offset, lines
		map.put("Suffix", ep.getAttribute("Suffix"));
		if(stdio)System.out.println("Suffix : "+map.get("Suffix"));
		map.put("Separator", ep.getAttribute("Separator"));
		if(stdio)System.out.println("Separator : "+map.get("Separator"));
		map.put("Offset", ep.getAttribute("Offset"));
		if(stdio)System.out.println("Offset : "+map.get("Offset"));
		map.put("Lines", ep.getAttribute("Lines"));
		if(stdio)System.out.println("Lines : "+map.get("Lines"));
	}
	
	private void doDB(Element ep, String sqlId){
		//SET DatabaseName, DatabaseServerType
		map.put("DatabaseName", ep.getAttribute("DatabaseName"));
		if(stdio)System.out.println("DatabaseName : "+map.get("DatabaseName"));
		map.put("DatabaseServerType", ep.getAttribute("DatabaseServerType"));
		if(stdio)System.out.println("DatabaseServerType : "+map.get("DatabaseServerType"));
		//TODO:updateTable InsertTable?
		if(stdio)System.out.println("SQL : "+map.get("SQL"));
		//get SQL 
		Element sqlel = env.docEId.getElement(sqlId);
		// The SQL is the trimmed text of the element whose Id the Query attribute gives.
		map.put("SQL", sqlel.getChildNodes().item(0).getNodeValue().trim());			
	}
	
	private void unsupport(){
		System.out.println("Unsupport Protocol Error");
		errorFlag=1;
	}

	//////////// for basic method ////////////
	private String getAttributeValue(Element e, String s){
		return e.getAttribute(s);
	}
	
	// splits a code table of quoted entries into an array
	private String[] createCodeArray(String codeTable){
		Vector codeTmp = new Vector();
		
		// divide codeTable number to array
		StringTokenizer st = new StringTokenizer(codeTable.trim()," \n\r\t");
		String strtmp = new String("");
		if(st.countTokens()>0){
			while (st.hasMoreTokens()){
				if(strtmp.equals("")){
					strtmp = (String)st.nextToken();
				//TODO: bug at last tuple
				}else{
					strtmp = strtmp+" "+(String)st.nextToken();
				}
				
				if(strtmp.startsWith("\"")&&strtmp.endsWith("\"")){
					if(strtmp.equals("\"\"")==false){
						codeTmp.addElement(strtmp.substring(1,strtmp.length()-1));
					}else{
						codeTmp.addElement(new String(""));
					}
					strtmp = new String("");
				}
			}
		}
		String[] code = new String[codeTmp.size()];
		codeTmp.copyInto(code);
		return code;	
	}

	/**
	 * Writes one entry per line and returns the same file, or null after printing an IOException.
	 */
	private File writeConvertData(String[] convData, File file){
		try{
			PrintStream ps = new PrintStream(new FileOutputStream(file));
			for(int i=0;i<convData.length;i++){
					ps.println(convData[i]);
			}
			ps.close();
			return file;
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
	}

}
