package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The read-layout dialog of a text or sheet table (env.iSpec): which lines are column labels, explanation,
 * record blocks, excluded and annotation lines. The listing (ShowTableRead) is coloured by these roles; its popup
 * menu writes the text fields and calls SetParam and ShowInput. On OK each record block (or all of them, combined)
 * is made a data table by DocumentData.
 */
class InputSpecification {
	TRAD env;
	Utility util;

	// read by DocumentData.addToDoc and ShowTableRead
	boolean confirm, transpose, Combine, neglectBlankLines, neglectDuplication;
	int[] skips, lines; // start line (0 based) and number of lines of each record block
	LineType lineType;
	String clabel, hd, NumBlank;
	int numBlocks;
	boolean[] tLabel, tNeglect; // transposed: columns holding labels, columns ignored
	MyJDialog sFrame;
	LinkedHashMap<Integer,ArrayList<Integer>> duplicatedLines; // line (1 based) -> later lines equal to it

	String[][] table;
	String[] lineNums;
	ShowTableRead showTable;
	// [0] text for blank cells, [1] column label block, [2] explanation lines, [3] record blocks,
	// [4] lines excluded in a record block, [5] annotation lines of a record block
	JTextField[] text = new JTextField[6];
	JTextField tLabelText, tNeglectText;
	JCheckBox transposeBox, combineBox, blankBox, duplicationBox, confirmBox;
	int ok; // 0 = tables made, 1 = cancel, 2 = show the dialog again
	String title, name;
	Document doc, made;
	boolean entryData;

	InputSpecification(TRAD env) {
		this.env = env;
		this.util = env.util;
	}

	/**
	 * Shows the dialog and makes a data table of each record block.
	 * @param title title of a new instance
	 * @param doc the instance the tables are added to; null = a new instance
	 * @param entryData offer "Skip configuration after this" in the names dialog (InputSpecification2)
	 * @param path file or URL the table was read from
	 * @param table lines of cells
	 * @param lineNums line labels of the listing
	 * @return the instance with the new data tables, or null if none was made
	 */
	Document input(String title, Document doc, boolean entryData, String path, String[][] table, String[] lineNums) {
		this.table = table;
		this.lineNums = lineNums;
		this.title = title;
		this.doc = doc;
		this.entryData = entryData;
		name = util.getPrefix(util.getFileName(path));
		String head = env.helpFile;
		env.helpFile = "read.htm";
		makeDialog(name);
		setDefaults();
		SetParam();
		ShowInput(0);

		made = null;
		do {
			ok = 1;
			sFrame.setVisible(true); // OK makes the tables while the listing stays on the screen
		} while (ok == 2); // "Back" in the names dialog hid this one: show it again
		if (made == null && env.doc != null && doc == null) env.docEId = new Id(env.doc, env); // a new instance was begun
		sFrame.dispose();
		env.helpFile = head;
		return made;
	}

	/**
	 * One data table per record block, or one for all if Combine.
	 * @return the instance, or null to show the dialog again ("Back", an error, or no table made)
	 */
	private Document makeTables(String title, Document doc, boolean entryData, String name) {
		int n = Combine ? 1 : Math.max(numBlocks, 1);
		int[] counts = (doc == null) ? null : childCounts(doc);
		boolean ask = confirm;
		int added = 0;
		Document d = doc;
		for (int k = 0; k < n; k++) {
			String[][] matrix = new String[table.length][]; // DocumentData changes the lines
			for (int i = 0; i < table.length; i++) if (table[i] != null) matrix[i] = table[i].clone();
			String tableName = (n > 1) ? name + "_" + (k + 1) : name;
			DocumentData dd = new DocumentData(env);
			dd.setNAstrings(env.DefaultNAStrings);
			confirm = ask;
			int r;
			if (d == null) {
				r = dd.createNewDoc(tableName, env.langs.getLanguageName(), entryData || k < n - 1, k, this, matrix, title);
				d = dd.getDocument();
			} else {
				r = dd.addToDoc(tableName, d, k, entryData || k < n - 1, this, matrix);
			}
			if (dd.inputSpec2 != null && dd.inputSpec2.input2Dialog != null) env.input2Dialog = dd.inputSpec2;
			if (r == 0) {
				added++;
				ask = dd.inputSpec2.ask; // "Skip configuration after this"
			} else if (r != 2) { // 2 = "Skip This Table"; 3 = "Back", 1 = closed or error
				added = 0;
				break;
			}
		}
		confirm = confirmBox.isSelected();
		if (added > 0) return d;
		if (counts != null) removeAddedChildren(doc, counts);
		return null;
	}

	private static final String[] PARTS = {"Data", "DataBody", "Appendix"};

	private int[] childCounts(Document doc) {
		int[] c = new int[PARTS.length];
		for (int i = 0; i < PARTS.length; i++) c[i] = doc.getElementsByTagName(PARTS[i]).item(0).getChildNodes().getLength();
		return c;
	}

	/** Takes back what an unfinished reading added to an existing instance. */
	private void removeAddedChildren(Document doc, int[] counts) {
		for (int i = 0; i < PARTS.length; i++) {
			Element e = (Element) doc.getElementsByTagName(PARTS[i]).item(0);
			while (e.getChildNodes().getLength() > counts[i]) e.removeChild(e.getLastChild());
		}
	}

	private void makeDialog(String name) {
		sFrame = new MyJDialog(env);
		sFrame.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		JLabel helpLabel = new JLabel(env.images.ScaledIcon(env.images.help, 2.2f));
		helpLabel.setToolTipText(env.dict.get("Help"));
		helpLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				util.help("read.htm");
			}
		});
		JPanel header = sFrame.getHeaderPanel(helpLabel);
		JPanel titlePanel = new JPanel();
		titlePanel.setBackground(env.bgcolor);
		titlePanel.add(new JLabel(" " + name + " "));
		header.add(titlePanel, BorderLayout.CENTER);

		showTable = new ShowTableRead(table, lineNums, env);
		JScrollPane listing = new JScrollPane(showTable.makeOutputTextPane());
		listing.setPreferredSize(env.InputDialogSize);

		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SetParam();
				ShowInput(0);
			}
		};
		JPanel spec = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 6, 2, 6);
		String[] labels = {"Blank Cells", "Column Label Block", "Explanation Lines", "Record Block(s)",
				"Exclude Lines in Record Block", "Record Block Annotation Lines"};
		Color[] colors = {Color.black, Color.red, Color.black, Color.blue, Color.gray, Color.pink};
		for (int i = 0; i < text.length; i++) {
			text[i] = new JTextField(15);
			text[i].addActionListener(update);
			addRow(spec, c, labels[i], colors[i], text[i]);
		}
		tLabelText = new JTextField(15);
		tLabelText.addActionListener(update);
		addRow(spec, c, "Label Columns", Color.red, tLabelText);
		tNeglectText = new JTextField(15);
		tNeglectText.addActionListener(update);
		addRow(spec, c, "Excluded Columns", Color.gray, tNeglectText);

		transposeBox = new JCheckBox(env.dict.get("Transpose"));
		combineBox = new JCheckBox(env.dict.get("Combine Record Blocks"));
		blankBox = new JCheckBox(env.dict.get("Neglect Blank Lines"), true);
		duplicationBox = new JCheckBox(env.dict.get("Neglect Duplicated Lines"));
		confirmBox = new JCheckBox(env.dict.get("Confirm Names and Types"), true);
		JCheckBox[] boxes = {transposeBox, combineBox, blankBox, duplicationBox, confirmBox};
		c.gridx = 0;
		c.gridwidth = 2;
		for (JCheckBox b : boxes) {
			b.addActionListener(update);
			c.gridy++;
			spec.add(b, c);
		}

		JPanel buttons = new JPanel(new FlowLayout());
		JButton okButton = new JButton(env.dict.get("OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SetParam();
				if (numBlocks == 0 && table.length > 0) return; // an empty file goes on to DocumentData's "Empty Input Data"
				made = makeTables(title, doc, entryData, name);
				if (made != null) {
					ok = 0;
					sFrame.setVisible(false);
				} else if (!sFrame.isVisible()) {
					ok = 2;
				}
			}
		});
		buttons.add(okButton);
		JButton cancelButton = new JButton(env.dict.get("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = 1;
				sFrame.setVisible(false);
			}
		});
		buttons.add(cancelButton);

		JPanel east = new JPanel(new BorderLayout());
		east.add(spec, BorderLayout.NORTH);
		east.add(buttons, BorderLayout.SOUTH);

		JPanel cp = sFrame.getContentPanel(1);
		cp.add(header, BorderLayout.NORTH);
		cp.add(listing, BorderLayout.CENTER);
		cp.add(east, BorderLayout.EAST);
		sFrame.add(cp);
		sFrame.pack();
		sFrame.setLocation(env.frame.getX() + (int) (20 * env.expand), env.frame.getY() + (int) (40 * env.expand));
	}

	private void addRow(JPanel p, GridBagConstraints c, String label, Color color, JTextField field) {
		JLabel l = new JLabel(env.dict.get(label));
		l.setForeground(color);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		p.add(l, c);
		c.gridx = 1;
		p.add(field, c);
	}

	/**
	 * First guess of the layout. A first line without numbers above lines with numbers is the column label block.
	 * Sheets read together are one record block each, under the column labels of the first sheet; combined if env.Union.
	 */
	private void setDefaults() {
		text[0].setText("NA");
		tLabelText.setText("1");
		int first = 0;
		while (first < table.length && (table[first] == null || isBlank(table[first]))) first++;
		boolean label = first < table.length - 1 && !hasNumber(table[first]) && hasNumber(table[first + 1]);
		if (env.SheetNumLines != null && env.SheetNumLines.length > 1) {
			String blocks = "";
			int start = 0;
			for (int n : env.SheetNumLines) {
				int from = start + (label ? first + 2 : 1);
				if (from <= start + n) blocks += (blocks.equals("") ? "" : ",") + from + "-" + (start + n);
				start += n;
			}
			if (label) text[1].setText(String.valueOf(first + 1));
			text[3].setText(blocks);
			combineBox.setSelected(env.Union);
		} else if (label) {
			text[1].setText(String.valueOf(first + 1));
			text[3].setText((first + 2) + "-");
		} else {
			text[3].setText((first + 1) + "-");
		}
	}

	private boolean hasNumber(String[] line) {
		if (line == null) return false;
		for (String s : line) {
			try {
				Double.parseDouble(s.trim());
				return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	private boolean isBlank(String[] line) {
		for (String s : line) if (!s.trim().equals("")) return false;
		return true;
	}

	/** Reads the text fields and check boxes. */
	void SetParam() {
		int n = table.length;
		NumBlank = text[0].getText().trim();
		transpose = transposeBox.isSelected();
		Combine = combineBox.isSelected();
		neglectBlankLines = blankBox.isSelected();
		neglectDuplication = duplicationBox.isSelected();
		confirm = confirmBox.isSelected();

		for (int pass = 0; pass < 3; pass++) {
			int[] width = setBlocks(n);
			lineType = new LineType(n, env);
			// 1: the record blocks (or explanation lines) gave way to the labels; read them again
			if (lineType.set(skips, width, text) != 1) break;
		}
		clabel = text[1].getText().trim();
		hd = text[2].getText().trim();
		if (util.HyphenRange(clabel) == null) clabel = "";

		int maxCols = 0; // as DocumentData counts the columns
		for (int row = skips[0]; row < n; row++) {
			if (table[row] != null && !lineType.isAnnotation(row) && !lineType.isExclude(row) && !lineType.isSkip(row)) {
				if (table[row].length > maxCols) maxCols = table[row].length;
			}
		}
		tLabel = columns(tLabelText.getText(), maxCols);
		tNeglect = columns(tNeglectText.getText(), maxCols);

		duplicatedLines = null;
		if (neglectDuplication) duplicatedLines = findDuplicates();
	}

	/**
	 * Record blocks from text[3], e.g. "3-10,[12-20],{21-}"; an open end is the last line.
	 * @return the number of lines of each block
	 */
	private int[] setBlocks(int n) {
		ArrayList<int[]> blocks = new ArrayList<int[]>();
		for (String s : text[3].getText().split(",")) {
			s = s.trim();
			if ((s.startsWith("[") & s.endsWith("]")) | (s.startsWith("{") & s.endsWith("}"))) s = s.substring(1, s.length() - 1);
			int[] range = util.HyphenRange(s);
			if (range == null || range[0] < 1 || range[0] > n) continue;
			int end = (range[1] == 0 || range[1] > n) ? n : range[1];
			blocks.add(new int[] {range[0] - 1, end});
		}
		blocks.sort((a, b) -> a[0] - b[0]);
		numBlocks = blocks.size();
		if (numBlocks == 0) { // no record block: the listing shows all lines outside blocks
			skips = new int[] {0};
			lines = new int[] {0};
			return new int[] {0};
		}
		skips = new int[numBlocks];
		lines = new int[numBlocks];
		for (int i = 0; i < numBlocks; i++) {
			skips[i] = blocks.get(i)[0];
			lines[i] = blocks.get(i)[1] - skips[i];
		}
		return lines.clone();
	}

	/** Columns (1 based ranges, e.g. "1,3-4") as flags. */
	private boolean[] columns(String ranges, int n) {
		boolean[] flags = new boolean[n];
		for (String s : ranges.split(",")) {
			int[] range = util.HyphenRange(s);
			if (range == null || range[0] < 1) continue;
			int end = (range[1] == 0) ? n : range[1];
			for (int i = range[0] - 1; i < end && i < n; i++) flags[i] = true;
		}
		return flags;
	}

	/** Record lines equal to an earlier record line. */
	private LinkedHashMap<Integer,ArrayList<Integer>> findDuplicates() {
		LinkedHashMap<Integer,ArrayList<Integer>> dup = new LinkedHashMap<Integer,ArrayList<Integer>>();
		HashMap<String,Integer> first = new HashMap<String,Integer>();
		for (int i = 0; i < table.length; i++) {
			if (table[i] == null || !lineType.isRecord(i) || isBlank(table[i])) continue;
			String key = Arrays.toString(table[i]);
			Integer k = first.get(key);
			if (k == null) {
				first.put(key, i + 1);
			} else {
				if (!dup.containsKey(k)) dup.put(k, new ArrayList<Integer>());
				dup.get(k).add(i + 1);
			}
		}
		return dup;
	}

	/** One flag per line (0 based): the line repeats an earlier record line. */
	boolean[] getDuplicated() {
		boolean[] d = new boolean[table.length];
		if (duplicatedLines == null) return d;
		for (ArrayList<Integer> later : duplicatedLines.values()) {
			for (int line : later) d[line - 1] = true;
		}
		return d;
	}

	/** Shows the listing coloured by the line roles. */
	void ShowInput(int caret) {
		if (!transpose) {
			showTable.lineNumString = lineNums;
			showTable.duplicatedLines = null;
			showTable.show(lineType, Combine, skips, text, caret);
			if (neglectDuplication) showTable.setLineNumString(Math.min(table.length, env.maxlines));
		} else {
			int cols = 0; // the transposed listing has a line per column
			for (int i = 0; i < table.length && i < lineType.effectiveN; i++) {
				if (table[i] != null && table[i].length > cols) cols = table[i].length;
			}
			boolean[] label = Arrays.copyOf(tLabel, Math.max(cols, tLabel.length));
			boolean[] neglect = Arrays.copyOf(tNeglect, Math.max(cols, tNeglect.length));
			showTable.showTransposed(lineType, NumBlank, label, neglect, util.makeColumnLabel(clabel), sFrame, Combine, skips, text, caret);
		}
	}
}
