/*
 * Relation builds, from one relation element that it looks up by Id through env.docEId, the
 * DataVectors of a data table: measurement columns, auxiliary columns, ID columns and at most one
 * frequency column, held in arrays and also in dvMap keyed by vector id. The main constructor
 * reads the element's IDREFS attributes, decides whether a single Frequency column makes the table
 * a contingency table, counts the records, builds an optional record filter from With/Select, then
 * creates the vectors, picks the current ID vector, drops single-level auxiliaries and fills
 * dvMap. On bad input it shows a dialog, sets the public error flag and returns early, so callers
 * must check error before using the object. Textile plots are created lazily per plot mode by
 * setParallelCoordinate, while getDvList, getAuxList and getIDList supply vectors to the current
 * textile plot. clone copies the vectors and registers the copies in the new object's dvMap.
 */
package TAD;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Relation implements Cloneable {
    /**
     * Environment object giving access to the id-indexed document (docEId), the main frame for
     * dialogs, the message dictionary and the plot options.
     */
    private TRAD env;
    /**
     * Helper used to split IDREFS attributes and read the data bodies of column elements.
     */
    private Utility util;
    // Original data
    private ParallelCoordinate[] parallelCoordinates;
    /**
     * Id attribute of the relation element, used again by getAttribute, setID and
     * getCurrentRelation to find the element.
     */
    private String relationId;
    private Document doc;
    private String shortname;
    /**
     * longname and targetobjectIds hold IDREFS with one entry per language; titles and
     * targetObjects hold the text of the nodes they point to, index for index.
     */
    private String[] longname, titles, languages, targetobjectIds, targetObjects;
    /**
     * Maps each vector id to its DataVector for the main, auxiliary, ID and frequency vectors,
     * filled at the end of the main constructor; vectors added later with addDataVector or
     * setMainVectors are not put in it.
     */
    Map<String, DataVector> dvMap = new HashMap<String, DataVector>();
    /**
     * IDREFS from the Columns attribute, including the frequency column when there is one, so
     * getNumberOfColumns can be one more than getNumberOfMainVectors.
     */
    private String[] columns;
    private DataVector[] mainVectors;

    /**
     * Ids of the auxiliary columns, kept index-aligned with auxVectors by cleanAux.
     */
    private String[] auxs;
    private DataVector[] auxVectors = null;

    private String[] IDs;
    private DataVector[] IDVectors = null;
    /**
     * Vector whose level codes label the records; null means records are labelled by their 1-based
     * position.
     */
    private DataVector IDdv = null;
    private int currentIDindex = 0;

    /**
     * Non-null only for a contingency table, built from columns[FreqPos].
     */
    private DataVector FrequencyDv = null;
    /**
     * One raw value per record before filtering, with "NA" read as 0.0.
     */
    private double[] FrequencyValues = null;

    // Parameters concerning weaving rods
    private int[] orderOfWarps = null;

    /**
     * Set when the constructor gives up part way; the object is then only partly built.
     */
    public boolean error = false;
    private String url = ""; // URL of XML file

    // Parameters on filtering records
    private int NumberOfRecordsBeforeFilter;
    /**
     * True when exactly one column has DataType Frequency and there is at least one other column.
     */
    public boolean contingency = false;

    public DataVector MapDv = null;
    public Color MapDvColor;

    /**
     * Index of the frequency column within columns, -1 when there is none.
     */
    private int FreqPos = -1; // position of frequency
    /**
     * One flag per record before filtering, true for records kept; null means every record is
     * kept.
     */
    private boolean[] filter = null;

    /**
     * AND of isGivenLocationAndScale over every main vector built in the main constructor.
     */
    public boolean locationAndScale = false;
    public TextilePlotOptions txpOptions;


    public String getId() {
        return relationId;
    }

    /**
     * To remove DataVectors for GC collection 
     */
    public void remove() {
        // Releases the mark tables of all main, auxiliary and ID vectors and nulls their array
        // slots in place, so anyone still holding those arrays sees nulls; only the plot at mode 0
        // and its first visual analogue are released.
        DataVector dv;
        DataVector[] dvList = getMainVectors();
        for (int i = 0; i < dvList.length; i++) {
            dv = dvList[i];
            if (dv != null) {
                dv.removeMarkTable();
                dv = null;
                dvList[i] = null;
            }
        }
        dvList = getAuxVectors();
        for (int i = 0; i < dvList.length; i++) {
            dv = dvList[i];
            if (dv != null) {
                dv.removeMarkTable();
                dv = null;
                dvList[i] = null;
            }
        }
        dvList = getIDVectors();
        for (int i = 0; i < dvList.length; i++) {
            dv = dvList[i];
            if (dv != null) {
                dv.removeMarkTable();
                dv = null;
                dvList[i] = null;
            }
        }
        dv = null;

        // getParallelCoordinate(0) returns null when no plot has been made, so this block is
        // skipped then.
        ParallelCoordinate pc = getParallelCoordinate(0);
        if (pc != null) {
            VisualAnalogue va = pc.getVisualAnalogue(0);
            if (va != null) va.remove();
            va = null;
            pc.remove();
            pc = null;
        }
        
        doc = null;
        mainVectors = null;
        auxVectors = null;
        IDVectors = null;

        FrequencyDv = null;
        // txpOptions is fetched again from env, the same source the main constructor uses.
        txpOptions = env.getTextilePlotOptions();
    }

    /**
     * Minimal constructor used by clone; every other field is left for the caller to fill.
     */
    public Relation(TRAD env) {
        this.env = env;
        util = new Utility(env);
    }

    /** 
     * Main constructor 
     *
     * @param relId Relation Id
     * @param doc XML document
     * @param env GUI object
     * @param languages language
     */
    public Relation(String relId, Document doc, TRAD env, String[] languages) {
        this.env = env;
        util = new Utility(env);
        if (env.debug > 1) System.out.println("\tRelation");
        txpOptions = env.getTextilePlotOptions();
        // A relation is always built in plain TEXTILEPLOT mode; changePlotMode is told not to
        // redraw.
        if (txpOptions.plotMode == TextilePlotOptions.sTEXTILEPLOT)
            env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT,false);
        this.relationId = relId;
        this.languages = languages;
        this.doc = doc;

        // The element comes from env.docEId by id, not from the doc parameter.
        Element elemRel = env.docEId.getElement(relId);
        if (elemRel == null) {
            // This should not happen.
            System.out.println("doc element of " +relId+ " does not exist");
            return;
        }
        // Each attribute is a whitespace-separated IDREFS list that getIDREFS splits into ids.
        String colStr = elemRel.getAttribute("Columns"), auxStr = elemRel.getAttribute("Aux"), IDvecStr = elemRel.getAttribute("IDvec");
        columns = util.getIDREFS(colStr.trim());
        auxs = util.getIDREFS(auxStr.trim());
        IDs = util.getIDREFS(IDvecStr.trim());

        // Elements belonging to the relation
        shortname = elemRel.getAttribute("ShortName");
        // With no ShortName the Id is used and written back into the element, then
        // env.updateRelations refreshes the list of relations.
        if (shortname.equals("")) {
            shortname = elemRel.getAttribute("Id");
            elemRel.setAttribute("ShortName", shortname);
            env.updateRelations();
        }
        longname = util.getIDREFS(elemRel.getAttribute("LongName"));
        // LongName is required; without it the constructor stops with error set.
        if (longname[0] == null) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("LongName is null"),
                    "", JOptionPane.INFORMATION_MESSAGE);
            error = true;
            return;
        }
        targetobjectIds = util.getIDREFS(elemRel.getAttribute("TargetObject"));
        // TargetObject is required too; unlike LongName, this case also asks env to stop and
        // reload.
        if (targetobjectIds == null || targetobjectIds.length == 0 || targetobjectIds[0] == null) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("TargetObject is null"),
                    env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
            error = true;
            env.stop2reload();
            return;
        }
        // One title per LongName entry, i.e. per language, resolved to the node text.
        titles = new String[longname.length];
        for (int i = 0; i < longname.length; i++)
            titles[i] = env.docEId.getNodeValue(longname[i]);

        targetObjects = new String[targetobjectIds.length];
        for (int i = 0; i < targetobjectIds.length; i++)
            targetObjects[i] = env.docEId.getNodeValue(targetobjectIds[i]);

        // Find expressly given frequency
        int Freq =0;
        locationAndScale = true;
        // Counts the columns typed Frequency; e.g. columns [A, B, F] with F typed Frequency give
        // Freq=1, FreqPos=2 and so a contingency table.
        for (int i = 0; i < columns.length; i++) {
            Element elem = env.docEId.getElement(columns[i]);
            if (elem.getAttribute("DataType").trim().equals("Frequency")) {
                ++Freq; FreqPos = i;
            }
        }
        // Two or more Frequency columns, or a Frequency column standing alone, are treated as
        // ordinary measurements after a warning, and FreqPos is reset to -1.
        if (Freq > 1 || ((Freq == 1) && (columns.length == 1))) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Frequency treated as Measurement"),
                    env.dict.get("Warning"), JOptionPane.WARNING_MESSAGE);
            Freq = 0;
            FreqPos = -1;

        } else if ((Freq == 1) && (columns.length != 1)) {
            contingency = true;
        }

        if (contingency) {
            Element Felem = env.docEId.getElement(columns[FreqPos]);
            String[] Fstr = util.getDataBody(Felem);
            FrequencyValues = new double[Fstr.length];
            // "NA" becomes 0.0; any other text goes through Double.parseDouble, which throws
            // NumberFormatException if it is not numeric.
            for (int i = 0; i < FrequencyValues.length; i++) {
                if (Fstr[i].equals("NA")) FrequencyValues[i] = 0.0;
                else {
                    FrequencyValues[i] = Double.parseDouble(Fstr[i]);
                }
            }
        }

        // Determine the number of records
        NumberOfRecordsBeforeFilter =0;
        // The record count comes from the first column's data body; if there are no columns, the
        // first auxiliary and then the first ID column are tried.
        if (columns.length != 0) {
            Element elem = env.docEId.getElement(columns[0]);
            String[] varBody =util.getDataBody(elem);
            if (varBody == null) {
                error = true;
                return;
            }
            NumberOfRecordsBeforeFilter = varBody.length;
        }
        if ((NumberOfRecordsBeforeFilter == 0) & (auxs.length !=0)) {
            Element elem = env.docEId.getElement(auxs[0]);
            NumberOfRecordsBeforeFilter = (util.getDataBody(elem)).length;
        }

        if ((NumberOfRecordsBeforeFilter == 0) & (IDs.length !=0)) {
            Element elem = env.docEId.getElement(IDs[0]);
            NumberOfRecordsBeforeFilter = (util.getDataBody(elem)).length;
        }

        if (NumberOfRecordsBeforeFilter == 0) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Number of Records is 0"),
                    "", JOptionPane.INFORMATION_MESSAGE);
            error = true;
            return;
        }

        // Find records selected
        String withStr = elemRel.getAttribute("With");
        String selectStr = elemRel.getAttribute("Select");
        // A filter is built only when both With and Select are non-empty; otherwise filter stays
        // null and all records are kept.
        if ( !withStr.equals("") && !selectStr.equals("") ) {
            filter = RecordFilter(elemRel, doc, withStr, selectStr, NumberOfRecordsBeforeFilter);
        }
        String[] withList = util.getIDREFS(withStr);
        String[] selList = util.getIDREFS(selectStr);

        // Measurements
        if (contingency) {
            // In a contingency table the frequency column becomes FrequencyDv, so mainVectors gets
            // one slot fewer than columns.
            FrequencyDv = new DataVector(columns[FreqPos],this,env);
            mainVectors = new DataVector[columns.length -1];
        } else {
            mainVectors = new DataVector[columns.length];
        }

        // k compacts the main vectors past FreqPos; e.g. columns [A, F, B] with FreqPos=1 give
        // mainVectors [A, B].
        int k =0;
        locationAndScale = true;
        for (int i = 0; i < columns.length; i++) {
            if (i != FreqPos) {
                DataVector dv = new DataVector(columns[i],this,env);
                locationAndScale &= dv.isGivenLocationAndScale();
                if (env.debug > 4) System.out.println("\t\t\t\tlocationAndScale="+dv.isGivenLocationAndScale()+", k="+k);
                mainVectors[k++] = dv;
            }
        }

        // Auxiliaries
        auxVectors = new DataVector[auxs.length];
        k =0;
        for (int i = 0; i < auxs.length; i++) {
            // Empty ids are skipped and k compacts the rest.
            if (! auxs[i].equals("")) 
                auxVectors[k++] = new DataVector(auxs[i],this,env);
        }

        // ID vectors
        IDVectors = new DataVector[IDs.length];
        k = 0;
        for (int i = 0; i < IDs.length; i++)
            if (! IDs[i].equals("")) 
                IDVectors[k++] = new DataVector(IDs[i],this,env);
        // currentIDindex is 0 here, so the first ID vector becomes IDdv when the IDvec attribute
        // is non-empty.
        setID(currentIDindex);

        // At least two records must remain
        if (getNumberOfRecords() < 2) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Multiple records should remain"),
                    env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
            error = true;
            return;
        }

        // Clean Aux
        cleanAux();
        // Filling out dvMap.
        for (int i = 0; i < mainVectors.length; i++)
            dvMap.put( mainVectors[i].getId(), mainVectors[i] );
        for (int i = 0; i < auxVectors.length; i++)
            dvMap.put( auxVectors[i].getId(), auxVectors[i] );
        for (int i = 0; i < IDVectors.length; i++)
            dvMap.put( IDVectors[i].getId(), IDVectors[i] );
        if (FrequencyDv != null)
            dvMap.put( FrequencyDv.getId(), FrequencyDv);
    }

    public boolean isGivenLocationAndScale() {
        return locationAndScale;
    }
    
    /**
     * Keeps an auxiliary when its level code list at index 0 is null or has at least two entries;
     * e.g. codes {"yes"} drop the vector while {"yes","no"} keep it. When every vector is kept the
     * arrays are left as they are; otherwise auxs and auxVectors are rebuilt together so index i
     * still names the same vector in both.
     */
    void cleanAux() {
        int numUsed=0;
        boolean[] used = new boolean[auxVectors.length];
        for (int i=0; i<auxVectors.length; i++) {
            String[] code = auxVectors[i].getCode(0);
            if (code == null) {used[i] = true; ++numUsed;}
            else if (code.length < 2) used[i] = false;
            else {used[i] = true; ++numUsed;}
        }
        if (numUsed == auxVectors.length) return;

        String[] auxs1 = new String[numUsed];
        DataVector[] auxVectors1 = new DataVector[numUsed];
        int k=0;
        for (int i=0; i<auxVectors.length; i++)
            if (used[i]) {
                auxs1[k] = auxs[i];
                auxVectors1[k] = auxVectors[i];
                ++k;
            }
        auxs = auxs1;
        auxVectors = auxVectors1;
    }

    /**
     * Records selected for filtering
     *
     * @param elemRel current Relation element in XML doc
     * @param doc XML doc
     * @param withStr idrefs
     * @param selectStr and idrefs
     * @param size number of records before filtering
     * @return boolean array, denoting selected records
     */
    private boolean[] RecordFilter(Element elemRel, Document doc, String withStr, String selectStr, int size) {
        // Entry i of With is paired with entry i of Select: Select names a node whose text lists
        // the accepted labels. Every pair narrows the result by AND, starting from all true.
        String[] withList = util.getIDREFS(withStr);
        String[] selList = util.getIDREFS(selectStr);

        boolean[] spec = new boolean[size];

        for (int i = 0; i < size; i++) spec[i] = true;

        for (int i = 0; i < withList.length; i++) {
            String[] labels = util.trimSplit(env.docEId.getNodeValue(selList[i]));
            Set<String> set = new HashSet<String>();
            for (int j = 0; j < labels.length; j++) {
                set.add(labels[j]);
            }

            // "@" means the labels are 1-based record numbers; e.g. Select text "1 3" with size 4
            // gives [true,false,true,false].
            if (!withList[i].equals("@")) {
                Element elem = env.docEId.getElement(withList[i]);
                String type = elem.getAttribute("DataType");
                // Only Mark, Ordered Mark and Logical vectors can filter; for any other type the
                // pairs done so far are kept and the rest are skipped.
                if (!(type.equals("Mark") || type.equals("Ordered Mark") || type.equals("Logical"))) {
                    JOptionPane.showMessageDialog(env.frame, "Invalid DataType DV in With is neglected",
                            "", JOptionPane.INFORMATION_MESSAGE);
                    return spec;
                }

                String[] body = util.getDataBody(elem);
                // A vector without a body makes the whole result null, which the constructor
                // stores as "no filter".
                if (body == null) return null;
                for (int j = 0; j < size; j++) {                                 
                    // Body values are compared as raw text with the labels; an "NA" entry leaves
                    // that record's flag unchanged.
                    if (body[j].equals("NA")) continue;
                    spec[j] = spec[j] && set.contains(body[j]);
                }
            } else
                for (int j = 0; j < size; j++) spec[j] = spec[j] && set.contains(String.valueOf(j+1));
        }
        return spec;  
    }

    /**
     * Convert filters to boolean arrays
     *
     * @param dvid ID to a DataVector
     * @param dvid1 ID in withList
     * @param sel in Select
     * @return specified levels in boolean array
     */
    public boolean[] findSelectedLevels(String dvid, String[] dvid1, String[] sel) {
        // matchIndex gives dvid's position in dvid1; null when dvid is not listed there.
        int idx = util.matchIndex(dvid, dvid1);
        if (idx < 0) return null;
        return selectedLevels(dvid1[idx],sel[idx]);
    }

    /**
     * Returns one flag per level of the With vector, true when the level's 1-based number is
     * listed in the Select node; e.g. 3 levels and Select text "2" give [false,true,false]. "@"
     * (record numbers) returns null because it names no vector.
     */
    public boolean[] selectedLevels(String withstr, String select) {
        if (withstr.equals("@")) return null;
        String[] labels = util.trimSplit(env.docEId.getNodeValue(select));
        Set<String> set = new HashSet<String>();
        for (int j = 0; j < labels.length; j++) {
            set.add(labels[j]);
        }
        int size = (env.docEId.getCode(withstr,0)).length;
        boolean[] spec = new boolean[size];
        for (int j = 0; j < size; j++)
            spec[j] = set.contains(String.valueOf(j+1));
        return spec;
    }

    public boolean[] getFilter() {
        return filter;
    }

    public String getURL() {
        return url;
    }

    /**
     * Short name of this relation
     *
     * @return Short name of this relation
     */
    public String getShortName() {
        return shortname;
    }

    /**
     * Titles in all languages
     *
     * @return titles as a String array
     */
    public String[] getTitles() {
        return titles;
    }

    /** 
     * Title in selected language
     * @return title in the selected language, or in the first one
     */
    public String getTitle() {
        int langNum = env.getLanguageNumber();
        // Falls back to the first language when the current one has no title.
        if (langNum >= titles.length) langNum = 0;
        return titles[langNum];
    }

    /**
     * Raw values parsed in the constructor, whereas getFrequency returns the body held by
     * FrequencyDv.
     */
    public double[] getFrequencyValues() {
        return FrequencyValues;
    }

    public double[] getFrequency() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getBody();
    }

    public DataVector getFrequencyDv() {
        return FrequencyDv;
    }


    public String[] getFrequencyLongNames() {
        if (FrequencyDv == null) return null;
        else return FrequencyDv.getLongNames();
    }

    public String getFrequencyLongName() {
        return FrequencyDv.getLongName();
    }

    public String getFrequencyShortName() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getShortName();
    }

    public String getFrequencyUnit() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getUnit();
    }

    public String[] getFrequencyUnits() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getUnits();
    }

    public String getFrequencyUfix() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getUfix();
    }

    public String[] getFrequencyUfixs() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getUfixs();
    }

    public String getFrequencyId() {
        if (FrequencyDv == null) return null;
        return FrequencyDv.getId();
    }


    /**
     * Get measurement by dvid
     *
     * @param dvid the identifier 
     * @return the corresponding measurement
     */
    public DataVector getDvById(String dvid) {
        return dvMap.get(dvid);
    }

    /**
     * Get short name by dvid
     *
     * @param dvid the identifier 
     * @return the short name of the corresponding measurement
     */
    public String getShortNameById(String dvid) {
        Element elem = env.docEId.getElement(dvid);
        return elem.getAttribute("ShortName");
    }

    /**
     * Get long name by dvid
     *
     * @param dvid the identifier of a DataVector
     * @param lang language ID
     * @return long name in the specified language of the corresponding measurement
     */
    public String getLongNameById(String dvid, int lang) {
        // lang indexes the LongName IDREFS of the element; an index past their count throws
        // ArrayIndexOutOfBoundsException.
        Element elem = env.docEId.getElement(dvid);
        String longnameStr = elem.getAttribute("LongName");
        String[] longnameStrs = util.getIDREFS(longnameStr);
        Element elemlang = env.docEId.getElement(longnameStrs[lang]);
        return util.getValue(elemlang);
    }

    /** 
     * Check existence
     *
     * @param dv a DataVector
     * @return whether the DV exists
     */
    public boolean exists(DataVector dv) {
        // Scans the map's values, so only vectors registered in dvMap are found.
        return dvMap.containsValue(dv);
    }

    /**
     * Get i-th measurement
     *
     * @param i index to a DataVector list
     * @return the corresponding measurement i-th
     */
    public DataVector getMainVector(int i) {
        return mainVectors[i];
    }

    public String[] getMainVectorIds() {
        String[] ids = new String[mainVectors.length];
        for (int i =0; i< ids.length; i++) ids[i] = mainVectors[i].getId();
        return ids;
    }

    public boolean[] getMainVectorIsIDs() {
        boolean[] ids = new boolean[mainVectors.length];
        for (int i =0; i< ids.length; i++) ids[i] = mainVectors[i].isID();
        return ids;
    }

    /**
     * Measurements.
     *
     * @return the measurement vectors
     */
    public DataVector[] getMainVectors() {
        return mainVectors;
    }

    /**
     * Returns 0 after remove has nulled mainVectors.
     */
    public int getNumberOfMainVectors() {
        if (mainVectors == null) return 0;
        else return mainVectors.length;
    }

    /**
     * Get i-th auxiliary
     *
     * @param i index to a DataVector list
     * @return specified auxiliary 
     */
    public DataVector getAuxVector(int i) {
        return auxVectors[i];
    }

    public DataVector[] getAuxVectors() {
        return auxVectors;
    }

    public String[] getAuxIds() {
        return auxs;
    }


    public DataVector getIDVector(int i) { 
        return IDVectors[i];
    }

    public DataVector[] getIDVectors() { 
        return IDVectors;
    }


    public String[] getIDIds() { 
        return IDs;
    }


    public DataVector getIDdv() {
        return IDdv;
    }

    public String[] getIDCode() {
        if (IDdv == null) return null;
        return IDdv.getCode();
    }

    /**
     * ID bodies hold 1-based level numbers; e.g. a body value 2.0 yields code[1]. Without an ID
     * vector the labels are "1", "2", ….
     */
    public String[] getIDLabels() {
        String[] labels = new String[getNumberOfRecords()];
        if (IDdv == null) {
            for (int i =0 ; i< getNumberOfRecords(); i++)
                labels[i] = Integer.toString(i+1);
        } else {
            for (int i =0 ; i< getNumberOfRecords(); i++)
                labels[i] = IDdv.getCode()[(int)IDdv.getBody()[i]-1];
        }
        return labels;
    }

    /**
     * Maps each kept record to its 1-based row number before filtering; e.g. filter
     * [true,false,true] gives ["1","3"]. The array length is the filtered record count, which must
     * match the number of true flags.
     */
    public String[] getIDString() {
        String[] labels = new String[getNumberOfRecords()];
        int k=0;
        for (int i =0 ; i< getNumberOfRecordsBeforeFilter(); i++) 
            if ((filter == null) || filter[i]) labels[k++] = Integer.toString(i+1);
        return labels;
    }

    /**
     * Record labels, which may be Ordered Marks or level codes
     * @param selected of records
     * @param j index for checking levels
     * @param selDv DV to show, null means ID
     * @return labels of records
     */
    public String[] getRecordLabel(boolean[] selected, int j, DataVector selDv) {
        // One label per true entry of selected, in record order; a weight of 0.0 marks a missing
        // value.
        String[] labels = new String[util.sum(selected)];        
        double mn = 0.0, mx = Double.POSITIVE_INFINITY;
        int k = 0;
        if (selDv != null) {
            double[] body = selDv.getBody();
            double[] weight = selDv.getWeight();
            int datatype = selDv.getDataType();
            String[] code = selDv.getCode(j);
            NumberFormat formatter = NumberFormat.getInstance();
            if (code == null) {
                // data types 2 and 3 are shown as integers, 8 and 0 as time labels
                if ( (datatype == 2) || (datatype == 3) ) {
                    for (int i=0; i< body.length; i++) if (selected[i]) {
                        if (weight[i] == 0.0)labels[k++] = "NA";
                        else labels[k++] = formatter.format((int)body[i]);
                    }
                } else if (datatype == 8) {
                    for (int i=0; i< body.length; i++) if (selected[i]) {
                        if (weight[i] == 0.0)labels[k++] = "NA";
                        else labels[k++] = selDv.getETimeLabel(selDv.getBodyLong(i));
                    }
                } else if (datatype == 0) {
                    for (int i=0; i< body.length; i++) if (selected[i]) {
                        if (weight[i] == 0.0)labels[k++] = "NA";
                        else labels[k++] = selDv.getTimeLabel(selDv.getBodyLong(i));
                    }
                } else {
                    for (int i=0; i< body.length; i++) if (selected[i]) {
                        if (weight[i] == 0.0)labels[k++] = "NA";
                        else labels[k++] = formatter.format(body[i]);
                    }
                }
            } else {
                // With level codes the body is a 1-based level index; missing values show as
                // "<NA>" here but as "NA" in the numeric branches.
                k = 0;
                for (int i=0; i< body.length; i++) if (selected[i]) {
                    if (weight[i] == 0.0) labels[k] = "<NA>";
                    else labels[k] = code[(int)body[i]-1];
                    ++k;
                }
            }
            return labels;
        } 

        // Selection is based on IDVec. This is not for measurement
        if (IDdv == null) {
            for (int i=0; i< getNumberOfRecords(); i++) if (selected[i])
                labels[k++] = Integer.toString(i+1);
        } else {
            // j chooses the level code set of the ID vector; without codes the raw body value is
            // printed as an integer.
            for (int i=0; i< getNumberOfRecords(); i++) if (selected[i]) {        
                if (IDdv.getCode(j) != null)
                    labels[k++] = IDdv.getCode(j)[(int)(IDdv.getBody()[i]-1)];
                else
                    labels[k++] = Integer.toString((int)IDdv.getBody()[i]);
            }
        }
        return labels;
    }


    public int getNumberOfParallelCoordinates() {
        if (parallelCoordinates != null) return parallelCoordinates.length;
        else return 0;
    }

    public int getNumberOfRecords() {
        int n =0;
        // Only the first group (main, then auxiliary, then ID) whose first vector has a body is
        // consulted; if that body is empty the result is 0 without trying the next group.
        if (mainVectors != null && mainVectors.length != 0 && mainVectors[0] != null && mainVectors[0].getBody() != null) {
            n = mainVectors[0].getBody().length;
            if (n != 0) return n; 
        } else if (auxVectors != null && auxVectors.length != 0 && auxVectors[0] != null && auxVectors[0].getBody() != null) {
            n = auxVectors[0].getBody().length;
            if (n != 0) return n; 
        } else if (IDVectors != null && IDVectors.length != 0 && IDVectors[0] != null && IDVectors[0].getBody() != null) {
            n = IDVectors[0].getBody().length;
            if (n != 0) return n; 
        }
        return n;
    }

    public int getNumberOfRecordsBeforeFilter() {
        return NumberOfRecordsBeforeFilter;
    }

    public int getNumberOfColumns() {
        return columns.length;
    }

    public ParallelCoordinate[] getParallelCoordinate() {
        return parallelCoordinates;
    }

    /**
     * mode indexes the array sized TextilePlotOptions.NUM_PLOTMODE; entries stay null until
     * setParallelCoordinate builds them.
     */
    public ParallelCoordinate getParallelCoordinate(int mode) {
        if (parallelCoordinates == null) return null;
        else return parallelCoordinates[mode];
    }

    public String getRelationId() {
        return relationId;
    }

    public String[] getTargetObjects() {
        return targetObjects;
    }

    public String getTargetObject() {
        int i =0;
        // Falls back to the first language when the current one has no target object.
        if (env.getLanguageNumber() < targetObjects.length) i = env.getLanguageNumber();
        return targetObjects[i];    
    }

    public Element getCurrentRelation() {
        return env.docEId.getElement(relationId);
    }

    public String[] getShortNames() {
        int n = mainVectors.length;
        String[] shortNames = new String[n];
        for (int i=0; i<n; i++) shortNames[i] = mainVectors[i].getShortName();
        return shortNames;
    }


    public int[] getDataTypes() {
        int n = mainVectors.length;
        int[] dataTypes = new int[n];
        for (int i=0; i<n; i++) dataTypes[i] = mainVectors[i].getDataType();
        return dataTypes;
    }

    public String[] getDataTypesByName() {
        int n = mainVectors.length;
        String[] dataTypes = new String[n];
        for (int i=0; i<n; i++) dataTypes[i] = mainVectors[i].getDataTypeByName();
        return dataTypes;
    }

    public String[] getLongNames() {
        int n = mainVectors.length;
        String[] ln = new String[n];
        for (int i=0; i<n; i++) ln[i] = mainVectors[i].getLongName();
        return ln;
    }

    public String[] getUnits() {
        int n = mainVectors.length;
        String[] un = new String[n];
        for (int i=0; i<n; i++) un[i] = mainVectors[i].getUnit();
        return un;
    }


    public String getAttribute(String str)  {
        Element elem = env.docEId.getElement(relationId);
        if (elem == null) return null;
        else return elem.getAttribute(str);
    }

    public void setShortName(String str)  {
        shortname = str;
    }

    /**
     * To select ID IDvector
     *
     * @param IDvecIndex index of the ID vector to use
     */
    public void setID(int IDvecIndex) {
        // A running data table task is stopped before the ID vector changes.
        if (env.dataTableTask != null) {
            env.dataTableTask.myStop();
            env.dataTableTask = null;
        }
        currentIDindex = IDvecIndex;
        String IDvecStr = env.docEId.getElement(relationId).getAttribute("IDvec");
        // currentIDindex is updated even when this early return leaves IDdv unchanged.
        if (IDvecStr == null || IDVectors == null) return;
        // An index past the ID vectors, or an empty IDvec attribute, clears IDdv so records are
        // labelled by position.
        if ( !IDvecStr.equals("") & (IDvecIndex < IDVectors.length) )
            IDdv = IDVectors[IDvecIndex];
        else
            IDdv = null;
    }

    public int getIDindex() { 
        return currentIDindex;
    }

    /**
     * To set measurement vectors
     *
     * @param varArray the set
     * @see mainVectors
     */
    public void setMainVectors(DataVector[] varArray) {
        // Replaces the array only; dvMap and locationAndScale are not updated.
        mainVectors = varArray;
    }

    public void setMainVectors(DataVector[] varArray, DataVector IDdv) {
        mainVectors = varArray;
        this.IDdv = IDdv;
    }

    public void setParallelCoordinate(int txpMode) {
        setParallelCoordinate(txpMode,null);
    }

    /**
     * To draw a textile plot
     *
     * @param txpMode plot mode
     * @param txpDv data vector passed to the plot
     */
    public void setParallelCoordinate(int txpMode, DataVector txpDv) {
        // The array is allocated on first use with one slot per plot mode, and each mode's plot is
        // built at most once.
        if (parallelCoordinates == null)
            parallelCoordinates = new ParallelCoordinate[TextilePlotOptions.NUM_PLOTMODE];
        if (parallelCoordinates[txpMode] == null) {
            ParallelCoordinate pc = new ParallelCoordinate(this, env, txpDv);
            // Status 2 makes the plot fall back to ASIS mode: the top panel is switched and the
            // plot rebuilt, so it is stored under ASIS rather than the requested mode. Any status
            // other than 0 leaves the slot null.
            if (pc.status == 2) {
                txpMode = TextilePlotOptions.ASIS;
                env.topPanel.changePlotMode(txpMode, false);
                pc = new ParallelCoordinate(this, env, txpDv);
            }
            if (pc.status == 0) parallelCoordinates[txpMode] = pc;
        }
    }

    public void setTitle(String[] str)  {
        titles = str;
    }

    /**
     * Re-reads every title from the document, so edits to the LongName text nodes show up.
     */
    public void setTitle()  {
        for (int i = 0; i < longname.length; i++)
            titles[i] = env.docEId.getNodeValue(longname[i]);
    }

    public void setTarget()  {
        if (targetobjectIds == null) return;
        for (int i = 0; i < targetobjectIds.length; i++)
            targetObjects[i] = env.docEId.getNodeValue(targetobjectIds[i]);
    }

    /**
     *
     * To add a new DataVector
     *
     * @param dv data vector which has been computed
     */
    public void addDataVector(DataVector dv) {
        // Builds an array one longer with dv appended; dvMap is not updated, so getDvById does not
        // find dv.
        DataVector[] DV = new DataVector[mainVectors.length +1];
        for (int i = 0; i < mainVectors.length; i++)
            DV[i] = mainVectors[i];
        DV[mainVectors.length] = dv;
        mainVectors = DV;
    }

    /**
     * To add new DataVectors
     *
     * @param dv data vector which has been computed
     */
    public void addMainVectors(DataVector[] dv) {
        // Appends all of dv after the current vectors in a new array; dvMap is not updated.
        DataVector[] DV = new DataVector[mainVectors.length + dv.length];
        for (int i = 0; i < mainVectors.length; i++)
            DV[i] = mainVectors[i];
        for (int i = 0; i < dv.length; i++)
            DV[mainVectors.length +i] = dv[i];
        mainVectors = DV;
    }


    /**
     * Copy of this relation.
     *
     * @return a sameness
     */
    @Override
    public Relation clone() {
        // Titles, languages and target objects are copied as arrays, and main, frequency, ID and
        // auxiliary vectors are cloned; doc, longname, columns, filter, FrequencyValues and the
        // other arrays are shared. parallelCoordinates.clone copies only the references, so both
        // relations share the plot objects.
        Relation rl = new Relation(env);
        try {
            rl.url = new String(url);
            rl.relationId = new String(relationId);
            rl.titles = titles.clone();
            rl.languages = languages.clone();
            rl.targetObjects = targetObjects.clone();
            rl.mainVectors = new DataVector[mainVectors.length];
            for (int i = 0; i < mainVectors.length; i++)
                rl.mainVectors[i] = mainVectors[i].clone();
            if (parallelCoordinates != null)
                rl.parallelCoordinates = parallelCoordinates.clone();
            if (FrequencyDv != null) rl.FrequencyDv = FrequencyDv.clone();
            // IDdv is cloned on its own, so in the copy it is a different object from the matching
            // entry of rl.IDVectors.
            if (IDdv != null) rl.IDdv = IDdv.clone();
            rl.doc = doc;
            rl.shortname = shortname;
            rl.longname = longname;
            rl.targetobjectIds = targetobjectIds;
            rl.columns = columns;
            rl.auxs = auxs;
            rl.IDs = IDs;
            rl.currentIDindex = currentIDindex;
            rl.FrequencyValues = FrequencyValues;
            rl.NumberOfRecordsBeforeFilter = NumberOfRecordsBeforeFilter;
            rl.contingency = contingency;
            rl.FreqPos = FreqPos;
            rl.filter = filter;
            rl.locationAndScale = locationAndScale;
            rl.txpOptions = txpOptions;
            rl.error = error;
            rl.MapDv = MapDv;
            rl.MapDvColor = MapDvColor;
            // Copies are registered in the new dvMap only where the original is the instance this
            // dvMap holds.
            for (int i = 0; i < mainVectors.length; i++)
                putClonedDv(rl, mainVectors[i], rl.mainVectors[i]);
            rl.auxVectors = cloneVectors(rl, auxVectors);
            rl.IDVectors = cloneVectors(rl, IDVectors);
            putClonedDv(rl, FrequencyDv, rl.FrequencyDv);
            if (orderOfWarps != null)
                rl.orderOfWarps = (int[])orderOfWarps.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rl;
    }

    private void putClonedDv(Relation rl, DataVector dv, DataVector copy) {
        // The identity check (==) skips vectors missing from dvMap or replaced there by another
        // instance with the same id.
        if (dv != null && copy != null && dvMap.get(dv.getId()) == dv)
            rl.dvMap.put(copy.getId(), copy);
    }

    /**
     * Null entries stay null in the copy; a null array returns null.
     */
    private DataVector[] cloneVectors(Relation rl, DataVector[] dvs) {
        if (dvs == null) return null;
        DataVector[] copies = new DataVector[dvs.length];
        for (int i = 0; i < dvs.length; i++) {
            if (dvs[i] != null) copies[i] = dvs[i].clone();
            putClonedDv(rl, dvs[i], copies[i]);
        }
        return copies;
    }

    public ArrayList<DataVector> getDvList() {
        // Without a textile plot, or with an empty warp order, null is returned.
        TextilePlot textile = env.getTextilePlot();
        if (textile == null) return null;
        int[] orderOfWarps = textile.getOrderOfWarps();
        if (orderOfWarps.length == 0) return null;
        ArrayList<DataVector> dvList = new ArrayList<DataVector>();
        // Warp order entries are indices into mainVectors, so the list follows the plot's current
        // order of warps.
        for (int j = 0; j < orderOfWarps.length; j++) {
            DataVector dv = this.getMainVector(orderOfWarps[j]);
            // data type 7 is left out
            if (dv.getDataType() != 7) dvList.add(dv);
        }
        return dvList;
    }

    /**
     * Counts getDvList, so it needs a textile plot with at least one warp.
     */
    public int getDvListSize() {
        return getDvList().size();
    }

    public ArrayList<DataVector> getAuxList() {
        // A textile plot must exist even though only the auxiliary vectors are read.
        TextilePlot textile = env.getTextilePlot();
        if (textile == null) return null;
        ArrayList<DataVector> dvList = new ArrayList<DataVector>();
        String[] aux = this.getAuxIds();
        // Iterates by the count of auxiliary ids, which cleanAux keeps equal to the number of
        // auxiliary vectors.
        for (int j = 0; j < aux.length; j++) {
            DataVector dv = this.getAuxVector(j);
            if (dv.getDataType() != 7) dvList.add(dv);
        }
        return dvList;
    }

    public int getAuxListSize() {
        return getAuxList().size();
    }

    public ArrayList<DataVector> getIDList() {
        TextilePlot textile = env.getTextilePlot();
        if (textile == null) return null;
        // Unlike the main and auxiliary lists, all ID vectors are included, with no data type left
        // out.
        ArrayList<DataVector> dvList = new ArrayList<DataVector>();
        DataVector[] idvec = this.getIDVectors();        
        for (int j = 0; j < idvec.length; j++) {
            DataVector dv = idvec[j];
            dvList.add(dv);
        }
        return dvList;
    }

    /**
     * Counts getIDList, so it needs a textile plot to exist.
     */
    public int getIDListSize() {
        return getIDList().size();
    }

}
