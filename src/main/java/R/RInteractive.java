/*
 * Runs an interactive R console inside a Swing dialog and serves as the engine's console callback
 * object, overriding RReadConsole, RWriteConsole and RBusyState. Typed lines are queued by
 * addCommandToQueue. The engine thread, blocked in RReadConsole through getCommandFromQueue, takes
 * each one, records it in the circular InputLog, echoes it and hands it to R. R's output comes
 * back through RWriteConsole into the output document. init starts R only once: it loads the saved
 * workspace and history in setup, builds the window, then sources Initial.R. The flags stopFlag,
 * closing, Submit and the inherited busy coordinate Stop, Close and history capture, and
 * rObjectEditors tracks the open object editors.
 */
package R;

import TAD.Images;
import TAD.MyJDialog;
import TAD.MyJTextField;
import TAD.PopupMenuMouseListener;
import TAD.Relation;
import TAD.TRAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.REngine;

public class RInteractive extends REnv {

	Source source;
	public DataTable dataTable;
	public Packages packages;
	public WorkSpace workSpace;

	private Relation rel;
	private Document outputDocument;
	private Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
	public MyJDialog Rframe = null;
	private boolean FirstRound = true;
	public boolean isRAlive = false;
	/**
	 * True from the moment a command is taken from the queue until the next prompt, so only errors
	 * printed while a submitted command runs discard it from history.
	 */
	private boolean Submit = false;
	private boolean closing = false;
	boolean stopFlag = false;

	/**
	 * Current is the InputLog slot the next command goes into, and it is always left blank; Show
	 * is the slot that Up and Down currently display.
	 */
	private int Current = 0;
	private int Show = 0;
	private String[] InputLog;
	/**
	 * Keyed by System.currentTimeMillis at creation; LinkedHashMap keeps insertion order, so
	 * scanning the keys backwards in beVisible visits the newest editor first.
	 */
	public Map<Long, RobjectEditor> rObjectEditors = new LinkedHashMap<Long, RobjectEditor>();

	public String[] reservedObjectNames = {".Options", ".Random.seed", ".First", ".Last"};

	public Color bordercolor = new Color(150, 150, 150);

	/**
	 * Counts prompts served; the first prompt triggers no object-list refresh, and showRobject
	 * ignores .Out until at least two prompts have passed.
	 */
	public int numReadConsole = 0;
	public String RhistoryFile = ".Rhistory";
	private int RframeWidth = 0;
	private String InitialR;
	private Font font;
	public String LoadDir = "";
	String SourceDir = "";

	// define components of R window
	public MyJTextField inputTextField;
	private JTextArea outputTextArea;
	private JPanel InputPanel; // input area
	private JLabel PromptLabel; // prompt

	RhistoryPanel historyPanel;
	private boolean showingHistoryPanel = false; // default
	DefaultListModel historyList = new DefaultListModel();
	/**
	 * Collects one logical command across "+ " continuation prompts; it is committed to
	 * historyList when the main prompt returns.
	 */
	String tmpHistory = "";

	RobjectPanel objectPanel;
	boolean showingObjectPanel = true; // default
	/**
	 * Set by RReadConsole and consumed once by the idle loop in getCommandFromQueue.
	 */
	boolean updateObjectList = false;

	public String editedObject = null;

	String imported = "";

	private Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
	private Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	public ImageIcon RIcon;
	public ImageIcon HistoryIcon;
	public ImageIcon ObjectsIcon;
	public ImageIcon HelpIcon;
	public ImageIcon RemoveIcon;
	public ImageIcon EditorIcon;
	public ImageIcon Editor2Icon;
	public ImageIcon DataTableIcon;
	public ImageIcon RpackageIcon;
	public ImageIcon RSourceIcon;

	public boolean cleanJRI = true;
	boolean cairo = true;
	boolean xquartz = false;
	JLabel editorButton;

	/**
	 * Name shown in the title bar; setup replaces it with the file actually loaded.
	 */
	String workSpaceLoaded = "TRAD.RData";
	JPanel headerPanel;
	JPanel titlePanel;
	String prompt;

	/**
	 * Creates the interactive R console window.
	 */
	public RInteractive(JFrame frame, TRAD env, String HTML, String helpFile) {
		super(frame, env, HTML, helpFile);
		dataTable = new DataTable(env, this);
		packages = new Packages(env,this);
		workSpace = new WorkSpace(env,this);

		// On Mac with versionNum below 41.0 this is false, so Stop returns immediately and Escape
		// and Ctrl+C are not bound.
		cleanJRI = !(versionNum < 41.0 & env.isMac());
		if (env.isMac()) RhistoryFile = ".Rapp.history";
		font = env.fixedFont;
		// Ring buffer for Up/Down recall, sized by env.rlogsize.
		InputLog = new String[env.rlogsize];
		LoadDir = env.WorkDir;
		InitialR = env.getTRADhome() + File.separator + "conf" + File.separator + "Initial.R";

		String ICON = env.getTRADicons();
		RIcon = Images.ScaledIcon(ICON + "Rlogo0.gif", (int)(env.effectiveFontSize * 2));
		HistoryIcon = Images.ScaledIcon(ICON + "history.png", (int)(env.effectiveFontSize * 1.8));
		ObjectsIcon = Images.ScaledIcon(ICON + "objects.gif", (int)(env.effectiveFontSize * 1.8));
		RemoveIcon = Images.ScaledIcon(ICON + "remove.gif", (int)(env.effectiveFontSize * 1.8));
		EditorIcon = Images.ScaledIcon(ICON + "editor.png", (int)(env.effectiveFontSize * 1.9));
		Editor2Icon = Images.ScaledIcon(ICON + "editor.gif", (int)(env.effectiveFontSize * 1.9));
		DataTableIcon = Images.ScaledIcon(ICON + "datatable.png", (int)(env.effectiveFontSize * 1.9));
		RpackageIcon = Images.ScaledIcon(ICON + "Rpackage.gif", (int)(env.effectiveFontSize * 1.9));
		RSourceIcon = Images.ScaledIcon(ICON + "fileRead.png", (int)(env.effectiveFontSize * 1.9));
		env.helpFile = "R_Window.htm";
	}

	public void init() {
		init(false);
	}

	/**
	 * The first successful call starts R and builds everything; later calls only reshow the frame.
	 * Both paths then export the open document's relation to R, move the pointer over the input
	 * area and focus the input field.
	 */
	public void init(boolean clear) {

		if (env.isMac()) xquartz = new File("/usr/X11/bin/Xquartz").exists();

		if (!isRAlive) {
			// initR returns an empty string on success; any other result aborts, leaving isRAlive
			// false so that a later call tries again.
			if (!initR().equals("")) return;
			isRAlive = true;

			// Runs before initComponents so historyList and InputLog are filled from the saved
			// history before the session timestamp line is appended.
			setup();

			// on Windows, point R_LIBS_USER to the win-library folder under the user's Documents
			if (env.isWindows()) {
				try {
					String R_LIBS_USER = ParseAndEval("Sys.getenv(\"R_LIBS_USER\")").asStrings()[0];
					// Only the last path segment is kept: for "C:/u/R/win-library/abc" this gives
					// env.Home + "/Documents/R/win-library/abc".
					String [] RLibS = R_LIBS_USER.split("/");
					R_LIBS_USER = env.Home.replaceAll("\\\\", "/") + "/Documents/R/win-library/" + RLibS[RLibS.length-1];
					ParseAndEval("Sys.setenv(R_LIBS_USER=\"" + R_LIBS_USER + "\")");
					ParseAndEval(".libPaths(\"" + R_LIBS_USER + "\")");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			try {
				env.HomeR = ParseAndEval("Sys.getenv(\"HOME\")").asStrings()[0];
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Backslashes become forward slashes so the path stays valid inside an R string
			// literal; every path passed to ParseAndEval here is converted the same way.
			String editor = env.Reditor.replaceAll("\\\\", "/");
			if (!editor.equals("") && !editor.equals("internal")) {
				ParseAndEval("options( editor=\"" + editor + "\")");
			}

			initComponents();
			historyList.addElement("#TRAD ran R on " + Calendar.getInstance().getTime());
			ParseAndEval("source(\"" + InitialR.replaceAll("\\\\", "/") + "\")");
			ParseAndEval("Setwd(\"" + env.WorkDir.replaceAll("\\\\", "/") + "\")");
			// .First is called only when the loaded workspace defines it as a function.
			ParseAndEval("if(exists(\".First\") && is.function(.First)) .First()");

			if (env.isMac()) {
				try {
					ParseAndEval("options(device=\"CairoX11\")");
					// Warnings are muted around require so a missing Cairo only yields FALSE,
					// which asInteger turns into 0.
					ParseAndEval("options(warn=-1)");
					cairo = ParseAndEval("require(Cairo, quietly=T)").asInteger() > 0;
					ParseAndEval("options(warn=0)");
				} catch (Exception e) {
					e.printStackTrace();
					cairo = false;
				}

				// After a local install cairo is set to true without rechecking; the library call
				// below is what actually tests it.
				if (!cairo
						&& JOptionPane.showConfirmDialog(Rframe,
								env.dict.get("Install Cairo"),
								env.dict.get("Graphics support library"),
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					packages.localInstall(null);
					cairo = true;
				}

				if (cairo) {
					int err = 0;
					try {
						Thread.sleep(100);
						err = ParseAndEval("library(\"Cairo\", logical=TRUE)").asInteger();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A nonzero result from library(..., logical=TRUE) means Cairo was attached;
					// this branch then sets the fonts and checks for the XQuartz binary.
					if (err != 0) {
						ParseAndEval("CairoFonts( regular=\"Noto Sans Mono CJK JP Regular\", bold=\"Noto Sans Mono CJK JP Bold\")");
						if (!new File("/usr/X11/bin/Xquartz").exists()) {
							JOptionPane.showMessageDialog(Rframe,
									env.dict.get("Get XQuartz.pkg from the download in Finder and install it"),
									env.dict.get("Install XQuartz to support graphics"),
									JOptionPane.PLAIN_MESSAGE );

							String command = "https://www.xquartz.org/";
					        try {
					            Runtime.getRuntime().exec(new String[] {"open", "-a", "Safari", command});
					        } catch (Exception eee) {
					            eee.printStackTrace();
					            JOptionPane.showMessageDialog(Rframe, "Faild in openning " + command, "Error", JOptionPane.ERROR_MESSAGE);
					        }
						}
					}
				}
			}

			// Built after initComponents because both panels take Rframe as their parent; Source
			// also receives the object panel.
			historyPanel = new RhistoryPanel(Rframe, env);
			objectPanel = new RobjectPanel(Rframe, env);
			source = new Source(objectPanel, this, env);
			workSpace.autoBackup();

			// These flags are restored from the visibility recorded when the window was last
			// closed.
			if (showingHistoryPanel) historyPanel.setVisible(true);
			if (showingObjectPanel) objectPanel.setVisible(true);
		} else {
			Rframe.setVisible(true);
		}

		if (env.doc != null) dataTable.export(env.rel, clear);

		Point parentLoc = env.frame.getLocation();
		Point rloc = Rframe.getLocation();
		Point loc = new Point(parentLoc.x + rloc.x, parentLoc.y + rloc.y);

		// The pointer target adds the parent, frame and input-panel locations, then offsets it by
		// twice the font size; any failure to create the Robot is ignored.
		if (InputPanel.isVisible()) {
			Point ploc = InputPanel.getLocation();
			loc = new Point(loc.x + ploc.x, loc.y + ploc.y);
		}

		int size = font.getSize();
		try {
			Robot robot = new Robot();
			robot.mouseMove(loc.x + size * 2, loc.y + size * 2);
		} catch (Exception e) {}

		inputTextField.requestFocus();
		inputTextField.setCaretPosition(0);
	}

	/**
	 * Prefers TRAD.RData, but falls back to .RData when that file is missing or RbackupPeriod is
	 * 0. The workspace, and then the history file with blank lines skipped, are read only when
	 * RautoLoad is set and the chosen file exists.
	 */
	void setup() {
		try {
			String file = LoadDir + File.separator + "TRAD.RData";
			File check = new File(file);
			if (!check.exists() | env.RbackupPeriod == 0) {
				file = LoadDir + File.separator + ".RData";
				check = new File(file);
			}

			if (env.RautoLoad && check.exists()) {
				workSpaceLoaded = file.substring(file.lastIndexOf(File.separator) + 1);
				ParseAndEval("load(\"" + file.replaceAll("\\\\", "/") + "\")");
				file = LoadDir + File.separator + RhistoryFile;
				if (new File(file).exists()) {
					String row;
					BufferedReader br = new BufferedReader(
							new InputStreamReader(new FileInputStream(file)));
					row = br.readLine();
					while (row != null) {
						if (!row.equals("")) historyList.addElement(row);
						row = br.readLine();
					}
				}

				// Copies the newest rows into InputLog while keeping one slot blank. For example,
				// with 50 rows and a log of 20, start is 19, so rows 31..49 fill slots 0..18, slot
				// 19 is set to "", and Current = Show = 19.
				int index = historyList.getSize();
				int start = index;
				if (start > 0) {
					if (start > InputLog.length - 1) start = InputLog.length - 1;

					for (int i = 0; i < start; i++) {
						InputLog[i] = (String) historyList.getElementAt(index - start + i);
					}
					InputLog[start] = "";
					Current = start;
					Show = start;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out the dialog: the header holds the R logo and the workspace and package menus on the
	 * left, the title in the centre and the icon bar on the right. R output fills the centre, and
	 * the prompt and input field sit at the bottom.
	 */
	private void initComponents() {

		int emptyWidth = (int) (3 * env.expand);
		int size = font.getSize();

		Rframe = createRFrame();
		outputTextArea = createOutputTextPane();
		outputDocument = outputTextArea.getDocument();
		JScrollPane scrollPane = new JScrollPane(outputTextArea);

		InputPanel = new JPanel();
		PromptLabel = new JLabel("> ", SwingConstants.RIGHT);
		InputPanel.setLayout(new BorderLayout());
		InputPanel.add(Box.createVerticalStrut(size / 2), BorderLayout.NORTH);
		InputPanel.add(PromptLabel, BorderLayout.WEST);
		inputTextField = createInputTextField();

		JScrollPane scrollInput = new JScrollPane(inputTextField);
		InputPanel.add(scrollInput, BorderLayout.CENTER);

		InputPanel.add(Box.createVerticalStrut(size / 2), BorderLayout.SOUTH);
		InputPanel.setBackground(new Color(253, 253, 253));

		JLabel Rlabel = new JLabel(RIcon);
		Rlabel.setToolTipText(env.dict.get("R main panel"));

		JLabel rsource = new JLabel(RSourceIcon);
		rsource.setBorder(new BevelBorder(BevelBorder.LOWERED));
		rsource.setToolTipText(env.dict.get("Read R Source"));
		rsource.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				env.helpFile = "R_source.htm";
				source.read();
			}
		});

		JMenu Rworkspace = new JMenu("");
		Rworkspace.setIcon(ObjectsIcon);
		Rworkspace.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.orange, Color.green));
		Rworkspace.setToolTipText(env.dict.get("Load/Save Working Space"));

		JMenuItem Rload = new JMenuItem(env.dict.get("Load Working Space"));
		Rload.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_Load_Save.htm";
				workSpace.load();
			}
		});

		JMenuItem Rsave = new JMenuItem(env.dict.get("Save Working Space"));
		Rsave.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_Load_Save.htm";
				workSpace.SaveObjects(env.dict.get("Working space saving to"));
			}
		});
		Rworkspace.add(Rsave);
		Rworkspace.add(Rload);

		JMenu Rpackages = new JMenu("");
		Rpackages.setIcon(RpackageIcon);
		Rpackages.setToolTipText(env.dict.get("R Packages"));

		JMenuItem Rinstalled = new JMenuItem(env.dict.get("Installed and Search List"));
		Rinstalled.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_package.htm";
				packages.installed();
			}
		});

		JMenuItem Rnetwork = new JMenuItem(env.dict.get("Install from Mirror Site"));
		Rnetwork.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_package.htm";
				// Queued like typed input, so it runs on the engine thread through RReadConsole
				// and is echoed in the output.
				addCommandToQueue("install.packages(verbose=TRUE)");
			}
		});

		JMenuItem Rlocal = new JMenuItem(env.dict.get("Install TRAD packages"));
		Rlocal.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_package.htm";
				packages.localInstall(null);
			}
		});

		JMenuItem Rdirect = new JMenuItem(env.dict.get("Direct Install"));
		Rdirect.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_package.htm";
				packages.localInstall(env.WorkDir);
			}
		});

		JMenuItem Rupdate = new JMenuItem(env.dict.get("Update"));
		Rupdate.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				env.helpFile = "R_package.htm";
				addCommandToQueue("update.packages()");
			}
		});

		Rpackages.add(Rinstalled);
		// The mirror-site entry is left out on Mac unless the XQuartz binary was found at init.
		if (!env.isMac() || xquartz) Rpackages.add(Rnetwork);

		Rpackages.add(Rdirect);
		Rpackages.add(Rlocal);
		Rpackages.add(Rupdate);

		Rpackages.setBorder(new BevelBorder(BevelBorder.LOWERED));
		Rpackages.setBackground(rsource.getBackground());

		JLabel importTable = new JLabel(DataTableIcon);
		importTable.setToolTipText(env.dict.get("import data table"));
		importTable.setBorder(new BevelBorder(BevelBorder.LOWERED));
		importTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				env.helpFile = "R_DataTableRead.htm";
				dataTable.export();
			}
		});

		editorButton = new JLabel(EditorIcon);
		editorButton.setToolTipText(env.dict.get("R object editor"));
		editorButton.setBorder(new BevelBorder(BevelBorder.RAISED));
		editorButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				env.helpFile = "R_Editor.htm";
				// A double click always opens a new, empty editor; a single click reshows a hidden
				// editor if there is one.
				if (e.getClickCount() >= 2) {
					Reditor(null);
				} else {
					Reditor();
				}
			}
		});

		JLabel history = new JLabel(HistoryIcon);
		history.setBorder(new BevelBorder(BevelBorder.RAISED));
		history.setToolTipText(env.dict.get("History Panel"));
		history.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				env.helpFile = "R_history.htm";
				if (!historyPanel.isVisible()) {
					historyPanel.setVisible(true);
					// Scrolls to the newest entry when the panel is reopened.
					historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
					showingHistoryPanel = true;
				}
			}
		});

		JLabel objects = new JLabel(ObjectsIcon);
		objects.setBackground(env.bgcolor);
		objects.setBorder(new BevelBorder(BevelBorder.RAISED));
		objects.setToolTipText(env.dict.get("R Object Panel"));
		objects.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				env.helpFile = "R_objectPanel.htm";
				if (!objectPanel.isVisible()) {
					objectPanel.setVisible(true);
					showingObjectPanel = true;
				}
			}
		});

		ImageIcon Icon = env.images.ScaledIcon(env.images.help, 2.5f);
		JLabel help = new JLabel(Icon);
		help.setToolTipText(env.dict.get("R Window Help"));
		help.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				util.help(env.helpFile);
			}
		});

		Icon = env.images.ScaledIcon(env.images.small, 1.7f);
		JLabel small = new JLabel(Icon);
		small.setToolTipText(env.dict.get("hide"));
		small.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Rframe.setVisible(false);
			}
		});

		JPanel L1P = new JPanel();
		L1P.setBackground(env.bgcolor);
		L1P.add(Rlabel);

		L1P.add(Box.createHorizontalStrut(size / 3));

		JMenuBar mb = new JMenuBar();
		mb.add(Rworkspace);
		L1P.add(mb);

		JMenuBar mb2 = new JMenuBar();
		mb2.add(Rpackages);
		L1P.add(mb2);

		JPanel L2P = new JPanel();
		L2P.setBackground(env.bgcolor);
		L2P.add(rsource);
		L2P.add(importTable);
		L2P.add(Box.createRigidArea(new Dimension(emptyWidth, 1))); // small space between icons
		L2P.add(history);
		L2P.add(objects);
		L2P.add(editorButton);
		L2P.add(help);
		L2P.add(small);

		Rframe.setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
		Rframe.getContentPane().setBackground(Color.WHITE);

		titlePanel = makeTitlePanel();

		headerPanel = new JPanel();
		headerPanel.setLayout(new BorderLayout());
		headerPanel.setBackground(env.bgcolor);
		headerPanel.add(L1P, BorderLayout.WEST);
		headerPanel.add(L2P, BorderLayout.EAST);
		headerPanel.add(titlePanel, BorderLayout.CENTER);

		JPanel contentPanel = Rframe.getContentPanel(1);
		contentPanel.add(headerPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel linePanel = new JPanel(); // make space between center and bottom panels.
		linePanel.setLayout(new BorderLayout());
		linePanel.add(InputPanel, BorderLayout.NORTH);
		linePanel.add(Box.createVerticalStrut((int)(15 * env.expand)), BorderLayout.SOUTH);
		linePanel.setBackground(env.bgcolor);
		contentPanel.add(linePanel, BorderLayout.SOUTH);

		Rframe.add(contentPanel);
		Rframe.setVisible(true);
	}

	// submits commands to the R engine
	@Override
	synchronized public void addCommandToQueue(String cmd) {
		// synchronized is required because notifyAll may only be called while holding the monitor
		// that getCommandFromQueue waits on.
		commandQueue.addLast(cmd);

		// wake up the thread waiting in getCommandFromQueue
		notifyAll();
	}

	// waits until a command is in the queue and returns it.
	// while waiting, lets R process idle events (unless stopping)
	// and refreshes the object panel when requested.
	private synchronized String getCommandFromQueue() {
		// wait releases the monitor, letting addCommandToQueue run. The one-second timeout keeps
		// the loop turning while idle, so rniIdle is called at least about once a second and R can
		// process events; this is skipped while stopFlag is set.
		while (commandQueue.isEmpty()) {
			if (!stopFlag) rengine.getRni().rniIdle();
			// The object list is refreshed at most once per prompt, and never while closing.
			if (objectPanel != null & updateObjectList & !closing) {
				objectPanel.updateObjects(null);
				updateObjectList = false;
			}
			try {
				// wait for the next command.
				wait(1000);
			} catch (InterruptedException ie) {
				// interrupted; check the queue again.
			}
		}
		return (commandQueue.poll());
	}

	// on pressing enter key in the inputTextField, submit the command
	private class SubmitCommandAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			MyJTextField TF = (MyJTextField) ae.getSource();
			// submit a command
			String[] cmd = (String[]) TF.getText().split("\r");
			for (int i = 0; i < cmd.length; i++) addCommandToQueue(cmd[i]);
			TF.setText("");
		}
	}

	private class StopAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			Stop();
		}
	}

	@Override
	public void Stop() {
		if (!cleanJRI) return;

		commandQueue.clear();

		stopFlag = true;
		try {
			if (busy) rengine.getRni().rniStop(0); // an interrupt pending at the idle prompt crashes JRI
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (closing) return; // continue to close without new execution

		writeConsole("Interrupted:\n", 1);
		inputTextField.setText("");
		addCommandToQueue("");
		stopFlag = false;
	}

	/**
	 * Returns 1 when R is still busy after the interrupt and the 100 ms wait, leaving it running;
	 * otherwise it returns 0 after shutting R down. closing stays true from here on, which
	 * silences writeConsole and stops RReadConsole from echoing.
	 */
	public int Close(boolean save) {
		closing = true;
		if (busy) rengine.getRni().rniStop(0);

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (busy) return 1;

		REXP rexp = ParseAndEval(".packages()");
		if (rexp != null && !rexp.isNull()) {
			String [] pkgs = null;
			try {
				pkgs = rexp.asStrings();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pkgs != null) {
				// Reverses the order of the attached packages into R code stored in env.Rprofile:
				// {"a","b","c"} becomes options( defaultPackages=c("c","b","a")).
				StringBuilder pkg = new StringBuilder("options( defaultPackages=c(\"");
				pkg.append(pkgs[pkgs.length-1]).append("\"");
				for (int i = pkgs.length - 2; i >=0; i--) {
					pkg.append(",\"").append(pkgs[i]).append("\"");
				}
				pkg.append("))");
				env.Rprofile = pkg.toString();
			}
		}
		addCommandToQueue("graphics.off()");
		workSpace.SaveObjects(env.dict.get("Save R Objects"), save, true);
		rengine.close();
		Rframe.setVisible(false);
		return 0;
	}

	/**
	 * Returns false as soon as any editor has unsaved changes (docChange); with no editors it
	 * returns true.
	 */
	public boolean canDiscardEditors() {
		if (rObjectEditors.size() == 0) return true;
		Object[] key = rObjectEditors.keySet().toArray();
		for (int i=0;i<key.length;i++) {
			if (rObjectEditors.get((Long)key[i]).docChange) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Brings every editor with unsaved changes to the front.
	 */
	public void checkEditors() {
		if (rObjectEditors.size() == 0) return;
		Object[] key = rObjectEditors.keySet().toArray();
		for (int i=0;i<key.length;i++) {
			RobjectEditor edit = rObjectEditors.get((Long)key[i]);
			if (edit.docChange) {
				edit.getEditFrame().setVisible(true);
				edit.getEditFrame().toFront();
			}
		}
	}

	@Override
	public String RReadConsole(REngine engine, String p, int addToHistory) {
		prompt = util.utfString2(p);
		if (p.equals("")) prompt = "???> ";

		// Stays false while waiting, so error text printed between commands does not clear
		// tmpHistory.
		Submit = false;

		if (numReadConsole > 0) updateObjectList = true;

		String Noprompt = ((REXPString) ParseAndEval("getOption(\"prompt\")")).asStrings()[0];
		numReadConsole++;

		// Only at R's main prompt (the current getOption("prompt")) is the scrollback trimmed and
		// the finished command committed to history; at "+ " the command is still incomplete.
		if (prompt.equals(Noprompt)) {
			Check();
			if (!tmpHistory.equals("")) historyList.addElement(tmpHistory);
			tmpHistory = "";
		}

		// Swing components are touched only through invokeLater because this method runs on the
		// engine thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			    if (PromptLabel != null) {
			    	PromptLabel.setText(prompt);
			    }
			    if (inputTextField != null) {
			    	inputTextField.setText("");
			    	inputTextField.repaint(0);
			    }
			    // R's output width is recomputed only when the frame width changes. For example,
			    // 800 px with a 12-point font gives (int)(800/12*2 - 5) = 128 columns.
			    if (Rframe != null && Rframe.getWidth() != RframeWidth) {
			    	RframeWidth = Rframe.getWidth();
			    	float cW = outputTextArea.getFont().getSize2D();
			    	int width = (int) ((RframeWidth/cW * 2) - 5);
			    	ParseAndEval("options(width=" + width + ")");
			    	ParseAndEval(".Options$width=" + width);
			    }
			    if (objectPanel != null) objectPanel.repaint();
			    if (inputTextField != null) {
			    	inputTextField.requestFocus();
			    	inputTextField.setCaretPosition(0);
			    }
			}
		});

		String cmd = getCommandFromQueue();
		Submit = true;

		// The command is stored at Current, which then advances and wraps to 0. After the first
		// wrap FirstRound is false, so BackAction may step past slot 0. The new slot is blanked
		// and Show reset, so Up starts from the latest command. With 3 slots, the third command
		// lands in slot 2 and Current wraps to 0, blanking the oldest entry.
		InputLog[Current] = cmd;
		if (Current == InputLog.length - 1) {
			Current = 0;
			FirstRound = false;
		} else {
			Current++;
		}

		InputLog[Current] = "";
		Show = Current;
		if (closing) return cmd + "\n"; // without writing the cmd

		// Continuation lines are appended to tmpHistory; a non-empty line at any other prompt
		// replaces it, and an empty line leaves it unchanged.
		if (prompt.equals("+ ")) {
			tmpHistory += cmd;
		} else if (!cmd.equals("")) {
			tmpHistory = cmd;
		}

		writeConsole(prompt + cmd + "\n", 2);

		if (historyPanel != null && historyPanel.scrollBar != null) {
			historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
		}
		return cmd + "\n";
	}

	// called by JRI with R output; type 1 output without "Error" is written as type 3
	@Override
	public void RWriteConsole(REngine engine, String text, int oType) {
		// An Error printed while a submitted command runs empties tmpHistory, so the failed
		// command never reaches historyList.
		if (text == null) return;
		if (oType == 1 & Submit & text.indexOf("Error") != -1) tmpHistory ="";
		if ((oType == 1) & (text.indexOf("Error")==-1)) oType = 3;
		// append the text to the output area.
		writeConsole(text, oType);
	}

    @Override
    public void RBusyState(REngine engine, int which) {
    	busy = (which != 0);
    	if (inputTextField == null) return;
    	if (busy) {
    		inputTextField.setCursor(hourglassCursor);
    	} else {
    		inputTextField.setCursor(normalCursor);
    		inputTextField.requestFocus();
			inputTextField.setCaretPosition(0);
    	}
    }

	// create output text pane where output of R is printed.
	private JTextArea createOutputTextPane() {
		// Read-only and unwrapped; the padding is half the font size on the top and sides.
		JTextArea textArea = new JTextArea(100,150);
		textArea.setLineWrap(false);
		textArea.setEditable(false);
		textArea.setFont(font);
		int size = font.getSize() / 2;
		textArea.setBorder(new EmptyBorder(size, size, 0, size));

		textArea.addMouseListener(new PopupMenuMouseListener(env, "output"));

		return textArea;
	}

	private void writeConsole(String str, int oType) {
		// Does nothing before the window exists or once closing has begun.
		if (outputTextArea == null |closing) return;
		try {
			outputDocument.insertString(outputDocument.getLength(), util.utfString2(str), null);
		} catch (BadLocationException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(Rframe, "Write Console Error", "Error", JOptionPane.ERROR_MESSAGE);
		}

		if (historyPanel != null && historyPanel.scrollBar != null) {
			historyPanel.scrollBar.setValue(historyPanel.scrollBar.getMaximum());
		}
		// Moving the caret to the end makes the enclosing scroll pane follow the newest output.
		outputTextArea.setCaretPosition(outputDocument.getLength());
	}

	private MyJTextField createInputTextField() {
		MyJTextField result = new MyJTextField();

		int size = font.getSize();
		result.setFont(font);

		int space = size / 2;
		result.setBorder(new EmptyBorder(space, space, space, space));

		// Enter submits, Up and Down recall history and Ctrl+U clears the field; Escape and Ctrl+C
		// stop R only when cleanJRI is true. The "edit" action is registered without a keystroke
		// here.
		result.getActionMap().put("submitCommand", new SubmitCommandAction());
		result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submitCommand");

		if (cleanJRI) {
			result.getActionMap().put("stop", new StopAction());
			result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stop");
			result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.CTRL_DOWN_MASK), "stop");
		}

		result.getActionMap().put("back", new BackAction());
		result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "back");
		result.getActionMap().put("fwd", new FwdAction());
		result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "fwd");

		result.getActionMap().put("erase", new EraseAction());
		result.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_U,KeyEvent.CTRL_DOWN_MASK), "erase");

		result.getActionMap().put("edit", new EditActionForInput());

		result.requestFocus();
		result.setCaretPosition(0);
		result.addMouseListener(new PopupMenuMouseListener(env, "input"));
		return result;
	}

	private class EraseAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			inputTextField.setText("");
		}
	}

	private class BackAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			MyJTextField TF = (MyJTextField) ae.getSource();
			// Steps Show one slot older, wrapping from 0 to the last slot. It refuses at slot 0
			// during the first round, and at Current+1, which is the oldest entry once the log has
			// wrapped. With 5 slots and Current = 2, Show goes 2, 1, 0, 4, 3 and then stops.
			if (!(FirstRound & Show == 0) & Show != Current + 1) {

				if (Show == 0)
					Show = InputLog.length - 1;
				else
					Show--;

				TF.setText(InputLog[Show]);
			}
		}
	}

	private class FwdAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			MyJTextField TF = (MyJTextField) ae.getSource();

			// Steps Show one slot newer, wrapping at the end, until it reaches the blank Current
			// slot.
			if (Show != Current) {
				if (Show == InputLog.length - 1)
					Show = 0;
				else
					Show++;

				TF.setText(InputLog[Show]);
			}
		}
	}

	private class EditActionForInput extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			Reditor(inputTextField.getSelectedText());
		}
	}

	/**
	 * Runs at each main prompt. It trims the output and opens any object R left in .Out.
	 */
	private void Check() {
		int LB = env.RScrollBufferSize;
		int D = 0;
		if (outputDocument != null) D = outputDocument.getLength();

		// Once the output exceeds twice RScrollBufferSize, everything up to the first newline at
		// or after length - LB is removed. For example, with LB = 1000 and length 2500, a newline
		// at 1520 removes 1521 characters and leaves 979.
		if (D > 2 * LB) {
			try {
				int index=D - LB;
				while (!outputDocument.getText(index,1).equals("\n") && index < D-1) {
					index++;
				}
				outputDocument.remove(0, index+1);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		int outExist = 0;
		try {
			outExist = ParseAndEval("exists(\".Out\")").asInteger();
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Error1 in Check()", "Error", JOptionPane.ERROR_MESSAGE);
		}
		if (outExist > 0) {
			// The main window is restored if minimized so the object's viewer is not hidden.
			if (parent.getExtendedState() == JFrame.ICONIFIED) parent.setExtendedState(JFrame.NORMAL);
			showRobject();
		}
	}

	public void showRobject() {
		try {
			REXP rexp = ParseAndEval(".Out");
			// .Out is discarded unused when empty or seen before the second prompt.
			if (rexp == null || rexp.isNull() || numReadConsole < 2) {
				ParseAndEval("rm(.Out)");
				return;
			}

			// .Out holds the object's name as a string; the class of the named object picks the
			// viewer. A data.frame is imported as a table, where a null message means success, and
			// an lm is shown as a result.
			String classR = ParseAndEval("class(" + rexp.asString() + ")").asString();
			if (classR.equals("data.frame")) {
				String msg = new DataFrame(env, this).imprt(rexp);
				if (msg == null) return;
				JOptionPane.showMessageDialog(parent, env.dict.get(msg), "Error",
						JOptionPane.ERROR_MESSAGE);
			} else if (classR.equals("lm")) {
				new LinearModel(env, this).showResult(rexp);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Reshows the most recently added hidden editor, or creates a new one when there are no
	 * editors or all are visible. The second beVisible call resets the button icon once no hidden
	 * editor remains.
	 */
	public void Reditor() {
		if (rObjectEditors == null || rObjectEditors.size() == 0) {
			Reditor(null);
	    	return;
		}

		RobjectEditor edit = beVisible();
		if (edit == null) {
			Reditor(null); // creates and shows a new reditor
		} else {
	    	JDialog frame = edit.getEditFrame();
	    	if (frame != null) frame.setVisible(true);
	    	beVisible();
		}
	}

	public void Reditor(String objName) {
		// An editor already showing this object is brought forward instead of opening a second
		// one.
		if (objName != null && toFrontReditor(objName)) return;

	    long time = System.currentTimeMillis();
	    RobjectEditor edit = new RobjectEditor(env, this, time);
	    edit.makeReditorFrame(objName);
	    rObjectEditors.put(time, edit);
	}

	/**
	 * Returns true only for an editor whose object name matches and whose frame exists; a hidden
	 * match is shown first and the button icon refreshed.
	 */
	public boolean toFrontReditor(String objname) {
		if (rObjectEditors == null || rObjectEditors.size() == 0) return false;

		Object[] keys = rObjectEditors.keySet().toArray();
		for (int i=0; i<keys.length; i++) {
			RobjectEditor edit = (RobjectEditor) rObjectEditors.get((Long)keys[i]);
			String objName = edit.getObjName();
			if (objName != null && objName.equals(objname)) {
				JDialog frame = edit.getEditFrame();
				if (frame != null) {
					if (!frame.isVisible()) {
						frame.setVisible(true);
						beVisible();
					}
					frame.toFront();
					return true;
				}
			}
		}
		return false;
	}

	public void hideREditor(long num) {
		// The alternate icon marks that at least one editor is hidden.
		editorButton.setIcon(Editor2Icon);
	}

	public void removeREditor(long num) {
		rObjectEditors.remove(num);
		// If no hidden editor remains after the removal, the plain icon is restored.
		RobjectEditor edit = beVisible();
		if (edit == null) editorButton.setIcon(EditorIcon);
	}
    /**
     * Hides every editor frame; it is called when the R frame itself is clicked.
     */
    public void hideREdtiors() {
    	Object [] keys = rObjectEditors.keySet().toArray();
    	if (keys.length == 0) return;
		for (Object key: keys) {
        	rObjectEditors.get(key).getEditFrame().setVisible(false);
        }
		editorButton.setIcon(Editor2Icon);
    }

	/**
	 * Scans from the newest editor backwards and returns the first hidden one. When none is
	 * hidden, or there are no editors, it sets the plain icon and returns null.
	 */
	public RobjectEditor beVisible() {
    	Object [] keys = rObjectEditors.keySet().toArray();
    	if (keys.length == 0) {
			editorButton.setIcon(EditorIcon);
    		return null;
    	}
    	for (int i = keys.length - 1; i > -1; i--) {
    		RobjectEditor edit = (RobjectEditor) rObjectEditors.get(keys[i]);
    		if (!edit.getEditFrame().isVisible()) return edit;
    	}
		editorButton.setIcon(EditorIcon);
    	return null;
	}

	public void setFocus(JTextArea txt) {
		// Posts a synthetic FOCUS_GAINED event on the system event queue for the area, then puts
		// the caret at the start.
		FocusEvent focusEvent = new FocusEvent(txt, FocusEvent.FOCUS_GAINED);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(focusEvent);
		txt.setCaretPosition(0);
	}

	public class VisibleCaret extends DefaultCaret {
		public VisibleCaret () {
			super();
		}
		public VisibleCaret (int rate) {
			super();
			this.setBlinkRate(rate);
		}

		/**
		 * Does not call the default handler; it simply makes the caret and selection visible
		 * whenever focus arrives.
		 */
		@Override
		public void focusGained(FocusEvent e) {
			setVisible(true);
			setSelectionVisible(true);
		}
	}

	public void setRworkdir(String Rworkdir) {
		// Ignored until R is running; the rebuilt title reads env.WorkDir, not the argument.
		if (!isRAlive) return;
		Rframe.setVisible(true);
		LoadDir = Rworkdir;
		ParseAndEval("Setwd(\"" + Rworkdir.replaceAll("\\\\", "/") + "\")");
		updateRframeTitle();
	}

	public void backupPeriodChanged() {
		if (!isRAlive) return;
		workSpace.reset();
		updateRframeTitle();
	}

	void updateRframeTitle() {
		// The old title panel is swapped for a new one and validate lays the header out again.
		headerPanel.remove(titlePanel);
		titlePanel = makeTitlePanel();
		headerPanel.add(titlePanel, BorderLayout.CENTER);
		headerPanel.validate();
	}

	JPanel makeTitlePanel() {
		JPanel panel = new JPanel();
		panel.setBackground(env.bgcolor);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		StringBuilder title = new StringBuilder();
		title.append(env.dict.get("Working Directory")).append(": ").append(env.WorkDir).append(" (").append(workSpaceLoaded).append(" ").append(env.dict.get("loaded"));
		// RbackupPeriod is in milliseconds; for example, 300000 shows as "backup/300" followed by
		// the dictionary word for seconds.
		if (env.RbackupPeriod > 0) {
			title.append(", ").append(env.dict.get("backup")).append("/").append(env.RbackupPeriod/1000).append(env.dict.get("sec")).append(")");
		} else {
			title.append(", ").append(env.dict.get("no auto-backup")).append(")");
		}
		JLabel RIcontitle = new JLabel(title.toString());
		panel.add(RIcontitle, gbc);
		return panel;
	}

    // create Frame for the R window
	private MyJDialog createRFrame() {
		MyJDialog R = new MyJDialog(env.frame, env);
		R.setSize(env.RframeSize);
		R.setLocation(parent.getX() + font.getSize()/2, parent.getY() + (int)(120 * env.expand));
		// Closing does not dispose the dialog; this listener only records which side panels were
		// visible so init can restore them.
		R.setDefaultCloseOperation(MyJDialog.DO_NOTHING_ON_CLOSE);
		R.addWindowListener (new WindowAdapter () {
			@Override
			public void windowClosing (WindowEvent e) {
				showingHistoryPanel = historyPanel.isVisible();
				showingObjectPanel = objectPanel.isVisible();
			}
		});
		R.addMouseListener (new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				hideREdtiors();
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		return R;
	}
}
