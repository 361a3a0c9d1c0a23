/*
 * Shows and edits the document's title, introduction and data tables, together with each table's
 * explanation, using Swing dialogs and the XML document in env. Text is read from and written to
 * DOM elements found by id through env.docEId. A relation or text points to one element per
 * language through a space-separated id list, and the current language number picks the entry.
 * HTML editing can run on separate threads through HtmlText. The htmlText0, htmlTexts, introEd and
 * expEd fields let the editor refuse to open a second editor for the same text, and let Reset stop
 * any editor that is still running.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
    Editor for the DandD instance, the data tables and their explanations.
*/
public class DandDEditor{
    boolean debug=false;

    /**
     * Shared application state: the document, its id index (docEId), dialogs dg0 to dg2, the
     * frame, fonts, the dictionary and utilities.
     */
    TRAD env;
    int langNo;

    Element Appendix=null;
    public IntroductionEditor introEd;
    public RelationExplanationEditor expEd;
    /**
     * One field or button per table row, in the same order as the relations array last passed to
     * dataTables; the Unlock listener and DateActionListener index into these arrays.
     */
    JTextField[] longText,shortText,targetText;
    JButton[] dateButton;

    JPanel spec;
    JScrollPane sp0;
    boolean redraw;

    String targetObjectAttr=null;

    /** set to 0 when the data tables dialog is closed by OK. */
    int tblEflag=1;

    /**
     * eButton holds one explanation button per table row. htmlTexts holds one outside-editor slot
     * per entry of env.relations, created lazily by RelationExplanationEditor.
     */
    JButton[] eButton;
    HtmlText htmlText0;
    HtmlText[] htmlTexts;
    Point location;
    MyJDialog dg;

    DandDEditor(TRAD p){
	env=p;
    }

    /**
     * Hides the three shared dialogs if they exist. It then stops the introduction editor held in
     * htmlText0 and every explanation editor whose p still reports isAlive.
     */
    public void Reset(){
	if(env.dg0!=null){
	    env.dg0.setVisible(false);
	}
	if(env.dg1 != null){
	    env.dg1.setVisible(false);
	}
	if(env.dg2 != null){
	    env.dg2.setVisible(false);
	}
	if(htmlText0 != null && htmlText0.p != null){
	    if(htmlText0.p.isAlive())
		htmlText0.p.destroy();
	}
	destroyHtmlTexts();
    }

    /**
     * Skips null slots and slots with no p, so it is harmless to call before any editor was
     * started.
     */
    void destroyHtmlTexts(){
	if(htmlTexts == null)
	    return;
	for(int i=0;i<htmlTexts.length;i++){
	    HtmlText h0=htmlTexts[i];
	    if(h0 != null && h0.p!= null){
		if(h0.p.isAlive()){
		    h0.p.destroy();
		}
	    }
	}

    }

    /**
     * Returns true as soon as one explanation editor is still running. The data tables OK button
     * uses this to refuse closing while an edit is open.
     */
    boolean isAliveHtmlTexts(){
	if(htmlTexts == null)
	    return false;
	for(int i=0;i<htmlTexts.length;i++){
	    HtmlText h0=htmlTexts[i];
	    if(h0 != null && h0.p!= null){
		if(h0.p.isAlive()){
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Checks only slot i; i must be a valid index into htmlTexts once that array exists.
     */
    boolean isAliveHtmlText(int i){
	if(htmlTexts == null)
	    return false;
	HtmlText h0=htmlTexts[i];
	if(h0 != null && h0.p!= null){
	    if(h0.p.isAlive()){
		return true;
	    }
	}
	return false;
    }



    //Instance
    public void instance(){
	// Does nothing until a document and its relations are loaded.
	if(env.doc==null) return;
	if(env.relations==null) return;

	//get Introduction Text
	int langNo=env.getLanguageNumber();
	// The Introduction attribute holds one text id per language, so indexing by language number
	// selects the introduction for the current language.
	String[] str=env.util.getIDREFS(env.Introductionlist.getAttribute("Introduction"));
	instance(str[env.getLanguageNumber()]);
    }

    public int instance(String Iid){
	return instance(Iid,true);
    }

    /**
       Edit the title and introduction texts.
    */
    public int instance(final String Iid,  boolean editable) {
	// The language number is cached in the field because createIntroduction later reads it to
	// decide which language slot receives the text.
	langNo=env.getLanguageNumber();
	dg=new MyJDialog(env.frame, env);
	final Utility util=env.util;
	JPanel headerPanel;
	// On macOS the header has no HTML Editor button. Elsewhere that button hides this dialog and
	// hands the same introduction id to the outside editor.
	if(env.isMac()){
	    headerPanel = dg.getHeaderPanel();
	}
	else {
	    JPanel outPanel=new JPanel();
	    outPanel.setBackground(env.bgcolor);

	    //HTML Editor
	    MyButton editButton=new MyButton(env.images.ScaledIcon(env.images.editor,1.6f));
	    editButton.setBorder(new BevelBorder(BevelBorder.RAISED));
	    editButton.setToolTipText(env.dict.get("HTML Editor"));
	    editButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			dg.setVisible(false);
			outsideIntroEditor(Iid);
		    }
		});
	    outPanel.add(editButton);
	    headerPanel = dg.getHeaderPanel(outPanel);
	}

	//instance
	JPanel instancePanel=new JPanel();
	instancePanel.setBackground(env.bgcolor);
	JLabel instanceLabel=new JLabel(env.dict.get("DandD Instance"));
	instancePanel.add(instanceLabel);
	headerPanel.add(instancePanel,BorderLayout.CENTER);
	JPanel instanceMarkPanel=new JPanel();
	instanceMarkPanel.setBackground(env.bgcolor);
	instanceMarkPanel.add(new JLabel(env.images.ScaledIcon(env.images.DandD,1.8f)));
	headerPanel.add(instanceMarkPanel,BorderLayout.WEST);
	
	dg.setResizable(false);

	//Get title
	String[] str=util.getIDREFS(((Element)(env.doc.getElementsByTagName("Title").item(0))).getAttribute("Title"));
	// The title id comes from the Title attribute of the first Title element, picked for the
	// current language like the introduction id.
	final Element titleEl=env.docEId.getElement(str[langNo]);
	final JTextField instanceTitleTextField = new JTextField();
	String titleText=env.util.getValue(titleEl);
	titleText=titleText.trim();
	instanceTitleTextField.setText(titleText);
	instanceTitleTextField.setFont(env.menuPlainFont);
	JScrollPane scPane1=new JScrollPane(instanceTitleTextField);
	JScrollBar bar1=scPane1.getHorizontalScrollBar();
	bar1.setBlockIncrement(20);
	bar1.setUnitIncrement(20);
	scPane1.setPreferredSize(new Dimension(20*env.effectiveFontSize,(int)(env.effectiveFontSize*2.5)));

	//Introduction
	String iText=env.util.getValue(env.docEId.getElement(Iid));
	final JTextComponent introEditorPane;
	// An editable dialog shows the raw text in a text area. A read-only one renders it in an
	// editor pane, and its OK button then saves only the title.
	if(editable){
	    introEditorPane=(new HtmlText(env)).getJTextArea(iText);	
	}
	else {
	    introEditorPane=(new HtmlText(env)).getJEditorPane(iText);
	}
	
	sp0=new JScrollPane(introEditorPane);
	sp0.getHorizontalScrollBar().setBlockIncrement(20);
	sp0.getHorizontalScrollBar().setUnitIncrement(20);		
	// The width fills the frame to the right of the menu position. For example, a frame 1200 wide
	// with the menus at x 0 and 300 gives 1200-0-300-10 = 890 pixels.
	int w=env.frame.getWidth()-env.topPanel.metaEdMenuBar.getX()-env.topPanel.danddEdMenu.getX()-10;
	int h=env.effectiveFontSize*20;
	sp0.setPreferredSize(new Dimension(w,h));
	    
	JPanel introAndWorkPanel=new JPanel();
	introAndWorkPanel.setLayout(new GridBagLayout());
	GridBagConstraints gbc1 = new GridBagConstraints();
	gbc1.insets=new Insets(1,1,1,1);
	gbc1.anchor=GridBagConstraints.WEST;
	gbc1.gridy=0; gbc1.gridx=0;
	//Title
	JLabel titleLabel=new JLabel(env.dict.getDisp("Title"));
	gbc1.gridy=1;
	introAndWorkPanel.add(titleLabel,gbc1);
	gbc1.gridy=2;
	introAndWorkPanel.add(scPane1,gbc1);
	gbc1.gridy=3;
	JLabel introLabel=new JLabel(" "+env.dict.getDisp("Introduction"));
	introLabel.setForeground(Color.gray);
	gbc1.gridy=4;
	introAndWorkPanel.add(introLabel,gbc1);
	gbc1.gridy=5;
	introAndWorkPanel.add(sp0,gbc1);
	    
	JPanel CommandButtonPanel=new JPanel();
	JButton ok=new JButton("OK");
	tblEflag=1;
	ok.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    //Title
		    util.setValue(titleEl,instanceTitleTextField.getText());
		    titleEl.setNodeValue(instanceTitleTextField.getText());
		    env.topPanel.IntroductionButton.setText(instanceTitleTextField.getText());

		    //Introduction
		    if(editable)
			setIntroduction(introEditorPane.getText(),env.Introductionlist);

		    dg.setVisible(false);
		}
	    });
	CommandButtonPanel.add(ok);
	JPanel cPanel=dg.getContentPanel();
	cPanel.add(headerPanel,BorderLayout.NORTH);
	cPanel.add(introAndWorkPanel,BorderLayout.CENTER);
	cPanel.add(CommandButtonPanel,BorderLayout.SOUTH);
	dg.add(cPanel);
	dg.pack();
	// The dialog is placed just below the top panel, aligned with the DandD menu.
	dg.setLocation(env.frame.getX()+env.topPanel.metaEdMenuBar.getX()+env.topPanel.danddEdMenu.getX(),
		       env.frame.getY()+env.topPanel.getHeight()+5);
	dg.show();
	return 0;

    }

    /**
     * Returns 2 on macOS, where no outside editor is offered. It returns 1 when an introduction
     * editor is already running, and 0 otherwise, including when the introduction element has no
     * value and nothing is started.
     */
    public int outsideIntroEditor(String Iid) {
	if(env.isMac()){
	    return 2;
	}
	String introText=env.util.getValue(env.docEId.getElement(Iid));

	if(introText!=null){
	    if(introEd!=null && introEd.isAlive()){
		return 1;
	    }
	    if(htmlText0 != null && htmlText0.p != null){
		if(htmlText0.p.isAlive())
		    return 1;
	    }

	    // The text is converted with AccomodateBackWithXML before being handed to the editor
	    // thread.
	    String editString=env.util.AccomodateBackWithXML(introText);
	    introEd = new IntroductionEditor(editString);
	    introEd.start();
	    introEd=null;
	}
	return 0;
    }

    /**
     * Captures env.Introductionlist when it is built. setIntroduction ignores the result if the
     * document's Introductionlist has been replaced while the editor was open.
     */
    class IntroductionEditor extends Thread{
	Element Introductionlist;
	String editString;
	IntroductionEditor(String str){
	    editString=str;
	    Introductionlist=env.Introductionlist;
	}

	/**
	 * htmlEditor returns the edited text, or null to leave the introduction unchanged. Keeping the
	 * HtmlText in htmlText0 lets outsideIntroEditor and Reset see whether it is still alive.
	 */
	public void run(){
	    htmlText0=new HtmlText(env);
	    String text = htmlText0.htmlEditor(editString,"Instance");
	    if(text==null) return;
	    setIntroduction(text, Introductionlist);
	}
    }

    /**
     * A left click shows the current language's introduction in a read-only dialog headed by the
     * document's last modification stamp. Any other button opens the title and introduction editor
     * through instance().
     */
    public void showAndEditIntro(MouseEvent e) {
        String[] iText = env.danddEd.getIntroductions();
        // A document without introductions gets an empty one first, so the array can be indexed
        // below.
        if(iText == null){
            env.danddEd.createIntroduction("");
            iText = env.danddEd.getIntroductions();
        }
        int langNo=env.getLanguageNumber();

        String str1="";
	if(env.doc==null) return;
        String stamp=env.util.getLastStamp(env.doc.getDocumentElement());
        if(stamp!=null)
            str1 = env.dict.getDisp("last modified at")+" "+stamp;

        HtmlText html1;
	
	String intro = iText[langNo];

	// Rect1 for editing 
        int h=env.effectiveFontSize*30;
	if(intro.equals(""))
	    h=0;
        int w=env.effectiveFontSize*30;
        int yoffset = env.topPanel.getHeight(); 
        // The box is 30 font sizes square and centred over the frame. With font size 12 and a
        // frame at x 100 that is 1000 wide, w = 360 and x = 100 + 500 - 180 = 420. An empty
        // introduction gets height 0.
        int xoffset = env.frame.getWidth()/2-w/2;
        int dx=env.frame.getX();
        int dy=env.frame.getY();
        Rectangle Rect1=new Rectangle(dx+xoffset, dy+yoffset, w, h);

	// Nothing is shown when the id list has no entry for the current language.
	if(langNo < iText.length){
	    if(SwingUtilities.isLeftMouseButton(e)) {
		MyJDialog dg=new MyJDialog(env.frame, env);
		JPanel outerPanel=dg.getHeaderPanel();
		JPanel instanceMarkPanel=new JPanel();
		instanceMarkPanel.setBackground(env.bgcolor);
		instanceMarkPanel.add(new JLabel(env.images.ScaledIcon(env.images.DandD,1.8f)));
		outerPanel.add(instanceMarkPanel,BorderLayout.WEST);
		JPanel graphPanel=new JPanel();
		JLabel graphLabel=new JLabel(str1);
		graphLabel.setBackground(env.bgcolor);
		graphPanel.add(graphLabel);
		graphPanel.setBackground(env.bgcolor);
		outerPanel.add(graphPanel,BorderLayout.CENTER);
		html1=new HtmlText(env,dg);
		html1.showAndEdit(outerPanel, iText[langNo], false,null,Rect1);
	    }
	    else {
		instance();
	    }
	}

    }


 
    /**
     * Returns one string per id in the Introduction attribute, in the same order. An id with no
     * element yields "", and the method returns null when there is no introduction list or
     * attribute.
     */
    public String[] getIntroductions() {
	if(env.Introductionlist == null)
	    return null;


	// Introduction
	String IntroIdRefs=env.Introductionlist.getAttribute("Introduction");
	if(IntroIdRefs==null)
	    return null;
	String[] IntroIds=env.util.getIDREFS(IntroIdRefs);
 	String[] Introductions = new String[IntroIds.length];

	// Each slot starts as "" so the returned array never holds null for a missing element.
	for(int i=0;i<IntroIds.length;i++){
	    Introductions[i] = "";
	    Element e1=env.docEId.getElement(IntroIds[i]);
	    if(e1 != null)
		Introductions[i]=env.util.getValue(e1);
	}

	return Introductions;
    }
   
    public void setIntroduction(String str,Element Introductionlist){
	// Text from an editor started on an earlier introduction list is dropped.
	if(!Introductionlist.equals(env.Introductionlist))
	    return;

	if(str==null)
	    return;

	str=env.util.convertNumToChar(str);
	String Idrefs=Introductionlist.getAttribute("Introduction");
	String[] ids=env.util.getIDREFS(Idrefs);
	// convertNumToChar is applied first, then the id for the current language is chosen. With no
	// id list at all, a fresh set of language entries is created instead of updating one.
	String Id=null;
	if(ids!=null)
	    Id=ids[env.getLanguageNumber()];

	if(Id==null){
	    createIntroduction(str);
	}
	else{
	    env.docEId.setNodeValue(Id,str);
	}
	env.docChange=true;

    }

    /**
     * Creates one text element per language with a new id based on "intro.txt". Only the slot
     * equal to the langNo field gets iText; the others stay empty. langNo is 0 until instance or
     * dataTables has run. The joined results are stored in the Introduction attribute of the first
     * Introduction element.
     */
    void createIntroduction(String iText){
	String IteText = "";
	for(int i=0;i<env.langs.numberOfLanguages;i++){
	    String str = "";
	    if(i == langNo)
		str = iText;
	    IteText += env.util.createTextElement(str, env.docEId.getNewId("intro.txt"), env.doc)+" ";
	}
	((Element)(env.doc.getElementsByTagName("Introduction").item(0))).setAttribute("Introduction",(IteText.trim()));
    }

    /** 
	DataTables
    */
    public int dataTables(JFrame frm,String[] relations,String[] shortNames,String[] longNames,String[] longNameIds,String[] targetObjects, String[] explanations){
	// Returns 1 without changing anything when the data tables dialog is already visible, when it
	// is closed other than by OK, or when validation is abandoned. It returns 0 after writing
	// edits, removals and stamps to the document.
	langNo=env.getLanguageNumber();
	if(env.dg0!=null)
	    if(env.dg0.isVisible())
		return 1;


	redraw=false;
	int nofRelations=relations.length;
	Date date;
	long[] changed=new long[nofRelations];
	boolean[] TFCheck=new boolean[targetObjects.length];
 
	// Rows for which util.match reports true get a read-only target field, and their target value
	// is never written back.
	for(int i=0;i<targetObjects.length;i++){
	    if(env.util.match(targetObjects[i],targetObjects,i))
		TFCheck[i]=true;
	    else
		TFCheck[i]=false;
	}
	
	GridBagConstraints gbc=new GridBagConstraints();
	gbc.insets=new Insets(1,1,1,1);

	JPanel panel = new JPanel(); 
	panel.setLayout(new GridBagLayout()); 
	gbc.fill=GridBagConstraints.BOTH;

	JCheckBox[] boxs=new JCheckBox[nofRelations];
	longText=new JTextField[nofRelations];
	shortText=new JTextField[nofRelations];
	targetText=new JTextField[nofRelations];
	dateButton=new JButton[nofRelations];
	int currentInt=0;

	//** Dot Labels
	gbc.gridx=0; gbc.gridy=0;
	JLabel currentLabel=new JLabel();
	panel.add(currentLabel,gbc);
	// Column 0 puts a dot beside the current relation. currentInt records its row so the view can
	// scroll to it; it stays 0 if none matches.
	for(int i=0;i<nofRelations;i++){
	    JLabel cLabel=new JLabel();
	    if(relations[i].equals(env.currentRelationId)){
		cLabel = new JLabel(new ImageIcon(env.images.dot));
		currentInt=i;
	    }
	    gbc.gridy=i+1;
	    panel.add(cLabel,gbc);
	}
	    
	//** Remove 
	gbc.gridx=1; gbc.gridy=0;
	JLabel removeLabel=new JLabel(env.dict.getDisp("Remove"));
	removeLabel.setForeground(Color.red);
	panel.add(removeLabel,gbc);
	
	// Each checkbox marks its relation for removal when OK is pressed.
	for(int i=0;i<nofRelations;i++){
	    gbc.gridy=i+1;
	    boxs[i]=new JCheckBox(relations[i]);
	    panel.add(boxs[i],gbc);
	}

	//** LastStamp
	gbc.gridx=2; gbc.gridy=0;
	JLabel stampLabel= new JLabel(env.dict.getDisp("LastStamp"));  //gridx=2
	panel.add(stampLabel,gbc);
	DateActionListener LSListener=new DateActionListener(relations,changed);
	// Date buttons start disabled and show the relation's last stamp. Once Unlock enables them, a
	// click records the current time as that row's new stamp.
	for(int i=0;i<nofRelations;i++){
	    gbc.gridy=i+1;
	    Element elem = env.docEId.getElement(relations[i]);
	    dateButton[i]=new JButton(env.util.getLastStamp(elem));  //gridx=2
	    dateButton[i].addActionListener(LSListener);
	    dateButton[i].setActionCommand(String.valueOf(i));
	    dateButton[i].setEnabled(false);
	    panel.add(dateButton[i],gbc);
	}
 

	//** ShortName
	gbc.gridx=3; gbc.gridy=0;
	JLabel shortLabel= new JLabel(env.dict.getDisp("ShortName"));  //gridx=3
	panel.add(shortLabel,gbc);
	// Short names are read-only until Unlock, because they are the relations' identifying labels
	// and are checked for blanks and duplicates.
	for(int i=0;i<nofRelations;i++){
	    gbc.gridy=i+1;
	    shortText[i]=new JTextField(shortNames[i]);
	    shortText[i].setEditable(false);
	    panel.add(shortText[i],gbc);
	}
	    
	//** LongName
	gbc.gridx=4; gbc.gridy=0; gbc.weightx=0.6;
	JLabel longLabel= new JLabel(env.dict.getDisp("LongName"));
	panel.add(longLabel,gbc);
	for(int i=0;i<nofRelations;i++){
	    gbc.gridy=i+1;
	    longText[i]=new JTextField(longNames[i]);
	    panel.add(longText[i],gbc);
	}
	
	//** Target Object
	gbc.gridx=5; gbc.gridy=0; gbc.weightx=0.6;
	JLabel targLabel= new JLabel(env.dict.getDisp("Target Object"));
	panel.add(targLabel,gbc);
	String[] targetObjectValues=new String[nofRelations];
	// targetObjectValues keeps the original text so only rows whose target actually changed are
	// written and stamped.
	for(int i=0;i<nofRelations;i++){
	    gbc.gridy=i+1;
	    Element telem=env.docEId.getElement(targetObjects[i]);
	    targetObjectValues[i]=env.util.getValue(telem);
	    targetText[i]=new JTextField(targetObjectValues[i]);
	    if(TFCheck[i])
		targetText[i].setEditable(false);
	    panel.add(targetText[i],gbc);
	}

	//** Explanation

	gbc.gridx=6; gbc.gridy=0;
	gbc.weightx=1.0;
	JLabel explanationLabel= new JLabel(env.dict.getDisp("Explanation"));
	panel.add(explanationLabel,gbc);
	String[] explanationStrings=getExplanations(explanations);
	ExplanationMouseAdapter expAdapter=new ExplanationMouseAdapter(explanationStrings,longNames);
	eButton = new JButton[nofRelations];
	
	for(int rel=0;rel<nofRelations;rel++){
	    gbc.gridy=rel+1;
	    // Tags are stripped with a non-greedy match before shortening, so "<b>Sales</b> data"
	    // becomes "Sales data", which is then cut to maxLabelLength.
	    eButton[rel]=new JButton(env.util.elipsis(explanationStrings[rel].replaceAll("\\<.*?\\>",""),env.maxLabelLength));
	    eButton[rel].addMouseListener(expAdapter);
	    eButton[rel].setActionCommand(String.valueOf(rel));
	    panel.add(eButton[rel],gbc);
	}

	int h=(int)(env.effectiveFontSize*2.0);

	JScrollPane dg0SPane=new JScrollPane(panel);
	JScrollBar bar1=dg0SPane.getHorizontalScrollBar();
	bar1.setBlockIncrement(20);
	bar1.setUnitIncrement(20);
 	// Rows are taken to be about two font sizes high. With font size 12 and the current relation
 	// in row 3, the view starts at y = (3+1)*24 = 96.
 	dg0SPane.getViewport().setViewPosition(new Point(0,(currentInt+1)*h)); 

 	env.dg0=new MyJDialog(env.frame,env);

	JPanel outerPanel=((MyJDialog)env.dg0).getHeaderPanel();
	JPanel innerPanel=new JPanel();
	innerPanel.setBackground(env.bgcolor);
	JLabel innerLabel=new JLabel(env.dict.get("Data Tables"));
	innerPanel.add(innerLabel);
	outerPanel.add(innerPanel,BorderLayout.CENTER);
	JPanel meshPanel=new JPanel();
	meshPanel.setBackground(env.bgcolor);
	meshPanel.add(new JLabel(env.images.ScaledIcon(env.images.dataTables,1.8f)));
	outerPanel.add(meshPanel,BorderLayout.WEST); 
	JPanel CommandButtonPanel=new JPanel();
	JButton unlockButton=new JButton(env.dict.getDisp("Unlock"));
	// Unlock enables short-name editing and the stamp buttons for every row.
	unlockButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    for(int i=0;i<shortText.length;i++){
			shortText[i].setEditable(true);
			dateButton[i].setEnabled(true);
		    }
		}
	    });
	
	JButton ok=new JButton("OK");
	tblEflag=1;
	// tblEflag is set to 0 only here, so the code after the modal call can tell OK apart from the
	// close box.
	ok.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    if(isAliveHtmlTexts()){
			JOptionPane.showMessageDialog(env.frame, env.dict.get("Close Editor First"), "",JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    tblEflag=0;
		    env.dg0.setVisible(false);
		}
	    });
	JPanel panel1=((MyJDialog)env.dg0).getContentPanel();
	panel1.add(outerPanel,BorderLayout.NORTH);
	panel1.add(dg0SPane,BorderLayout.CENTER);
	CommandButtonPanel.add(unlockButton);
	CommandButtonPanel.add(ok);
	panel1.add(CommandButtonPanel,BorderLayout.SOUTH);
	env.dg0.add(panel1);

	// The width follows the same formula as the introduction dialog, less 5. The height is 200
	// scaled by env.expand.
	int dgw=env.frame.getWidth()-env.topPanel.metaEdMenuBar.getX()-env.topPanel.danddEdMenu.getX()-5;
	int dgh=(int)(env.expand*200);
	env.dg0.setPreferredSize(new Dimension(dgw,dgh));
	env.dg0.pack();				
        env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	env.dg0.setLocation(env.frame.getX()+env.topPanel.metaEdMenuBar.getX()+env.topPanel.danddEdMenu.getX(),env.frame.getY()+env.topPanel.getHeight()+5);
	// The dialog is application-modal, so setVisible(true) blocks until OK or the close box hides
	// it. Hiding it again afterwards has no further effect.
	env.dg0.setVisible(true); 
	env.dg0.setVisible(false); 

	// A cancelled dialog also stops any explanation editors that are still running.
	if(tblEflag != 0){
	    destroyHtmlTexts();
	    return 1;
	}

	int k=0;
	for(int i=0;i<boxs.length;i++){
	    if(boxs[i].isSelected())
		k++;
	}
	// Removing every table is refused, so at least one relation always remains.
	if(k==boxs.length){
	    JOptionPane.showMessageDialog(frm, env.dict.get("At least a table should remain"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE); 
	    return 1;
	}

	// Each failed check reshows the same dialog with a red message in its header. Only another OK
	// continues the loop; closing returns 1 with no changes saved.
	while(env.util.isBlank(shortText)){
	    innerLabel.setText(env.dict.get("No blank ShortName allowed!"));
	    innerLabel.setForeground(Color.red);
	    tblEflag=1;
	    env.dg0.setVisible(true);
	    if(env.dg0!=null)
		env.dg0.setVisible(false);
	    if(tblEflag != 0)
		return 1;
	}
	
	// Uniqueness is checked on trimmed text, so "A " and "A" count as the same name.
	while(!isUniqueShortNames(shortText)){
	    innerLabel.setText(env.dict.get("ShortNames are not unique"));
	    innerLabel.setForeground(Color.red); 
	    tblEflag=1;
	    env.dg0.setVisible(true); 
	    if(env.dg0!=null)
		env.dg0.setVisible(false);
	    if(tblEflag != 0)
		return 1;
	}
	
	// One timestamp is shared by all rows changed in this pass.
	date=new Date();
	String[] shortNameArray=new String[nofRelations];
	for(int i=0;i<nofRelations;i++){
	    String temp=shortText[i].getText();
	    temp=temp.trim();
	    if(temp.equals(""))
		temp="Relation";
	    shortNameArray[i]=temp;
	    if(!shortNames[i].equals(shortNameArray[i]))
		changed[i] = date.getTime();
	}
	// A short name that is empty after trimming is saved as "Relation". The current relation's
	// in-memory object is updated as well as the document attribute.
	for(int i=0;i<nofRelations;i++){
	    if(relations[i].equals(env.currentRelationId)){
		env.getRelation().setShortName(shortNameArray[i]);
	    }
	    env.docEId.getElement(relations[i]).setAttribute("ShortName",shortNameArray[i]); 
	}
	
	// A changed long name or target is written to its text element. When the row is the current
	// relation, its plot title or target is refreshed and the plot panel is rebuilt.
	for(int i=0;i<nofRelations;i++){
	    if(!longNames[i].equals(longText[i].getText())){  // LongNames
		changed[i] = date.getTime();
		env.util.setValue(env.docEId.getElement(longNameIds[i]), longText[i].getText(), env.doc);
		if(relations[i].equals(env.currentRelationId)){
		    env.getRelation().setTitle();
		    env.getTextilePlot().setTitleRegion();
		    env.getPlotRegion().setReuseImg(true);
		    env.setTextilePlotPanel();
		}
	    }

	    if(!TFCheck[i]){
		if(!targetObjectValues[i].equals(targetText[i].getText())){
		    changed[i] = date.getTime();
		    env.util.setValue(env.docEId.getElement(targetObjects[i]),targetText[i].getText(),env.doc);
		    if(relations[i].equals(env.currentRelationId)){
			env.getRelation().setTarget();
			env.getPlotRegion().setReuseImg(true);
			env.setTextilePlotPanel();
		    }
		}
	    }
	    
	    // A removed relation is detached from the first Data element and dropped from the id
	    // index. Removing the current relation sets relationChange and starts
	    // updateRelationTaskStart.
	    if(boxs[i].isSelected()) {
		Element elem = env.docEId.getElement(relations[i]);
		env.doc.getElementsByTagName("Data").item(0).removeChild(elem);
		env.docEId.remove(relations[i]);		
		if(relations[i].equals(env.currentRelationId)){
		    env.relationChange=true;
		    env.updateRelationTaskStart();
		}
	    }
	}
		
	// Stamps are written only after the relation list is updated, and only for rows that are kept
	// and have a nonzero entry in changed, whether from an edit or from a date button.
	env.updateRelations();
	for(int i=0;i<nofRelations;i++){
	    if(changed[i] != 0 && !boxs[i].isSelected()){
		env.util.Stamp(env.docEId.getElement(relations[i]), false, changed[i]);
	    }
	}
	env.docChange=true;
	env.dataTables.set();
	return 0;
    }   

    /**
     * Trims every field before delegating to util.isUnique.
     */
    boolean isUniqueShortNames(JTextField[] shortText){
	String[] ns=new String[shortText.length];
	for(int i=0;i<shortText.length;i++){
	    ns[i]=shortText[i].getText().trim();
	}
	return env.util.isUnique(ns);
    }

    /**
     * The action command is the row index. The listener fills the changed array that dataTables
     * owns, and dataTables reads it after OK to stamp those rows.
     */
    class DateActionListener implements ActionListener{
	String[] relations;
	long[]  change;

	DateActionListener(String[] str,long[] log){
	    relations=str;
	    change=log;
	}
	public void actionPerformed(ActionEvent e){
	    int k = Integer.parseInt(e.getActionCommand());
	    Date date=new Date();
	    change[k]= date.getTime();
	    dateButton[k].setText(((env.util).getDfmat()).format(date).trim());
	}
    }

    /**
     * Clearing env.dg1 after hiding it lets ExplanationDialog's visibility check pass on the next
     * call.
     */
    class JDialogWindowListener1 extends WindowAdapter {
	public void windowClosing(WindowEvent e){
	    env.dg1.setVisible(false);
	    env.dg1=null;
	}
    }

    /**
     * Maps a click on a row's explanation button to that row's index through its action command.
     */
    class ExplanationMouseAdapter extends MouseAdapter{
	String[] explanations;
	String[] LongNames;
	String[] Eid;
	ExplanationMouseAdapter(String[] e, String[] lnames){
	    explanations=e;
	    LongNames=lnames;
	}
   	ExplanationMouseAdapter(String[] e, String[] lnames, String[] eid){
	    explanations=e;
	    LongNames=lnames;
	    Eid=eid;
	}
	
 	public void mouseClicked(MouseEvent e) {
 	    JButton rel=(JButton)e.getSource();
 	    int ind = Integer.parseInt(rel.getActionCommand());
 	    showAndEditExp(e,ind);
  	}   
    }
   
    /** 
	_ExplanationButton
    */
    void showAndEditExp(MouseEvent e) {
	showAndEditExp(e,-1);
    }
    
    /**
     * With relationNo below 0 the current relation is used, and a left click opens it read-only. A
     * row index always opens an editable view of that row's relation.
     */
    void showAndEditExp(MouseEvent e, int relationNo) {
	final String helpFile="DataTable_Explanation.htm";
	String text0;
	String edit=null;
	Rectangle Rect1;
	String relationId=null;
	boolean editable=true;
	env.helpFile = helpFile;

	// The non-short-circuit & evaluates both sides, which is harmless here because neither side
	// has side effects.
	if(SwingUtilities.isLeftMouseButton(e) & relationNo<0){
	    editable=false;
	    
	}

	if(relationNo<0){
	    relationId=env.rel.getId();
	}
	else {
	    relationId=env.relations[relationNo];
	}
	String eid=getExplanationId(relationId, env.getLanguageNumber());
	text0=getExplanation(eid);

	// The read-only view opens at the click point, 35 font sizes wide. It is 30 font sizes high,
	// or 10 when the explanation is empty.
	if(!editable){
	    int h=env.effectiveFontSize*30;
	    if(text0.equals(""))
		h=env.effectiveFontSize*10;
	    int w=env.effectiveFontSize*35;

	    Point point=e.getLocationOnScreen();
	    Rect1=new Rectangle((int)(point.getX()),(int)(point.getY()),w,h);
	}
	else{
 	    // The editable view spans the frame from the DandD menu rightwards, just below the top
 	    // panel.
 	    int width= env.frame.getWidth()-env.topPanel.metaEdMenuBar.getX()-env.topPanel.danddEdMenu.getX()-5;
 	    int height= env.effectiveFontSize*30;
 	    int  x = env.frame.getX()+env.topPanel.metaEdMenuBar.getX()+env.topPanel.danddEdMenu.getX();
 	    int  y = env.frame.getY()+env.topPanel.getHeight()+10;
 	    Rect1 = new Rectangle(x, y, width,height);
	}

	Relation rel=env.getRelation();
	String str0=rel.getTitle();
	// The read-only header replaces the title with records x (ids+aux+main vectors), for example
	// "100 x (2+3+5)", followed by the last stamp if there is one.
	if(!editable){
	    int nofMvec=rel.getNumberOfMainVectors();
	    int nofRec=rel.getNumberOfRecords();
	    int nofAux=rel.getAuxListSize();
	    str0=nofRec+" x ("+rel.getIDListSize()+"+"+nofAux+"+"+nofMvec+")";
	    String tDate=env.util.getLastStamp(rel.getCurrentRelation());
	    String str1="";
	    if(tDate!=null) str1 = env.dict.getDisp("last modified at")+" "+tDate;
	    str0 = str0+" "+str1;
	}
	
	MyJDialog dataExpDialog=new MyJDialog(env.dg0,env);
	
	final String fRef=relationId;
	// With no row given, the index is found by searching env.relations for the id, which yields -1
	// if it is absent.
	final int relNo=relationNo>=0 ? relationNo : java.util.Arrays.asList(env.relations).indexOf(relationId);

	JPanel outerPanel;
	// The HTML Editor button is offered only in the editable view and not on macOS; it closes this
	// dialog and opens the outside editor for the same relation.
	if(env.isMac()|!editable){
	    outerPanel=dataExpDialog.getHeaderPanel();	
	}
	else{
	    JPanel outPanel=new JPanel();
	    outPanel.setBackground(env.bgcolor);
	    
	    //HTML Editor
	    MyButton editButton=new MyButton(env.images.ScaledIcon(env.images.editor,1.6f));
	    
	    editButton.setBorder(new BevelBorder(BevelBorder.RAISED));
	    editButton.setToolTipText(env.dict.get("HTML Editor"));
	    editButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			dataExpDialog.setVisible(false);
			editByOutsideEditor(fRef,relNo);
		    }
		});
	    outPanel.add(editButton);

	    outerPanel=dataExpDialog.getHeaderPanel(outPanel);
	}
	JPanel graphPanel=new JPanel();
	graphPanel.setBackground(env.bgcolor);
	graphPanel.add(new JLabel(str0));
	outerPanel.add(graphPanel,BorderLayout.CENTER);
	JPanel markPanel=new JPanel();
	markPanel.setBackground(env.bgcolor);
	markPanel.add(new JLabel(env.images.ScaledIcon(env.images.dataTable,1.4f)));
	outerPanel.add(markPanel,BorderLayout.WEST);
	// showAndEdit returns the new text, or null when nothing is to be saved.
	edit=(new HtmlText(env,dataExpDialog)).showAndEdit(outerPanel, text0, editable, "Rewrite Introduction ?", Rect1);

	// The row's button label is updated only when the dialog was opened from a table row.
	if(edit!=null){ 
	    setExplanation(env.doc,eid,edit,relationId);
	    if(eButton!=null && relationNo>=0)
		eButton[relationNo].setText(Utility.elipsis(edit,env.maxLabelLength));
	}	
    }

    /**
     * Looks up the current language's explanation and long name for the relation before starting
     * the outside editor.
     */
    void editByOutsideEditor(String relationId, int relNo){
	String eid=getExplanationId(relationId, env.getLanguageNumber());
	String text0=getExplanation(eid);
	String lid=Utility.getIDREFS(env.docEId.getElement(relationId).getAttribute("LongName"))[env.getLanguageNumber()];
	String longTitle = env.util.trim(env.docEId.getNodeValue(lid));
	ExplanationDialog(text0,longTitle,relNo,eid);
    }

    
    /**
       Data explanation
       _Explanation
    */
    public void ExplanationDialog(String textString, String longTitle, int relNo, String eid) {
	// Nothing starts on macOS, while the explanation dialog dg1 is visible, or while an earlier
	// editor thread is alive.
	if(env.isMac()) return;
	int isTable=0;
	String text1;
	int flag;

	if(env.dg1!=null)
	    if(env.dg1.isVisible())
		return;

	text1 = env.util.AccomodateBackWithXML(textString);

	flag=1;

	if(expEd != null){
	    if(expEd.isAlive())
		return;
	}

	// The thread runs the outside editor, so this method returns at once.
	expEd = new RelationExplanationEditor(text1,eid,relNo);
	expEd.start();
	expEd=null;
    }

    
    /**
     * Edits one relation's explanation on its own thread and writes the result back to the
     * document. index must be a valid position in env.relations.
     */
    class RelationExplanationEditor extends Thread{
	String editString;
	String Eid;
	int index;
	RelationExplanationEditor(String str,String eid, int relNo){ 
	    editString=str;
	    Eid=eid;
	    index=relNo;
	    // htmlTexts is sized from env.relations at first use, one slot per relation.
	    if(htmlTexts==null){
		htmlTexts=new HtmlText[env.relations.length];
	    }
	}
	
	/**
	 * A second editor for the same relation is not started while the first is alive. A null result
	 * leaves the explanation unchanged.
	 */
	public void run(){
	    if(isAliveHtmlText(index))
		return;

	    htmlTexts[index]=new HtmlText(env);
	    String text2 = htmlTexts[index].htmlEditor(editString,"Explanation");

 	    if(text2==null) 
		return;
 	    else {
		if(eButton!=null)
		    eButton[index].setText(Utility.elipsis(text2,env.maxLabelLength));
 		setExplanation(env.doc,Eid,text2,env.relations[index]);
		env.docChange=true;
 	    }
	}
    }


  /**
   * Converts numeric references with convertNumToChar and does nothing if the text is unchanged.
   * Otherwise it stores relName as the explanation id under the current relation, updates row nt's
   * label, stamps the current relation with the current time and hides dg1.
   */
  void setExplanation(String text, String currentString, int nt, String relName){
      String nText=env.util.convertNumToChar(text);
      if(!currentString.equals(nText)){
	  if(eButton!=null)
	      eButton[nt].setText(Utility.elipsis(nText,env.maxLabelLength));

	  // relName is passed as the explanation id and env.currentRelationId as the owning relation.
	  setExplanation(env.doc,relName,nText,env.currentRelationId);
	  Element re = env.getCurrentRelationElement();
	  long tm=(new Date()).getTime();
	  env.util.Stamp(re,false,tm);
	  env.docChange=true;

	  if(env.dg1!=null)
	      env.dg1.setVisible(false);
      }	  	  
  }

    /**
     * Returns null when the relation's Explanation list has no entry for that language number.
     */
    String getExplanationId(String relationId, int langno){
	String[] IDRefs= Utility.getIDREFS(env.docEId.getElement(relationId).getAttribute("Explanation"));
	if(langno>=IDRefs.length)
	    return null;

	else {
	    return IDRefs[langno];
	}
    }

    /**
     * Returns "" for a null id or an element with no child; otherwise it converts the first
     * child's value with AccomodateBackWithXML.
     */
    public String getExplanation(String Eid){
	String expStr = "";
	if(Eid!=null){
	    NodeList nl0=env.docEId.getElement(Eid).getChildNodes();
	    if(nl0!=null && nl0.item(0) != null)
		expStr = env.util.AccomodateBackWithXML(nl0.item(0).getNodeValue());
	}
	return expStr;
    }

    /**
     * Same lookup as getExplanation, once per id, keeping the input order; null ids give "".
     */
    public String[] getExplanations(String[] Eid){
	NodeList nl0;
	String[] expStr = new String[Eid.length];
	for(int i=0;i<Eid.length;i++){
	    expStr[i] = "";
	    if(Eid[i]!=null){
		nl0=env.docEId.getElement(Eid[i]).getChildNodes();
		if(nl0!=null && nl0.item(0) != null)
		    expStr[i] = env.util.AccomodateBackWithXML(nl0.item(0).getNodeValue());
		}
	}
	return expStr;
    }

    /**
     * With a null id, one Text element per language is created under the first Appendix element,
     * each with a fresh id based on the relation id. Only the current language's element gets the
     * string. The ids are then joined with spaces into the relation's Explanation attribute; two
     * languages give a value such as "idA idB".
     */
    public void setExplanation(Document doc,String Eid,String str, String relationId){
	Element elem;
	if(Eid==null){
	    String idrefs = "";
	    for(int i=0;i<env.langs.numberOfLanguages;i++){
		String Id=env.docEId.getNewId(relationId+".txt");
		elem =doc.createElement("Text");
		elem.setAttribute("Id",Id);
		env.docEId.setNewIdElement(Id,elem);
		if(i == env.langs.getLanguageNumber()){
		    Text t = doc.createTextNode(str);
		    elem.appendChild(t);  
		}
		((Element)(doc.getElementsByTagName("Appendix").item(0))).appendChild(elem);
		idrefs += Id+" ";
	    }
	    env.docEId.getElement(relationId).setAttribute("Explanation",idrefs.trim());
	}
	else {
	    // An existing element keeps its first child node, with that node's value replaced.
	    elem = env.docEId.getElement(Eid); 
	    setValue(elem,str,doc);
	}
    }
    
    /**
     * Ignores a null element. It replaces the value of the first child node if there is one, and
     * otherwise appends a new text node.
     */
    public void setValue(Element elem, String str, Document doc){
	if(elem==null) return;
	Node nd0=elem.getChildNodes().item(0);
	if(nd0!=null){
	    nd0.setNodeValue(str);
	}
	else{
	    Text t = doc.createTextNode(str);
	    elem.appendChild(t);
	}
	
    }

}
