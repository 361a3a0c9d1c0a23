/*
 * Wraps a styled text pane in a scroll pane with a line-number gutter, and gives it auto-indent on
 * Enter, undo and redo, bracket-match highlighting and error highlighting. The constructor builds
 * the pane and its document first, then applies line spacing and tab stops to the loaded text, and
 * only then attaches undo tracking, key bindings and the gutter. The gutter listens to the
 * document, caret and component and reads shared Editor state: highlightErrorLine,
 * matchStart/matchEnd and lineNumber. Highlighting is done by changing character attributes, and
 * the undo filter keeps those changes out of the undo history.
 */
package R;

import TAD.JTextWrapPane;
import TAD.NoWrapEditorKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.Utilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class Editor {
    public JTextWrapPane    editorPanel;
	public int        	 	fontSize=18;
	/**
	 * Replaced in the constructor by fontSize*3, so an 18-point font gives a 54-pixel gutter.
	 */
	public int 				MARGIN_WIDTH_PX=fontSize*2;  // pixels
	public String				newline="\n";
	public StyledDocument 		doc;
    public SearchEngine		searchEngine=new SearchEngine();
	public JScrollPane	  		scrollPane;
	public MutableAttributeSet	HighlightMatchAttr;
	public MutableAttributeSet	RedHighlightAttr;
	public MutableAttributeSet	NormalAttr;
	public DefaultStyledDocument styledDoc;
	private Caret				caret;
	/**
	 * Shared line counter: paintComponent counts it up while drawing, and highlightError and
	 * getLines overwrite it with the document's line count.
	 */
	private int 			 	lineNumber=1;
	/**
	 * 1-based line whose gutter number is drawn in highlightErrorLineColor; -1 means none.
	 */
	private int  				highlightErrorLine=-1;
	private Color            highlightErrorLineColor=Color.RED;
    /**
     * Offsets of the two bracket-match characters last styled; -1 means no match is shown, and
     * caretUpdate restores both to NormalAttr.
     */
    private int                 matchEnd=-1;
    private int                 matchStart=-1;
	/**
	 * Offset of the one character painted with RedHighlightAttr, or -1.
	 */
	private int					highlightErrorChar=-1;
    private LineNumbersView     lineNumbersView;
    /**
     * Matches the leading run of spaces and tabs, which Enter copies onto the new line.
     */
    private Pattern  			indent; 
    int tabSize;
    int tabNum;
    Action undoAction,redoAction;
    RobjectEditor robjEd;
	// constructor (builder)
	public Editor(String data,Font fontE,int tabSize,int tabNum,RobjectEditor robjEd) {
		
	    	this.tabSize=tabSize;
	    	this.tabNum=tabNum;
	    	this.robjEd=robjEd;
	    	
	    	indent=Pattern.compile("^[ \t]+");
			HighlightMatchAttr=new SimpleAttributeSet();
		    StyleConstants.setBackground(HighlightMatchAttr,Color.blue);
		    StyleConstants.setForeground(HighlightMatchAttr, Color.white);
			RedHighlightAttr=new SimpleAttributeSet();
		    StyleConstants.setBackground(RedHighlightAttr,Color.RED);
		    StyleConstants.setForeground(RedHighlightAttr, Color.white);
			NormalAttr=new SimpleAttributeSet();
		    StyleConstants.setBackground(NormalAttr,Color.white);
		    StyleConstants.setForeground(NormalAttr, Color.black);
			editorPanel=new JTextWrapPane();
		    editorPanel.setEditorKit(new NoWrapEditorKit());
		    
		    caret=editorPanel.getCaret();
	        ((DefaultCaret)caret).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	        editorPanel.setCaretColor(Color.BLUE);
			editorPanel.setFont(fontE);
			fontSize=fontE.getSize();
			// Left inset of half the font size, so an 18-point font gives 9 pixels.
			editorPanel.setInsets(new Insets(1, fontSize/2, 0, 0));
			MARGIN_WIDTH_PX=(int)(fontSize*3);
			// An 18-point font gives a 12-pixel empty border inside the grey left rule.
			int margin=fontSize*2/3;
			editorPanel.setBorder(new CompoundBorder(new MatteBorder(0, 1, 0, 0, Color.GRAY), new EmptyBorder(margin, margin, 0, 0)));
			styledDoc=editorPanel.getMyStyle();
			editorPanel.setStyledDocument(styledDoc);
			// The text must be loaded before the next two calls, because both apply paragraph
			// attributes across the current document length.
			editorPanel.setText(data);
			// This leaves the whole text selected, because setLineSpacing works through selectAll.
			setLineSpacing(0.0f);
		    doc=editorPanel.getStyledDocument();
			setTabs(editorPanel, tabSize, tabNum);

			UndoManager undoManager=new UndoManager();
			// The listener is added after loading, so the initial text cannot be undone.
			doc.addUndoableEditListener(ue -> {
				// Attribute-only CHANGE edits are skipped, so highlight styling is never undone or
				// redone; only inserts and removes are recorded.
				if (!(ue.getEdit() instanceof AbstractDocument.DefaultDocumentEvent
						&& ((AbstractDocument.DefaultDocumentEvent)ue.getEdit()).getType()==DocumentEvent.EventType.CHANGE))
					undoManager.addEdit(ue.getEdit());
			});
			undoAction=new UndoAction(undoManager);
			redoAction=new RedoAction(undoManager);
	    	editorPanel.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		    editorPanel.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		    editorPanel.addKeyListener(new NewLineListener());
		    
    		scrollPane=new JScrollPane(editorPanel);
    		
			lineNumbersView=new LineNumbersView(editorPanel);
			scrollPane.setRowHeaderView(lineNumbersView);
			scrollPane.getRowHeader().setBackground(new Color(240,240,240));
	}
	
	/**
	 * Replaces the default Enter handling with one that inserts a newline plus computed
	 * indentation.
	 */
	class NewLineListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode()==KeyEvent.VK_ENTER) {
				// Consuming the event stops the pane's own newline insertion, so only the
				// replaceSelection below adds one.
				e.consume();
			String insert="";
			try {
				int iStart=editorPanel.getCaretPosition();
				int lineStart=Utilities.getRowStart(editorPanel, iStart);
				// Only the part of the row before the caret is examined, so text after the caret
				// does not affect the indent.
				String text=doc.getText(lineStart, iStart-lineStart);  // N.B. a row start/end does not include newline
				// With a non-short-circuit &, needsIndent runs even when the caret is at offset 0.
				if ((iStart>0 )& needsIndent(text)) {
				   String lines=doc.getText(0, iStart);
		           // The brace balance of everything before the caret sets the tab count; for "f
		           // {" at the start of the document that is 1, so one tab is inserted.
		           int n=indentLevel(lines);
		           if (n<0) 
		        	   highlightErrorLine=lineNumbersView.offset2lineNum(iStart); 
		           else {
		        		   highlightErrorLine=-1;
					insert="";
					for (int i=0;i<n;i++) 
						insert=insert+"\t";
				    }
				} else {
					 highlightErrorLine=-1;
				     Matcher matcher=indent.matcher(text);
				// Otherwise the new line copies this line's leading whitespace, e.g. "\t  x" gives
				// "\t  ".
				if (matcher.find(0)) insert=text.substring(0,matcher.end());
				}
			} catch (BadLocationException ex) { ex.printStackTrace(); }
			// If reading the text failed, insert is still empty and a bare newline is inserted.
			editorPanel.replaceSelection("\n"+insert);
			}
		}
		@Override // KeyListener
		public void keyReleased(KeyEvent e) {
		}
		@Override // KeyListener
		public void keyTyped(KeyEvent e) {
		}}
	
	/**
	 * True when the last non-blank character is '{' or '}', e.g. "  if (a) {  "; a blank line
	 * gives false.
	 */
	public boolean needsIndent(String text) {    
		String trimmedText=text.trim();
		if (trimmedText.length()==0) return false;
		char c=trimmedText.charAt(trimmedText.length()-1);  
		return (c=='{')|(c=='}');
	}
	
	public void setLineSpacing(float lin) {
		editorPanel.selectAll();  // select the entire document
		AttributeSet aSet=editorPanel.getParagraphAttributes();  // get paragraph attributes
		MutableAttributeSet mSet=new SimpleAttributeSet(aSet);  // get mutable AttributeSet
		StyleConstants.setLineSpacing(mSet, lin);  // set the line spacing
		// With replace=true the copied set, including the new spacing, replaces the selected
		// paragraphs' attributes.
		editorPanel.setParagraphAttributes(mSet, true);  // set attributes
	}

	public void setTabs(JTextPane textPane, int charactersPerTab,int tabNum) {
	    // The tab width is the width of 'w' times charactersPerTab, e.g. 10 px times 4 = 40.
	    int TAB_SIZE=textPane.getFontMetrics(textPane.getFont()).charWidth( 'w' )*charactersPerTab;
	    TabStop[] tabs=new TabStop[tabNum];
	    for (int idx=0;idx<tabs.length;idx++) {
	        // Stop idx sits at (idx+1) tab widths, so with 40 px the stops are 40, 80, 120 and so
	        // on, tabNum of them.
	        tabs[idx]=new TabStop((idx+1)*TAB_SIZE);
	    }
	    TabSet tabSet=new TabSet(tabs);
	    SimpleAttributeSet attributes=new SimpleAttributeSet();
	    StyleConstants.setTabSet(attributes, tabSet);
	    int length=textPane.getDocument().getLength();
	    // Passing false merges the tab set into the existing paragraph attributes, keeping the
	    // line spacing.
	    textPane.getStyledDocument().setParagraphAttributes(0,length,attributes,false);
	}

	public int indentLevel(String lines) {
		// returns count of '{' minus count of '}' outside quotes and '#' comments; negative means unbalanced
		/*A  "  $\{\}.*"         # double quote mode - but the ${} brackets (and most other bkts) are OK here, and the dot metachar
		 * B  |  \'  ($\{\}.)*  \'     # single quote mode (actually repeat of 0 or more char braces substitutions and dot)
		 * C  |  \#  .*           # hash mode
		 * L { L
		 * R } R 
		 */
		int left=0,right=0;
		boolean doubleQ=false,singleQ=false,sharp=false;
		char c;
		// Braces count only while outside all three modes; for a{ "}" } the quoted '}' is skipped
		// and the result is 1-1 = 0.
		for (int i=0;i<lines.length();i++) {
		 c=lines.charAt(i);
		 if (c=='"') {    // got a potential change in the doubleQ state
			// A quote at index 0 turns the mode on; later, a quote preceded by a backslash leaves
			// it unchanged.
			if (i==0) doubleQ=true;
			else if (lines.charAt(i-1)=='\\') ;
			else doubleQ=!doubleQ;
		 } else if (c=='\'') {    // got a potential change in the singleQ state
			if (i==0) singleQ=true;
			else if (lines.charAt(i-1)=='\\') ;
			else singleQ=!singleQ;
		 } else if (c=='#')      // got a potential change in the sharp state
			 sharp=true;
		 else if (c=='\n') 
			 sharp=false;
		 if (!doubleQ&!singleQ&!sharp) {
			 if (c=='{') left++;
			 if (c=='}') right++;
		 }
		}
		return left-right;
	}
	
	public void setText(String text) {
		editorPanel.setText(text);
	}
	
	public String getText() {
		return editorPanel.getText();
	}
	
	public int getMarginWidth() {
		return MARGIN_WIDTH_PX;
	}
		
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public JTextWrapPane getEditorPanel() {
		return editorPanel;
	}
	
	public void resetHighlight() {
		// Merges NormalAttr over all text, clearing both red and blue highlights, then forgets
		// every stored highlight position.
		styledDoc.setCharacterAttributes(0, doc.getLength(), NormalAttr, false);
		matchEnd=-1;
		matchStart=-1;
		highlightErrorChar=-1;
		highlightErrorLine=-1;
	}
	
	/**
	 * With col 0 the whole line is flagged through the gutter colour; otherwise one character is
	 * painted red.
	 */
	public void highlightError(int row,int col) {  // row, col numbers start counting from 1, and tabs expand to 8 char
		  int rowStart=0,charPos;
		  // offset2lineNum on the last offset gives the line count; an empty document gives 0.
		  lineNumber=lineNumbersView.offset2lineNum(doc.getLength()-1);
		try {
		   for (int i=1;i<row;i++) 
               rowStart=Utilities.getRowEnd(editorPanel, rowStart)+1;
           if (col==0) {
        	   // When the error line lies past the last line, a newline is inserted one position
        	   // before the end and the caret is set to the old length, which gives the gutter
        	   // another numbered row to colour.
        	   if (row>lineNumber) {  // add end of error text after last line of data
        		   int doclen=doc.getLength();
        		   doc.insertString(doclen-1, "\n", null);
        		   caret.setDot(doclen);
        	   }
               highlightErrorLine=row; 
               return;
           }
		} catch (BadLocationException e) {
			e.printStackTrace();
		} 
        // Exceptions above are only printed, so this can run with rowStart left at the last row
        // reached.
        charPos=getPosition(rowStart,col);
		highlightErrorChar=charPos;
		styledDoc.setCharacterAttributes(charPos, 1, RedHighlightAttr, true);
		editorPanel.repaint(0);
	}
	
	/**
	 * Counts columns from 1, with a tab worth 8; except on the first row, the walk starts on the
	 * newline before the row, which counts as the first column.
	 */
	int getPosition(int rowStart,int col) {  // gets doc position for row, col
	   int cnt=0,pos=rowStart;
	   String c="";
	   if (pos!=0) pos--;  // backup to end of preceding row
	   // For row 2 starting at 10 with text "\tx", col 9 reads '\n' (1) and '\t' (9), then returns
	   // 11, the 'x'.
	   while (cnt<col) {
			try {
				c=doc.getText(pos,1);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		if (c.equals("\t")) cnt=cnt+8;
		else cnt++;
		pos++;
	   }
	   // On the first row the walk starts on the first character, so one step is taken back; for
	   // "ab" with col 1 the result is 0.
	   if (rowStart==0 & !c.equals("\t")) pos--;  // first row has no preceding newline to step over
	   return  pos;  // returns character index in doc, first char in doc is index 0
	}
	public void resetHighlightErrorChar() {
		// The upper bound skips restoring an offset that later edits have pushed past the end.
		if (highlightErrorChar>-1 & highlightErrorChar<doc.getLength()) {
		  styledDoc.setCharacterAttributes(highlightErrorChar, 1, NormalAttr, true);
		  highlightErrorChar=-1;
		}
	}
	
	public String[] getLines() {
		String[] myData;
		int rowStart=0,rowEnd=1;
		String row="";
		// Line count as in highlightError; an empty document gives a zero-length array.
		lineNumber=lineNumbersView.offset2lineNum(doc.getLength()-1);
		   myData=new String[lineNumber];
		   for (int i=0;i<lineNumber;i++) {
				try { rowEnd=(Utilities.getRowEnd(editorPanel, rowStart));
				      // The read includes the row's newline, capped at the remaining length so the
				      // last row does not run past the end; for "ab\ncd" the rows are "ab\n" and
				      // "cd".
				      row=doc.getText(rowStart,Math.min(rowEnd-rowStart+1,doc.getLength()-rowStart));
				} catch (BadLocationException e) {
					e.printStackTrace();
				} 
				// The trailing newline is stripped, so each element holds one line's text only.
				if (row.endsWith("\n")) row=row.substring(0,row.length()-1);
				myData[i]=row;
				rowStart=rowEnd+1;
			}			        
		   return myData;
	}
	
	public class UndoAction extends AbstractAction {
	  private UndoManager manager;
	  public UndoAction(UndoManager manager) {
		  this.manager=manager;
	  }
	  @Override
	  public void actionPerformed(ActionEvent e) {
			try {
			    manager.undo();
			} catch (CannotUndoException ex) {
				Toolkit.getDefaultToolkit().beep();
			}
	  }
	}
	public class RedoAction extends AbstractAction {

		  private UndoManager manager;
		  public RedoAction(UndoManager manager) {
			  this.manager=manager;
		  }
		  @Override
		  public void actionPerformed(ActionEvent e) {
				try {
				    manager.redo();
				} catch (CannotRedoException ex) {
					Toolkit.getDefaultToolkit().beep();
				}
		  }
	}
  
    /**
     * Draws the right-aligned numbers in the scroll pane's row header and, as caret listener, runs
     * bracket matching.
     */
    class LineNumbersView extends JComponent 
                                 implements DocumentListener, 
                                            CaretListener, 
	                                          ComponentListener {
    	    private JTextWrapPane 		editorPanel;
	        private Font 		font;  // font for drawing the line numbers
	        /**
	         * Cleared while matchShow styles the matching bracket, so caretUpdate does nothing for
	         * caret events raised during that change.
	         */
	        private boolean 	updateCaret=true;
	        
	        public LineNumbersView(JTextWrapPane editorPanel) {
                this.editorPanel=editorPanel;
	            editorPanel.getDocument().addDocumentListener(this);
                editorPanel.addComponentListener(this);
                editorPanel.addCaretListener(this);
    	        font=new Font( Font.MONOSPACED, Font.PLAIN, editorPanel.getFont().getSize() ); 
            }

            @Override
            public void paintComponent(Graphics g) {
        	  super.paintComponent(g);
	          Graphics2D g2d=(Graphics2D)g;
	          g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

	          Rectangle clip=g2d.getClipBounds();
              // The clip's top and bottom are mapped to document offsets, so only rows in the
              // repainted band are drawn.
              int startOffset=editorPanel.viewToModel(new Point(0, clip.y));
              int endOffset=editorPanel.viewToModel(new Point(0, clip.y + clip.height));
             lineNumber=1;
			 // Rows are walked from offset 0 to count line numbers, but only rows starting at or
			 // after startOffset are drawn.
			 for (int pos=0; pos<=endOffset;) {
				try { if (pos>=startOffset) {
						  int x=getInsets().left+2;
						  int y=getOffsetY(pos);
						  g2d.setFont(font);
						  g2d.setColor(lineNumber==highlightErrorLine?highlightErrorLineColor:Color.BLACK);
						  // Each number is padded to four characters.
						  g2d.drawString(String.format("%4d", lineNumber), x, y);
					}
					pos=(Utilities.getRowEnd(editorPanel, pos))+1;
					lineNumber++;
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			  }
			 // The loop leaves lineNumber one past the last counted row, so it is stepped back.
			 lineNumber--;
	          }
	        
            /**
             * Returns the 1-based line containing the offset: for "ab\ncd", offset 0 gives 1 and
             * offset 4 gives 2; an empty document gives 0.
             */
            public int offset2lineNum(int caretPos) {
                 int lin=0,pos=0;
        	     while (pos<doc.getLength()) {
        	    	 if (pos>caretPos) return lin;
				     try { pos=(Utilities.getRowEnd(editorPanel, pos))+1;
				    }   catch (BadLocationException e) {e.printStackTrace(); }
                    lin++;
				 }
        	     return lin;
	        }
        	     
            private int getOffsetY(int position) throws BadLocationException {
        	  FontMetrics fm=editorPanel.getFontMetrics(editorPanel.getFont()); 
        	  int descent=fm.getDescent(); 
        	  int height=fm.getHeight();
        	  Rectangle r=editorPanel.modelToView(position);
        	  // Baseline of the row: the row's top y plus line height minus descent.
        	  return r.y+height-descent;
            }
            private void documentChanged() {
        	  // redraw the line numbers
        	  repaint();
            }
          
            @Override // DocumentListener
            public void insertUpdate(DocumentEvent e) {
        	  documentChanged();
            }

            @Override // DocumentListener
            public void removeUpdate(DocumentEvent e) {
        	  documentChanged();
            }

            @Override // DocumentListener
            public void changedUpdate(DocumentEvent e) {
        	  documentChanged();
            }
            @Override // CaretListener
            public void caretUpdate(CaretEvent e) {
        	    // Returns early while matchShow is changing attributes.
        	    if(!updateCaret) return;
        	    resetHighlightErrorChar();
        	    int dot=e.getDot();
        	    int mark=e.getMark();
        	    // The previous bracket pair is restored to normal first, checking that each offset
        	    // is still inside the document.
        	    if (matchEnd>-1) {
        	    	if (matchEnd<doc.getLength())
        	    	   styledDoc.setCharacterAttributes(matchEnd, 1, NormalAttr, true);
        	    	if (matchStart<doc.getLength())
        	    	   styledDoc.setCharacterAttributes(matchStart, 1, NormalAttr, true);
        	    	matchStart=-1; 
        	    	matchEnd=-1;
        	    }
        	    // Only a selection exactly one character wide starts a bracket search, from its
        	    // lower end whichever way it was made.
        	    if (dot!=mark) {
                	if (dot<mark)     { if (mark-dot==1)matchShow(doc, dot);   }
        	        else              { if (dot-mark==1)matchShow(doc, mark); }
                }
        	    documentChanged();
            }

    		public void matchShow(StyledDocument doc, int pos) {
    			try {
    				matchStart=pos;
					matchEnd=TextUtilities.findMatchingBracket(doc,pos);  // pos is start position
					// -1 means nothing to match; -2 shows a "No companion" message from the
					// dictionary.
					if (matchEnd==-1)return;
					else if (matchEnd==-2) {
						robjEd.setMessage(robjEd.env.dict.get("No companion"),Color.red);  // no matching bracket found
					    return;
					}
				    // Only the partner bracket is restyled; the selected one shows through the
				    // selection.
				    if (matchEnd<doc.getLength()) {
				    	updateCaret=false;
				    	styledDoc.setCharacterAttributes  // change style for second match character
				              (matchEnd, 1, HighlightMatchAttr, true);
				    	updateCaret=true;
				    }
				} catch (BadLocationException e2) {
					e2.printStackTrace();
				}
    		}
		
           @Override // ComponentListener
           public void componentResized(ComponentEvent e) {
        	 updateSize();
             documentChanged();
          }

          @Override // ComponentListener
          public void componentMoved(ComponentEvent e) {
          }

          @Override // ComponentListener
          public void componentShown(ComponentEvent e) {
        	 updateSize();
             documentChanged();
          }

          @Override // ComponentListener
          public void componentHidden(ComponentEvent e) {
          }
          private void updateSize() {
          // The gutter is MARGIN_WIDTH_PX wide and as tall as the editor.
          Dimension dim=new Dimension(MARGIN_WIDTH_PX, editorPanel.getHeight());  // width in pixels
          setPreferredSize(dim);
          setSize(dim);
          }
        }
  }
