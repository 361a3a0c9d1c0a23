/*
 * Builds and keeps a DOM document whose root element, DandD, holds five sections: Title,
 * BackGround, Data, DataBody and Appendix. Readable text such as titles, introductions, names,
 * explanations and units is stored as elements with an Id in Appendix. Other elements point to it
 * through space-separated Id lists in their attributes, and every new Id is registered with
 * env.docEId. A new document comes from createDoc, which must run before any add method;
 * setDocument instead binds the section fields to a document that already exists. addRelation
 * fills Data, appendDV fills DataBody, and remove empties everything.
 */
package TAD;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DandDinstance {
	private TRAD env;
	private Utility util;
	public Document doc = null;
	private DocumentBuilder builder = null;
	/**
	 * Set only in appendBasalElements; makeDocAndsetRoot declares a local variable of the same
	 * name.
	 */
	private Element root=null;
	private Element Title=null;
	private Element BackGround=null;
	private Element Data=null;
	private Element DataBody=null;
	private Element Appendix=null;
	/**
	 * Language codes of the instance, refilled by accomodateLangs from the Title element's
	 * Language attribute.
	 */
	String [] instanceLangs=null;
	
	public DandDinstance(TRAD env){
		this.env=env;
		this.util=env.util;
	}

	public Document getDocument(){
		return this.doc;
	}
	public void setDocument(Document doc){
		this.doc=doc;
		// Each section field becomes the first element with that tag in doc, or null when doc has
		// none.
		setBasalElements(doc);
	}
	
	/**
	 * The steps run in a fixed order: builder, document with root, a new Id registry that replaces
	 * and removes the old one, the detached sections, their attachment to root (which also
	 * registers root's Id), then the title and introduction texts. Each title is indexed by the
	 * position of a language, so titles needs at least as many entries as languages.
	 */
	public void createDoc(String [] languages, String[]introduction,String [] titles){
		documentBuilder();
		makeDocAndsetRoot("DandD");
		if(env.docEId!=null){
			env.docEId.remove();
			env.docEId=null;
		}
		env.docEId=new Id(doc,env);
		setBasalElements();
		appendBasalElements();
		setTitle(titles,languages);
		setIntroduction(introduction);
	}
	
	public void documentBuilder(){
		try {
			builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			// If creation fails, builder keeps its previous value, which is null on first use.
			e1.printStackTrace();
		}
	}
	
	public void makeDocAndsetRoot(String rootName){
		doc=builder.newDocument();
		Element root=doc.createElement(rootName);
		doc.appendChild(root);
	}
	
	/**
	 * Creates the five sections detached from the document; appendBasalElements attaches them
	 * under root in this order.
	 */
	public void setBasalElements(){
		Title=doc.createElement("Title");
		BackGround=doc.createElement("BackGround");
		Data=doc.createElement("Data");
		DataBody=doc.createElement("DataBody");
		Appendix=doc.createElement("Appendix");
	}

	public void setBasalElements(Document doc){
		Title=(Element)doc.getElementsByTagName("Title").item(0);
		BackGround=(Element)doc.getElementsByTagName("BackGround").item(0);
		Data=(Element)doc.getElementsByTagName("Data").item(0);
		DataBody=(Element)doc.getElementsByTagName("DataBody").item(0);
		Appendix=(Element)doc.getElementsByTagName("Appendix").item(0);
	}
	
	public void appendBasalElements(){
		root=doc.getDocumentElement();
		root.appendChild(Title);
		root.appendChild(BackGround);
		root.appendChild(Data);
		root.appendChild(DataBody);
		root.appendChild(Appendix);
		// The root Id is the current time in milliseconds, written as a decimal string.
		String id=String.valueOf(System.currentTimeMillis());
		root.setAttribute("Id",id);
		env.docEId.setNewIdElement(id,root);
	}
	
	public void setTitle(String[]titles,String[]languages){
		String no="";
		String id;
		String lang="";
		for(int i=0;i<languages.length;i++){
			id="title"+String.valueOf(i+1);
			Element textNode=doc.createElement("Text");
			textNode.setAttribute("Id",id);
			env.docEId.setNewIdElement(id,textNode);
			// An empty title is replaced in the caller's array as well as in the document.
			if(titles[i].equals(""))titles[i]="No Instance Title";
			textNode.appendChild(doc.createTextNode(titles[i]));
			Appendix.appendChild(textNode);
			no+=" "+id;
			lang+=" "+languages[i];
		}
		// The Ids and languages match by position. For example, languages {"en","ja"} give
		// Title="title1 title2" and Language="en ja".
		this.Title.setAttribute("Title",no.trim());
		this.Title.setAttribute("Language",lang.trim());
	}
	
	/**
	 * Each introduction string becomes a Text element in Appendix with Id intro1, intro2 and so
	 * on. A single Introduction element in BackGround lists those Ids.
	 */
	public void setIntroduction(String []introduction){
		Element introduction_E=doc.createElement("Introduction");
		String code="";
		for(int i=0;i<introduction.length;i++){
			String id=("intro"+String.valueOf(i+1));
			code+=" "+id;
			Element text_E=doc.createElement("Text");
			text_E.setAttribute("Id",id);
			env.docEId.setNewIdElement(id,text_E);
			text_E.appendChild(doc.createTextNode(introduction[i]));
			Appendix.appendChild(text_E);
		}
		introduction_E.setAttribute("Introduction",code.trim());
		BackGround.appendChild(introduction_E);
	}
	
	/**
	 * Adds to the Title's Language attribute every entry of openLangs that the instance does not
	 * have yet, then reads the attribute again so instanceLangs includes them. For example,
	 * instance "en" with open {"en","ja"} gives the new list ["ja"], and Language becomes "en ja".
	 */
	void accomodateLangs(String[]openLangs){
		Element title_E=(Element)doc.getElementsByTagName("Title").item(0);
		instanceLangs=Utility.getIDREFS(title_E.getAttribute("Language"));
		ArrayList<String> knownLangs=new ArrayList<String>();
		for(int i=0;i<instanceLangs.length;i++)knownLangs.add(instanceLangs[i]);

		ArrayList<String> newLangs=new ArrayList<String>();
		for(int i=0;i<openLangs.length;i++){
			if(!knownLangs.contains(openLangs[i])){
				newLangs.add(openLangs[i]);
			}
		}
		if(newLangs.size()>0){
			// Because openLangs has room, toArray writes the new languages into openLangs itself
			// and puts null after them. The caller's array is overwritten, which is why
			// addLangToInstance stops at null.
			String[] newLangsS=(String[])newLangs.toArray(openLangs);
			addLangToInstance(newLangsS);
		
		}
		
		instanceLangs=Utility.getIDREFS(title_E.getAttribute("Language"));
		
	}
	
	void addLangToInstance(String[] newLangs){
		String langsCode=Title.getAttribute("Language");
		for(int i=0;i<newLangs.length&&newLangs[i]!=null;i++)langsCode+=" "+newLangs[i]; // toArray(openLangs) ends the list with null
		Title.setAttribute("Language",langsCode.trim());
	}

	void adjustLanguagesOfDataTable(){
	}
	
	/**
	 * Deep-copies the element registered under id, gives the copy a fresh Id from the prefix,
	 * appends it to Appendix and returns that new Id.
	 */
	String copyTextNode(String id,String prefix){	
		String cid=env.docEId.getNewId(prefix);
		Element cnode=(Element)env.docEId.getElement(id).cloneNode(true);
		cnode.setAttribute("Id",cid);
		Appendix.appendChild(cnode);
		return cid;
	}
	
	
	/**
	 * Adds a Relation element to Data. When names is null, they are taken from the space-separated
	 * tokens of shortName. Each name, target object and explanation becomes its own element in
	 * Appendix, with Ids drawn from the prefixes rId+".ln", rId+".tobj" and rId+".exp". These Ids
	 * are joined into the LongName, TargetObject and Explanation attributes. tns must not be null;
	 * xs may be null, and then no Explanation attribute is written.
	 */
	public void addRelation(String rId,String columns,String[]names,String shortName,
			String []tns,String []xs,String aux, String vec){
		if(names==null){
			String[]nL=Utility.getIDREFS(shortName);
			names=new String[nL.length];
			for(int i=0;i<nL.length;i++)names[i]=nL[i];
		}
		Element r=doc.createElement("Relation");
		r.setAttribute("Id",rId);
		env.docEId.setNewIdElement(rId,r);
		// IDvec and Aux are written only when they are neither null nor empty, and are trimmed
		// first.
		if(vec!=null && !vec.equals(""))r.setAttribute("IDvec",vec.trim());
		if(aux!=null && !aux.equals(""))r.setAttribute("Aux",aux.trim());
		r.setAttribute("Columns",columns);
		r.setAttribute("ShortName",shortName);
		String id="";
		for(int i=0;i<names.length;i++){
			String cellno=env.docEId.getNewId(rId+".ln");
			Element nn_E=doc.createElement("Name");
			nn_E.setAttribute("Id",cellno);
			env.docEId.setNewIdElement(cellno,nn_E);
			nn_E.appendChild(doc.createTextNode(names[i]));
			Appendix.appendChild(nn_E);
			id+=" "+cellno;
		}
		r.setAttribute("LongName",id.trim());
		id="";
		for(int i=0;i<tns.length;i++){
			String cellno=env.docEId.getNewId(rId+".tobj");
			Element tn_E=(Element)doc.createElement("Name");
			tn_E.setAttribute("Id",cellno);
			env.docEId.setNewIdElement(cellno,tn_E);
			tn_E.appendChild(doc.createTextNode(tns[i]));
			Appendix.appendChild(tn_E);
			id+=" "+cellno;
		}
		r.setAttribute("TargetObject",id.trim());
		if(xs!=null){
			id="";
			for(int i=0;i<xs.length;i++){
				String cellno=env.docEId.getNewId(rId+".exp");
				Element x_E=doc.createElement("Text");
				x_E.setAttribute("Id",cellno);
				env.docEId.setNewIdElement(cellno,x_E);
				x_E.appendChild(doc.createTextNode(xs[i]));
				Appendix.appendChild(x_E);
				id+=" "+cellno;
			}
			r.setAttribute("Explanation",id.trim());
		}
		util.Stamp(r,true);
		env.relationChange=true;
		// Data is fetched again from doc so the relation goes into the document that is current
		// now, even after setDocument.
		Data=(Element)doc.getElementsByTagName("Data").item(0);
		Data.appendChild(r);
	}
	
	private void createLongName(String name,String id){
		Element name_E=doc.createElement("Name");
		name_E.setAttribute("Id",id);
		env.docEId.setNewIdElement(id,name_E);
		name_E.appendChild(doc.createTextNode(name));
		Appendix=(Element)doc.getElementsByTagName("Appendix").item(0);
		Appendix.appendChild(name_E);
	}
	
	public void createCode(String contrast,String code){
		createCode(contrast,code,"");
	}
	
	public void createCode(String contrast,String code,String mark){
		String[]ca=util.getDoubleQuotedCell(contrast);
		int length=0;
		if(ca!=null)length=ca.length;
		if(length==0){
			contrast="\"\"";
			length++;
		}
		// Any contrast with a single value gets a negated partner. For example, "yes" quoted
		// becomes "yes" "!yes" (each quoted), and a missing or empty contrast becomes "" "!" (each
		// quoted).
		if(length==1)contrast+=" \"!"+contrast.replaceAll("\"","").trim()+"\"";
		util.createCodeElement(contrast,code,doc,mark);
	}
	
	public void appendDV(String id,String dType,String []names,
			String shortName,String longNameIds,String contrast, String dv){
		// Passing null for the unit names and explanations means no Unit attribute is written.
		appendDV(id,dType,names,shortName,longNameIds,contrast, dv, null,"",null);	
	}
	
	public void appendDV(String id,String dType,String []names,
			String shortName,String longNameIds,String contrast, String dv, 
			String[] uNames,String uIds,String[]uXs){
		DataBody=(Element)doc.getElementsByTagName("DataBody").item(0);
		Element dv_E=this.createDV(id,dType,names,shortName,longNameIds,contrast, dv,uNames,uIds,uXs
				,null,null,null,null);
		DataBody.appendChild(dv_E);
	}
	public void appendDV(String id,String dType,String []names,
			String shortName,String longNameIds,String contrast, String dv, 
			String[] uNames,String uIds,String[]uXs, String st,String hs,String dvc,String vt){
		DataBody=(Element)doc.getElementsByTagName("DataBody").item(0);
		Element dv_E=this.createDV(id,dType,names,shortName,longNameIds,contrast, dv,uNames,uIds,uXs
				,st,hs,dvc,vt);
		DataBody.appendChild(dv_E);
	}
	
	private Element createDV(String id,String dType,String []names,
			String shortName,String longNameIds,String contrast, String dv,
			String[] uNames,String uIds,String[]uXs){
		return createDV(id,dType,names,shortName,longNameIds,contrast, dv, uNames,uIds,uXs,null,null,null,null);
	}
	
	/**
	 * Builds a DataVector whose text content is dv. "Ordered Mark" is stored as Mark, and the four
	 * optional attributes are written only when they are not null. Each Id in longNameIds is
	 * paired by position with names[i], so names needs at least as many entries. Units are written
	 * only when uNames and uXs are both non-empty, again paired with the tokens of uIds.
	 */
	private Element createDV(String id,String dType,String []names,
			String shortName,String longNameIds,String contrast, String dv,
			String[] uNames,String uIds,String[]uXs,String st,String hs,String dvc,String vt){
		Element dv_E=doc.createElement("DataVector");
		dv_E.setAttribute("Id",id);
		env.docEId.setNewIdElement(id,dv_E);
		if(dType.equals("Ordered Mark"))dType="Mark";
		dv_E.setAttribute("DataType",dType);
		// Uses | and &, which do not short-circuit, so contrast.equals runs every time and
		// contrast must not be null. The Code attribute is set only for Mark or Logical with a
		// non-empty contrast.
		if((dType.equals("Mark")|dType.equals("Logical"))& !contrast.equals("")) dv_E.setAttribute("Code",contrast);
		dv_E.setAttribute("ShortName",shortName);
		if(st!=null)dv_E.setAttribute("GivenLocation",st);
		if(hs!=null)dv_E.setAttribute("GivenScale",hs);
		if(dvc!=null)dv_E.setAttribute("Contrast",dvc);
		if(vt!=null) dv_E.setAttribute("VariableType",vt);
		
		String []ids=Utility.getIDREFS(longNameIds);
		for(int i=0;i<ids.length;i++)createLongName(names[i],ids[i]);
		dv_E.setAttribute("LongName",longNameIds);
		if((uNames!=null && uNames.length!=0) & (uXs!=null && uXs.length!=0)){
		ids=Utility.getIDREFS(uIds);
		for(int i=0;i<ids.length;i++){
			util.createUnitElement(uNames[i],ids[i],uXs[i],doc);
		}
		dv_E.setAttribute("Unit",uIds);
		}
		dv_E.appendChild(doc.createTextNode(dv));
		return dv_E;
	
	}
	
	/**
	 * Empties each section and root, removes the document's top-level nodes, and drops doc and
	 * builder. The Id registry in env.docEId is left as it is.
	 */
	public void remove(){

		clearElement(Title);
		clearElement(BackGround);
		clearElement(Data);
		clearElement(DataBody);
		clearElement(Appendix);
		clearElement(root);
		if(doc!=null){
			NodeList list=doc.getChildNodes();
			Node n;
			NodeList nList;
			for(int i=0;i<list.getLength();i++){
				n=list.item(i);
				nList=n.getChildNodes();
				for(int j=0;j<nList.getLength();j++)n.removeChild(nList.item(j));
				doc.removeChild(n);
			}
			doc=null;
		}
		builder=null;		
		
	}
	
	private void clearElement(Element e){
		// Sections that were never bound are skipped.
		if(e==null)return;
		NodeList nList=e.getChildNodes();
		Element en;
		for(int i=0;i<nList.getLength();i++){
			en=(Element)nList.item(i);
			NodeList nl2=en.getChildNodes();
			for(int j=0;j<nl2.getLength();j++){
				en.removeChild(nl2.item(j));
			}
			e.removeChild(en);
		}
	}
	
	
	
	
}
