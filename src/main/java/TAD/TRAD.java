package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TRAD: the environment every class holds as env, and the start of the program.
 */
public class TRAD {

	// ---- install folder, user folders
	private String TRADhome;
	public String Home; // the .TRAD folder at the user's home
	public String HomeR;
	public String Rprofile;
	public String WorkDir;
	public Path tmpDir;
	public static String historyFile;
	public String TRADerror;
	public String DTD = "DandD.dtd";
	public String libraryURL;
	public File filechooserDirForOpen, filechooserDirForSaveDandD, filechooserDirForSaveCSV, filechooserDirForImg;

	// ---- configuration (conf.TRAD, see Conf.load)
	public String menuFontName = "Dialog", titleRegionFontName = "Dialog", weftLayerFontName = "Dialog",
			warpLayerFontName = "Dialog", warpLabelRegionFontName = "Dialog", rFontName = "Monospaced";
	public int basicFontSize = 12;
	public double expand = 1.0;
	public boolean OSscale;
	public String htmlBrowser;
	public String helpFiles;
	public Dimension frameSize = new Dimension(1100, 750);
	public Point frameLocation = new Point(0, 0);
	public int maxlines = 1000, maxlinesDt = 1000;
	public int NumLevelsPref = 10;
	public int maxLabelLength = 30;
	public double WarpLabelMaxRatio = 0.3;
	public boolean warpLabelOnTop;
	public int rfontsize = 12;
	public int RScrollBufferSize = 100000, rlogsize = 1000;
	public boolean RautoLoad;
	public int RbackupPeriod = 600000;
	public String Reditor = "";
	public int tabSize = 4, tabNum = 4;
	public int maxwarps = 100, maxTotalNumberOfLints = 100000;
	public int maxNumLabelsToShow = 50, maxColorLegend = 20;
	public String[] DefaultNAStrings = {"NA", ""};
	public String colorSchemeName;
	public int colorSaturation = 60, bWhite = 100;
	public ArrayList<String> textEditorCmd = new ArrayList<String>(), htmlEditorCmd = new ArrayList<String>();
	public int initialplotLevel = TextilePlotOptions.FULLPLOT;
	public String[] fontNames;

	// ---- appearance
	public Color bgcolor = new Color(238, 238, 238), bgcolor2 = new Color(250, 250, 250), fgcolor = Color.black,
			bordercolor = new Color(160, 160, 160), blue2 = new Color(0, 0, 160);
	public Font buttonFont, buttonFont2, italicButtonFont, menuFont, menuPlainFont, fixedFont;
	public int effectiveFontSize = 12;
	public double epsilon = 3, snipScaling = 1.0;
	public int DefaultTool = 0;
	public int magnifierSize = 150, minMagnifierSize = 50, maxMagnifierSize = 500;
	public Dimension InputDialogSize, ReditorSize, RframeSize, RhistorySize, RobjectSize, normaliseCheckPanelSize;
	public Object[] options;
	public Locale locale = Locale.getDefault();

	// ---- parts
	public Dictionary dict;
	public Utility util;
	public Images images;
	public Languages langs;
	public Conf conf;
	public JFrame frame;
	public TopPanel topPanel;
	public JPanel txpPanel;
	private JLabel bottomLabel;
	private VisualOperation visualOperation;
	ToolBar toolBar;
	ControlPanel controlPanel;
	public R.RInteractive rInteractive;
	public R.RBackground rBackground;
	public DataTables dataTables;
	public EditDataVectors editDataVectors;
	public DandDEditor danddEd;
	public TimeUtility timeUtil;
	public InputSpecification iSpec;
	public TextilePlotOptions txpOptions;
	public DataTableTask dataTableTask;
	public JDialog dg0, dg1, dg2;
	public TextFile txtFile;
	InputSpecification2 input2Dialog;
	private SaveDandD saveDandD;

	// ---- the current DandD instance and data table
	public Document doc;
	public Id docEId;
	public Element Data, DataBody, Appendix, Introductionlist;
	public String[] relations, relationShortNames, relationLongNames;
	public String currentRelationId;
	public Relation rel;
	public boolean docChange, relationChange;
	public String DandDSaveFile = "TRAD.dad";

	// ---- Excel reading
	public boolean Union;
	public String[] SheetNames;
	public int[] SheetNumLines;

	// ---- state
	public String helpFile = "index.htm";
	public boolean closing, saving, stopMotion, killRequest, interactive = true;
	public int debug, progress;
	public Thread currentTask;

	/**
	 * Start-up order: the configuration is read first, then output is redirected, then the frame
	 * is built on the event thread. An error returned by init is fatal and ends the program with
	 * status 1.
	 */
	public static void main(String[] args) {
		TRAD env = new TRAD();
		String error = env.init(args.length > 0 ? args[0] : null);
		if (error != null) {
			JOptionPane.showMessageDialog(null, error, "TRAD", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// When TRADerror names a file, stdout and stderr both go to it with autoflush. If the file
		// cannot be opened, both streams are left as they were.
		if (env.TRADerror != null && !env.TRADerror.equals("")) {
			try {
				PrintStream out = new PrintStream(new FileOutputStream(env.TRADerror), true);
				System.setOut(out);
				System.setErr(out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SwingUtilities.invokeLater(() -> env.makeFrame());
	}

	/**
	 * Basic values, the parts and the configuration.
	 * @param configFile the configuration file given at start, null for the one in .TRAD
	 * @return null if no error, else the fatal error message
	 */
	String init(String configFile) {
		// The install folder is the TRAD.home property, or else the working directory. It is made
		// absolute because getTRADicons and the conf folder are built from it.
		TRADhome = new File(System.getProperty("TRAD.home", System.getProperty("user.dir"))).getAbsolutePath();
		Home = System.getProperty("user.home") + File.separator + ".TRAD";
		// The mkdirs result is ignored, so a folder that already exists is fine.
		new File(Home).mkdirs();
		WorkDir = System.getProperty("user.dir");
		try {
			// Without a temp folder nothing can start, so the exception text becomes the fatal
			// message.
			tmpDir = Files.createTempDirectory("TRAD");
		} catch (Exception e) {
			return e.toString();
		}
		fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		langs = new Languages(this);
		util = new Utility(this);
		dict = new Dictionary(this);
		// conf.init fills the fields above. setFonts, scaled and epsilon use basicFontSize and
		// expand, so they must come after it.
		conf = new Conf(this);
		String error;
		try {
			error = conf.init(configFile);
		} catch (NumberFormatException e) { // a value that should be a number
			// A non-numeric value in the configuration is reported with the configuration file
			// name in front.
			return conf.configFile + ": " + e.getMessage();
		}
		if (error != null) return error;
		dict.setCodeNo(langs.BaseLanguage);
		setFonts();
		images = new Images(this);
		conf.images = images;
		// The Yes/No labels come from dict, so the dictionary language must be set first.
		options = new Object[] {dict.get("Yes"), dict.get("No")};
		InputDialogSize = scaled(500, 400);
		ReditorSize = scaled(600, 500);
		RframeSize = scaled(700, 500);
		RhistorySize = scaled(300, 400);
		RobjectSize = scaled(300, 400);
		normaliseCheckPanelSize = scaled(400, 300);
		// The pick tolerance grows with the scale: expand 1.5 gives 4.5.
		epsilon = 3 * expand;
		txtFile = new TextFile(this);
		return null;
	}

	/**
	 * Fractions are truncated: 333 at expand 1.5 gives 499, not 500.
	 */
	private Dimension scaled(int w, int h) {
		return new Dimension((int) (w * expand), (int) (h * expand));
	}

	private void setFonts() {
		// The size is rounded and never falls below 4. For example, 12 at expand 1.25 gives 15,
		// and 12 at expand 0.2 gives 4.
		effectiveFontSize = Math.max(4, (int) Math.round(basicFontSize * expand));
		menuFont = new Font(menuFontName, Font.BOLD, effectiveFontSize);
		menuPlainFont = new Font(menuFontName, Font.PLAIN, effectiveFontSize);
		buttonFont = new Font(menuFontName, Font.PLAIN, effectiveFontSize);
		buttonFont2 = new Font(menuFontName, Font.BOLD, effectiveFontSize);
		italicButtonFont = new Font(menuFontName, Font.ITALIC, effectiveFontSize);
		// The fixed font is the logical monospaced font, not rFontName.
		fixedFont = new Font(Font.MONOSPACED, Font.PLAIN, effectiveFontSize);
	}

	/**
	 * The main window: the top panel, the plot area under the operation layer, the bottom message panel.
	 */
	void makeFrame() {
		frame = new JFrame("TRAD");
		frame.setUndecorated(true);
		frame.setIconImage(isMac() ? images.TRADmac : images.TRADwin);
		// Closing the window does nothing by itself. The listener below routes it through the
		// close task.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// These parts are made here rather than in init, so drawing a table needs makeFrame to
		// have run.
		txpOptions = new TextilePlotOptions(this);
		txpOptions.plotLevel = initialplotLevel;
		dataTables = new DataTables(this, frame);
		editDataVectors = new EditDataVectors(this);
		danddEd = new DandDEditor(this);
		timeUtil = new TimeUtility(this);
		saveDandD = new SaveDandD(this);
		controlPanel = new ControlPanel(frame, this);
		toolBar = new ToolBar(this);
		// controlPanel and toolBar must exist before topPanel, which takes both.
		topPanel = new TopPanel(frame, this, controlPanel, toolBar);
		txpPanel = new TxpPanel(this);
		visualOperation = new VisualOperation(this, txpPanel, toolBar);
		JPanel plotArea = new JPanel();
		// In an OverlayLayout the first child is painted on top, so visualOperation lies over the
		// plot panel.
		plotArea.setLayout(new OverlayLayout(plotArea));
		plotArea.add(visualOperation);
		plotArea.add(txpPanel);
		TopBottomPanel bottomPanel = new TopBottomPanel(frame, this);
		bottomPanel.setLayout(new BorderLayout());
		// A single space gives the label a text height before any message arrives.
		bottomLabel = new JLabel(" ");
		bottomLabel.setFont(menuPlainFont);
		bottomPanel.add(bottomLabel, BorderLayout.WEST);
		TopBottomPanel contentPane = new TopBottomPanel(frame, this);
		contentPane.setOpaque(true);
		contentPane.setBackground(bgcolor);
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		contentPane.add(topPanel, BorderLayout.NORTH);
		contentPane.add(plotArea, BorderLayout.CENTER);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);
		frame.setContentPane(contentPane);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The closing flag keeps repeated close clicks from starting the close task twice.
				if (!closing) controlPanel.tradClose.closeTaskStart();
			}
		});
		frame.setSize(frameSize);
		frame.setLocation(frameLocation);
		frame.setVisible(true);
	}

	// ---- accessors

	public TextilePlotOptions getTextilePlotOptions() { return txpOptions; }
	public Relation getRelation() { return rel; }
	public VisualOperation getVisualOperation() { return visualOperation; }
	public JPanel getTextilePlotPanel() { return txpPanel; }
	public InputSpecification2 getInputSpec2() { return input2Dialog; }
	public SaveDandD getSaveDandD() { return saveDandD; }
	public String getTRADhome() { return TRADhome; }
	public String getTRADicons() { return TRADhome + File.separator + "icons" + File.separator; }
	public String getMenuFontName() { return menuFontName; }
	public String getTitleRegionFontName() { return titleRegionFontName; }
	public String getWeftLayerFontName() { return weftLayerFontName; }
	public String getWarpLayerFontName() { return warpLayerFontName; }
	public String getWarpLabelRegionFontName() { return warpLabelRegionFontName; }
	public int getLanguageNumber() { return langs.getLanguageNumber(); }
	public String[] getLanguages() { return langs.getLanguages(); }
	/**
	 * os.name is compared in lower case, so for example "Mac OS X" matches.
	 */
	public boolean isMac() { return System.getProperty("os.name").toLowerCase().startsWith("mac"); }
	public boolean isWindows() { return System.getProperty("os.name").toLowerCase().startsWith("windows"); }

	/** the help folder: HelpFiles of conf.TRAD, else the install folder */
	public String getHelpDir() {
		// An unset or empty HelpFiles falls back to the install folder. A "/" is always appended
		// when missing, so "/opt/trad" becomes "/opt/trad/".
		String dir = (helpFiles == null || helpFiles.equals("")) ? TRADhome : helpFiles;
		return dir.endsWith("/") ? dir : dir + "/";
	}

	/** the current font of a configuration element whose name ends in Font */
	public String getFontName(String elementName) {
		switch (elementName) {
		case "BasicFont": return menuFontName;
		case "TitleFont": return titleRegionFontName;
		case "TargetFont": return weftLayerFontName;
		case "RangeFont": return warpLayerFontName;
		case "LabelFont": return warpLabelRegionFontName;
		case "RFont": return rFontName;
		// Any other element name gives null.
		default: return null;
		}
	}

	/**
	 * Each link below returns null when the one before it is missing, so callers only need to
	 * check the final result.
	 */
	public ParallelCoordinate getParallelCoordinate() {
		if (rel == null) return null;
		return rel.getParallelCoordinate(txpOptions.plotMode);
	}

	public VisualAnalogue getVisualAnalogue() {
		ParallelCoordinate pc = getParallelCoordinate();
		if (pc == null) return null;
		// Only the first visual analogue and its first textile plot are used.
		return pc.getVisualAnalogue(0);
	}

	/** the textile plot on the screen, null when nothing is plotted */
	public TextilePlot getTextilePlot() {
		VisualAnalogue va = getVisualAnalogue();
		if (va == null) return null;
		return va.getTextilePlot(0);
	}

	public PlotRegion getPlotRegion() {
		TextilePlot txp = getTextilePlot();
		if (txp == null) return null;
		return txp.getPlotRegion();
	}

	public WeftColoring getWeftColoring() {
		VisualAnalogue va = getVisualAnalogue();
		if (va == null) return null;
		return va.getWeftColoring();
	}

	public Element getCurrentRelationElement() {
		// docEId is set by InitInstance, so this needs an installed instance.
		return docEId.getElement(currentRelationId);
	}

	/** long names of the current data table, one per language */
	public String[] getLongNames() { return rel.getTitles(); }

	public String[] getTargetObjects() { return rel.getTargetObjects(); }

	public String getIDLongName() {
		DataVector dv = rel.getIDdv();
		// An empty string is returned when the table has no ID data vector.
		return dv == null ? "" : dv.getLongName();
	}

	public String getIDShortName() {
		DataVector dv = rel.getIDdv();
		return dv == null ? "" : dv.getShortName();
	}

	/** status line at the bottom of the frame */
	public void setBottomPanel(String message, Color color) {
		// Before makeFrame there is no label, and the message is dropped.
		if (bottomLabel == null) return;
		bottomLabel.setForeground(color);
		bottomLabel.setText(message);
	}

	// ---- the DandD instance and its data tables

	/**
	 * Installs a DandD instance: the document, its main elements, its languages.
	 * @param d the DandD document
	 * @param newFlag true for a new instance (no table is current yet)
	 */
	public void InitInstance(Document d, boolean newFlag) {
		doc = d;
		// The Id table is rebuilt for a new instance or when none exists yet. Otherwise the
		// existing one is kept.
		if (newFlag || docEId == null) docEId = new Id(d, this);
		// Each of these is the first element with that tag, or null when the tag is absent.
		Data = (Element) d.getElementsByTagName("Data").item(0);
		DataBody = (Element) d.getElementsByTagName("DataBody").item(0);
		Appendix = (Element) d.getElementsByTagName("Appendix").item(0);
		Introductionlist = (Element) d.getElementsByTagName("Introduction").item(0);
		Element title = (Element) d.getElementsByTagName("Title").item(0);
		// Languages are reset only when Title has a non-blank Language attribute. Otherwise the
		// previous languages stay.
		if (title != null && !title.getAttribute("Language").trim().equals("")) {
			String[] languages = Utility.getIDREFS(title.getAttribute("Language"));
			langs.setLanguages(languages);
			langs.numberOfLanguages = languages.length;
			langs.setLanguage(langs.BaseLanguage);
			// Title holds one IDREF per language and is indexed by the current language number.
			// The button exists only after makeFrame.
			if (topPanel != null) topPanel.IntroductionButton.setText(docEId.getNodeValue(Utility.getIDREFS(title.getAttribute("Title"))[langs.getLanguageNumber()]));
		}
		// Clearing the current Id makes UpdateRelation pick the newest table.
		if (newFlag) {
			currentRelationId = null;
			relationChange = true;
		}
	}

	/**
	 * Rebuilds the lists of data tables from the instance.
	 * @return "" if ok, else the error
	 */
	public String setRelations() {
		// The result is a dictionary message on error, or "" on success.
		if (doc == null) return dict.get("No DandD instance");
		NodeList relList = doc.getElementsByTagName("Relation");
		if (relList.getLength() == 0) return dict.get("No data table");
		updateRelationAndNames(relList);
		return "";
	}

	/**
	 * Rebuilds the lists of data tables and the data tables dialog.
	 * @param newFlag a new instance
	 * @param show show the data tables dialog
	 */
	public String setRelations(boolean newFlag, boolean show) {
		String error = setRelations();
		// The dialog is refreshed only on success and once makeFrame has created dataTables.
		if (error.equals("") && dataTables != null) {
			dataTables.set();
			if (show) dataTables.dataTableDialog.setVisible(true);
		}
		return error;
	}

	public void updateRelations() {
		if (doc != null) updateRelationAndNames(doc.getElementsByTagName("Relation"));
	}

	/** Ids, short names and long names (in the current language) of the data tables */
	public void updateRelationAndNames(NodeList relList) {
		int n = relList.getLength();
		relations = new String[n];
		relationShortNames = new String[n];
		relationLongNames = new String[n];
		for (int i = 0; i < n; i++) {
			Element r = (Element) relList.item(i);
			relations[i] = r.getAttribute("Id");
			relationShortNames[i] = r.getAttribute("ShortName");
			String[] ln = Utility.getIDREFS(r.getAttribute("LongName"));
			// A table with fewer long names than the current language number falls back to
			// language 0. For example, language 2 with one long name uses entry 0. No long names
			// at all gives "".
			int lang = getLanguageNumber() < ln.length ? getLanguageNumber() : 0;
			relationLongNames[i] = ln.length == 0 ? "" : docEId.getNodeValue(ln[lang]);
		}
	}

	/**
	 * Makes the current data table (the newest when relationChange) and draws it.
	 * @param draw draw the textile plot
	 * @param newRelation build the Relation anew, even if it is the current one
	 * @param listTables rebuild the data tables dialog first
	 */
	public void UpdateRelation(boolean draw, boolean newRelation, boolean listTables) {
		if (listTables || relations == null) {
			// Errors from rebuilding the lists are dropped silently here.
			if (!setRelations(false, false).equals("")) return;
		}
		// An Id that is unset, empty or no longer in the document falls back to the last table in
		// document order.
		if (currentRelationId == null || currentRelationId.equals("") || docEId.getElement(currentRelationId) == null) {
			currentRelationId = relations[relations.length - 1];
		}
		// The Relation is rebuilt when asked, when none exists, or when the current Id has
		// changed. The old one is removed first.
		if (newRelation || rel == null || !currentRelationId.equals(rel.getRelationId())) {
			if (rel != null) rel.remove();
			rel = null;
			Relation r = new Relation(currentRelationId, doc, this, getLanguages());
			// A Relation that fails to build leaves rel null, and the panel is laid out empty.
			if (r.error) {
				setTextilePlotPanel();
				return;
			}
			rel = r;
		}
		if (draw && txpOptions.plotLevel != TextilePlotOptions.NOPLOT) plot();
		else setTextilePlotPanel();
	}

	private void plot() {
		rel.setParallelCoordinate(txpOptions.plotMode);
		ParallelCoordinate pc = getParallelCoordinate();
		// The visual analogue is built only when the parallel coordinate has none yet.
		if (pc != null && pc.getVisualAnalogue(0) == null) pc.setVisualAnalogue();
		setTextilePlotPanel();
	}

	/** A new data table was added: list it, make it current and draw it, in the background. */
	public void updateRelationTaskStart() {
		// docChange is set even when startTask drops the job because a task is still running.
		docChange = true;
		startTask(() -> UpdateRelation(true, true, true));
	}

	/**
	 * @param rebuild false: only the names of the tables changed, or a table that is not current was removed
	 */
	public void updateRelationTaskStart(boolean rebuild) {
		if (rebuild) {
			updateRelationTaskStart();
			return;
		}
		docChange = true;
		setRelations(false, false);
	}

	/** Makes the table relId current and draws it, in the background. */
	public void updateRelationTaskStart(String relId, boolean draw) {
		currentRelationId = relId;
		startTask(() -> UpdateRelation(draw, true, false));
	}

	/** Redraws the current table with the warps in the given order, in the background. */
	public void VisualAnalogueTaskStart(int[] order) {
		startTask(() -> {
			ParallelCoordinate pc = getParallelCoordinate();
			VisualAnalogue va = getVisualAnalogue();
			if (pc == null || va == null) return;
			pc.setVisualAnalogue(new VisualAnalogue(pc, order, this, true, va.getWeftColoring()));
			setTextilePlotPanel();
		});
	}

	private void startTask(Runnable job) {
		// At most one background task runs at a time. A request made while one runs is dropped,
		// not queued.
		if (currentTask != null) return;
		currentTask = new Thread(() -> {
			try {
				job.run();
			} finally {
				// The field is cleared even when the job throws.
				currentTask = null;
			}
		});
		currentTask.start();
	}

	/** Esc: stops a long computation */
	@SuppressWarnings("deprecation")
	public void stopCurrentTask() {
		// A local copy is taken because the task's finally block may clear the field at any
		// moment.
		Thread task = currentTask;
		if (task == null) return;
		try {
			task.stop();
		} catch (UnsupportedOperationException e) { // Java 20 and later: no Thread.stop
			// interrupt ends only a job that checks for interruption or is blocked interruptibly.
			// The thread may run on after currentTask is cleared, and a new task can then start
			// beside it.
			task.interrupt();
		}
		currentTask = null;
		setTextilePlotPanel();
		setBottomPanel(dict.get("Stopped"), Color.red);
	}

	/** A table could not be loaded: nothing is current, the user may read again. */
	public void stop2reload() {
		rel = null;
		setBottomPanel(dict.get("Reload the data"), Color.red);
	}

	/** An outside editor changed the instance: the reload button draws the current table again. */
	public void setReloadButton() {
		docChange = true;
		// topPanel exists only after makeFrame.
		topPanel.reload.setEnabled(true);
	}

	public void setTextilePlotPanel() {
		setTextilePlotPanel(txpPanel, false);
	}

	/**
	 * Lays out the regions of the current textile plot in the plot panel.
	 * @param panel the plot panel
	 * @param highlighted the plot was rebuilt for highlighted wefts, its images are reused (the caller sets them)
	 */
	public void setTextilePlotPanel(JPanel panel, boolean highlighted) {
		// This runs on the event thread, so background tasks may call it. The plot is looked up
		// when the runnable runs, not when this method is called.
		SwingUtilities.invokeLater(() -> {
			TextilePlot txp = getTextilePlot();
			// The panel is emptied even when nothing can be drawn, so a failed or stopped plot
			// leaves an empty area.
			panel.removeAll();
			if (txp != null && txp.getPlotRegion() != null && txpOptions.plotLevel != TextilePlotOptions.NOPLOT) {
				// The constraints assume the panel uses a GridBagLayout. Rows are: 0 title, 1
				// dendrogram, 2 plot, 3 missing values, 4 warp labels.
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1;
				c.gridy = 0;
				if (txp.getTitleRegion() != null) {
					// The extra height scales with the plot font. Font size 12 adds 24 pixels to
					// the title and 48 to the dendrogram.
					c.ipady = 2 * txpOptions.getFontSize();
					panel.add(txp.getTitleRegion(), c);
				}
				c.gridy = 1;
				if (txp.getDendrogramRegion() != null) {
					c.ipady = 4 * txpOptions.getFontSize();
					panel.add(txp.getDendrogramRegion(), c);
				}
				c.gridy = 2;
				// Only the plot region takes extra height. ipady is reset so the plot does not
				// inherit the dendrogram padding.
				c.weighty = 1;
				c.ipady = 0;
				panel.add(txp.getPlotRegion(), c);
				// weighty is reset so the rows below keep their natural height.
				c.weighty = 0;
				c.gridy = 3;
				if (txp.getMissingRegion() != null) {
					c.ipady = txp.getMissingRegion().getRegionHeight();
					panel.add(txp.getMissingRegion(), c);
				}
				c.gridy = 4;
				if (txp.getWarpLabelRegion() != null) {
					// The fractional height is rounded up, so 37.2 becomes 38.
					c.ipady = (int) Math.ceil(txp.getWarpLabelRegion().setHeight());
					panel.add(txp.getWarpLabelRegion(), c);
				}
				toolBar.setVisible(true);
				topPanel.revalidate();
			}
			panel.revalidate();
			panel.setVisible(true);
			panel.repaint();
		});
	}

	// ---- reading

	/**
	 * Feeds a parsed table into the data input.
	 */
	public void ProcessTbl(String title, boolean newFlag, boolean entryData, String path, String[][] table, String[] lineNums) {
		// title: of a new instance; newFlag: a new instance, else the tables are added to the current one;
		// entryData: offer "Skip configuration after this" in the names dialog
		if (newFlag && doc != null && docChange && getSaveDandD().save("Save current DandD instance before creating new instance ?") == 2) return;
		iSpec = new InputSpecification(this);
		// A null document makes a new instance. Otherwise the tables are added to the current one.
		// A null result leaves everything as it was.
		Document d = iSpec.input(title, newFlag ? null : doc, entryData, path, table, lineNums);
		if (d == null) return;
		// An empty title gives "TRAD.dad". "Iris" gives "Iris.dad".
		if (newFlag) DandDSaveFile = (title.equals("") ? "TRAD" : title) + ".dad";
		InitInstance(d, newFlag);
		// An empty Id makes UpdateRelation fall back to the newest table, which is the one just
		// added.
		currentRelationId = "";
		updateRelationTaskStart();
	}

	/** Opens a file: a saved DandD instance (.dad) or a data table. */
	public void inputFile(String path) {
		// Any extension other than dad, in any letter case, is read as a data table.
		if (!util.getExtension(util.getFileName(path)).equalsIgnoreCase("dad")) {
			new FileSource(this).read(path);
			return;
		}
		if (doc != null && docChange && getSaveDandD().save("Save current DandD instance before opening another ?") == 2) return;
		Document d;
		try {
			javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// A system Id ending in DTD is read from the conf folder of the install folder. Any
			// other external entity resolves to empty input, so nothing else is fetched.
			builder.setEntityResolver((publicId, systemId) -> { // the DOCTYPE names env.DTD, which is in conf
				if (systemId != null && systemId.endsWith(DTD))
					return new org.xml.sax.InputSource(new java.io.FileInputStream(getTRADhome() + "/conf/" + DTD));
				return new org.xml.sax.InputSource(new java.io.StringReader(""));
			});
			// Paths starting with "http" are parsed as a URI, which includes https.
			if (path.startsWith("http")) d = builder.parse(path);
			else d = builder.parse(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, dict.get("Read Error") + " " + path + "\n" + e.toString(), dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		DandDSaveFile = util.getFileName(path);
		InitInstance(d, true);
		// An instance just read counts as unchanged, although InitInstance has run.
		docChange = false;
		currentRelationId = "";
		// The last table in the document becomes current and is drawn.
		if (setRelations(true, false).equals("")) updateRelationTaskStart(relations[relations.length - 1], true);
	}
}
