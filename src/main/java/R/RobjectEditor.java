/*
 * Builds and runs a Swing dialog for editing one R object as text. makeReditorFrame deparses an
 * existing object from the R session through rInt into an Editor pane. textParse and canEval then
 * parse the edited text in R as the temporary .xReditor and assign the result into .GlobalEnv
 * under a chosen name. The header holds search through SearchEngine, undo/redo from the Editor,
 * reading and writing R objects and source files, and a short-lived message area run by setMessage
 * and ClearMessage. Shared fields such as objname, outputObjname, docChange and evalOK link these
 * paths, and makeReditorFrame must run first because it creates the editor, editFrame, headerPanel
 * and searchField that the other methods use.
 */
package R;

import TAD.ConfirmDialog;
import TAD.Images;
import TAD.JTextWrapPane;
import TAD.MyButton;
import TAD.MyJDialog;
import TAD.PopupMenuMouseListener;
import TAD.TRAD;
import TAD.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPString;

/**
 * R_object_Editor
 * 
 */

public class RobjectEditor
{
	public TRAD env;
	public Utility util;
	public RInteractive rInt;
	private int dismissDelay = 8000; // message dismiss delay [ms]
	/**
	 * Created anew by each auto-clearing setMessage and cancelled by ClearMessage after its single
	 * run.
	 */
	private Timer timer;
	/**
	 * Key passed to rInt's hideREditor and removeREditor so the console knows which editor is
	 * meant.
	 */
	long Id;
	private String objname = ""; // R object name which is being edited now
	/**
	 * Default offered in the write-out dialog; starts equal to objname and is replaced by whatever
	 * name is typed there.
	 */
	private String outputObjname; // output R object name
	private Editor editor;
	private JTextWrapPane editorPanel;
	private MyJDialog editFrame;
	JPanel headerPanel;
	private JTextField searchField;
	JScrollPane sp;
	/**
	 * When true, closing the frame or switching objects first asks whether to discard the edits.
	 */
	public boolean docChange = false; // R object editor document change
	private ImageIcon caseOffIcon, caseOnIcon, StringIcon, regExpIcon;
	private ImageIcon upSearchIcon, downSearchIcon, fileReadIcon,
			fileWriteIcon, RobjReadIcon, RobjWriteIcon;
	private ImageIcon undoIcon, redoIcon;
	/**
	 * Both search flags are flipped by the header buttons and passed to searchAll on every search.
	 */
	boolean caseSensitive = true;
	boolean regExp = false;
	private SearchEngine searchEngine;
	private Action SearchAction;
	private JPanel msgPanel;
	/**
	 * Set true for an empty starting name and false after another object is loaded through the
	 * chooser.
	 */
	private boolean newObj = false; // new R object
	/**
	 * Set by getText when the object's class is "expression", which selects a different deparse
	 * path.
	 */
	private boolean expression = false; // whether EXPRSXP or not
	// whether .xReditor can be eval()'ed
	private boolean evalOK = false;
	private Font font, font2, font3;
	private int rrfontsize = 0;
	private JFrame parent;
	// R function which can be eval()'ed
	private HashSet<String> evalFun = new HashSet<String>();
	private JTextField outNameTextField;
	private JComboBox inNameComboBox;
	private JDialog dgNewObj;
	/**
	 * Armed by the first OK press on an existing global name so that the next press actually
	 * overwrites.
	 */
	boolean overwrite = false; // for overwriting
	private JButton okButton; // for changing the color

	/**
	 * Stores collaborators and prepares fonts, the evalFun whitelist and scaled header icons; no
	 * window is built until makeReditorFrame runs.
	 */
	public RobjectEditor(TRAD env, RInteractive rInt, long Id)
	{
		this.env = env;
		this.rInt = rInt;
		this.Id = Id;
		util = new Utility(env);
		font = env.fixedFont;
		rrfontsize = font.getSize();
		font2 = env.menuFont.deriveFont(Font.BOLD);
		font3 = new Font(Font.MONOSPACED, Font.PLAIN, rrfontsize);
		parent = rInt.parent;
		evalFun.add("function");
		evalFun.add("structure");
		evalFun.add("c");
		evalFun.add(":");
		evalFun.add("~");
		evalFun.add("quote");
		String traDicons = env.getTRADicons();
		// Search toggle icons are scaled to 1.8 times the effective font size and file icons to
		// 1.6 times, with the R object and undo/redo icons scaled again from that; an effective
		// size of 10 gives 18 px and 16 px, R icons of 19 px and undo/redo icons of 14 px.
		int iconsize = (int) (env.effectiveFontSize * 1.8);
		caseOnIcon = Images.ScaledIcon(traDicons + "caseOn.gif", iconsize);
		caseOffIcon = Images.ScaledIcon(traDicons + "caseOff.gif", iconsize);
		StringIcon = Images.ScaledIcon(traDicons + "String.gif", iconsize);
		regExpIcon = Images.ScaledIcon(traDicons + "regExp.gif", iconsize);
		iconsize = (int) (env.effectiveFontSize * 1.6);
		fileReadIcon = Images.ScaledIcon(traDicons + "fileRead.png", iconsize);
		fileWriteIcon = Images
				.ScaledIcon(traDicons + "fileWrite.png", iconsize);
		RobjReadIcon = Images.ScaledIcon(traDicons + "R.png",
				(int) (iconsize * 1.2));
		RobjWriteIcon = Images.ScaledIcon(traDicons + "RobjWrite.gif",
				(int) (iconsize * 1.2));
		undoIcon = Images.ScaledIcon(traDicons + "undo.png",
				(int) (iconsize * 0.9));
		redoIcon = Images.ScaledIcon(traDicons + "redo.png",
				(int) (iconsize * 0.9));
	}

	/**
	 * Read object in.
	 */
	public void inputObject()
	{
		// Opens a small modeless chooser whose editable combo box lists the global objects;
		// picking or typing a name fires comboAction, which loads that name.
		dgNewObj = new JDialog(editFrame,
				env.dict.get("Object name to read in"));
		dgNewObj.setIconImage(RobjReadIcon.getImage());
		try
		{
			// objects(pos=1) lists the names in the first search-path position, the global
			// environment.
			String[] oblist = env.rInteractive.ParseAndEval(
					"objects(pos=1)").asStrings();
			inNameComboBox = new JComboBox(oblist);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The current object is preselected so the list opens at the name being edited.
		inNameComboBox.setSelectedItem(objname);
		inNameComboBox.setEditable(true);
		inNameComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				comboAction(ae);
			}
		});
		Utility.adjustScrollBar(inNameComboBox);
		inNameComboBox.setPreferredSize(new Dimension(150, inNameComboBox
				.getPreferredSize().height));
		JPanel panel = new JPanel();
		panel.add(inNameComboBox);
		dgNewObj.add(panel);
		// Places the chooser near the editor's top-right corner, with offsets scaled by
		// env.expand.
		int x = editFrame.getX() + editFrame.getWidth()
				- (int) (270 * env.expand);
		int y = editFrame.getY() + (int) (3 * env.expand);
		dgNewObj.setLocation(x, y);
		dgNewObj.pack();
		dgNewObj.setVisible(true);
	}

	/**
	 * Output the edited object to .GlobalEnv without sourcing it. You need to
	 * deparse the object and write out it as an text because assignment of
	 * almost any object can not be done properly by rJava.
	 */
	public void outputObject()
	{
		// make .dgOutObj
		final JDialog dgOutObj = new JDialog(editFrame,
				env.dict.get("Object name to write out"));
		dgOutObj.setIconImage(RobjWriteIcon.getImage());
		outNameTextField = new JTextField(18);
		int margin = (int) (5 * env.expand); // inset
		outNameTextField.setMargin(new Insets(margin, margin, margin, margin));
		outNameTextField.setFont(font2);
		// Prefilled with outputObjname, which defaults to the name the text was loaded under.
		outNameTextField.setText(outputObjname);
		// The name field (on Enter) and the OK button share one OutputObjectAction, so both go
		// through the same validation and the same two-step overwrite confirmation.
		OutputObjectAction outputObjectAction = new OutputObjectAction(dgOutObj);
		outNameTextField.getActionMap().put("go", outputObjectAction);
		outNameTextField.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "go");
		outNameTextField.addMouseListener(new PopupMenuMouseListener(env,
				"input"));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BorderLayout());
		panel2.add(outNameTextField, BorderLayout.CENTER);
		// Kept as a field so OutputObjectAction can relabel it in red when an overwrite must be
		// confirmed.
		okButton = new JButton("OK");
		okButton.addActionListener(outputObjectAction);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		panel2.add(buttonPanel,BorderLayout.SOUTH);
		dgOutObj.add(panel2);
		dgOutObj.setLocation(editFrame.getX() + editFrame.getWidth()
				- (int) (270 * env.expand), editFrame.getY()
				+ (int) (3 * env.expand));
		dgOutObj.pack();
		dgOutObj.setVisible(true);
	}

	/**
	 * @return the frame of R object editor
	 */
	public JDialog getEditFrame()
	{
		return editFrame;
	}

	/**
	 * @return object name
	 */
	public String getObjName()
	{
		return objname;
	}

	public String getOutputObjName()
	{
		return outputObjname;
	}

	/**
	 * @param objectname
	 *            is an R object to be edited
	 * @return the String text representation of an R object
	 */
	public String getText(String objectname)
	{
		// An empty name returns empty text without any call into R.
		if (objectname.equals(""))
			return "";
		// class() may return several classes; only its first element is compared with
		// "expression".
		expression = ((REXPString) rInt.ParseAndEval("class(get(\"" + objectname
				+ "\"))")).asStrings()[0].equals("expression");
		StringBuffer buf = new StringBuffer();
		if (expression)
		{
			// If the expression still carries its whole source reference, the source text is
			// recovered with useSource=TRUE; otherwise each element is deparsed one by one.
			if (!rInt.ParseAndEval(
					"attr(get(\"" + objectname + "\"), \"wholeSrcref\")")
					.isNull()) // source reference is kept
			{
				String[] deparsed = ((REXPString) rInt.ParseAndEval(
						"as.character(attr(get(\"" + objectname
								+ "\"),\"wholeSrcref\"), useSource=TRUE)"))
						.asStrings();
				for (int i = 0; i < deparsed.length; i++)
					buf.append(tabEscape(deparsed[i])).append("\n");
			}
			else
			{
				// Elements are fetched with 1-based indices, so a length-2 expression produces
				// deparse(get(name)[[1]]) and then [[2]], and each call may return several lines.
				int len = ((REXPInteger) rInt.ParseAndEval("length(get(\""
						+ objectname + "\"))")).asIntegers()[0];
				for (int i = 0; i < len; i++)
				{
					String[] deparsed = ((REXPString) rInt
							.ParseAndEval("deparse(get(\"" + objectname + "\")["
									+ "[" + String.valueOf(i + 1) + "]"
									+ "])")).asStrings();
					for (int j = 0; j < deparsed.length; j++)
						buf.append(tabEscape(deparsed[j])).append("\n");
				}
			}
		}
		else
		{
			// Other objects are deparsed in one call with control="all", so that attributes and
			// type details are written out as far as deparse supports them.
			String[] deparsed = ((REXPString) rInt
					.ParseAndEval("deparse(get(\"" + objectname
							+ "\"), control=\"all\")")).asStrings();
			for (int i = 0; i < deparsed.length; i++)
				buf.append(tabEscape(deparsed[i])).append("\n");
		}
		// Leading and trailing blank lines are trimmed. The second tabEscape pass runs over the
		// whole joined text, so quote state now carries across line breaks.
		return tabEscape(buf.toString().trim());
	}

	/**
	 * replace literally written \t outside of quotes with a tab
	 * 
	 * @param str
	 *            text to be converted
	 * @return converted text
	 */
	String tabEscape(String str)
	{
		StringBuffer buf = new StringBuffer();
		// Single pass with three flags: each quote character toggles its own flag, and a held
		// backslash waits for the next character.
		boolean isBackSlash = false;
		boolean isSingleQuote = false;
		boolean isDoubleQuote = false;
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			// Quote characters are always copied; they only switch the quoted state on and off.
			if (ch == '\'')
			{
				isSingleQuote = isSingleQuote ? false : true;
				buf.append(ch);
			}
			else if (ch == '"')
			{
				isDoubleQuote = isDoubleQuote ? false : true;
				buf.append(ch);
			}
			else if (isSingleQuote | isDoubleQuote)
			{
				// Inside quotes every character is copied unchanged, so a "\t" inside a string
				// literal stays as two characters.
				buf.append(ch);
			}
			else if (ch == '\\')
			{
				// Outside quotes a backslash is held back until the next character decides: t
				// becomes a real tab, so a\tb becomes a, TAB, b; any other character is written
				// back with its backslash.
				isBackSlash = true;
			}
			else if (isBackSlash)
			{
				if (ch == 't')
					buf.append('\t');
				else
					buf.append('\\').append(ch);
				isBackSlash = false;
			}
			else
				buf.append(ch);
		}
		return buf.toString();
	}

	/**
	 * @param objectName
	 *            is an R object which is to be edited
	 * @return the main frame of R object editor
	 */
	public JDialog makeReditorFrame(String objectName)
	{
		// Both names start as the requested object; a null or empty name opens an empty editor for
		// a new object.
		objname = objectName;
		outputObjname = objectName;
		String text = "";
		if ((objectName == null) || (objectName.equals("")))
		{// new object needs to set name
			newObj = true;
			objectName = "";
		}
		else
		{
			// Returns null, building no window, for reserved names or names that do not exist in
			// R, so callers must handle null.
			if (rInt.isReserved(objectName)) // reserved name can not be edited
				return null;
			if (!((REXPLogical) rInt.ParseAndEval("exists(\"" + objectName
					+ "\")")).isTRUE()[0])
				return null;
			text = getText(objectName);
		}
		// Editor supplies the text pane, its scroll pane and the undo/redo actions used below; tab
		// settings come from env.
		editor = new Editor(text, font, env.tabSize, env.tabNum, this);
		editorPanel = editor.getEditorPanel();
		editorPanel
				.addMouseListener(new PopupMenuMouseListener(env, "input"));
		// Only inserts and removals mark the text as changed; attribute-only changes in
		// changedUpdate do not.
		editorPanel.getDocument()
				.addDocumentListener(new DocumentListener()
				{
					@Override
					public void changedUpdate(DocumentEvent ev)
					{
					}

					@Override
					public void removeUpdate(DocumentEvent ev)
					{
						docChange = true;
					}

					@Override
					public void insertUpdate(DocumentEvent ev)
					{
						docChange = true;
					}
				});
		ActionMap actmap = editorPanel.getActionMap();
		InputMap inpmap = editorPanel.getInputMap();
		// Shift+F3 and F3 step backward and forward through matches from the caret; Ctrl+F copies
		// the selection into the search field and then searches.
		Action pSearch = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				previousSearch();
			}
		};
		actmap.put("pSearch", pSearch);
		inpmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK),
				"pSearch");
		Action nSearch = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextSearch();
			}
		};
		actmap.put("nSearch", nSearch);
		inpmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "nSearch");
		Action sSearch = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setSearch(); // set the selected search pattern
				startSearch(); // searching
			}
		};
		actmap.put("sSearch", sSearch);
		inpmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
				ActionEvent.CTRL_MASK), "sSearch");

		// This local scroll pane is the one placed in the frame and captured by the resize
		// listener below.
		JScrollPane sp = editor.getScrollPane();
		// A fresh engine per frame; startSearch also creates one if this is null.
		searchEngine = new SearchEngine();

		JPanel headerPanel1 = new JPanel();
		JLabel icon = new JLabel(rInt.EditorIcon);
		icon.setToolTipText(env.dict.get("R object editor"));
		headerPanel1.add(icon);
		final JButton regExpButton = new JButton(StringIcon);
		regExpButton.setToolTipText(env.dict.get("Literal/Regular Expression"));
		regExpButton.setMargin(new Insets(0, 0, 0, 0));
		// Switching between literal and regular-expression search swaps the icon and reruns the
		// search, so the highlights follow the new mode.
		regExpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (regExp)
				{
					regExp = false;
					regExpButton.setIcon(StringIcon);
				}
				else
				{
					regExp = true;
					regExpButton.setIcon(regExpIcon);
				}
				startSearch();
			}
		});
		final JButton caseButton = new JButton(caseOnIcon);
		caseButton.setToolTipText(env.dict.get("Case sensitive/Not"));
		caseButton.setMargin(new Insets(0, 0, 0, 0));
		caseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Same toggle pattern for case sensitivity: flag, icon, then a fresh search.
				if (caseSensitive)
				{
					caseSensitive = false;
					caseButton.setIcon(caseOffIcon);
				}
				else
				{
					caseSensitive = true;
					caseButton.setIcon(caseOnIcon);
				}
				startSearch();
			}
		});
		searchField = new JTextField(15);
		Insets margin = new Insets(3, 3, 4, 2);
		searchField.setMargin(margin);
		String hint = env.dict.get("Search pattern");
		searchField.setToolTipText(hint);
		searchField.setFont(font);
		// The light-green field with light-gray text works as a placeholder: a gray foreground
		// marks the text as the hint, not a real pattern.
		searchField.setBackground(new Color(210, 255, 210));
		searchField.setForeground(Color.lightGray);
		setPreferredHeight(searchField, rrfontsize * 2);
		searchField.setText(hint);
		searchField.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// Only gray text is cleared on focus. startSearch also turns a pattern gray when
				// nothing matches, so focusing the field after a failed search clears that pattern
				// too.
				if (searchField.getForeground().equals(Color.lightGray))
				{
					searchField.setText("");
					searchField.setForeground(Color.black);
				}
			}

			@Override
			public void focusLost(FocusEvent e)
			{
			}
		});
		// ENTER in the search field starts searching
		searchField.getActionMap().put("startSearch", new StartSearchAction());
		searchField.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "startSearch");
		// Button for undo
		JButton undoButton = new JButton();
		// setAction would take the icon and text from editor.undoAction, so action text is hidden
		// and the icon and tooltip are set after it.
		undoButton.setHideActionText(true);
		undoButton.setAction(editor.undoAction);
		undoButton.setIcon(undoIcon);
		undoButton.setToolTipText(env.dict.get("Undo"));
		undoButton.setMargin(new Insets(0, 0, 0, 0));
		// Button for redo
		JButton redoButton = new JButton();
		redoButton.setHideActionText(true);
		redoButton.setAction(editor.redoAction);
		redoButton.setIcon(redoIcon);
		redoButton.setToolTipText(env.dict.get("Redo"));
		redoButton.setMargin(new Insets(0, 0, 0, 0));
		headerPanel1.add(regExpButton);
		headerPanel1.add(caseButton);
		headerPanel1.add(searchField);
		headerPanel1.add(Box.createHorizontalStrut((int) (4 * env.expand)));
		headerPanel1.add(undoButton);
		headerPanel1.add(redoButton);
		headerPanel1.setBackground(env.bgcolor);
		setPreferredHeight(headerPanel1, (int) (rrfontsize * 2.3));

		JPanel headerPanel2 = new JPanel();
		// R object writing
		final JLabel saveObject = new JLabel(RobjWriteIcon);
		saveObject.setBorder(new BevelBorder(BevelBorder.RAISED));
		saveObject.setToolTipText(env.dict.get("Write R object"));
		saveObject.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The text is checked in temp mode under ".tmp" before the name dialog opens; a
				// nonzero code keeps the dialog closed, with the reason already in the header. For
				// eval()-able text this check also assigns the value to .tmp in .GlobalEnv.
				if (textParse(false, ".tmp", true) != 0)
				{
					return;
				}
				outputObject();
			}
		});
		setPreferredHeight(saveObject, (int) (rrfontsize * 1.6));
		headerPanel2.add(saveObject);
		// R object reading
		final JLabel readObject = new JLabel(RobjReadIcon);
		readObject.setBorder(new BevelBorder(BevelBorder.LOWERED));
		readObject.setToolTipText(env.dict.get("Read R object"));
		readObject.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				inputObject();
			}
		});
		setPreferredHeight(readObject, (int) (rrfontsize * 1.6));
		headerPanel2.add(readObject);
		headerPanel2.add(Box.createHorizontalStrut((int) (3 * env.expand)));
		// File writing
		final JLabel saveIcon = new JLabel(fileWriteIcon);
		saveIcon.setToolTipText(env.dict.get("Write source file"));
		saveIcon.setBorder(new BevelBorder(BevelBorder.LOWERED));
		saveIcon.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				writeSource();
			}
		});
		headerPanel2.add(saveIcon);
		// File reading
		final JLabel loadIcon = new JLabel(fileReadIcon);
		loadIcon.setToolTipText(env.dict.get("Read source file"));
		loadIcon.setBorder(new BevelBorder(BevelBorder.LOWERED));
		loadIcon.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				readSource();
			}
		});
		headerPanel2.add(loadIcon);
		// Help icon
		headerPanel2.add(Box.createHorizontalStrut((int) (3 * env.expand)));
		final JLabel helpIcon = new JLabel(env.images.ScaledIcon(
				env.images.help, (float) 2.2));
		helpIcon.setToolTipText(env.dict.get("Editor Help"));
		helpIcon.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				util.help("R_Editor.htm");
			}
		});
		headerPanel2.add(helpIcon);
		// hide window button
		ImageIcon smallIcon = env.images.ScaledIcon(env.images.small, 1.7f);
		MyButton hideButton = new MyButton(smallIcon);
		hideButton.setToolTipText(env.dict.get("hide"));
		hideButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hiding only tells rInt through hideREditor and makes the dialog invisible; the
				// frame and its text are kept.
				env.rInteractive.hideREditor(Id);
				editFrame.setVisible(false);
			}
		});
		headerPanel2.add(hideButton);
		// Panel associated with header2
		headerPanel2.setBackground(env.bgcolor);
		setPreferredHeight(headerPanel2, (int) (rrfontsize * 2.3));

		// Frame
		editFrame = new MyJDialog(rInt.Rframe, env);
		// The first message panel shows the object name, which is empty for a new object.
		editFrame.setCloseIconScale(1.8);
		// message panel
		msgPanel = createMessagePanel(objectName);

		// MyJDialog supplies the outer header holding headerPanel2; the search controls go west
		// and the message area sits in the center, where setMessage later swaps panels.
		headerPanel = editFrame.getHeaderPanel(headerPanel2);
		headerPanel.add(headerPanel1, BorderLayout.WEST);
		headerPanel.add(msgPanel, BorderLayout.CENTER);

		JPanel mainPanel = editFrame.getContentPanel(2);
		mainPanel.add(headerPanel, BorderLayout.NORTH);
		mainPanel.add(sp, BorderLayout.CENTER);
		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(new BorderLayout());
		footerPanel.add(Box.createVerticalStrut((int) (12 * env.expand)),
				BorderLayout.SOUTH);
		footerPanel.setBackground(env.bgcolor);
		mainPanel.add(footerPanel, BorderLayout.SOUTH);
		// Placed relative to the console frame: right by ReditorSize width times expand divided by
		// 2.2, down by 200 times expand.
		editFrame.setLocation(parent.getX()
				+ (int) (env.ReditorSize.getWidth() * env.expand / 2.2),
				parent.getY() + (int) (200 * env.expand));
		MyButton closeButton = editFrame.getCloseButton();
		// The first close listener from MyJDialog is removed, so closing always passes through the
		// discard check below.
		closeButton.removeActionListener(closeButton.getActionListeners()[0]);
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With unsaved edits, any answer but Yes keeps the editor open; otherwise it is
				// removed from rInt's registry, hidden and disposed.
				if (docChange
						&& ConfirmDialog.show(env, editFrame,
								rInt.EditorIcon.getImage(),
								env.dict.get("Caution"),
								env.dict.get("Discard?"), null, null, null,
								1) != JOptionPane.YES_OPTION)
				{
					return;
				}
				else
				{
					env.rInteractive.removeREditor(Id);
					editFrame.setVisible(false);
					editFrame.dispose();
				}
			}
		});
		editFrame.setSize(env.ReditorSize);
		Dimension dim = sp.getViewport().getSize();
		editorPanel.setPreferredSize(dim);

		editFrame.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				Dimension dim = sp.getViewport().getSize();
				editorPanel.setPreferredSize(dim);
			}
		});

		editFrame.setFont(font3);
		editFrame.add(mainPanel);
		editFrame.setVisible(true);

		// Caret goes to the top after the frame is shown, so the view starts at the first line.
		editorPanel.setCaretPosition(0);
		editorPanel.requestFocusInWindow();
		return editFrame;
	}

	/**
	 * Keeps the component's current preferred width and fixes only its height.
	 */
	private void setPreferredHeight(JComponent component, int height)
	{
		component.setPreferredSize(new Dimension(
				component.getPreferredSize().width, height));
	}

	private JPanel createMessagePanel(String message)
	{
		return createMessagePanel(message, null);
	}

	/**
	 * GridBagLayout with default constraints centres the single label; a null color keeps the
	 * look-and-feel default.
	 */
	private JPanel createMessagePanel(String message, Color color)
	{
		JPanel panel3 = new JPanel();
		panel3.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		JLabel title = new JLabel(message);
		if (color != null)
		{
			title.setForeground(color);
		}
		panel3.add(title, g);
		panel3.setBackground(env.bgcolor);
		return panel3;
	}

	/**
	 * Read source and overwrite editor text
	 */
	private void readSource()
	{
		// rInt.source runs the file chooser; null means no file was chosen.
		File lFile = rInt.source.getFileToRead();
		if (lFile == null)
			return;
		if (!lFile.exists())
		{
			JOptionPane.showMessageDialog(editFrame, env.dict
					.get("no such a file"), env.dict.get("Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		StringBuilder buf = new StringBuilder();
		String line;
		try
		{
			// The charset is detected per file and used to decode it.
			String changed = Utility.charDetector(env, lFile.getAbsolutePath());
			FileInputStream in = new FileInputStream(lFile);
			InputStreamReader sin = new InputStreamReader(in, changed);
			BufferedReader br = new BufferedReader(sin);
			// Lines are joined with \n and no final newline; an empty file returns and leaves the
			// editor untouched.
			line = br.readLine();
			if (line == null)
				return;
			buf.append(line);
			while ((line = br.readLine()) != null)
			{
				buf.append("\n").append(line);
			}
		}
		catch (Exception exception)
		{
			JOptionPane.showMessageDialog(editFrame,
					env.dict.get("Unable to write to file"),
					env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The pane is hidden while its text is replaced and shown again at the end.
		editorPanel.setVisible(false);
		// isSingleAssign leaves the parsed text in R as .xReditor; it is read here and removed
		// below in both branches.
		if (isSingleAssign(buf.toString()))
		{ // single assignment detected!!
			// For name <- value or name = value, element 1 of the call is the operator and element
			// 2 the target; an illegitimate or reserved target is blanked.
			String arrow = ((REXPString) rInt
					.ParseAndEval("as.character(.xReditor[[1]][[1]])"))
					.asStrings()[0];
			objname = ((REXPString) rInt
					.ParseAndEval("as.character(.xReditor[[1]][[2]])"))
					.asStrings()[0];
			if (!rInt.isRLegitimate(objname) || rInt.isReserved(objname))
				objname = "";
			String tmp = buf.toString();
			// set editor text
			int pos1;
			// Only the right-hand side is kept: after the first '=' for "=", otherwise two past
			// the first '<'. For "x <- c(1,2)" that is index 4, a space, so 5, leaving "c(1,2)".
			if (arrow.equals("="))
				pos1 = tmp.indexOf('=') + 1;
			else
				pos1 = tmp.indexOf('<') + 2;
			char ch = tmp.charAt(pos1);
			if ((ch == ' ') | (ch == '\n'))
			{
				pos1++;
			}
			editorPanel.setText(tmp.substring(pos1));
		}
		else
		{
			// Otherwise the file name, minus its last extension and any surrounding double quotes,
			// becomes the object name, e.g. myfun.R gives myfun; it is blanked if it is not a
			// legitimate R name.
			objname = lFile.getName();
			int pos2 = objname.lastIndexOf(".");
			if (pos2 >= 0) // strip the extension, if any
				objname = objname.substring(0, pos2);
			if (objname.startsWith("\"") & objname.endsWith("\""))
				objname = objname.substring(1, objname.length() - 1);
			if (!rInt.isRLegitimate(objname) || rInt.isReserved(objname))
				objname = "";
			editorPanel.setText(buf.toString());
		}
		rInt.ParseAndEval("rm(.xReditor)");
		// show object name
		setMessage(objname);
		// The name is shown without auto-clear, and docChange is reset so that the loaded text
		// counts as unchanged.
		outputObjname = objname;
		editorPanel.setCaretPosition(0);
		editorPanel.setVisible(true);
		docChange = false;
	}

	/**
	 * Write if code is parsed correctly
	 */
	private void writeSource()
	{
		// An empty document is refused before anything is sent to R.
		if (editorPanel.getDocument().getLength() == 0)
		{
			setMessage(env.dict.get("empty!"), Color.red);
			return;
		}
		// Parse-checked first; a failed check leaves its message in the header and nothing is
		// written.
		if (textParse(false, ".tmp", true) != 0)
		{
			return;
		}
		// The suggested file is the object name plus .R, e.g. myfun.R.
		File tmpFile = new File(objname + ".R");
		File lFile = rInt.source.getFileToWrite(tmpFile);
		if (lFile == null)
			return;
		if (lFile.exists())
		{
			String[] options = {env.dict.get("Yes"), env.dict.get("No")};
			// Option index 0 is Yes; any other result, including closing the dialog (-1), cancels.
			if (JOptionPane.showOptionDialog(editFrame, env.dict
					.get("Overwrite?"), lFile.getName(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[0]) != 0)
			{
				return;
			}
		}
		try
		{
			FileOutputStream out = new FileOutputStream(lFile);
			// No charset is given, so the platform default encoding is used.
			OutputStreamWriter sout = new OutputStreamWriter(out);
			BufferedWriter bw = new BufferedWriter(sout);
			// A single eval()-able expression is written as "name <-" followed by the text on the
			// next line, so sourcing the file recreates the object; any other text is written as
			// it is.
			if (evalOK)
			{
				bw.write(objname + " <-\n" + editorPanel.getText());
			}
			else
			{
				bw.write(editorPanel.getText());
			}
			bw.flush();
			if (bw != null) bw.close();
			if (out != null) out.close();
		}
		catch (Exception exception)
		{
			JOptionPane.showMessageDialog(editFrame,
					env.dict.get("Unable to write to file"),
					env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
		docChange = false;
	}

	/**
	 * This method parses R object to be edited. When it is evaluated
	 * successfully, it is assigned to .GlobalEnv as a distinct object.
	 * 
	 * @param dispose
	 *            whether to dispose the editor frame after assignment
	 * @param editedObject
	 *            name of the R object to be assigned
	 * @param temp
	 *            whether this is only a check of the text
	 * @return return values are as follows: 0:ok, 1:illegitimate name, 2:empty
	 *         , 3:empty, 4:parse error, 5:error in eval() while checking,
	 *         6:error in eval()
	 */
	public int textParse(boolean dispose, String editedObject, boolean temp)
	{
		// In check mode the name is not validated, and the header shows "No Error" first so that
		// any later error replaces it.
		if (temp)
		{
			setMessage(env.dict.get("No Error"), Color.black);
		}
		else
		{
			// check if R object name is enclosed in double quotes
			if (editedObject.startsWith("\"") & editedObject.endsWith("\""))
				editedObject = editedObject.substring(1,
						editedObject.length() - 1);
			// Surrounding double quotes are stripped before validating, so "\"x\"" is checked as
			// x; an empty, illegitimate or reserved name returns 1.
			if (editedObject.equals("") || !rInt.isRLegitimate(editedObject)
					|| rInt.isReserved(editedObject))
			{
				setMessage(env.dict.get("No good object name written"),
						Color.red);
				return 1;
			}
		}
		// canEval parses the text into .xReditor and sets evalOK; codes 2 and 3 come from it, and
		// in those cases .xReditor has already been removed.
		int err = canEval();
		// A parse error is caught by try(), so .xReditor then holds a try-error value rather than
		// an expression.
		if (err != 0) return err;
		// check error in the object which is being edited
		if (((REXPLogical) rInt
				.ParseAndEval("inherits(.xReditor, \"try-error\")")).isTRUE()[0])
		{
			String errMsg = ((REXPString) rInt
					.ParseAndEval("attr(.xReditor, \"condition\")$message"))
					.asStrings()[0];
			String[] parsed = errMsg.split("\n")[0].split(":");
			if (parsed.length >= 4)
			{
				int row = Integer.parseInt(parsed[1]);
				int col = Integer.parseInt(parsed[2]);
				String msg = env.dict.replace(parsed[3]) + " "
						+ env.dict.get("at line") + " " + row + ", "
						+ env.dict.get("column") + " " + col;
				setMessage(msg, Color.red);
				editor.highlightError(row, col);
			}
			else
			{ // error message without position
				// A message without position fields is shown in a dialog over the console frame
				// instead.
				JOptionPane.showMessageDialog(rInt.Rframe, errMsg, env.dict
						.get("Error"), JOptionPane.ERROR_MESSAGE);
			}
			rInt.ParseAndEval("rm(.xReditor)");
			return 4;
		}
		// Check mode stops here. Text that is not eval()-able passes as is, and eval()-able text
		// is evaluated into the given name so runtime errors show up as code 5.
		if (temp)
		{
			if (!evalOK)
			{
				return 0;
			}
			// if eval()able..
			rInt.ParseAndEval("assign(\"" + editedObject
					+ "\", try(eval(.xReditor), silent=T), envir = .GlobalEnv)");
			// try() keeps an evaluation error as a try-error value assigned to the name instead of
			// raising it, so it is detected by inherits().
			if (((REXPLogical) rInt.ParseAndEval("inherits(get(\""
					+ editedObject + "\"), \"try-error\")")).isTRUE()[0])
			{// syntactically correct, but error in evaluation
				setMessage(
						((REXPString) rInt
								.ParseAndEval("attr(get(\"" + editedObject
										+ "\"), \"condition\")$message"))
								.asStrings()[0], Color.red);
				rInt.ParseAndEval("rm(.xReditor)");
				return 5;
			}
			rInt.ParseAndEval("rm(.xReditor)");
			return 0;
		}
		// Real assignment: eval()-able text is assigned as its evaluated value (code 6 on error);
		// other parsed text is assigned as the expression object itself.
		if (evalOK)
		{
			rInt.ParseAndEval("assign(\"" + editedObject
					+ "\", try(eval(.xReditor), silent=T), envir = .GlobalEnv)");
			if (((REXPLogical) rInt.ParseAndEval("inherits(get(\"" + editedObject
					+ "\"), \"try-error\")")).isTRUE()[0])
			{
				setMessage(((REXPString) rInt.ParseAndEval(
						"attr(get(\"" + editedObject + "\"), \"condition\")$message"))
						.asStrings()[0], Color.red);
				rInt.ParseAndEval("rm(.xReditor)");
				return 6;
			}
		}
		else
		{
			rInt.ParseAndEval("assign(\"" + editedObject
					+ "\", .xReditor, envir = .GlobalEnv)");
			rInt.ParseAndEval("rm(.xReditor)");
		}
		// After success the object is marked in the object panel, focus returns to the console
		// input and the console frame comes to the front.
		docChange = false;
		rInt.editedObject = editedObject;
		rInt.objectPanel.updateObjects(editedObject); // object marked
		// With dispose the editor closes; otherwise the header message is cleared.
		if (dispose)
		{
			editFrame.dispose();
		}
		else
		{ // clear message
			setMessage("", Color.black);
		}
		rInt.inputTextField.requestFocusInWindow(); // get focus to the input
													// line
		rInt.Rframe.toFront();
		return 0;
	}

	/**
	 * Parses the editor lines into .xReditor and decides evalOK. It returns 0 whenever something
	 * was parsed, even a caught parse error that the caller inspects, and 2 or 3 when the text is
	 * empty.
	 */
	int canEval()
	{
		evalOK = false;
		// check error in the object which is being edited
		String[] textUnit = editor.getLines();
		// The lines go to R as the character vector .edit, so the text itself is never spliced
		// into an R command; .edit is removed right after parsing.
		rInt.Assign(".edit", new REXPString(textUnit));
		rInt.ParseAndEval(".xReditor=try( parse(text=.edit), silent=T)");
		int Len = ((REXPInteger) rInt.ParseAndEval("length(.xReditor)"))
				.asIntegers()[0];
		rInt.ParseAndEval("rm(.edit)");
		// only a single expression which is a constant or a call of one of
		// evalFun is marked as eval()'able
		if (Len == 0)
		{ // empty
			// Zero parsed expressions, e.g. only blanks or comments, count as empty and drop
			// .xReditor.
			setMessage(env.dict.get("empty!"), Color.red);
			rInt.ParseAndEval("rm(.xReditor)");
			return 2;
		}
		else if (Len == 1)
		{
			// For a single expression, length 1 means a constant or symbol such as 42 or x, which
			// is eval()-able; a call such as c(1, 2) has length 3 and is eval()-able only if its
			// function name, here "c", is in evalFun.
			int innerLen = ((REXPInteger) rInt
					.ParseAndEval("length(.xReditor[[1]])")).asIntegers()[0];
			if (innerLen == 0)
			{ // empty
				setMessage(env.dict.get("empty!"), Color.red);
				rInt.ParseAndEval("rm(.xReditor)");
				return 3;
			}
			if (innerLen == 1)
			{
				evalOK = true;
			}
			else
			{ // allowed functions
				String funcName = ((REXPString) rInt
						.ParseAndEval("as.character(.xReditor[[1]][[1]])"))
						.asStrings()[0];
				if (evalFun.contains(funcName))
				{
					evalOK = true;
				}
			}
		}
		// Two or more expressions leave evalOK false and still return 0, so they are assigned
		// unevaluated.
		return 0;
	}

	/**
	 * determines if the input is a single assignment
	 * 
	 * @param script
	 *            text to be parsed
	 * @return true if the text is a single assignment with "<-" or "="
	 */
	boolean isSingleAssign(String script)
	{
		// Parses like canEval and leaves .xReditor in R for the caller to read and remove.
		rInt.Assign(".edit", new REXPString(script));
		rInt.ParseAndEval(".xReditor=try( parse(text=.edit), silent=T)");
		int Len = ((REXPInteger) rInt.ParseAndEval("length(.xReditor)"))
				.asIntegers()[0];
		rInt.ParseAndEval("rm(.edit)");
		if (Len == 1)
		{
			int innerLen = ((REXPInteger) rInt
					.ParseAndEval("length(.xReditor[[1]])")).asIntegers()[0];
			String arrow = ((REXPString) rInt
					.ParseAndEval("as.character(.xReditor[[1]][[1]])"))
					.asStrings()[0];
			// An assignment call has three elements, operator, target and value, so x <- 1 has
			// length 3 with "<-" first.
			if ((innerLen == 3) & ((arrow.equals("<-") | arrow.equals("="))))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a persistent message in the default colour, with no auto-clear.
	 */
	public void setMessage(String str)
	{
		setMessage(str, null, false);
	}

	/**
	 * Coloured messages are cleared after dismissDelay.
	 */
	public void setMessage(String str, Color col)
	{
		setMessage(str, col, true);
	}

	/**
	 * set message to the header of R object editor. Clear message after
	 * dismissDelay [ms].
	 * 
	 * @param str
	 *            is the message to be put
	 * @param col
	 *            color of the message
	 * @param removeMessage
	 *            whether to clear the message after dismissDelay
	 */
	public void setMessage(String str, Color col, boolean removeMessage)
	{
		// The center panel is replaced rather than relabelled; the old one is removed first so
		// that only one message panel stays in headerPanel.
		if (msgPanel != null)
		{
			headerPanel.remove(msgPanel);
		}
		msgPanel = createMessagePanel(str, col);
		headerPanel.add(msgPanel, BorderLayout.CENTER);
		headerPanel.validate();
		// Every message also raises the editor, returns focus to the text and clears highlights,
		// which is why textParse sets its message before highlighting an error.
		editFrame.toFront();
		editorPanel.requestFocusInWindow();
		editor.resetHighlight();
		if (removeMessage)
		{
			// A new Timer per message; after dismissDelay, ClearMessage puts the object name back.
			timer = new Timer();
			timer.schedule(new ClearMessage(), dismissDelay);
		}
	}

	/**
	 * Restores objname as the header message; it runs on the Timer's background thread.
	 */
	class ClearMessage extends TimerTask
	{
		@Override
		public void run()
		{
			if (msgPanel != null)
			{
				headerPanel.remove(msgPanel);
			}
			msgPanel = createMessagePanel(objname);
			headerPanel.add(msgPanel, BorderLayout.CENTER);
			headerPanel.validate();
			// Cancelling ends this Timer's thread after its one run.
			timer.cancel();
		}
	}

	/**
	 * Loads the object picked in the read-in chooser, asking first whether unsaved edits may be
	 * discarded.
	 */
	public void comboAction(ActionEvent evt)
	{
		if (docChange
				&& ConfirmDialog.show(env, editFrame,
						rInt.EditorIcon.getImage(), env.dict.get("Caution"),
						env.dict.get("Discard?"), null, null, null,
						1) != JOptionPane.YES_OPTION)
		{
			return;
		}
		objname = (String) inNameComboBox.getSelectedItem();
		if (objname == null || objname.equals(""))
		{
			objname = "";
		}
		else
		{
			// A name given with surrounding double quotes goes to exists() as written, skips the
			// legitimacy check and is deparsed without its quotes.
			boolean backQuote = objname.startsWith("\"")
					& objname.endsWith("\"");
			String tmpName = objname;
			String existStr = "exists(\"" + objname + "\")"; // check for non-existent
														// names.
			if (backQuote)
			{
				existStr = "exists(" + objname + ")";
				tmpName = objname.substring(1, objname.length() - 1);
			}
			if (!backQuote
					& (!rInt.isRLegitimate(objname) || rInt.isReserved(objname)))
			{
				// Errors are reported in the chooser's title, and the chooser stays open so that
				// another name can be picked.
				dgNewObj.setVisible(false);
				dgNewObj.setTitle(env.dict.get("No good name"));
				dgNewObj.setForeground(Color.red);
				dgNewObj.setVisible(true);
				return;
			}
			if (!((REXPLogical) rInt.ParseAndEval(existStr)).isTRUE()[0])
			{
				dgNewObj.setVisible(false);
				dgNewObj.setTitle(env.dict.get("No such object"));
				dgNewObj.setForeground(Color.red);
				dgNewObj.setVisible(true);
				return;
			}
			dgNewObj.setVisible(false);
			newObj = false;
			editor.resetHighlight();
			// getText deparses the object; highlights are reset beforehand and the pane is hidden
			// while its text is swapped.
			String deparedTxt = getText(tmpName);
			editorPanel.setVisible(false);
			editorPanel.setText(deparedTxt);
			docChange = false;
			editorPanel.setCaretPosition(0);
			editorPanel.setVisible(true);
			setMessage(objname);
			outputObjname = objname;
			return;
		}
		// An empty selection clears the editor to an empty, unnamed text.
		objname = ""; // default
		editorPanel.setText("");
		docChange = false;
		editFrame.setTitle(env.dict.get("edit R object") + ": ");
		dgNewObj.setVisible(false);
		return;
	}

	/**
	 * Handles Enter and OK in the write-out dialog: it validates the name, asks once before
	 * overwriting an existing global object, then calls textParse to assign.
	 */
	public class OutputObjectAction extends AbstractAction
	{

		JDialog dgOutObj; // .dgOutObj

		OutputObjectAction(JDialog dgOutObj)
		{
			this.dgOutObj = dgOutObj;
			// Each new write-out dialog starts with overwrite unarmed.
			overwrite = false;
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			outputObjname = outNameTextField.getText();
			if (outputObjname == null || outputObjname.equals(""))
			{
				dgOutObj.setTitle(env.dict.get("Empty name"));
				dgOutObj.setForeground(Color.red);
				dgOutObj.setVisible(true);
				return;
			}
			boolean backQuote = outputObjname.startsWith("\"")
					& outputObjname.endsWith("\"");
			// inherits=FALSE with where=1 checks only the global environment, so same-named
			// objects elsewhere on the search path do not trigger the overwrite warning.
			String existStr = "exists(\"" + outputObjname + "\", inherits=FALSE, "
					+ "where=1)";
			if (backQuote)
				existStr = "exists(" + outputObjname + ", inherits=FALSE, "
						+ "where=1)";
			// existence check
			if (!backQuote
					& (!rInt.isRLegitimate(outputObjname) || rInt
							.isReserved(outputObjname)))
			{
				dgOutObj.setTitle(env.dict.get("No good name"));
				dgOutObj.setForeground(Color.red);
				dgOutObj.setVisible(true);
				return;
			}
			else if (((REXPLogical) rInt.ParseAndEval(existStr)).isTRUE()[0])
			{ // .GlobalEnv, where=1
				// The first press on an existing name only arms overwrite and turns OK red; the
				// next press assigns.
				if (!overwrite)
				{// when an overwriting object exists initially
					overwrite = true;
					okButton.setText(env.dict.get("OK to overwrite ?"));
					okButton.setForeground(Color.red);
					dgOutObj.setTitle(env.dict.get("Caution"));
					dgOutObj.setVisible(true);
					setMessage(objname, Color.black, false); // no auto-clear
					return;
				}
				else
				{
					// After confirmation the text is assigned under the typed name, the dialog is
					// hidden and focus returns to the console input.
					textParse(false, outputObjname, false);
					dgOutObj.setVisible(false);
					rInt.inputTextField.requestFocusInWindow(); // get focus to
																// the input
																// line
				}
			}
			else
			{ // output to .GlobalEnv (not overwritten)
				textParse(false, outputObjname, false);
				dgOutObj.setVisible(false);
				rInt.inputTextField.requestFocusInWindow();
				// A new, previously absent name becomes the edited objname; the header then shows
				// objname without auto-clear.
				objname = outputObjname;
			}
			setMessage(objname, Color.black, false);
		}
	}

	/**
	 * starts searching with the words in the search field, without calling
	 * setSearch()
	 */
	private class StartSearchAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// Searches with whatever the field holds, without first copying the editor selection.
			startSearch();
		}
	}

	/**
	 * Copies the current selection into the field as a real (black) pattern; with no selection the
	 * field is left as it is.
	 */
	public void setSearch()
	{
		String str = editorPanel.getSelectedText();
		if (str != null)
		{
			searchField.setText(str);
			searchField.setForeground(Color.black);
		}
	}

	/**
	 * start searching, with the searching words in search field
	 */
	public void startSearch()
	{
		String words = searchField.getText();
		Document doc = null;
		String docStr = "";
		int curPosition;
		// An empty field clears all matches and highlights.
		if (words == null || words.equals(""))
		{
			searchEngine.reset();
			editor.resetHighlight();
			return;
		}
		if (searchEngine == null)
		{
			searchEngine = new SearchEngine();
		}
		doc = editorPanel.getDocument();
		try
		{
			docStr = doc.getText(0, doc.getLength());
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		// The engine and highlights are reset, and the engine gets the full document text and pane
		// before searchAll finds every match.
		searchEngine.reset();
		editor.resetHighlight();
		searchEngine.setSearch(docStr, editorPanel);
		List searchResultList = searchEngine.searchAll(words, regExp,
				caseSensitive);
		// No match turns the pattern gray, marking it as hint text that focus will clear.
		if (searchResultList == null || searchResultList.size() == 0)
		{
			searchField.setBackground(new Color(210, 255, 210));
			searchField.setForeground(Color.lightGray);
			return;
		}
		// The caret moves to the end of the first match ending at or after it: caret 10 with
		// matches ending at 4 and 15 goes to 15, and if every match ends earlier the caret stays.
		curPosition = editorPanel.getCaretPosition();
		for (int pos = 0; pos < searchResultList.size(); pos++)
		{
			if (((SearchResult) searchResultList.get(pos)).end >= curPosition)
			{
				editorPanel
						.setCaretPosition(((SearchResult) searchResultList
								.get(pos)).end);
				break;
			}
		}
	}

	/**
	 * Clears highlights, then lets the engine step backward from the caret position.
	 */
	public void previousSearch()
	{
		editor.resetHighlight();
		searchEngine.searchPrevious0(editorPanel.getCaretPosition());
	}

	/**
	 * Clears highlights, then lets the engine step forward from the caret position.
	 */
	public void nextSearch()
	{
		editor.resetHighlight();
		searchEngine.searchNext0(editorPanel.getCaretPosition());
	}
}
