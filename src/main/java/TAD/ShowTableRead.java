/*
 * Renders a table of text rows into a read-only styled text pane and lets the user mark line
 * ranges by right-clicking a selection. The show methods pick a colour for each row from a
 * LineType classification. showInputFile then writes numbered, comma-joined rows into a
 * BatchDocument, recording where each line starts. showTransposed instead writes one output line
 * per column position across the rows. The popup menu maps the selected offsets back to line
 * numbers through lineStart and lineNum, writes the resulting ranges into the shared text fields,
 * and asks env.iSpec to redraw. makeOutputTextPane must run before any show call, because every
 * show call writes into outputTextPane.
 */
package TAD;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class ShowTableRead {
	TRAD env;
	String table[][];
	Utility util;
	/**
	 * Row numbers, counted from 1, after which a blank separator line is inserted. In
	 * showInputFile the array is read through skipCount and must hold at least one element.
	 */
	int[] skips;
	/**
	 * Per-line mark built by duplicatedLines(): 0 means plain, 1 means a key line (pink label) and
	 * 2 means a listed duplicate (red label).
	 */
	int duplicatedLines[];
	String[] lineNumString;
	LineType lineType;
	boolean Combine=false;
	/**
	 * Document offset at which each displayed line begins. lineNum searches it to turn a selection
	 * offset back into a line number.
	 */
	int lineStart[];
	/**
	 * Per-row foreground colours from the last show call, kept so setLineNumString can redraw with
	 * the same colouring.
	 */
	Color[] color;
	BatchDocument bDoc;
    JTextWrapPane outputTextPane;
    JTextField[] text;
	
	/**
	 * Shared foreground styles, filled by setAttr() from both constructors before any rendering
	 * uses them.
	 */
	SimpleAttributeSet blueAttr=new SimpleAttributeSet();	
	SimpleAttributeSet magentaAttr=new SimpleAttributeSet();
	SimpleAttributeSet blackAttr=new SimpleAttributeSet();
	SimpleAttributeSet grayAttr=new SimpleAttributeSet();
	SimpleAttributeSet redAttr=new SimpleAttributeSet();
	SimpleAttributeSet pinkAttr=new SimpleAttributeSet();
	SimpleAttributeSet lightGrayAttr=new SimpleAttributeSet();
	SimpleAttributeSet orangeAttr=new SimpleAttributeSet();

	ShowTableRead(String table[][], String[] lineNumString, TRAD env) {
		this.lineNumString=lineNumString;
		this.env=env;
		this.util=env.util;
		this.table=table;
		setAttr();
	}
	
	ShowTableRead(String table[][], int lines, TRAD env) {
		this.env=env;
		this.util=env.util;
		this.table=table;
		setAttr();
		lineNumString=lineNumString(lines);
	}
	
	public void setAttr() {
		blueAttr.addAttribute(StyleConstants.Foreground, Color.blue);
		magentaAttr.addAttribute(StyleConstants.Foreground, Color.magenta);
		blackAttr.addAttribute(StyleConstants.Foreground, Color.black);
		grayAttr.addAttribute(StyleConstants.Foreground, Color.gray);
		redAttr.addAttribute(StyleConstants.Foreground, Color.red);
		pinkAttr.addAttribute(StyleConstants.Foreground, Color.pink);
		lightGrayAttr.addAttribute(StyleConstants.Foreground, Color.lightGray);
		orangeAttr.addAttribute(StyleConstants.Foreground, Color.orange);
	}

	/**
	 * Rebuilds the labels and duplicate marks for a new line count, then redraws with caret -1 so
	 * the view ends up scrolled to the end. It reuses color and Combine from the previous show
	 * call, so show must have run first.
	 */
	public void setLineNumString(int lines) {
		this.lineNumString=lineNumString(lines);
		duplicatedLines=duplicatedLines(lines);
		showInputFile(color, Combine, -1);
	}

	public int show(JTextField[] text) {
		return show ( (LineType)null, false, (int[])null, text, 0);
	}

	public int show(LineType lineType,boolean Combine, int[] skips, JTextField[] text) {
		return show(lineType, Combine, skips, text, 0);
	}
	/**
	 * Each row defaults to blue, or light gray when it is skipped or lies at or beyond effectiveN.
	 * Within effectiveN the later checks overwrite the earlier ones, so column label (red) beats
	 * annotation (pink), which beats header (black), which beats exclude (gray). For example, a
	 * row that is both header and column label ends up red.
	 */
	public int show(LineType lineType,boolean Combine, int[] skips, JTextField[] text, int caret) {
		this.lineType=lineType;
		this.Combine=Combine;
		if (skips != null) this.skips=skips;
		else this.skips = new int[1];
		this.text=text;

		color=new Color[table.length];

		for (int i=0; i<color.length; i++) {
			if (lineType!=null && (i>=lineType.effectiveN || lineType.isSkip(i))) {
				color[i]=Color.lightGray;
			} else {
				color[i]=Color.blue;
			}
		}
		if (lineType != null) {
			for (int i=0; i<lineType.effectiveN;i++) {
				if (lineType.isExclude(i)) {
					color[i]=Color.gray;
				}
				if (lineType.isHeader(i)) {
					color[i]=Color.black;
				}
				if (lineType.isAnnotation(i)) {
					color[i]=Color.pink;
				}
				if (lineType.isColumnLabel(i)) {
					color[i]=Color.red;
				}
			}
		}
		showInputFile(color, Combine, caret);
		return 0;
	}
	
	private void showInputFile(Color[] color, boolean Combine) {
		showInputFile(color, Combine, 0);
	}
	
	private void showInputFile( Color[] color, boolean Combine, int caret) {
		int skipCount=0;
		// The pane is given an empty document while the batch is built, and the finished document
		// replaces it afterwards.
		DefaultStyledDocument initDoc = new DefaultStyledDocument();
		outputTextPane.setDocument(initDoc);
		lineStart=new int[color.length];

		SimpleAttributeSet attr = new SimpleAttributeSet();
		SimpleAttributeSet zAttr;
		bDoc = new BatchDocument();

		// The loop stops at the first null label. lineNumString(lines) leaves its last slot null
		// unless lines is below table.length.
		for (int i=0; i<color.length && (i<lineNumString.length) && lineNumString[i] != null; i++) {
			zAttr=blackAttr;
			if (i<lineStart.length) lineStart[i]=bDoc.getOffset();
			if (duplicatedLines!=null) {
				if (duplicatedLines[i]==1) {
					zAttr=pinkAttr;
				}
				if (duplicatedLines[i]==2) {
					zAttr=redAttr;
				}
			}
				// Label colour: black by default, pink for key lines, red for duplicates.
				bDoc.appendBatchString(lineNumString[i], zAttr);

			int k=0;
			if (table[i]!=null) k=table[i].length;

			// Content is written only for indices below lineNumString.length-1. The final slot,
			// such as "(continue)", gets its label but no row text.
			if (i<lineNumString.length-1) {
				attr.addAttribute(StyleConstants.Foreground, color[i]);
				if (k>0) {
					for (int j=0; j<k-1; j++) {
						bDoc.appendBatchString(table[i][j], attr);
						bDoc.appendBatchString(",",lightGrayAttr);
					}
					bDoc.appendBatchString(table[i][k-1],attr);
					bDoc.appendBatchLineFeed(attr);
				} else {
					bDoc.appendBatchLineFeed(attr);
				}
			}
			// With Combine false, a blank line follows row i when it matches the current skip
			// entry. skipCount stops at the last entry, which then keeps being compared. For
			// example, skips {3,7} gives blank lines after rows 3 and 7.
			if ((!Combine) & (skips[skipCount]==i+1)) {
				bDoc.appendBatchLineFeed(blackAttr);
				if (skipCount<skips.length-1) {
					skipCount++;
				}
			}
		}
		bDoc.appendBatchLineFeed(blackAttr);
		bDoc.appendBatchLineFeed(blackAttr);
		// The footer reports table.length, which can differ from the number of lines drawn.
		bDoc.appendBatchString(env.dict.get("Total number of lines=")+table.length,blackAttr);	
		try {
			bDoc.processBatchUpdates(0);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict.get("ShowInputFile error:")+e.toString(), "Error",JOptionPane.ERROR_MESSAGE);
		}

		outputTextPane.setDocument(bDoc);

		// A negative caret means place the caret at the end of the document.
		if (caret<0) {
			caret=bDoc.getLength()-1;
		}
		outputTextPane.setCaretPosition(caret);
	}

	public int showTransposed(LineType lineType, String NA, boolean[] xflag, boolean[] noIDflag, int[] NArange, JDialog iFrame, 
			boolean showInputBody, int[] skips, JTextField[] text) {
		return showTransposed(  lineType,  NA,  xflag,  noIDflag,  NArange,  iFrame,  
				showInputBody,  skips,  text, 0);
	}

	/**
	 * Transposes the table. Output line i lists element i of each input row, so the number of
	 * output lines is the longest row length within the first NoOFlines rows, capped by
	 * env.maxlines. Returns 1 if the batch update fails and 0 otherwise.
	 */
	public int showTransposed(LineType lineType,String NA, boolean[] xflag, boolean[] noIDflag, int[] NArange, JDialog iFrame, 
			boolean showInputBody, int[] skips, JTextField[] text, int caret) {

		this.table=table;
		this.skips=skips;
		this.text=text;
		// Only rows below lineType.effectiveN are considered when that is smaller than
		// table.length.
		int NoOFlines=table.length;
		if (lineType != null) {
			if (lineType.effectiveN < NoOFlines) {
				NoOFlines=lineType.effectiveN;
			}
		}
		int maxlines=0;
		for (int i=0; i<NoOFlines; i++) {
			if (table[i] != null && table[i].length>maxlines) maxlines=table[i].length;
		}
		this.lineStart=new int[maxlines];
		// flag[j] true removes row j from the body: null rows and rows classed as exclude, header,
		// annotation, column label or skip. The last row is appended separately without consulting
		// flag.
		boolean[] flag=new boolean[NoOFlines];
		if (lineType != null) {
			for (int i=0; i<NoOFlines; i++) {
				flag[i]=(table[i]==null | lineType.isExclude(i) | lineType.isHeader(i) | lineType.isAnnotation(i) | 
						lineType.isColumnLabel(i) | lineType.isSkip(i));
			}
		}
		
		DefaultStyledDocument initDoc = new DefaultStyledDocument();
		outputTextPane.setDocument(initDoc);
		BatchDocument doc = new BatchDocument();

		int skipCount=0;
		if (showInputBody) {
			for (int i=0; (i<maxlines & i<env.maxlines); i++) {
				this.lineStart[i]=doc.getOffset();
				doc.appendBatchString(String.format("%4d. ", i+1),blackAttr);
				StringBuffer zln=new StringBuffer();
				// NArange is a 1-based inclusive row range whose values form an ID prefix for each
				// line. A first value of 0 disables it. The prefix is gray for noIDflag, red for
				// xflag and orange otherwise, with noIDflag taking precedence.
				if (NArange[0] !=0) {
					for (int j=NArange[0]-1; j<NArange[1]; j++) {
						if (i>=table[j].length) {
							zln.append(",");
						} else {
							zln.append(table[j][i]).append(",");
						}
					}
				}
				if (noIDflag[i]) {
					doc.appendBatchString(zln.toString(),grayAttr);
				} else if (xflag[i]) {
					doc.appendBatchString(zln.toString(),redAttr);
				} else {
					doc.appendBatchString(zln.toString(),orangeAttr);
				}

				StringBuffer ln=new StringBuffer();
				skipCount=0;
				// Rows are joined with commas, with a tab inserted before row j when j+1 matches
				// the next skip entry. For example, skips {3} puts a tab before the third row's
				// value.
				for (int j=0; j<NoOFlines-1; j++) {
					if (skipCount<skips.length && skips[skipCount]==j+1) {
						ln.append("\t");
						skipCount++;
					}
					if (!flag[j]) {
						if (i>=table[j].length) {
							ln.append(",");
						} else {
							ln.append(table[j][i]).append(",");
						}
					}
				}
				if (table[NoOFlines-1] != null && i<table[NoOFlines-1].length) ln.append(table[NoOFlines-1][i]);
				SimpleAttributeSet attr=blueAttr;
				if (xflag[i]) {
					attr=redAttr;
				}
				if (noIDflag[i]) {
					attr=grayAttr;
				}
				doc.appendBatchString(ln.toString(), attr);
				doc.appendBatchLineFeed(attr);
			}
		} else {
			this.lineStart=new int[maxlines];
			for (int k=0; k<skips.length;k++) {
				for (int i=0; (i<maxlines & i<env.maxlines); i++) {
					this.lineStart[i]=doc.getOffset();
					doc.appendBatchString(String.format("%4d. ", i+1),blackAttr);
					StringBuffer zln=new StringBuffer();
					if (NArange[0] !=0) {
						for (int j=NArange[0]-1; j<NArange[1]; j++) {
							if (i>=table[j].length) {
								zln.append(",");
							} else {
								zln.append(table[j][i]).append(",");
							}
						}
					}
					if (noIDflag[i]) {
						doc.appendBatchString(zln.toString(),grayAttr);
					} else if (xflag[i]) {
						doc.appendBatchString(zln.toString(),redAttr);
					} else {
						doc.appendBatchString(zln.toString(),orangeAttr);
					}

					StringBuffer ln=new StringBuffer();
					// Block rows pb to pe-2 are comma-terminated, and row pe-1 is appended last
					// without a comma.
					int pb=skips[k];
					int pe=NoOFlines;
					if (k<skips.length-1) pe=skips[k+1];
					for (int j=pb; j<pe-1; j++) {
						if (!flag[j]) {
							if (i>=table[j].length) {
								ln.append(",");
							} else {
								ln.append(table[j][i]).append(",");
							}
						}
					}
					if (table[pe-1] != null && i<table[pe-1].length) {
						ln.append(table[pe-1][i]);
					}
					
					SimpleAttributeSet attr=blueAttr;
					if (xflag[i]) {
						attr=redAttr;
					}
					if (noIDflag[i]) {
						attr=grayAttr;
					}
					doc.appendBatchString(ln.toString(), attr);
					doc.appendBatchLineFeed(attr);
				}
				doc.appendBatchLineFeed(blueAttr);
			}
		}
		doc.appendBatchLineFeed(blackAttr);
		doc.appendBatchLineFeed(blackAttr);
		doc.appendBatchString(env.dict.get("Total number of lines=")+maxlines,blackAttr);	

		try {
			doc.processBatchUpdates(0);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict.get("ShowInputFile error:")+e.toString(), "Error",JOptionPane.ERROR_MESSAGE);
			return 1;
		}

		outputTextPane.setDocument(doc);

		if (caret<0) {
			caret=doc.getLength()-1;
		}
		outputTextPane.setCaretPosition(caret);
		return 0;
	}

	/**
	 * Creates the non-editable pane that all show methods render into. A right click opens the
	 * range-marking popup, positioned relative to env.iSpec.sFrame; clicks are ignored while the
	 * second input dialog is visible.
	 */
	public JTextWrapPane makeOutputTextPane() {		
		outputTextPane = new JTextWrapPane();
		outputTextPane.setEditorKit(new MyEditorKit());
		outputTextPane.setFont(env.fixedFont);
		outputTextPane.setBackground(env.bgcolor2);
		outputTextPane.setEditable(false);

		outputTextPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if (env.getInputSpec2() != null && env.getInputSpec2().input2Dialog.isVisible()) return; 
				JDialog sFrame=env.iSpec.sFrame;
				if (SwingUtilities.isRightMouseButton(e)) {
					JPopupMenu tMenu = selectionPopupMenu(outputTextPane.getSelectionStart(),outputTextPane.getSelectionEnd());
					tMenu.show(sFrame, e.getXOnScreen()-sFrame.getX(), e.getYOnScreen()-sFrame.getY());
				}
			}
		});

		return outputTextPane;
	}

	/**
	 * The selection offsets are captured when the menu opens. Each item converts them to line
	 * numbers with lineNum and gives up when either one is 0 or the end lies past table.length. An
	 * empty selection clears the item's field. Each item then has iSpec re-read its parameters and
	 * redraw at the current caret.
	 */
	private JPopupMenu selectionPopupMenu(int StartPos, int EndPos) {
		InputSpecification iSpec=env.iSpec;
		JMenuItem selectAnnotationLines= new JMenuItem(env.dict.get("Explanation Lines")); 
		final int start=StartPos;
		final int end=EndPos;
		selectAnnotationLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lineStart==null) return;
				if (StartPos==EndPos) {
					text[2].setText("");
				} else {
					int lineStart1=lineNum(start, lineStart, bDoc.getLength());
					int lineEnd1=lineNum(end, lineStart, bDoc.getLength());
					if (lineStart1==0 | lineEnd1==0 | lineEnd1>table.length) return;

					// The new range comes first, followed by existing ranges that do not overlap
					// it. For example, "2-4,10-12" with selection 3-6 becomes "3-6,10-12".
					int hiEnd=lineEnd1;
					if (text[2].getText().equals("")) {
						text[2].setText(lineStart1+"-"+lineEnd1);
					} else {
						String val=lineStart1+"-"+lineEnd1;
						String[] range=text[2].getText().split(",");
						for (int i=0; i<range.length; i++) {
							int[] n=util.HyphenRange(range[i]);
							if (n!=null) {
								// keep existing ranges that do not overlap the new selection
								if (lineEnd1<n[0] | lineStart1>n[1]) {
									val=val+","+range[i];
									if (hiEnd<n[1]) hiEnd=n[1];
								}
							}
						}
						text[2].setText(val);
					}
				}
				iSpec.SetParam();
				iSpec.ShowInput(outputTextPane.getCaretPosition());
			}
		});

		JMenuItem selectColumnLabelLines= new JMenuItem(env.dict.get("Column Label Block"));
		selectColumnLabelLines.setForeground(Color.red);
		selectColumnLabelLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lineStart==null) return;
				if (StartPos==EndPos) {
					text[1].setText("");
				} else {
					int lineStart1=lineNum(start, lineStart, bDoc.getLength());
					int lineEnd1=lineNum(end, lineStart, bDoc.getLength());
					if (lineStart1==0 | lineEnd1==0 | lineEnd1>table.length) return;
					text[1].setText(lineStart1+"-"+lineEnd1);
				}
				iSpec.SetParam();
				iSpec.ShowInput(outputTextPane.getCaretPosition());			
			}
		});

		JMenuItem selectPatternLines= new JMenuItem(env.dict.get("Record Block(s)"));
		selectPatternLines.setForeground(Color.blue);
		selectPatternLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lineStart==null) return;
				int lineStart1=lineNum(start, lineStart, bDoc.getLength());
				int lineEnd1=lineNum(end, lineStart, bDoc.getLength());
				if (lineStart1==0 | lineEnd1==0 | lineEnd1>table.length) return;
				
				// Each comma-separated block in the field keeps any surrounding [..] or {..}. A
				// multi-line selection turns every block into start-end. A one-line selection
				// becomes the new start: the block keeps its end if that end is at or after the
				// start, an end of 0 becomes an open "start-", and an end before the start
				// replaces the whole field with one open range. Empty blocks are skipped, so an
				// empty field stays empty.
				String[] blocks=text[3].getText().split(",");
				String pat="";
				String co="";
				String pre="";
				String post="";
				boolean illegal=false;
				for (int i=0; i<blocks.length; i++) {
					String patTmp=blocks[i];
					if (patTmp.equals("")) continue;
					pre="";
					post="";
					if ((patTmp.startsWith("[") & patTmp.endsWith("]")) | (patTmp.startsWith("{") & patTmp.endsWith("}"))) {
						pre=patTmp.substring(0,1);
						post=patTmp.substring(patTmp.length()-1);
						patTmp=patTmp.substring(1,patTmp.length()-1);
					}

					if (lineStart1==lineEnd1) {
						int[] n=util.HyphenRange(patTmp);
						if (n!=null) {
							if (n[1]!=0) {
								if (n[1]>=lineStart1) {
									pat=pat+co+pre+lineStart1+"-"+n[1]+post;
								} else {
									illegal=true;
								}
							} else {
								pat=pat+co+pre+lineStart1+"-"+post;
							}
						} else {
							pat=pat+co+pre+lineStart1+"-"+post;
						}
					} else {
						pat=pat+co+pre+lineStart1+"-"+lineEnd1+post;
					}
					co=",";
				}
				if (illegal) {
					pat=pre+lineStart1+"-"+post;
				}
				text[3].setText(pat);
				iSpec.SetParam();
				iSpec.ShowInput(outputTextPane.getCaretPosition());

			}
		});
		
		JMenuItem selectNoIDLines= new JMenuItem("      "+env.dict.get("Exclude Lines in Record Block"));
		selectNoIDLines.setForeground(Color.gray);
		selectNoIDLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lineStart==null) return;
				if (StartPos==EndPos) {
					text[4].setText("");
				} else {
					int lineStart1=lineNum(start, lineStart, bDoc.getLength());
					int lineEnd1=lineNum(end, lineStart, bDoc.getLength());
					if (lineStart1==0 | lineEnd1==0 | lineEnd1>table.length) return;
					int hiEnd=lineEnd1;
					// The same non-overlap merge as the explanation lines, applied to the exclude
					// field.
					String val=lineStart1+"-"+lineEnd1;
					String[] range=text[4].getText().split(",");
					for (int i=0; i<range.length; i++) {
						int[] n=util.HyphenRange(range[i]);
						if (n!=null) {
							if (lineEnd1<n[0] | lineStart1>n[1]) {
								val=val+","+range[i];
								if (hiEnd<n[1]) hiEnd=n[1];
							}
						}
						text[4].setText(val);
					}
					iSpec.SetParam();
					iSpec.ShowInput(outputTextPane.getCaretPosition());
				}
			}
		});
		
		JMenuItem selectPatternAnnotationLines= new JMenuItem("      "+env.dict.get("Record Block Annotation Lines"));
		selectPatternAnnotationLines.setForeground(Color.pink);
		selectPatternAnnotationLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lineStart==null) return;
				if (StartPos==EndPos) {
					text[5].setText("");
				} else {
					int lineStart1=lineNum(start, lineStart, bDoc.getLength());
					int lineEnd1=lineNum(end, lineStart, bDoc.getLength());
					if (lineStart1==0 | lineEnd1==0 | lineEnd1>table.length) return;
					int hiEnd=lineEnd1;
					// The same non-overlap merge, applied to the annotation field.
					String val=lineStart1+"-"+lineEnd1;
					String[] range=text[5].getText().split(",");
					for (int i=0; i<range.length; i++) {
						int[] n=util.HyphenRange(range[i]);
						if (n!=null) {
							if (lineEnd1<n[0] | lineStart1>n[1]) {
								val=val+","+range[i];
								if (hiEnd<n[1]) hiEnd=n[1];
							}
						}
					}
					text[5].setText(val);
				}
				iSpec.SetParam();
				iSpec.ShowInput(outputTextPane.getCaretPosition());
			}
		});			
		
		JPopupMenu menu = new JPopupMenu();
		menu.add(selectAnnotationLines);
		menu.add(selectColumnLabelLines);
		menu.add(selectPatternLines);
		menu.add(selectNoIDLines);
		menu.add(selectPatternAnnotationLines);
		return menu;
	}

	// Maps a document offset to a 1-based line number, or 0 if it lies on no line.
	public int lineNum(int CaretPos, int lineStarts[], int lineEnds) {
		// Line k covers offsets from lineStarts[k] up to but not including the next start; the
		// last line runs through lineEnds inclusive. For example, with starts {0,10,25} and length
		// 40, offset 12 gives 2, offset 30 gives 3 and offset 41 gives 0.
		for (int k=0; k<lineStarts.length;k++) {
			if (k+1<lineStarts.length) {
				if (lineStarts[k]<=CaretPos & CaretPos<lineStarts[k+1]) {
					return k+1;
				}
			} else {
				if (lineStarts[k]<=CaretPos & CaretPos<=lineEnds) {
					return k+1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Builds lines+1 labels. For example, lines=3 with table.length 5 gives "   1. ", "   2. ", "
	 * 3. ", "(continue)". When lines is not below table.length, the final slot stays null.
	 */
	String[] lineNumString(int lines) {
		String[] zlineNumString=new String[lines+1];
		for (int i=0; i<zlineNumString.length;i++) {
			if (i<lines) zlineNumString[i]=String.format("%4d. ", i+1);
			else if (i<table.length) zlineNumString[i]="(continue)";
		}
		return zlineNumString;
	}
	
	/**
	 * Keys of iSpec.duplicatedLines are 1-based line numbers. Each key at or below lines gets 1
	 * and each listed duplicate at or below lines gets 2, with the last write to a slot winning. A
	 * null map yields all zeros.
	 */
	int[] duplicatedLines(int lines) {
		LinkedHashMap<Integer,ArrayList<Integer>> duplicatedLines=env.iSpec.duplicatedLines;
		int[] zduplicatedLines=new int[lines+1];
		if (duplicatedLines==null) return zduplicatedLines;
		Set<Integer> keySet=duplicatedLines.keySet();
		for (Integer k: keySet) {
			if (k>lines) continue;
			zduplicatedLines[k-1]=1;
			ArrayList<Integer> dupli=duplicatedLines.get(k);
			for (int j=0; j<dupli.size(); j++) {
				int dupN=dupli.get(j); 
				if (dupN<=lines) zduplicatedLines[dupN-1]=2;
			}
		}
		return zduplicatedLines;
		
	}
}
