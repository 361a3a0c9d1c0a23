/*
 * Shows a small pop-up listing the labels of highlighted records under the mouse pointer in a
 * textile plot, with a header button that opens a second pop-up for choosing which variate
 * supplies those labels. A mouse event enters through showIDDialog or showIDDialogMissing;
 * showIDDialogExec tests whether a box around the pointer hits highlighted records, then queues an
 * IDTask on the Swing event thread, which builds the dialog with makeIDdialog and fills it with
 * setIDLabel. Each show also schedules IDDialogHide, which keeps rescheduling itself while either
 * dialog is active or motion is stopped and otherwise hides both. The chosen variate lives in the
 * relation's MapDv and MapDvColor, which ButtonActionListener sets and setIDLabel and
 * makeMapButton read.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

//--------------------------------------------------------------------
/**
 * making an ID dialog
 */
class IDdialog{
    
    private boolean debug = false;
    TRAD env;
    TextilePlotOptions txpOptions;
    int DismissDelay = 500; // duration in milli-seconds that ID dialog will remain (TO AVOID FLICKERS)
    /**
     * Set to the current time when the user closes the ID dialog with its close button, and reset
     * to 0 each time makeIDdialog builds a new dialog.
     */
    long LastClosedTime = 0;
    /**
     * Stays non-null after the first dialog is built; showIDDialogExec checks its visibility to
     * avoid stacking a second list over one still on screen.
     */
    MyJDialog idDialog;
    /**
     * Reset to 0 each time mapDialog() builds the variate list.
     */
    int Width = 0;
    int languageNumber;
    /**
     * The ID dialog and map dialog sizes below are caps: a packed dialog larger than these is
     * shrunk to them and its contents scroll.
     */
    int idDialogPanelHeight;
    int idDialogPanelWidth;
    MyJDialog mapDialog;
    int idMapPanelHeight;
    int idMapPanelWidth;
    /**
     * p, jtp and hl hold the pointer point, text pane and highlight mask of the dialog most
     * recently built, so the variate buttons in the map dialog can relabel that same dialog later.
     */
    Point p;
    JTextPane jtp;
    boolean[] hl;
    /**
     * Selects the plain label list of setMissingIDLabel instead of the coordinate-sorted one;
     * showIDDialog clears it and showIDDialogMissing sets it.
     */
    boolean missingNode = false;
    
    JPanel headerPanel;
    JPanel titlePanel;
    JPanel mapPanel;
    JButton mapButton;
    
    //-----------------------------------------
    // constructor
    //-----------------------------------------
    IDdialog(TRAD env){
        // Dialog sizes scale with the effective font size; with a font size of 12 the ID pane cap
        // is 192 by 96 pixels and the map dialog cap is 120 wide by 240 high.
        this.env = env;
        txpOptions = env.getTextilePlotOptions();
        idDialogPanelHeight = 8 * env.effectiveFontSize;
        idDialogPanelWidth = 16 * env.effectiveFontSize;
        idMapPanelHeight = 20 * env.effectiveFontSize;
        idMapPanelWidth = 10 * env.effectiveFontSize;
    }
    
    /**
     * RETURN TRUE IF A DIALOG IS ACTUALLY SHOWN. THIS IS CALLED FIRST
     */
    public boolean showIDDialog(MouseEvent event){
        
        // Walks the chain plot, parallel coordinate, first visual analogue, its first child; any
        // null link, or a highlight mask with no true entry, means nothing can be identified and
        // false is returned without showing anything.
        missingNode = false;
        TextilePlot myTXP = env.getTextilePlot();
        if (myTXP == null) return false;
        
        ParallelCoordinate myCRD = myTXP.getParallelCoordinate();
        if (myCRD == null) return false;
        
        VisualAnalogue mainVA = myCRD.getVisualAnalogue(0);
        if (mainVA == null) return false;
        
        VisualAnalogue main_Child = mainVA.getChild(0);
        if (main_Child == null) return false;
        
        boolean[] hl = main_Child.getHighlight();
        if ((hl == null) || (!Utility.any(hl))) return false;
        
        String question = env.dict.get("Records Identified");
        showIDDialogExec(event, hl, question);
        
        return true;
    }
    
    
    
    
    
    
    //------------------------------------
    // show ID dialog
    //------------------------------------
    public void showIDDialogExec(MouseEvent event, boolean[] hl, String question){
        
        // The detection box is the pointer point plus or minus epsilon pixels in both axes; the
        // dialog is shown only if a record crossing that box is also highlighted.
        TextilePlot myTXP = env.getTextilePlot();
        int detection_margin = (int)env.epsilon;
        double[] warp_coords = myTXP.getWarpCoordinates();
        VisualOperation visualOperation = env.getVisualOperation();
        double pixelMax = visualOperation.warpCoord2pixelX(warp_coords[warp_coords.length-1], myTXP.getPlotRegion());
        Point p = event.getPoint();
        Point p_max = new Point(p.x+detection_margin, p.y+detection_margin);
        Point p_min = new Point(p.x-detection_margin, p.y-detection_margin);
        // Right of the last warp there is nothing to hit, so the box is pulled back to end at the
        // last warp; with a margin of 3, pixelMax 500 and pointer x 520, the box spans x from 497
        // to 500.
        if (event.getPoint().x > pixelMax){
            p_max.x = (int)pixelMax;
            p_min.x = (int)pixelMax - detection_margin;
        }
        
        
        boolean[] cur_hl = visualOperation.identifiedWefts(p_min, p_max);
        if ((cur_hl != null) && Utility.isIntersect(hl, cur_hl)){
            
            // ADD CONDITION so that dialog is not shown when previous list is still shown
            if (idDialog != null){
                // Returning here keeps an open list from being replaced while the user is reading
                // it.
                if (idDialog.isVisible()) return;
            }
            
            // No dialog is shown while env.progress is positive.
            if (env.progress > 0) return;
            // The raw pointer point, not the clamped box, is passed on, so the dialog appears at
            // the pointer and setIDLabel finds the warp from that point.
            SwingUtilities.invokeLater(new IDTask(hl, p, question)); // after MapDv is cleared below
            
            
            // TEMPORARILY SHOW dialog for a while
            if (DismissDelay > 0) (new Timer()).schedule(new IDDialogHide(), DismissDelay);
            
            // CLEAR MapDv and MapDvColor
            env.rel.MapDvColor = null;
            // With both cleared, the new dialog's labels and map button start from the default ID
            // or sequence number in orange rather than a previously chosen variate.
            env.rel.MapDv = null;
        }
    }

    /**
     * Entry used for records under a missing-value node: skips hit testing and the visibility
     * check and shows the given highlighted records directly, listing their labels in order.
     */
    public void showIDDialogMissing(MouseEvent event, boolean[] hl, String question){
        missingNode = true;
        SwingUtilities.invokeLater(new IDTask(hl, event.getPoint(), question));
        // TEMPORARILY SHOW dialog for a while
        if (DismissDelay > 0) (new Timer()).schedule(new IDDialogHide(), DismissDelay);
    }
    
    
    
    
    
    //------------------------------------
    // ID dialog
    //------------------------------------
    private void makeIDdialog(boolean[] hl, Point p, String question){
        
        //--------------------------------------
        //  DECLARE VARIABLES AND OBJECTS
        //--------------------------------------
        this.hl = hl;
        // Stored in fields so the variate buttons built later in mapDialog() reuse the same
        // highlight mask and pointer point.
        this.p = p;
        // nnzeros is the count of highlighted records and becomes the number shown in the header,
        // as in "5 Records Identified".
        int nnzeros = Utility.sum(hl);
        languageNumber = env.getLanguageNumber();
        
        Relation rel = env.getRelation();
        if (rel == null) return;
        
        jtp = new JTextPane();
        jtp.setEditable(false);
        jtp.addMouseListener( new PopupMenuMouseListener(env, "output"));
        jtp.setOpaque(true);
        jtp.setPreferredSize(new Dimension(idDialogPanelWidth, idDialogPanelHeight));
        JScrollPane scrollPane = new JScrollPane(jtp);
        // Built before the dialog so its text reflects the current MapDv; the map panel later
        // holds only this button, which updateMapButton swaps out.
        mapButton = makeMapButton(languageNumber);
        
        
        //--------------------------------------
        //  ID DIALOG
        //--------------------------------------
        idDialog = new MyJDialog(env.frame, env);
        LastClosedTime = 0;
        
        // Add a label at the top
        String nid_txt = nnzeros + " " + question;
        JLabel nid = new JLabel(nid_txt);
		nid.setFont(env.buttonFont);
        idDialog.setCloseIconScale(1.0);
        headerPanel = idDialog.getHeaderPanel();
        
        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(env.bgcolor);
        titlePanel.add(nid);
        headerPanel.add(titlePanel, BorderLayout.WEST);
        
        mapPanel = new JPanel();
        mapPanel.setBackground(env.bgcolor);
        mapPanel.add(mapButton);
        headerPanel.add(mapPanel, BorderLayout.CENTER);
        
        
		// The close button also hides an open map dialog, since the variate list belongs to this
		// ID dialog.
		idDialog.getCloseButton().addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                LastClosedTime = System.currentTimeMillis();
                // HIDE MAP DIALOG
                if (mapDialog != null){
                    if (mapDialog.isVisible()) mapDialog.setVisible(false);
                }
            }
        });
        
        // final layout
        JPanel ip = idDialog.getContentPanel(0);
        ip.add(headerPanel, BorderLayout.NORTH);
        ip.add(scrollPane, BorderLayout.CENTER);
        idDialog.add(ip);
        // Places the dialog at the pointer, offset by the frame's screen position and the height
        // of the frame's top panel.
        idDialog.setLocation(env.frame.getX()+p.x, env.frame.getY()+env.topPanel.getHeight()+p.y);
        idDialog.pack();
        
        // pack again if width or height is too big
        int newWidth = idDialogPanelWidth;
        int newHeight = idDialogPanelHeight;
        // Each dimension takes the smaller of its packed size and its cap; with a cap of 192 by 96
        // and a packed dialog of 300 by 50, the scroll pane is set to 192 by 50 and the text
        // scrolls horizontally.
        if ((idDialog.getHeight() > newHeight) | (idDialog.getWidth() > newWidth)){
            if (idDialog.getHeight() <= newHeight) newHeight = idDialog.getHeight();
            if (idDialog.getWidth() <= newWidth) newWidth = idDialog.getWidth();
            scrollPane.setPreferredSize(new Dimension(newWidth, newHeight));
            idDialog.pack();
        }
        
        idDialog.setVisible(true);
        
    }
    
    
    
    //----------------------------------------
    //  Hide the ID dialog after a timer
    //----------------------------------------
    class IDDialogHide extends TimerTask {
        /**
         * Runs on the timer's own thread, not the Swing event thread; each pass either hides both
         * dialogs or starts a fresh Timer for another DismissDelay, so a dialog stays as long as
         * the user is working in it.
         */
        public void run() {
            // Keep the dialogs while they are active or motion is stopped
            if ((idDialog!=null && idDialog.isActive()) | (mapDialog!=null && mapDialog.isActive()) | env.stopMotion){
                // In this case start another timer
                (new Timer()).schedule(new IDDialogHide(), DismissDelay);
            }else{
                if (idDialog != null) idDialog.setVisible(false);
                if (mapDialog != null) mapDialog.setVisible(false);
            }
        }
    }


    
    
    
    
    //------------------------------------------------------------
    //  @: change the variate shown in the ID list
    //------------------------------------------------------------
    class MapIDActionListener implements ActionListener {
        /**
         * Shared by every map button makeMapButton creates; it toggles the variate list open and
         * closed.
         */
        MapIDActionListener(){
        }
        
        public void actionPerformed(ActionEvent event){
            // A second click on the header button closes the list instead of rebuilding it.
            if (mapDialog != null){
                if (mapDialog.isVisible()){
                    mapDialog.setVisible(false);
                    return;
                }
            }

            // The list is rebuilt on every open, so it reflects the relation's current ID,
            // auxiliary and data vectors.
            mapDialog = mapDialog();
            mapDialog.setVisible(true);
        }
    }
    
    private MyJDialog mapDialog(){
        
        // Buttons are stacked in one GridBag column in this order: ID vectors or a single
        // sequence-number entry, then auxiliary vectors, then data vectors; each row increments
        // gridy and gets its own cloned constraints.
        ArrayList idList = env.getRelation().getIDList();
        ArrayList dv = env.getRelation().getDvList();
        ArrayList aux = env.getRelation().getAuxList();
        int num = idList.size() + aux.size() + dv.size();
        int heightTmp = (int)(1.6 * env.buttonFont.getSize());
        Width = 0;
        
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBackground(Color.white);
        
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        
        // Make buttons & panels 
        if (idList.size()==0) {
            // With no ID vector a null list is passed, which makeButton turns into a "Sequence
            // No." entry that maps labels back to sequence numbers.
            panel.add(makeButton(null,Color.orange,0, languageNumber, jtp, hl, p, heightTmp), (GridBagConstraints) c.clone()); 
            c.gridy ++;
        }else{
            for (int j=0; j<idList.size(); j++) {
                panel.add(makeButton(idList,Color.orange,j, languageNumber, jtp, hl, p, heightTmp), (GridBagConstraints) c.clone()); 
                c.gridy ++;
            }
        }
        for (int j=0; j<aux.size(); j++) {
            panel.add(makeButton(aux,env.blue2,j, languageNumber, jtp, hl, p, heightTmp), (GridBagConstraints) c.clone());
            c.gridy ++;
        }
        for (int j=0; j<dv.size(); j++) {
            DataVector dv_j = (DataVector)dv.get(j);
            JButton cbutton;
            // Response variables are drawn black and other data vectors blue; the colour chosen
            // here is also stored as MapDvColor when the button is clicked.
            if (dv_j.getVariableType() == DataVector.RESPONSE){
                cbutton = makeButton(dv,Color.black,j, languageNumber, jtp, hl, p, heightTmp);
            }else{
                cbutton = makeButton(dv,Color.blue,j, languageNumber, jtp, hl, p, heightTmp); 
            }
            
            
            panel.add(cbutton, (GridBagConstraints) c.clone());
            c.gridy ++;
        }
        
        JScrollPane scrollPane = new JScrollPane(panel);
           
        // Opens the list just below the ID dialog's header, lined up with the left edge of the map
        // button.
        Point p = new Point(idDialog.getX()+mapPanel.getX()+mapButton.getX(), idDialog.getY()+headerPanel.getHeight());
        // Also assigned to the field inside this method, so ButtonActionListener can hide it even
        // before the caller's own assignment.
        mapDialog = makeMapDialog(env.dict.get("Variates"), scrollPane, env.frame, p, idMapPanelHeight, idMapPanelWidth);
        
        mapDialog.setVisible(true);
        return mapDialog;
    }
    
    
    /**
     * Same size capping as the ID dialog, but applied to the dialog's own preferred size; with
     * caps 120 wide by 240 high and a packed size of 200 by 100, the dialog becomes 120 by 100.
     */
    MyJDialog makeMapDialog(String question, JScrollPane scrollPane, Window owner, Point p, int newHeight, int newWidth){
        MyJDialog dialog = new MyJDialog(owner, env);
        dialog.setCloseIconScale(1.0);
        JPanel headerPanel = dialog.getHeaderPanel();
        
        JPanel titlePanel = new JPanel();
        titlePanel.setBackground(env.bgcolor);
        
        JLabel title = new JLabel(question);
		title.setFont(env.buttonFont);
        titlePanel.add(title);
        headerPanel.add(titlePanel, BorderLayout.CENTER);

        
        JPanel ip = dialog.getContentPanel(0);
        ip.add(headerPanel, BorderLayout.NORTH);
        ip.add(scrollPane, BorderLayout.CENTER);
        dialog.add(ip);

        dialog.setLocation(p);
        // The window close control does nothing, so this dialog is hidden only by its map button
        // toggle, a variate choice, the ID dialog's close button or the hide timer.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.pack();

        // pack again if width or height is too big
        if ((dialog.getHeight() > newHeight) | (dialog.getWidth() > newWidth)){
            if (dialog.getHeight() <= newHeight) newHeight = dialog.getHeight();
            if (dialog.getWidth() <= newWidth) newWidth = dialog.getWidth();
            dialog.setPreferredSize(new Dimension(newWidth, newHeight));
            dialog.pack();
        }
        
        return dialog;
    }
    
    
    /**
     * Runs on the Swing event thread; building must precede labelling because makeIDdialog creates
     * jtp and sets languageNumber that setIDLabel uses.
     */
    class IDTask implements Runnable{
        boolean[] hl;
        Point p;
        String question;
        IDTask(boolean[] hl, Point p, String question){
            super();
            this.hl = hl;
            this.p = p;
            this.question = question;
        }
        
        public void run(){
            VisualOperation visualOperation = env.getVisualOperation();
            // noIDDialog is held true only for the time the dialog is built and labelled, then
            // cleared.
            visualOperation.noIDDialog = true;
            makeIDdialog(hl, p, question);
            setIDLabel(jtp, p, languageNumber, hl);
            visualOperation.noIDDialog = false;
        }
    }
    
    // SETTING LABELS
    public int setIDLabel(JTextPane jtp, Point p, int languageNumber, boolean[] hl){

        // Lists labels one per line sorted by where each record crosses the warp nearest left of
        // the pointer, grouping records at the same coordinate on one line; returns the number of
        // lines times the italic font size, or 1 if too many labels.
        if (missingNode) return setMissingIDLabel(jtp, p, languageNumber, hl);

        boolean upsideDown = env.getParallelCoordinate().getUpsideDown();
        Relation rel = env.getRelation();
        String[] recordLabels = rel.getRecordLabel(hl, languageNumber, rel.MapDv);
        
        // fail-safe when there are too many labels
        if (recordLabels.length > env.maxNumLabelsToShow){
            jtp.setText(env.dict.get("Too many labels to show") + recordLabels.length);
            jtp.setForeground(Color.red);
            return 1;
        }
        
        // left-most warp index
        VisualOperation visualOperation = env.getVisualOperation();
        // A negative index means the pointer is left of every warp, so the first warp is used.
        int indexMin = visualOperation.leftWarp(p);
        
        // IF VERTICAL LINE IS ON THE VERY LEFT of the graph
        if (indexMin < 0){
            indexMin = 0;
        }

        // target Column
        int targetColumn_original = env.getTextilePlot().getOrderOfWarps()[indexMin]; //  indexMin -> postion of mouse pointer  towards warp of sorted column
        DataVector mdv = env.getRelation().getMainVector(targetColumn_original);

        
        //----- SORT keys
        Map<Double, String> sortedKeys = new TreeMap<Double, String>();
        double[] coords;
        boolean[] isNA = mdv.getIsNA();
        // IF NUMERICAL VARIABLE
        if ( mdv.isNumeric() ){
            // sorted values that are associated with tick marks
            coords = rel.getParallelCoordinate(txpOptions.plotMode).getCoordinateVector(targetColumn_original);
            // index counts highlighted records seen so far, including highlighted NA ones, so it
            // steps through recordLabels in record order even though NA labels are left out.
            int index = 0;
            for (int i=0; i< coords.length; i++){
                if (!hl[i] | isNA[i]) { if (hl[i]) index += 1; continue; } // the label of a highlighted NA is passed over
                double c = coords[i];
                
                if (upsideDown){
                    if (sortedKeys.containsKey(c)){
                        // Records sharing a coordinate are joined with ", " on one line, so commas
                        // inside each label are removed to keep the separator unambiguous.
                        sortedKeys.put(c,sortedKeys.get(c) + ", " + recordLabels[index].replaceAll(",", ""));
                    }else{
                        sortedKeys.put(c,recordLabels[index].replaceAll(",", ""));
                    }
                }else{
                    if (sortedKeys.containsKey(-c)){
                        sortedKeys.put(-c,sortedKeys.get(-c) + ", " + recordLabels[index].replaceAll(",", ""));
                    }else{
                        sortedKeys.put(-c,recordLabels[index].replaceAll(",", ""));
                    }
                }
                index += 1;
            }
        // IF CATEGORICAL VARIABLE
        }else{
            // For categorical data each class has one mark coordinate; the record body holds
            // 1-based class codes, so code 1 uses mark coordinate 0 and every record of a class
            // lands on the same line.
            coords = rel.getParallelCoordinate(txpOptions.plotMode).getMarkCoordinates()[targetColumn_original];
            
            // sorted classes
            double[] coords_new = mdv.getBody();

            int index = 0;
            for (int i=0; i< coords_new.length; i++){
                if (!hl[i] | isNA[i]) { if (hl[i]) index += 1; continue; } // the label of a highlighted NA is passed over
                double c = coords[(int)coords_new[i] - 1];
                
                if (upsideDown){
                    if (sortedKeys.containsKey(c)){
                        // Commas inside categorical labels are turned into underscores when
                        // joined, rather than removed as for numeric labels.
                        sortedKeys.put(c,sortedKeys.get(c) + ", " + recordLabels[index].replaceAll(",", "_"));
                    }else{
                        sortedKeys.put(c,recordLabels[index]);
                    }
                }else{
                    if (sortedKeys.containsKey(-c)){
                        sortedKeys.put(-c,sortedKeys.get(-c) + ", " + recordLabels[index].replaceAll(",", "_"));
                    }else{
                        sortedKeys.put(-c,recordLabels[index].replaceAll(",", "_"));
                    }
                }
                index += 1;
            }
            
        }
        //-----
        
        String comma = "\n";
        int count = 0;
        String idText = null;
        StringBuilder textBuffer = new StringBuilder();
        for (Object k : sortedKeys.keySet()){
            //--- Make String ----------------------
            String tmp = sortedKeys.get(k).replaceAll("\t","\\\\t");
            if (count==0){
                textBuffer.append(tmp);
            }else{
                textBuffer.append(comma).append(tmp);
            }
            count += 1;
        }
        idText = textBuffer.toString();
        
        if (idText != null) jtp.setText(idText);
        
        jtp.setFont(env.italicButtonFont);
        

        
        // count is the number of distinct coordinates, that is, text lines, so this is a rough
        // text height in pixels.
        return(count*env.italicButtonFont.getSize());
    }











//***********************
// SETTING MISSING LABEL
//***********************
    
    // Return the number of labels times the font size
    public int setMissingIDLabel(JTextPane jtp, Point p, int languageNumber, boolean[] hl){

        //---------------------------------
        // GET THE LABELS OF SELECTED RECORDS
        //---------------------------------
        Relation rel = env.getRelation();
        // Labels are shown in record order without sorting; at least one label is expected, since
        // the first is appended before the loop.
        String[] recordLabels = rel.getRecordLabel(hl, languageNumber, rel.MapDv);
        if (recordLabels.length > env.maxNumLabelsToShow){
            jtp.setText(env.dict.get("Too many labels to show") + recordLabels.length);
            jtp.setForeground(Color.red);
            return 1;
        }
        
        StringBuilder text = new StringBuilder();
        text.append(recordLabels[0]);
        for (int i=1; i<recordLabels.length; i++){
            text.append("\n").append(recordLabels[i]);
        }
        jtp.setText(text.toString());
        
        jtp.setFont(env.italicButtonFont);
    
        // Rough text height: one line per label times the italic font size.
        return(recordLabels.length * env.italicButtonFont.getSize());
    }














    //**********************************************
    //  Making ID panel and ID selection button
    //**********************************************
    // THE ID SELECTION BUTTON IS USED ONLY IN FOR THE DIAOG BOX
    public JButton makeMapButton(int languageNumber){

        // Label precedence: "Sequence No." by default, replaced by the ID vector's name when an ID
        // vector exists, replaced again by MapDv's name when a variate has been chosen.
        String labelname;
        TextilePlotOptions txpOptions = env.getTextilePlotOptions();
        Relation rel = env.getRelation();
        ArrayList idList = env.getRelation().getIDList();
        
        // SET LABEL NAME
        labelname = env.dict.get("Sequence No.");
        if (idList.size()!=0) {
            if (txpOptions.longname) { labelname = env.getIDLongName(); }	// long name
            else { labelname = env.getIDShortName(); }						// short name
        }
        if (rel.MapDv != null) {
            if (txpOptions.longname) {
                labelname = rel.MapDv.getLongName();
                String ucd = rel.MapDv.getUnit();
                // A unit that is null, empty, one ASCII space or one full-width space is not
                // shown; otherwise with long names on, "Weight" with unit "kg" becomes
                // "Weight(kg)", or "(kg)Weight" when the vector's fix is "prefix".
                if (ucd!=null  && !ucd.equals("") && !ucd.equals(" ") && !ucd.equals("　"))
                    if( ((DataVector) rel.MapDv).getUfix().equals("prefix")){
                        labelname = "(" + ucd + ")" + labelname;
                    }else{
                        labelname += "(" + ucd + ")";
                    }
            }else{
                labelname = rel.MapDv.getShortName();
            }
        }
        
        // ELIPSIS IF LABEL TOO LONG
        Utility util = env.util;
        labelname = util.elipsis(labelname, 16);
        
        // SET ASPECT
        JButton button = new JButton(labelname);
        button.setFont(env.buttonFont);
        // Orange is the default ID colour, matching the ID entries in the variate list.
        if (rel.MapDvColor == null) button.setForeground(Color.orange);
        else button.setForeground(rel.MapDvColor);
        button.setBorder(new BevelBorder(BevelBorder.LOWERED));
        button.setBackground(Color.white);
        button.setToolTipText(env.dict.get("map ID"));
        
        button.addActionListener(new MapIDActionListener());
        
        return button;
    }
    
    
    
    
    
    
    
    //----------------------------------------
    //  @: Make list buttons
    //----------------------------------------
    // ArrayList list: where this button comes from (Note: list = null: ID, list = aux: auxiliary, list = dv: data vector)
    // color: color of this button
    // j: j-th button
    // languageNumber: language
    public JButton makeButton(ArrayList<DataVector> list, Color color, int j, int languageNumber, JTextPane jtp, boolean[] hl, Point p, int height){
        
        // list null makes a "Sequence No." entry; otherwise the j-th vector's long or short name
        // is used depending on the long name option.
        String labelname = "";
        JButton button = null;
        TextilePlotOptions txpOptions = env.getTextilePlotOptions();
        
        // GOT VARIATE LABEL
        if (list != null){
            DataVector dv_j = list.get(j);
            if (txpOptions.longname){ // long name
                labelname = dv_j.getLongName();
            }else{ // short name
                labelname = dv_j.getShortName();
            }
            button = new JButton(labelname);
            
        }else{
            labelname = env.dict.get("Sequence No.");
            button = new JButton(labelname);
        }
        
        // SET APPEARANCE
        button.setFont(env.buttonFont);
        button.setMargin(new Insets(0,0,0,0));
        button.setForeground(color);
        button.setBackground(Color.white);
        button.setBorderPainted(false);
        
        // Each button carries its own listener with the list, index, colour and dialog state
        // captured at creation.
        button.addActionListener(new ButtonActionListener(list, color, j, languageNumber, jtp, hl, p));
        
        return button;
    }


    
    /**
     * Applies one variate choice: sets MapDv, relabels the ID dialog, rebuilds the header button
     * and hides the variate list.
     */
    class ButtonActionListener implements ActionListener {
        ArrayList<DataVector> list = null;
        Color color = Color.black;
        int j = 0;
        int languageNumber;
        JTextPane jtp;
        boolean[] hl;
        Point p;
        
        ButtonActionListener(ArrayList<DataVector> list, Color color, int j, int languageNumber, JTextPane jtp, boolean[] hl, Point p){
            this.list = list;
            this.color = color;
            this.j = j;
            this.languageNumber = languageNumber;
            this.jtp = jtp;
            this.hl = hl;
            this.p = p;
        }
        
        public void actionPerformed(ActionEvent event){
            // IF DIALOG HAS BEEN CLOSED, DO NOTHING
            if (idDialog == null) return;
            
            
            Relation rel = env.getRelation();
            
            // no list: sequence number is shown
            if (list==null){
                // Choosing sequence numbers clears only MapDv; MapDvColor keeps its previous
                // value, which updateMapButton then applies to the new button.
                rel.MapDv = null;
            }else{
                // MapDv must be set before setIDLabel and makeMapButton, since both read it for
                // the labels and the button text.
                rel.MapDv = list.get(j);
                rel.MapDvColor = color;
            }

            setIDLabel(jtp, p, languageNumber, hl);

            mapButton = makeMapButton(languageNumber);
            updateMapButton(mapButton, rel.MapDvColor);

            idDialog.requestFocus();
            mapDialog.setVisible(false);
        }
    }
    
    
    
    
    /**
     * A null colour leaves the colour makeMapButton already chose.
     */
    public void updateMapButton(JButton mapButton, Color newColor){
        if (newColor != null){
            mapButton.setForeground(newColor);
        }
        // The old button is removed before the new one is added, so the header always holds
        // exactly one map button; revalidate and repaint make Swing lay out and draw the change.
        mapPanel.removeAll();
        mapPanel.add(mapButton);
        idDialog.revalidate();
        idDialog.repaint();
    }
}
