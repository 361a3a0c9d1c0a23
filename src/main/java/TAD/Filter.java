/*
 * Builds the modal Swing dialogs that derive new relations from the current relation in the XML
 * document, and applies the user's choices to that document. One dialog moves vectors between the
 * Columns, Aux and IDvec roles. Another splits the main vectors into named projection tables. A
 * third drops records with missing values, and a fourth selects records by their mark levels. Each
 * dialog is stored in env.dg0 and shown application-modal, so the code after setVisible(true) runs
 * only once the dialog is hidden. The OK button clears dvflag or flag, which separates OK from a
 * window close. Results are written as cloned relation elements or new Index text nodes, followed
 * by env.updateRelationTaskStart().
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the shared dialog state. The constructor reads frame and menu geometry, so the frame and
 * top panel must already be laid out when an instance is created.
 */
public class Filter {

    TRAD env;
    Utility util;
    int langNo;
    TextilePlotOptions txpOptions;

    /**
     * dvflag is set to 1 before the VariableFilter and divide dialogs are shown, and their OK
     * buttons set it to 0. flag plays the same role for MissingFilter.
     */
    int rcflag=1;
    int dvflag=1;
    int flag=1;

    /**
     * Italic font used for the level check boxes built in makeLevelSelection.
     */
    Font fontTypeI;
    /**
     * Upper bounds for the level dialogs built in makeLevelsDialogs. Beyond these bounds the
     * scroll pane is shrunk rather than letting the dialog grow.
     */
    int maximumHeight;
    int maximumWidth;

    /**
     * Screen position used by every dialog here, plus the preferred width of their scroll panes.
     */
    int locationY;
    int locationX;
    int width;

    /**
     * Created once in the constructor, so it keeps the env.rel and env.doc that were current at
     * construction time.
     */
    RecordFilterByMarkValues recordFilterByMarkValues;
    
    Filter(TRAD env_, Utility util_) {
        env=env_;
        txpOptions=env.getTextilePlotOptions();
        util=util_;
        
        if(env.debug>1) System.out.println("\tFilter");

        int fontsize = env.effectiveFontSize;
        String layerfont=env.getWarpLayerFontName();
        fontTypeI = new Font(layerfont,Font.ITALIC,fontsize);
        // Both limits scale with env.expand; with expand 1.5 the level dialogs are capped at 375
        // pixels high and 225 wide.
        maximumHeight=(int)(250*env.expand);
        maximumWidth= (int)(150*env.expand);
        recordFilterByMarkValues = new RecordFilterByMarkValues(env.doc, env.rel, env.docEId);
        // Places dialogs horizontally under the filter menu: the frame x plus the x offsets of
        // filterTableMenu and the filterMenu inside it. Vertically they sit 6 pixels below the top
        // panel.
        locationX=env.frame.getX()+env.topPanel.filterTableMenu.getX()+env.topPanel.filterMenu.getX();
        locationY=env.frame.getY()+env.topPanel.getHeight()+6;
        // Width runs from that left edge to the frame's right edge, less a 15 pixel margin.
        width=env.frame.getWidth()-(env.topPanel.filterTableMenu.getX()+env.topPanel.filterMenu.getX())-15;
    }

    
    /**
     * Lets the user regroup the current relation's vectors in warp order, then appends a clone
     * carrying the new Columns, IDvec and Aux lists to env.Data. The method returns without
     * changes when there is no relation, no plot, or the dialog is cancelled.
     */
    public void variateSelection(){
        // Guards: no relation, an empty relation id, or an id with no element in the document ends
        // the call before any dialog opens.
        if(env.rel==null) return;
        String relId=env.rel.getRelationId();
        if(relId.equals("")) return;
        Element Erel=env.docEId.getElement(relId);
        if(Erel==null) return;

        // make sure that the main vectors are ordered according to the order of warps
        TextilePlot plot=env.getTextilePlot();
        // The warp order comes from the plot's visual analogue, so a relation that is not plotted
        // cannot be reordered here.
        if(plot == null  || plot.getVisualAnalogue() == null) return;
        String [] MainVIds=env.rel.getMainVectorIds();
        boolean [] MainVect=env.rel.getMainVectorIsIDs();
        // order[i] is the original index of the vector shown at visual position i. With ids
        // {a,b,c} and order {2,0,1}, newMainVIds becomes {c,a,b}. The loop bound MainVIds.length
        // and the array size order.length must agree.
        int [] order=plot.getVisualAnalogue().getOrderOfWarps();
        String [] newMainVIds=new String[order.length];
        boolean [] newMainVect=new boolean[order.length];
        for(int i=0;i<MainVIds.length;i++){
            newMainVIds[i]=MainVIds[order[i]];
            newMainVect[i]=MainVect[order[i]];
        }
        

        // Returns null on close without OK, when no vector changed role, or when no main vector
        // would remain.
        DataVectorIds dvIds=VariableFilter(newMainVIds, newMainVect, env.dict.get("Variate Selection"), env);
        if(dvIds==null) return;

        String Efreq=env.rel.getFrequencyId();
        // The frequency vector is not offered in the dialog, so its id is appended to the chosen
        // Columns to keep it in the new relation.
        if(Efreq!=null) dvIds.Columns+=" "+Efreq; // Include frequency

        String newShortName=util.getNewRelationShortName(env.rel, "v");
        String  newLongNameAttr=util.getNewRelationLongNameAttr(env.rel, env.dict.get("VariateSelected"));
      
        // A null long name attribute ends the call before anything is cloned, so the document is
        // left untouched.
        if(newLongNameAttr==null) return;
        Element Erelc=util.cloneRelation(Erel, newShortName, newLongNameAttr);
        // The clone is renamed first, then handed to dvIds.set together with the chosen Columns,
        // IDvec and Aux strings.
        dvIds.set(Erelc);
        // Add the new relation element to the Data node of the XML document
        (env.Data).appendChild(Erelc);

        // Stamp runs after the clone is in the document. relationChange plus
        // updateRelationTaskStart then make the application pick up the new relation.
        util.Stamp(Erelc);
        env.relationChange=true;
        env.updateRelationTaskStart();
    }
    /**
     * Moves the warps at the given visual positions out of Columns and into Aux in a cloned
     * relation. columns holds visual positions; order maps each one back to its index in the
     * Columns attribute.
     */
    public void visualVariateSelection(int [] columns){
        String oldColumns=env.rel.getAttribute("Columns");
        String oldAux=env.rel.getAttribute("Aux");
        String [] oldColsIds=util.getIDREFS(oldColumns);
        int [] order=env.getVisualAnalogue().getOrderOfWarps();
        String[] aux=new String[columns.length];
        // m always equals i here, so aux is filled in the order the positions arrive.
        int m=0; // visual column position
        for(int i=0;i<columns.length;i++){
            // target column position in column variables...
            aux[m]=oldColsIds[order[columns[i]]];
            // found so clear since it is not anymore a 
            // column variable:
            oldColsIds[order[columns[i]]]="";
            // Example: Columns "a b c", order {2,0,1}, columns {0} gives order[0]=2. So c goes to
            // aux, its slot is blanked, and newColumns becomes "a b".
            m++;
        }
        // If oldAux is empty the result starts with a space, which the trim at the setAttribute
        // call removes.
        String newAux=oldAux + " " + util.paste(aux);
        String newColumns=oldColsIds[0];
        // Blanked entries are skipped. The first entry is copied unconditionally, so if it was
        // moved newColumns starts with a space that trim later strips.
        for(int i=1;i< oldColsIds.length;i++) if(!oldColsIds[i].equals("")) newColumns+=" "+oldColsIds[i] ;
        
        Element Erel   = env.docEId.getElement(env.rel.getRelationId());
        String newShortName=util.getNewRelationShortName(env.rel, "v");
        String  newLongNameAttr=util.getNewRelationLongNameAttr(env.rel, env.dict.get("VariateSelected"));
      
        // A null long name attribute ends the call before anything is cloned or appended.
        if(newLongNameAttr==null) return;
        Element Erelc=util.cloneRelation(Erel, newShortName, newLongNameAttr);
        // The clone keeps all other attributes of the source relation; only Columns and Aux are
        // overwritten.
        Erelc.setAttribute("Columns", newColumns.trim());
        Erelc.setAttribute("Aux", newAux.trim());

        (env.Data).appendChild(Erelc);

        util.Stamp(Erelc);
        env.relationChange=true;
        env.updateRelationTaskStart();
    }


    /**
     * Shows one grid column per vector, ordered ID vectors, then aux vectors, then the given
     * Columns. Row 0 holds a check box, rows 1 to 3 the short name, long name and type, and row 4
     * a levels button. After OK, each check box state decides the vector's new role. The method
     * replaces this.env and util with the caller's env.
     */
    public DataVectorIds VariableFilter(String [] Columns, boolean [] ncolIsIDref, String WhyCalled, TRAD env){
        this.env=env;
        util=new Utility(env);

        Relation rel=env.getRelation();
        DataVectorIds dvIds=new DataVectorIds();
        String [] aux=rel.getAuxIds();
        String [] ID=rel.getIDIds();

        String newColumns="";
        String newIDvec="";
        String newAux="";

        // This local flag shadows the field of the same name; it records whether any vector would
        // change role.
        int flag=0; // set when the selection changed

        langNo=env.getLanguageNumber();

        // Only one env.dg0 dialog may be open; a visible one makes this call return null without
        // showing anything.
        if(env.dg0!=null && env.dg0.isVisible()) 
            return null; 

        // Index ranges: [0, ID.length) are IDs, then aux, then columns. With 1 ID, 2 aux and 3
        // columns, index 0 is the ID, 1 and 2 are aux and 3 to 5 are columns; dvType records 1, 2
        // or 3 accordingly.
        int variateTotal=ID.length+aux.length+Columns.length;
        int [] dvType=new int[variateTotal];

        JCheckBox [] ckbox = new JCheckBox[variateTotal];  
        CheckBoxListener cbl = new CheckBoxListener(ckbox, env);  

        JPanel variatesPanel = new JPanel();
        variatesPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets=new Insets(2,20,0,0);
        gc.anchor=GridBagConstraints.WEST;

        JLabel jlt=new JLabel(" ");
        JLabel jll=new JLabel(env.images.ScaledIcon(env.images.longName, 1.5f));
        jll.setToolTipText(env.dict.get("LongName"));
        JLabel jls=new JLabel(env.images.ScaledIcon(env.images.shortName, 1.5f));
        jls.setToolTipText(env.dict.get("ShortName"));
        JLabel jlty=new JLabel(env.images.ScaledIcon(env.images.type, 1.5f));
        jlty.setToolTipText(env.dict.get("DataType"));
        JLabel jllev=new JLabel(env.images.ScaledIcon(env.images.mark,1.5f));
        jllev.setToolTipText(env.dict.get("Levels"));
        // Grid column 0 is a header of icons with tooltips, one per row. Vectors therefore start
        // at gridx 1.
        gc.gridx = 0;
        gc.gridy = 0;
        variatesPanel.add(jlt,gc);
        gc.gridy = 1;
        variatesPanel.add(jls,gc);
        gc.gridy = 2;
        variatesPanel.add(jll,gc);
        gc.gridy = 3;
        variatesPanel.add(jlty,gc);
        gc.gridy = 4;
        variatesPanel.add(jllev,gc);


        int [] Nlevs=new int[ckbox.length];
        JLabel [] longNameLabel= new JLabel[ckbox.length];
        JLabel [] shortNameLabel= new JLabel[ckbox.length];
        JLabel [] dataTypeLabel= new JLabel[ckbox.length];
        JLabel [] emptyLabel=new JLabel[ckbox.length];
        final JButton [] nlevelsLabel= new JButton[ckbox.length];
 
        for (int i = 0; i < ckbox.length; i++) {
            gc.gridx = i+1;
            String vid="";
            if(i<ID.length){
                dvType[i]=1;
                vid=ID[i];
            } else if(i< (ID.length+aux.length)){ 
                dvType[i]=2;
                vid=aux[i-ID.length];
            } else{ 
                dvType[i]=3;
                vid=Columns[i-ID.length-aux.length];
            } 

            Element Evec = env.docEId.getElement(vid);
            // A level count of 0 or less means the vector gets no levels button in row 4.
            Nlevs[i]=util.Nlevels(Evec);

            // LongName
            String vln=env.docEId.getLongName(vid,langNo);
            longNameLabel[i] = new JLabel(util.trim(vln));
            // ShortName
            String shn=Evec.getAttributes().getNamedItem("ShortName").getNodeValue();
            shortNameLabel[i]=new JLabel(shn);
            // DataType
            String dty = Evec.getAttributes().getNamedItem("DataType").getNodeValue();

            // Ordered mark vectors are labelled with the "Ordered Mark" dictionary entry instead
            // of "Mark".
            if((dty.equals("Mark")) && util.isOrdered(Evec,env)) dty="Ordered Mark";
            dataTypeLabel[i] = new JLabel(env.dict.get(dty));

            // Nlevels
            if(Nlevs[i]>0){
                nlevelsLabel[i] = new JButton(String.valueOf(Nlevs[i]));
                nlevelsLabel[i].setFont(env.menuFont);
                nlevelsLabel[i].setActionCommand(vid);
                nlevelsLabel[i].addActionListener(new ActionListener() { 
                    public void actionPerformed(ActionEvent e) {
                        String vid=(String)e.getActionCommand();
                        DataVector chosenVec=env.rel.getDvById(vid);
                        String longname=chosenVec.getLongName();
                        env.editDataVectors.CodeDialog("",env.dg0,longname,chosenVec.getOrderOfLevels(langNo),chosenVec, chosenVec.getCode(langNo), false);
                    }
                } );
            }

            Node varmode=Evec.getAttributes().getNamedItem("VariateMode");
            String vmode="";
            // A missing VariateMode attribute is treated as an empty mode, which is coloured as a
            // main vector.
            if(varmode!=null ) vmode=varmode.getNodeValue();

            gc.gridy =0;
            // The check box text is the vector id, which is read back after OK. IDs and aux start
            // unchecked and columns start checked, so pressing OK without changes leaves flag at 0
            // and returns null.
            ckbox[i]= new JCheckBox(vid,true);
            ckbox[i].setFocusable(false);
            if(dvType[i]==1){
                ckbox[i].setSelected(false);
                ckbox[i].setForeground(txpOptions.getVariateColor(txpOptions.ID));
            } else if(dvType[i]==2){     
                ckbox[i].setSelected(false);
                ckbox[i].setForeground(txpOptions.getVariateColor(txpOptions.AUX));
            } else {
                ckbox[i].setSelected(true);
                if(vmode.equals("1")){
                    ckbox[i].setForeground(txpOptions.getVariateColor(txpOptions.RESPONSE));
                } else {
                    ckbox[i].setForeground(txpOptions.getVariateColor(txpOptions.MAIN));
                }
            }
            ckbox[i].addItemListener(cbl);
            variatesPanel.add(ckbox[i],gc);
            gc.gridy = 1;
            // ID vectors other than the relation's current ID index are greyed; clicking one of
            // them through IDLabelListener makes it the active ID.
            if(dvType[i]==1 & i != env.rel.getIDindex()) shortNameLabel[i].setForeground(Color.gray);
            variatesPanel.add(shortNameLabel[i],gc);
            gc.gridy = 2;
            if(dvType[i]==1 & i != env.rel.getIDindex()) longNameLabel[i].setForeground(Color.gray);
            variatesPanel.add(longNameLabel[i],gc);
            gc.gridy = 3;
            if(dvType[i]==1 & i != env.rel.getIDindex()) dataTypeLabel[i].setForeground(Color.gray);
            variatesPanel.add(dataTypeLabel[i],gc);
            gc.gridy = 4;

            if(Nlevs[i]>0){
                JPanel tmpPanel=new JPanel();
                tmpPanel.setLayout(new GridBagLayout());
                GridBagConstraints gb=new GridBagConstraints();
                gb.fill = GridBagConstraints.HORIZONTAL;
                gb.anchor=GridBagConstraints.CENTER;

                int fontsize=env.effectiveFontSize;
                // The levels button is 10 font sizes wide and 1.5 high; a font size of 12 gives
                // 120 by 18 pixels.
                nlevelsLabel[i].setPreferredSize(new Dimension(fontsize*10, (int)((int)fontsize*1.5)));

                tmpPanel.add(nlevelsLabel[i], gb);

                variatesPanel.add(tmpPanel,gc);
            }
            // Selecting ID key for the data frame
            if(i<ID.length){ 
                IDLabelListener idll=
                    new IDLabelListener(shortNameLabel,longNameLabel,dataTypeLabel,ID.length,i);  
                longNameLabel[i].addMouseListener(idll);
                shortNameLabel[i].addMouseListener(idll);
                dataTypeLabel[i].addMouseListener(idll);
            }
        }
        JScrollPane variatesScrollPane = new JScrollPane(variatesPanel); 
        variatesScrollPane.setPreferredSize(new Dimension(width,(int)(130*env.expand)));

        variatesScrollPane.getHorizontalScrollBar().setBlockIncrement(20);
        variatesScrollPane.getHorizontalScrollBar().setUnitIncrement(20);

        // A fresh dialog replaces env.dg0 each call. That is the reference the visibility guard at
        // the top of this method checks.
        env.dg0=new MyJDialog(env.frame,env);

        JPanel topPanel=((MyJDialog)env.dg0).getHeaderPanel();
        JPanel imgpn=new JPanel();
        imgpn.setBackground(env.bgcolor);
        imgpn.add(new JLabel(env.images.ScaledIcon(env.images.warp, 1.2f)));
        topPanel.add(imgpn, BorderLayout.WEST );

        JPanel pn= new JPanel();
            JLabel jl=new JLabel(WhyCalled);
            pn.setLayout(new BorderLayout());
            pn.add(jl, BorderLayout.CENTER);
        topPanel.add(jl,BorderLayout.CENTER);

        JPanel vTpanel=((MyJDialog)env.dg0).getContentPanel(2);
        vTpanel.add(topPanel, BorderLayout.NORTH);

        vTpanel.add(variatesScrollPane, BorderLayout.CENTER);

        JPanel tmpPanel=new JPanel();
            // OK clears dvflag before hiding. Closing the window hides the dialog without touching
            // dvflag, which stays at the 1 set just below.
            JButton jb2=new JButton("OK");
        jb2.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                dvflag=0;
                env.dg0.setVisible(false);
            }
        } );
            tmpPanel.add(jb2);
            dvflag=1;
        vTpanel.add(tmpPanel, BorderLayout.SOUTH);

        env.dg0.add(vTpanel);

        env.dg0.pack();
        env.dg0.setLocation(locationX, locationY);
        env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Because the dialog is application-modal, this call blocks until OK or the window close
        // hides it.
        env.dg0.setVisible(true);
        
        // if dvflag ==1 return null (dialog closed without OK)
        if(dvflag==1) return null;
        
        // otherwise
        for (int i=0;i<ckbox.length; i++) {
            boolean variateSelected=ckbox[i].isSelected();
            String vid=ckbox[i].getText();
            if(dvType[i]==1){
                if(variateSelected){
                    flag=1;
                    newAux+=" "+vid;
                } else {
                    newIDvec+=" "+vid;
                }
            } else if(dvType[i]==2){
                if(variateSelected){
                    flag=1;
                    newColumns+=" "+vid;
                } else {
                    newAux+=" "+vid;
                }
            } else {
                if(variateSelected) {
                    newColumns+=" "+vid;
                } else {
                    flag=1;
                    // if vid occurs in ncolIsIDref 
                    // then the destination is the IDvec
                    // otherwise the destination is the Aux
                    // since originally it was a column
                    if(ncolIsIDref[i-ID.length-aux.length]) newIDvec+=" "+vid;
                    else newAux+=" "+vid;
                }
            }
        }
        // Nothing moved, so there is nothing to build and null tells the caller to stop.
        if(flag==0) return null;
        dvIds.Columns=newColumns.trim();
        dvIds.IDvec=newIDvec.trim();
        dvIds.Aux=newAux.trim();

        // A relation needs at least one main vector. An empty Columns list shows an error and
        // yields null even though roles changed.
        if(newColumns.equals("")){
            JOptionPane.showMessageDialog(env.frame, env.dict.get("No main datavectors"),
                    env.dict.get("Error"), JOptionPane.ERROR_MESSAGE); 
            return null;
        }
        return dvIds;
    }

    /**
     * Mouse handler on the ID labels of VariableFilter. numID bounds the labels it recolours and
     * index is the ID this listener was attached for.
     */
    public class IDLabelListener implements MouseListener {
        JLabel [] shortnameLabels;
        JLabel [] longnameLabels;
        JLabel [] datatypeLabels;
        int index;
        int numID;

        IDLabelListener(JLabel [] shlab, JLabel [] lnlab, JLabel [] dtlab, int numID,  int index){
            shortnameLabels=shlab;
            longnameLabels=lnlab;
            datatypeLabels=dtlab;
            this.index=index;
            this.numID=numID;
        }
        public void mouseEntered(MouseEvent me){}
        public void mouseExited(MouseEvent me){}
        public void mousePressed(MouseEvent me){}
        public void mouseReleased(MouseEvent me){}
        /**
         * Blackens this ID's labels and greys the other IDs. It then sets the relation's ID index
         * immediately, before the dialog's OK, on the relation current at click time.
         */
        public void mouseClicked(MouseEvent me){
            for(int i=0;i<numID;i++){
                if(i==index){
                    longnameLabels[i].setForeground(Color.black);
                    shortnameLabels[i].setForeground(Color.black);
                    datatypeLabels[i].setForeground(Color.black);
                } else {
                    longnameLabels[i].setForeground(Color.gray);
                    shortnameLabels[i].setForeground(Color.gray);
                    datatypeLabels[i].setForeground(Color.gray);
                }
            }
            Relation currRelation=(Relation)env.getRelation();
            currRelation.setID(index);
        } 
    }

    /**
     * Splits the main vectors of rel into several new relations chosen in the divide dialog. Each
     * new relation is a clone of the current relation element whose Columns attribute holds one
     * group of vectors, appended under Erel.
     */
    public void Projections(Relation rel, TextilePlot txplot, Element Erel){
        if(rel==null ) return;
        String relId=rel.getRelationId();
        if(relId.equals("")) return;
        Element Eold=env.docEId.getElement(relId);
        if(Eold==null) return;
        langNo=env.getLanguageNumber();

        String [] mainVId=rel.getMainVectorIds();
        // make sure that the main vectors are ordered according to the order of warps
        int [] order=(txplot.getVisualAnalogue()).getOrderOfWarps();

        String [] newMainVId=new String[mainVId.length];
        Color [] colors=new Color[mainVId.length];
        for(int i=0;i<mainVId.length;i++) {
            newMainVId[i]=mainVId[order[i]];
            // Response vectors, with VariateMode "1", are shown in black and all others in blue.
            colors[i]=Color.blue;
            Node varmode=env.docEId.getElement(newMainVId[i]).getAttributes().getNamedItem("VariateMode");
            if(varmode!=null ){
                String vmode=varmode.getNodeValue();
                if(vmode.equals("1")) colors[i]=Color.black;
            }
        }
        // Variances come from the parallel coordinate of the current plot mode and are permuted
        // with the same order as the ids.
        double [] variance = rel.getParallelCoordinate(txpOptions.plotMode).getVariances();
        double [] newvariance=new double[variance.length];
        for(int i=0;i<variance.length;i++) newvariance[i]=variance[order[i]];

        // get the longname of each variate and check if
        // it is a pathname at the same time. In that case
        // a new name element is created from the pathname and included in the document
        String [] ln=new String[newMainVId.length];
        String [] pathnames=new String[newMainVId.length];
        for(int i=0;i<newMainVId.length;i++){
            ln[i]=env.docEId.getLongName(newMainVId[i],env.getLanguageNumber());
            // A long name containing '/' is split at its second slash. For "/grp/x",
            // indexOf('/',1) is 4, giving pathname "grp" and remaining name "/x". With no second
            // slash the pathname is empty.
            if(ln[i].indexOf('/')!=-1){
                int loc=ln[i].indexOf('/',1);
                if(loc !=-1 ) {
                    pathnames[i]=ln[i].substring(1,loc);
                    ln[i]=ln[i].substring(loc);
                } else {
                    pathnames[i]="";
                }
                // A reference vector is created, given a new Name element holding the remaining
                // text, and its LongName is rewritten to that element. The reference id then
                // replaces the original id so the projection uses the shortened name.
                Element refDv=util.createRefDv(newMainVId[i],env.doc,env);
                String mainVrefId=refDv.getAttribute("Id");

                // create Name element with the rest of the pathname 
                String newId=env.docEId.getNewId(mainVrefId+".ln" );
                String idstring;
                idstring=util.createNameElement(ln[i],newId,env.doc);

                // replace id to longname for the new refDV
                String ln_tmp=refDv.getAttribute("LongName");
                refDv.setAttribute("LongName",util.replaceId(ln_tmp,idstring,langNo));

                // new variates idName
                newMainVId[i]=mainVrefId;
            } else {
                pathnames[i]="";
            }
        }

        // put the newVariatesIds to Map and return the newVariatesIds
        String label=env.dict.get("Projection")+" "+ rel.getTitle();
        // pathnames pre-fill the text fields, so vectors sharing a path prefix default into the
        // same new table.
        Map<String,String> keyNewVariates = divide(newMainVId, colors, label, pathnames, newvariance, env);
        if(keyNewVariates==null) return;
        Set<String> relKeys=keyNewVariates.keySet();
        // cnt numbers the new relations p1, p2 and so on in the map's iteration order.
        int cnt=1;
        for(String key: relKeys) {
            String newDvIDstring=util.getNewRelationShortName(rel, "p", cnt);
            String  newLongNameAttr=util.getNewRelationLongNameAttr(rel, "p"+ cnt, key);
            // A null long name attribute returns at once; relations appended in earlier iterations
            // stay in Erel.
            if(newLongNameAttr==null) return;
            Element Enew=util.cloneRelation(Eold, newDvIDstring, newLongNameAttr);
            // Enew attribute "Columns" should have the vIds
            String vIds=keyNewVariates.get(key);
            Enew.setAttribute("Columns",vIds.trim());
            util.Stamp(Enew);
            // New relations go under the Erel argument, not env.Data.
            Erel.appendChild(Enew);
            cnt++;
        }
        env.relationChange=true;
        env.updateRelationTaskStart();
    } 

    /**
     * Shows one row per vector with a text field for comma separated table names, its long name in
     * the given colour, its short name, its type and its share of the total variance. After OK it
     * returns a map from each table name to its space separated vector ids, or null.
     */
    public Map<String,String> divide(String [] vId, Color [] color, String title, String [] init, double [] var, TRAD env){
        
        this.env=env;
        util=new Utility(env);

        langNo=env.getLanguageNumber();
        // Refuses to open while another env.dg0 dialog is visible.
        if(env.dg0!=null && env.dg0.isVisible() ) return null; 

        double total=util.sum(var);

        int Nvars=vId.length;
        JTextField [] jtx=new JTextField[Nvars];
        String [] shortname=new String[Nvars];

        // The listener gets the whole field array so ctrl and shift clicks can copy text between
        // rows.
        TextFieldListener jtxL = new TextFieldListener(jtx);  

        JPanel divPanel = new JPanel();
        divPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets=new Insets(2,20,0,0);
        gc.anchor=GridBagConstraints.WEST;
        
        JLabel jl=new JLabel(env.dict.get("(comma separated) new data table names"));
        JLabel jl_l=new JLabel(env.dict.get(""));
        JLabel jl_s=new JLabel(env.dict.get(""));
        JLabel jl_d=new JLabel(env.dict.get(""));
        JLabel jl_var=new JLabel(env.dict.get("rel. variance"));


        gc.gridx = 0;
        gc.gridy = 0;
        divPanel.add(jl,gc);
        gc.gridx = 1;
        divPanel.add(jl_l,gc);
        gc.gridx = 2;
        divPanel.add(jl_s,gc);
        gc.gridx = 3;
        divPanel.add(jl_d,gc);
        gc.gridx = 4;
        divPanel.add(jl_var,gc);

        for (int i = 0; i < Nvars; i++) {
            gc.gridy = i+1;
            String vid=vId[i];

            Element Evec = env.docEId.getElement(vid);

            // LongName
            String vln=env.docEId.getLongName(vid,langNo);
            JLabel longNameLabel = new JLabel(util.trim(vln));
            longNameLabel.setForeground(color[i]);
            // ShortName
            shortname[i]=Evec.getAttributes().getNamedItem("ShortName").getNodeValue();
            JLabel shortNameLabel=new JLabel(shortname[i]);
            // DataType
            String dty = Evec.getAttributes().getNamedItem("DataType").getNodeValue();

            JLabel dataTypeLabel = new JLabel(env.dict.get(dty));
            // relative variance
            JLabel reliTypeLabel = new JLabel(String.format("%.4f",(var[i]/total)));

            jtx[i]=new JTextField(15);

            // set listener
            jtx[i].addMouseListener(jtxL);
            // The row index is stored as the action command; TextFieldListener recovers it from
            // the field's string form.
            jtx[i].setActionCommand(String.valueOf(i));

            // init may be null, leaving all fields empty; otherwise it must have one entry per
            // vector.
            if(init!=null) jtx[i].setText(init[i]);

            gc.gridx=0;
            divPanel.add(jtx[i],gc);
            gc.gridx=1;
            divPanel.add(longNameLabel,gc);
            gc.gridx=2;
            divPanel.add(shortNameLabel,gc);
            gc.gridx=3;
            divPanel.add(dataTypeLabel,gc);
            gc.gridx=4;
            divPanel.add(reliTypeLabel,gc);
        }

        JScrollPane divScrollPane = new JScrollPane(divPanel); 
        divScrollPane.setPreferredSize(new Dimension(width, (int)(150*env.expand)));

        divScrollPane.getHorizontalScrollBar().setBlockIncrement(20);
        divScrollPane.getHorizontalScrollBar().setUnitIncrement(20);


        env.dg0=new MyJDialog(env.frame,env);

        JPanel topPanel=((MyJDialog)env.dg0).getHeaderPanel();
        JPanel imgpn=new JPanel();
        imgpn.setBackground(env.bgcolor);
        imgpn.add(new JLabel(env.images.ScaledIcon(env.images.projection, 1.2f)));
        topPanel.add(imgpn, BorderLayout.WEST );

        JPanel tmpPanel=new JPanel();
            JLabel jl_title=new JLabel(title);
            tmpPanel.setLayout(new BorderLayout());
            tmpPanel.add(jl_title ,BorderLayout.CENTER);
        topPanel.add(jl_title,BorderLayout.CENTER);

        JPanel vTpanel=((MyJDialog)env.dg0).getContentPanel(2);
        vTpanel.add(topPanel,BorderLayout.NORTH);
            
        vTpanel.add(divScrollPane, BorderLayout.CENTER);

            tmpPanel=new JPanel();
            JButton jb2=new JButton("OK");
            jb2.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) {
                    dvflag=0;
                    env.dg0.setVisible(false);
                }
            } );
            tmpPanel.add(jb2);
            // dvflag is 1 while the dialog is open and only the OK listener clears it.
            dvflag=1;
        vTpanel.add(tmpPanel, BorderLayout.SOUTH);

        env.dg0.add(vTpanel);

        env.dg0.pack();
        env.dg0.setLocation(locationX, locationY);
        env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Blocks until the modal dialog is hidden; the extra setVisible(false) after it is
        // harmless when the dialog is already hidden.
        env.dg0.setVisible(true);
        env.dg0.setVisible(false);

        if(dvflag==1) return null;

        // Fields holding the same name merge their vectors in row order. Re-putting a key moves it
        // to the end of the LinkedHashMap. Rows a:"A", b:"B", c:"A" give {B:"b", A:"a c"}, so B
        // becomes p1.
        Map<String ,String > keyDvId=new LinkedHashMap<>();
        for (int i=0;i<Nvars; i++) {
            String str=jtx[i].getText();
            String dvId=vId[i];
            // An empty field means the vector joins no new table.
            if(str.equals("")) continue;
            String [] keys=str.split(",");
            for(int l=0;l<keys.length;l++){
                String key=keys[l].trim();
                if(!keyDvId.containsKey(key)) keyDvId.put(key,dvId);
                else{
                    String oldval=keyDvId.remove(key);
                    keyDvId.put(key,oldval+" "+dvId);
                }
            }
        }
        // No names entered at all yields null, which Projections treats as cancel.
        if(keyDvId.size()==0) return null;
        // names of the new relations mapped to their variates
        return keyDvId;
    }
    /**
     * Mouse handler for the divide text fields. Clicks are remembered so that a following ctrl or
     * shift click can copy the remembered field's text.
     */
    class TextFieldListener implements MouseListener {
        /**
         * Row index of the previously clicked field, -1 until the first click, which disables
         * copying.
         */
        int pos=-1; // position

        JTextField [] jtx;
        TextFieldListener(JTextField [] jt){
            jtx=jt;
        }
        public void mouseClicked(MouseEvent me){
            JTextField jte=(JTextField)me.getSource();
            
            // ugly way to get the command from the event:
            // the toString of a JTextField contains
            // the action command
            int i=-1;
            // The field's toString lists its parameters separated by commas, including "command="
            // followed by the action command set in divide. If that token is missing, i stays -1.
            StringTokenizer s=new StringTokenizer(jte.toString(),",");
            while(s.hasMoreTokens()){
                String command=s.nextToken();
                if(command.startsWith("command=")){
                    i=Integer.parseInt(command.substring("command=".length()));
                    break;
                }
            }
            // Ctrl-click copies the previously clicked field's text into this one.
            if(me.isControlDown() && pos!=-1) {
                jte.setText(jtx[pos].getText());
            }
            // Shift-click fills every row between the previous and current click with the previous
            // text. With pos 1 and i 4, rows 2 to 4 are set; with pos 4 and i 1, rows 1 to 3 are
            // set.
            if(me.isShiftDown() && pos!=-1) {
                String curr_str=jtx[pos].getText();
                if(pos<i){
                    for(int k=pos;k<i;k++) jtx[k+1].setText(curr_str);
                } else{
                    for(int k=i;k<pos;k++) jtx[k].setText(curr_str);
                }
            }
            // Every click, modified or not, becomes the new source for the next copy.
            pos=i;
        }
        public void mousePressed(MouseEvent me){}
        public void mouseReleased(MouseEvent me){}
        public void mouseEntered(MouseEvent me){}
        public void mouseExited(MouseEvent me){}
    }

    
    /**
     * Lets the user pick main vectors with missing values, then keeps only records that are
     * present in all picked vectors. It returns 1 when nothing is shown or the dialog is closed,
     * and 0 after OK, filtered or not.
     */
    int MissingFilter(Relation rel){
        if(rel==null) return 1;
        if(env.dg0!=null && env.dg0.isVisible()) return 1; 
        String title= env.dict.get("Records by Missings");
        DataVector [] dvs= rel.getMainVectors();
        if(dvs==null ) return 1;
        int count=0;
        // Only vectors with at least one missing value get a check box, so all per-box arrays are
        // sized by count.
        for(int i=0;i<dvs.length;i++) if(dvs[i].getNumberOfMissing()!=0 ) count++;

        JCheckBox [] ckbox = new JCheckBox[count];

        String [] colId=new String[count];
        String [] shortname=new String[count];
        String [] longname=new String[count];
        boolean [][] isNa=new boolean[count][];

        for (int i=0,counter=0;i<dvs.length;i++){
            if(dvs[i].getNumberOfMissing()==0 ) continue;
            colId[counter]=dvs[i].getId();
            shortname[counter]=dvs[i].getShortName();
            longname[counter]=dvs[i].getLongName();
            isNa[counter]=dvs[i].getIsNA();
            counter++;
        }
        boolean hasMissing=false;
        for (int i=0;i<dvs.length; i++){
            if(dvs[i].getNumberOfMissing()!=0 ) hasMissing=true;
        }
        // With no missing values anywhere the method returns 1 before any dialog is built.
        if(hasMissing==false)return 1;

        CheckBoxListener cbl = new CheckBoxListener(ckbox, env);  

        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets=new Insets(2,20,0,0);
        gc.anchor=GridBagConstraints.WEST;

        gc.gridx = 0;
        gc.gridy = 0;
        tablePanel.add(new JLabel(" "),gc);

        gc.gridy=1;
        JLabel jll=new JLabel(env.images.ScaledIcon(env.images.longName, 1.5f));
        jll.setToolTipText(env.dict.get("LongName"));
        tablePanel.add(jll,gc);

        gc.gridy=2;
        JLabel jls=new JLabel(env.images.ScaledIcon(env.images.shortName, 1.5f));
        jls.setToolTipText(env.dict.get("ShortName"));
        tablePanel.add(jls,gc);

        for (int i = 0; i < ckbox.length; i++) {
            gc.gridx = i+1;
            // Boxes start unchecked, so OK without a choice reaches the flag2 check and returns 0
            // with no change.
            ckbox[i]= new JCheckBox(colId[i],false);
            ckbox[i].addItemListener(cbl);
            gc.gridy =0;
            tablePanel.add(ckbox[i],gc);
            JLabel sname=new JLabel(shortname[i]);
            if(!ckbox[i].isEnabled()) sname.setForeground(Color.gray);
            gc.gridy =1;
            tablePanel.add(sname,gc);

            JLabel lname=new JLabel(longname[i]);
            if(!ckbox[i].isEnabled()) lname.setForeground(Color.gray);
            gc.gridy =2;
            tablePanel.add(lname,gc);
        }
        JScrollPane tableScrollPane= new JScrollPane(tablePanel); 
        tableScrollPane.setPreferredSize(new Dimension(width, (int)(150*env.expand)));

        tableScrollPane.getHorizontalScrollBar().setBlockIncrement(20);
        tableScrollPane.getHorizontalScrollBar().setUnitIncrement(20);

        JButton jb2=new JButton("OK");
        // OK hides the dialog and clears flag. A window close leaves the 1 set before showing,
        // which is then returned.
        jb2.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                env.dg0.setVisible(false);
                flag=0;
            }
        });

        JPanel tmpPanel=new JPanel();
        tmpPanel.add(jb2);

        env.dg0=new MyJDialog(env.frame,env);

        JPanel topPanel=((MyJDialog)env.dg0).getHeaderPanel();
        JPanel imgpn=new JPanel();
        imgpn.setBackground(env.bgcolor);
        imgpn.add(new JLabel(env.images.ScaledIcon(env.images.na, 1.2f)));
        topPanel.add(imgpn, BorderLayout.WEST );

        JPanel pn= new JPanel();
        JLabel jl=new JLabel(title);
            pn.setLayout(new BorderLayout());
            pn.add(jl, BorderLayout.CENTER);
        topPanel.add(jl,BorderLayout.CENTER);

        JPanel vTpanel=((MyJDialog)env.dg0).getContentPanel(2);


        vTpanel.add(topPanel,BorderLayout.NORTH);
        vTpanel.add(tableScrollPane,BorderLayout.CENTER);
        vTpanel.add(tmpPanel,BorderLayout.SOUTH);

        env.dg0.add(vTpanel);
        env.dg0.pack();
        env.dg0.setLocation(locationX, locationY);
        env.dg0.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        env.dg0.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // flag must be set right before the modal show, since an earlier dialog run may have left
        // it at 0.
        flag=1;
        env.dg0.setVisible(true);
        // the dialog was closed without pushing the OK button
        if(flag!=0) return flag;

        // removed is a keep mask: true means the record stays. Each checked vector ANDs in its
        // non-missing flags. With 4 records and a checked vector missing at record 2, the mask is
        // {T,T,F,T}.
        boolean [] removed =new boolean[rel.getNumberOfRecords()];
        for(int i=0;i<removed.length;i++) removed[i]=true;
        boolean flag2=false;
        for(int i=0;i<colId.length;i++){
            // if the key - dataVector value is selected get indexes to remove
            if(ckbox[i].isSelected()){
                for(int j=0;j<removed.length;j++) removed[j]=(removed[j] & (!isNa[i][j]) );
                flag2=true;
            }
        } 
        // No vector checked means nothing to filter; the dialog still counts as accepted.
        if(flag2==false) return 0;

        // The mask is applied through VisualRecordFilter with option "m".
        VisualRecordFilter(removed, "m");
        return 0;
    }
        
    /**
     * Filters with option "r"; see the two-argument overload.
     */
    public int VisualRecordFilter(boolean [] SelR){
        return VisualRecordFilter(SelR,"r");
    }

    /**
     * Builds a new record index from the selection mask and passes it to util.SelectWith, which
     * produces the filtered relation. Returns 1 when fewer than two records would remain or
     * SelectWith yields null, and 0 otherwise.
     */
    public int VisualRecordFilter(boolean [] SelR, String option){
        // add index node for the selected records
        // SelR are set true for those records to be selected
        // otherwise set to false

        Relation rel=env.getRelation();
        int Nrec=rel.getNumberOfRecordsBeforeFilter();

        int trueCount=0;
        for(int i=0;i<SelR.length;i++) {
            if(SelR[i]) trueCount++;
        }
        // Fewer than two kept records is refused with a message and nothing is written.
        if(trueCount<2){
            JOptionPane.showMessageDialog(env.frame, 
                    env.dict.get("Multiple records should remain (VisualRecordFilter)"),
                    "Error", JOptionPane.ERROR_MESSAGE); 
            return 1;
        }

        String [] withIds=util.getIDREFS(rel.getAttribute("With"));
        String [] select =util.getIDREFS(rel.getAttribute("Select"));
        String [] ridString=rel.getIDString();
        Set<String> indexSet=new HashSet<String>();

        String indexOfAtId=null;
        // With and Select are parallel lists; the Select entry paired with "@" is the index
        // already applied, and a later "@" overrides an earlier one.
        for(int i=0;i<withIds.length;i++){
            if(withIds[i].equals("@")) indexOfAtId=select[i];
        }
        if(indexOfAtId!=null){
            Element indexE=env.docEId.getElement(indexOfAtId);
            indexSet= util.IndexSet(indexE);
        } else {
            // Without an existing index every record is in, as 1-based strings; Nrec 3 gives
            // {"1","2","3"}.
            for(int i=0;i<Nrec;i++) indexSet.add(String.valueOf(i+1));
        }

        // selSet is the same set object as indexSet, so removals change both.
        Set<String> selSet=indexSet;
        for(int i=0;i<SelR.length;i++){
            // ridString[i] is the record identifier of row i, matching the strings in the index
            // set.
            if(!SelR[i]) selSet.remove(ridString[i]);
        } 
        StringBuilder sb = new StringBuilder();
        // HashSet iteration order is unspecified, so the index text is not necessarily sorted.
        for(String s :selSet) sb.append(" ").append(s);

        String newIndex=sb.toString().trim();

        // The space separated record list is stored as a new Index text node under a fresh id.
        String indexId=util.addTextNode(env.doc, "Index",newIndex, env.docEId.getNewId("index"));

        HashMap<String,String> keyIndex=new HashMap<String, String>();
        keyIndex.put("@",indexId);

        // "@" is mapped to the new index id so SelectWith applies it alongside the existing
        // With/Select pairs.
        Element Enew=util.SelectWith(keyIndex, withIds, select, option);
        if(Enew==null) return 1;
        keyIndex.clear();
        env.docChange=true;
        env.updateRelationTaskStart();
        return 0;
    }
        
    /**
     * Record filter by mark levels, built on outer-class state (env, util, langNo, location
     * fields). showMenu fills the parallel arrays below, makeLevelsDialogs turns each entry into a
     * check box dialog, and showMenu then reads the boxes back.
     */
    class RecordFilterByMarkValues{
        Document doc;
        Relation rel;
        Id Id;
        String ID;

        String [] with;
        String [] select;

        /**
         * Set when the relation's With list contains "@"; AtIndexId is the paired Select index id.
         */
        boolean At=false;
        String AtIndexId="";

        /**
         * numColumnAux counts main plus aux vectors. auxStart is the position in the kept list
         * where aux vectors begin, or numColumnAux if none is kept.
         */
        int auxStart;
        int numColumnAux;
        String[] Ids;
        String [] shortnames;

        /**
         * Parallel arrays, one entry per filterable item. Entry 0 is the ID or "@" when present,
         * and the kept mark vectors follow.
         */
        String [] Withst;
        String [] Withln;
        String [] WithId;
        String [] names;
        Color [] colors;
        boolean [] skip;
        boolean longName;


        JCheckBox [][] Ckbox;

        MyJDialog [] levelsDialogs;

        /**
         * Stores the document, relation and id lookup; rel stays fixed for this object's life.
         */
        RecordFilterByMarkValues(Document doc_, Relation rel_, Id Id_){
            doc=doc_;
            rel=rel_;
            Id=Id_;
            if(env.debug>1) System.out.println("\tRecordFilterByMarkValues");
        }

        /**
         * Collects the mark vectors and the ID, shows one level list per entry, and on OK turns
         * each entry's checked levels into an Index node. It then asks util.SelectWith for the
         * filtered relation.
         */
        public void showMenu(){
            if(env.debug>2) System.out.println("\t\tshowMenu()");
            // Refuses while another env.dg0 dialog is visible, and does nothing without a
            // relation.
            if(env.dg0!=null && env.dg0.isVisible()) return;

            if(rel==null) return;

            util=new Utility(env);
            langNo=env.getLanguageNumber();
            longName=env.getTextilePlotOptions().longname;


            with=util.getIDREFS(rel.getAttribute("With"));
            select=util.getIDREFS(rel.getAttribute("Select"));

            // check is At exists already
            for(int i=0;i<with.length;i++){
                if(with[i].equals("@")){
                    At=true;
                    AtIndexId=select[i];
                    break;
                }
            }

            // label collects the names of entries left out for having too many levels; a non-empty
            // label triggers a confirmation.
            String label="";
            ID=rel.getAttribute("IDvec");
            String [] tmpids=util.getIDREFS(ID);
            // No ID vector gives an empty ID. An ID with more codes than env.maxNumLabelsToShow is
            // named in label and dropped. Otherwise the ID at the relation's ID index is used.
            if(tmpids.length==0){
                ID="";
            } else if(rel.getIDCode().length > env.maxNumLabelsToShow){
                if(longName) label+=rel.getLongNameById(tmpids[env.rel.getIDindex()], langNo)+" ";
                else label+=rel.getShortNameById(tmpids[env.rel.getIDindex()])+" ";
                ID="";
            } else {
                // the identity key is taken at the relation's ID index
                ID=tmpids[env.rel.getIDindex()];
            }

            // find mark columns that are not very high dimensional
            String [] short_name=rel.getShortNames();
            String [] longnames=rel.getLongNames();
            String [] dvIds=rel.getMainVectorIds();
            int [] dtype=rel.getDataTypes();

            int Nmain=short_name.length;
            String [] Aux=rel.getAuxIds();

            numColumnAux=Nmain+Aux.length;
            Ids=new String[numColumnAux];
            shortnames=new String[numColumnAux];
            String [] ldn=new String[numColumnAux];
            int [] dty=new int[numColumnAux];

            // copy the main variate data
            for(int i=0;i<Nmain;i++){
                shortnames[i]=short_name[i];
                ldn[i]=longnames[i];
                dty[i]=dtype[i];
                Ids[i]=dvIds[i];
            }
            // copy the aux data
            for(int i=Nmain;i<numColumnAux;i++){
                Ids[i]=Aux[i-Nmain];
                shortnames[i]=rel.getShortNameById(Aux[i-Nmain]);
                ldn[i]=rel.getLongNameById(Aux[i-Nmain], langNo);
                dty[i]=DataVector.DataType2int(env.docEId.getElement(Aux[i-Nmain]).getAttribute("DataType")); 
            }
            // Mark Nominal data can be main vectors or Aux
            // Make sure that all the main vectos are coming first
            // position 0.... and further 
            // Ordered Marks is regarded as marks.
            int k=0;
            int [] position=new int[numColumnAux];
            auxStart=numColumnAux;
            for(int i=0;i<numColumnAux;i++){
                // Only vectors whose data type code is 4, 5 or 6 are filter candidates.
                if(dty[i]!=4 && dty[i]!=5 && dty[i]!=6 ) continue;
                DataVector dv;
                if(i<Nmain) dv=rel.getMainVector(i);
                else dv=rel.getAuxVector(i-Nmain);
                // skip it since shows too many levels
                if(dv.getCode(0).length>env.maxNumLabelsToShow){
                    if(longName) label+=ldn[i]+" ";
                    else label+=shortnames[i]+" ";
                    continue;
                }
                // Marks the first kept aux vector. With 2 kept main vectors, auxStart becomes 2.
                if(i>=Nmain & auxStart==numColumnAux) auxStart=k;
                position[k++]=i;
            }
            if(!label.equals("")){
                Point loc=new Point(locationX, locationY);
                int x=ConfirmDialog.show(env, env.frame,  env.images.mark,
                    env.dict.get("Skip variate with too many labels")+" ", label, loc, null, env.bgcolor, 1);
                // Any answer other than 0 from the confirmation ends the call without changes.
                if(x!=0) return;
            }

            // Neither a usable ID nor any kept mark vector leaves nothing to filter on.
            if( k==0 & ID.equals("")){
                JOptionPane.showMessageDialog(env.frame, env.dict.get("no Mark value DV"),"", JOptionPane.INFORMATION_MESSAGE); 
                return;
            }

            // With an ID or an "@" index, slot 0 holds it and kept vector k goes to slot k+1;
            // otherwise kept vectors start at slot 0.
            if(!ID.equals("")){
                Element Eid=Id.getElement(ID);
                Withst=new String[k+1];
                Withln=new String[k+1];
                Withst[0]=Eid.getAttribute("ShortName");
                String [] pZ=util.getIDREFS(Eid.getAttribute("LongName"));
                // The ID's LongName is a list of name element ids, one per language, indexed by
                // langNo.
                Withln[0]=util.getValue(env.docEId.getElement(pZ[langNo]));
                for(int i=0;i<k;i++) {
                    Withst[i+1]=shortnames[position[i]];
                    Withln[i+1]=ldn[position[i]];
                }
            } else if(At){
                Withst=new String[k+1];
                Withln=new String[k+1];
                Withst[0]="@";
                Withln[0]=env.dict.get("by sequence number");
                for(int i=0;i<k;i++) {
                    Withst[i+1]=shortnames[position[i]];
                    Withln[i+1]=ldn[position[i]];
                }
            } else {
                    Withst=new String[k];
                    Withln=new String[k];
                    for(int i=0;i<k;i++) {
                        Withst[i]=shortnames[position[i]];
                        Withln[i]=ldn[position[i]];
                    }
            }

            if(Withst.length==0 ){
                JOptionPane.showMessageDialog(env.frame, env.dict.get("No Mark data vector to filter records"),"", JOptionPane.INFORMATION_MESSAGE); 
                return;
            }

            WithId=new String[Withst.length];
            names=new String[Withst.length];
            colors=new Color[Withst.length];
            skip=new boolean[Withst.length];
            Ckbox=new JCheckBox[Withst.length][];
            levelsDialogs=new MyJDialog[Withst.length];


            // Must follow the sizing of WithId, names, colors, skip, Ckbox and levelsDialogs,
            // since it fills all of them.
            makeLevelsDialogs();

            // Initialize env.dg0 through myMenuDialog class initialization.
            MyMenuDialog myMenuDialog=new MyMenuDialog(env.frame, env, env.dict.get("Records by Levels"), env.menuFont, new ImageIcon(env.images.weft));
            // The menu dialog becomes env.dg0, so the visibility guards see it as the open dialog.
            env.dg0=myMenuDialog.getDialog();

            myMenuDialog.setLocation(env.frame.getX()+env.topPanel.filterTableMenu.getX(), locationY);
            myMenuDialog.set(names,colors,levelsDialogs,skip);

            // Go returns 1 for cancel; the level dialogs are disposed either way.
            int flag=myMenuDialog.Go();

            for(int i=0;i<levelsDialogs.length;i++){
                if(levelsDialogs[i]==null) continue;
                levelsDialogs[i].dispose();
            }

            if(flag==1){
                env.dg0.setVisible(false);
                return;
            }

            // create index element
            HashMap<String, String> keyvalue=new HashMap<String, String>();

            ArrayList<String> vIds=new ArrayList<String>();
            ArrayList<String> vlabels=new ArrayList<String>();
            // For each entry except "@", the checked levels are listed as 1-based positions;
            // checks on levels 1 and 3 of 5 give "1 3".
            for(int i=0;i<Withst.length;i++){
                if(WithId[i].equals("@")) continue;
                StringBuilder sb = new StringBuilder();
                int selected=0;
                int checkedPos=-1;
                for(int j=0;j<Ckbox[i].length;j++){
                    if(Ckbox[i][j].isSelected()) {
                        checkedPos=j;
                        sb.append(" ").append(String.valueOf(j+1));
                        selected++;
                    }
                }

                // When exactly one level is checked, its vector and a "long name:level" label are
                // passed on for the new relation's description.
                if(selected==1) {
                    // only a single selected level is added
                    // to the data label
                    vIds.add(WithId[i]);
                    vlabels.add(Withln[i]+":"+Ckbox[i][checkedPos].getText());
                }

                String newIndexNode=sb.toString().trim();
                // No level checked aborts with a message; Index nodes already added for earlier
                // entries stay in the document.
                if(newIndexNode.equals("")){
                    JOptionPane.showMessageDialog(env.frame, env.dict.get("Empty Selection:")+Withst[i],"", JOptionPane.INFORMATION_MESSAGE); 
                    return;
                }

                String indexId=null;
                // All levels checked means no restriction, so a null index id is mapped and no
                // Index node is written.
                if(selected!=Ckbox[i].length) indexId=util.addTextNode(doc, "Index",newIndexNode, Id.getNewId("index")); 
                keyvalue.put(WithId[i].trim(),indexId);
            }

            String [] vIds_arr=vIds.toArray(new String[0]);
            String [] vlabels_arr=vlabels.toArray(new String[0]);

            // SelectWith combines the new key-to-index map with the existing With/Select pairs; a
            // null result ends the call before stamping.
            Element Enew=util.SelectWith(keyvalue, with, select, "r", vIds_arr,vlabels_arr);

            if(Enew==null) {
                return;
            }

            keyvalue.clear();

            util.Stamp(Enew);
            env.relationChange=true;
            env.updateRelationTaskStart();
        }

        /**
         * For each entry, resolves the vector id and codes, sets the initial check states, chooses
         * a colour, and builds a modal-capable level dialog owned by env.dg0.
         */
        void makeLevelsDialogs(){
            for(int i=0;i<Withst.length;i++){
                String [] code=null;
                // Slot 0 is the ID whenever ID is non-empty; an "@" slot gets no dialog and is
                // marked to skip.
                if(!ID.equals("") && i==0) {
                    WithId[0]=ID;
                    code=env.docEId.getCode(ID,langNo);
                } else {
                    if(Withst[i].equals("@")) {
                        WithId[i]="@";
                        skip[i]=true;
                        continue;
                    }
                    int ncol=0;
                    while(ncol<numColumnAux && !Withst[i].equals(shortnames[ncol]) ) ncol++;
                    WithId[i]=Ids[ncol];
                    code=env.docEId.getCode(Ids[ncol],langNo);
                }
                boolean [] SelKey=new boolean[code.length];
                // All levels start checked, meaning no restriction.
                for(int j=0;j<code.length;j++) SelKey[j]=true;
                // When an "@" index exists, the ID list starts with only records in both the ID's
                // index set and the "@" index, compared as 1-based strings.
                if((!ID.equals("")) && (i==0) &  At ){
                    // id record selected
                    Set<String> idSet=util.IndexSet(env.docEId.getElement(ID));
                    // record selected by WithAtFilter dialog
                    Set<String> idAtSet=util.IndexSet(env.docEId.getElement(AtIndexId));
                    String rstr;
                    for(int i2=0; i2<code.length;i2++) {
                        rstr=Integer.toString(i2+1);
                        SelKey[i2]=(   (idSet.contains(rstr) ) & ( idAtSet.contains(rstr) ) );
                    }
                }
                // If this vector already has a Select index in the relation, that index decides
                // the initial checks, overriding the steps above.
                for(int j=0;j<with.length;j++)
                    if(WithId[i].equals(with[j])) {
                        Set<String> indexSet=util.IndexSet(env.docEId.getElement(select[j]));
                        for(int k=0;k<code.length;k++) {
                            SelKey[k]=indexSet.contains(Integer.toString(k+1));
                        }
                        break;
                    }
                    
                if(longName) names[i]=Withln[i];
                else names[i]=Withst[i];
                // With a leading ID or "@" slot, entry i maps to kept position i-1, so i greater
                // than auxStart picks out aux entries, which are drawn in env.blue2.
                if(i> auxStart) colors[i]=env.blue2;
                else if(!ID.equals("") && i==0) {
                    colors[0]=txpOptions.getVariateColor(txpOptions.ID);
                } else {
                    // Remaining main vectors are coloured as response when VariateMode is "1",
                    // otherwise as main.
                    Node varmode=env.docEId.getElement(WithId[i]).getAttributes().getNamedItem("VariateMode");
                    if(varmode!=null && varmode.getNodeValue().equals("1")) colors[i]=txpOptions.getVariateColor(txpOptions.RESPONSE);
                    else colors[i]=txpOptions.getVariateColor(txpOptions.MAIN);
                }

                // The returned holder supplies the check boxes that showMenu reads after OK.
                LevelSelection ls=makeLevelSelection(code, SelKey, WithId[i]);

                Ckbox[i]=ls.ckbox;                 
                JScrollPane sp=ls.sp;               
                        
                MyJDialog myJDialog = new MyJDialog(env.dg0,env);

                JPanel topPanel=myJDialog.getHeaderPanel();

                JPanel imgpn=new JPanel();
                imgpn.setBackground(env.bgcolor);
                imgpn.add(new JLabel(env.images.ScaledIcon(env.images.mark,1.2f)));
                topPanel.add(imgpn, BorderLayout.WEST);

                JPanel pn= new JPanel();

                JLabel jl=new JLabel(names[i]);
                jl.setForeground(colors[i]);

                pn.setLayout(new BorderLayout());
                pn.add(jl, BorderLayout.CENTER);

                topPanel.add(jl, BorderLayout.CENTER);
                JPanel vTpanel=myJDialog.getContentPanel(2);
                vTpanel.add(topPanel,BorderLayout.NORTH);
                vTpanel.add(sp, BorderLayout.CENTER);
                myJDialog.add(vTpanel);
                myJDialog.pack();
                // Only an oversized dimension is capped. A dialog 400 high and 100 wide, with
                // limits 250 by 150, gets a 115 by 250 scroll pane.
                if( (myJDialog.getHeight()>maximumHeight) | (myJDialog.getWidth()>maximumWidth) ){
                    int scrollPaneWidth=maximumWidth;
                    int scrollPaneHeight=maximumHeight;
                    if(myJDialog.getHeight()<=maximumHeight ) scrollPaneHeight=myJDialog.getHeight()+15;
                    if(myJDialog.getWidth()<=maximumWidth ) scrollPaneWidth=myJDialog.getWidth()+15;
                    sp.setPreferredSize(new Dimension(scrollPaneWidth,scrollPaneHeight));
                    myJDialog.pack();
                }
                levelsDialogs[i]=myJDialog;
            }
        }
        /**
         * Holder that returns the scroll pane and its check boxes together from
         * makeLevelSelection.
         */
        class LevelSelection{
            JScrollPane sp;
            JCheckBox [] ckbox;
                    LevelSelection(JScrollPane sp_, JCheckBox [] ckbox_){
                sp=sp_;
                ckbox=ckbox_;
            }
        }
            
        /**
         * Lays out one check box per code in a single column, checked according to SelKey, inside
         * a scroll pane; columnId is not used in the layout.
         */
        LevelSelection makeLevelSelection(String[] Code, boolean[] SelKey, String columnId){
            JCheckBox [] ckbox = new JCheckBox[Code.length];
            CheckBoxListener cbl = new CheckBoxListener(ckbox, env);  
            
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints ccs = new GridBagConstraints();
            ccs.gridx=0;
            ccs.gridy=0;
            ccs.anchor=GridBagConstraints.NORTH;
            ccs.fill = GridBagConstraints.HORIZONTAL;

            for(int i=0;i<Code.length;i++){
                // Tab characters are shown as a literal backslash followed by t, so the code
                // "a<tab>b" appears as a\tb.
                String lab=Code[i].replaceAll("\t","\\\\t");
                ckbox[i]= new JCheckBox(lab,false);
                ckbox[i].addItemListener(cbl);
                ckbox[i].setFont(fontTypeI);
                ckbox[i].setSelected(SelKey[i]);
                ccs.gridy=i;
                panel.add(ckbox[i],ccs);
            }

            JScrollPane sp=new JScrollPane(panel);
            // Starts the view at the top-left so the first levels are visible.
            sp.getViewport().setViewPosition(new Point(0,0));
            return new LevelSelection(sp, ckbox);
        }
    }
}
