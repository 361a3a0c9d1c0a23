/*
 * Builds the floating dialogs that show relation data, either as coloured text in a JTextWrapPane
 * or around a component such as a JTable supplied by a DataTableTask. makeDialog wraps the content
 * in a scroll pane, adds a header and places the dialog relative to the main window's controls,
 * and makeDialogAndShow combines it with showTable. showTable and showMessage each build a fresh
 * BatchDocument, flush it, report any flush error in a message box and install the document in the
 * pane. The header's record-count control is kept in fields, so each makeDialog call with a task
 * replaces them.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class DataDialog {
	TRAD env;
	/**
	 * Either a JButton or a JLabel, depending on whether the task's table is shown in full;
	 * reassigned by every makeDialog call that has a task.
	 */
	JComponent recordNumButton;
	String recordNum;

	DataDialog(TRAD env) {
		this.env = env;
	}

	/**
	 * Same as the five-argument form, with blue as the colour of the cell values.
	 */
	public MyJDialog makeDialogAndShow(String[][] table,
			JTextWrapPane pane, String title, String[] columnLabels) {
		SimpleAttributeSet blueStyle = new SimpleAttributeSet();
		blueStyle.addAttribute(StyleConstants.Foreground, Color.BLUE);

		return makeDialogAndShow(table, pane, title, columnLabels, blueStyle);
	}
	
	
	public MyJDialog makeDialogAndShow(String[][] table,
			JTextWrapPane pane, String title, String[] columnLabels,
			SimpleAttributeSet css) {
		// No task is passed, so the header holds only the title.
		final MyJDialog fFrame = makeDialog(title, pane, null);
		fFrame.setFocusable(false);
		
		// Showing is queued on the event dispatch thread, while showTable below fills the pane
		// within this call.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fFrame.toFront();
				fFrame.setVisible(true);
			}
		});
		
		showTable(pane, table, columnLabels, css);
		
		return fFrame;
	}
	
	/**
	 * Same as the four-argument showTable, with blue cell values.
	 */
	public void showTable(JTextWrapPane pane, String[][] table,
			String[] columnLabels ) {

		SimpleAttributeSet blueStyle = new SimpleAttributeSet();
		blueStyle.addAttribute(StyleConstants.Foreground, Color.BLUE);

		showTable(pane, table, columnLabels, blueStyle);
	}

	/**
	 * Showing table
	 * 
	 * @param table
	 *            String[lines][ncolumns]
	 * @param columnLabels
	 *            String[ncolumns]
	 */
	public void showTable(JTextWrapPane pane, String[][] table,
			String[] columnLabels, SimpleAttributeSet css) {
		SimpleAttributeSet blackStyle = new SimpleAttributeSet();
		blackStyle.addAttribute(StyleConstants.Foreground, Color.black);
		
		SimpleAttributeSet cs1 = new SimpleAttributeSet();
		cs1.addAttribute(StyleConstants.Foreground, Color.lightGray);
		
		// The text is queued into a new document and only becomes visible when processBatchUpdates
		// runs and the pane receives the document.
		BatchDocument doc = new BatchDocument();
		
		int ncolumns;
		String colName;
		
		// Entry i of columnLabels is paired with row i of table, so label i is printed before the
		// values of row i on the same line.
		for (int i = 0; i < columnLabels.length; i++) {
			colName = columnLabels[i];
			if (colName == null)
				break;
			doc.appendBatchString(colName, blackStyle);
			// The label is already written, so with fewer rows than labels the last label printed
			// has no values after it.
			if (i >= table.length){
				break;
			}
			
			ncolumns = 0;
			if (table[i] != null) {
				ncolumns = table[i].length;
			}
			// Values are joined by light grey commas, e.g. row {"a","b","c"} becomes a,b,c; the
			// last label never gets values, and a null or empty row leaves only the label.
			if (ncolumns > 0 & i < columnLabels.length - 1) { // For String[rows][columns] matrix
				for (int j = 0; j < ncolumns - 1; j++) {
					doc.appendBatchString(table[i][j], css);
					doc.appendBatchString(",", cs1);
				}
				doc.appendBatchString(table[i][ncolumns - 1], css);
			} 
			doc.appendBatchLineFeed(css);
			
		}
		// Two blank lines separate the listing from the row count.
		doc.appendBatchLineFeed(blackStyle);
		doc.appendBatchLineFeed(blackStyle);
		doc.appendBatchString(env.dict.get("Total number of lines=") + table.length, blackStyle);

		try {
			doc.processBatchUpdates(0);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict
					.get("ShowInputFile error:")
					+ e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The pane gets the new document even if flushing it failed, and the caret goes to the top
		// so the view starts at the first line.
		pane.setDocument(doc);
		pane.setCaretPosition(0);
	}

	/**
	 * Replaces the pane's whole content with the message in red.
	 */
	public void showMessage(JTextWrapPane pane, String message,
			SimpleAttributeSet css) {

		SimpleAttributeSet redStyle = new SimpleAttributeSet();
		redStyle.addAttribute(StyleConstants.Foreground, Color.red);

		BatchDocument doc = new BatchDocument();

		doc.appendBatchString(message, redStyle);

		try {
			doc.processBatchUpdates(0);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict
					.get("ShowInputFile error:")
					+ e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		pane.setDocument(doc);
		pane.setCaretPosition(0);		
	}
	
	public MyJDialog makeDialog(String title,
			JComponent jPane) {		
		return makeDialog(title, jPane, null);	
	}
	
	/**
	 * Builds the dialog without showing it; when dTask is given, the header also gets the task's
	 * filter field, a record count and a hide button.
	 */
	public MyJDialog makeDialog(final String title,
			JComponent jPane, final DataTableTask dTask) {
		
		final MyJDialog frame = new MyJDialog(env.frame, env);

		JScrollPane scrollPane = new JScrollPane(jPane);

		scrollPane.getViewport().setBackground(env.bgcolor2);
		Dimension size = env.txpPanel.getSize();
		// The viewport is half the width and 90% of the height of env.txpPanel, e.g. 800x600 gives
		// 400x540.
		scrollPane.setPreferredSize(new Dimension(
				(int) (size.getWidth() * .5), (int) (size.getHeight() * .9)));
		scrollPane.getVerticalScrollBar().setBlockIncrement(40);
		scrollPane.getVerticalScrollBar().setUnitIncrement(40);
		
		JPanel headerPanel;
		if (dTask != null) {
			JPanel tablePanel = new JPanel();
			tablePanel.setBackground(env.bgcolor);
			tablePanel.add(dTask.jtf);
			
			// e.g. a 200-row table gives "200 " followed by the dictionary text for "records".
			recordNum = String.valueOf(dTask.table.length) + " "+ env.dict.get("records");
			
			// Only when rows were cut off is the count a button; otherwise it is a plain centred
			// label.
			if (dTask.maxlines < dTask.table.length) {
				recordNumButton = new JButton(recordNum);				
				((JButton)recordNumButton).setFont(env.buttonFont);
				((JButton)recordNumButton).setForeground(Color.gray);
				((JButton)recordNumButton).setFocusable(false);				
				((JButton)recordNumButton).setToolTipText(env.dict.get("total number of records"));
				
				((JButton)recordNumButton).addActionListener(new ActionListener() {
					// Rebuilds the view with every row: the old dialog is hidden, maxlines is
					// raised to the row count so makeJTable copies the whole table, and a new
					// dialog replaces dTask.dFrame.
					public void actionPerformed(ActionEvent ev) {
						dTask.dFrame.setVisible(false);
						dTask.maxlines = dTask.table.length;					
						dTask.jTable = dTask.makeJTable();		
						dTask.dFrame = dTask.dDialog.makeDialog(title, dTask.jTable, dTask);
						dTask.dFrame.setVisible(true);
					}
				});
			} else {
				recordNumButton = new JLabel(recordNum);
				((JLabel)recordNumButton).setHorizontalAlignment(JLabel.CENTER);
			}
			// Size follows the font, e.g. effectiveFontSize 12 gives 120x18 pixels.
			recordNumButton.setPreferredSize(new Dimension(
					env.effectiveFontSize * 10, (int) (env.effectiveFontSize * 1.5)));
			tablePanel.add(recordNumButton);
			
			tablePanel.add(Box.createHorizontalStrut(env.effectiveFontSize));
			
			ImageIcon closeIcon = env.images.ScaledIcon(env.images.small, 1.7f);
			MyButton closeButton = new MyButton(closeIcon);
			closeButton.setToolTipText(env.dict.get("hide"));
			closeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Only hides the dialog; the task and its table stay in place.
					frame.setVisible(false);
				}
			});						
			tablePanel.add(closeButton);
			
			headerPanel = frame.getHeaderPanel(tablePanel);
			
			JPanel panel = new JPanel();
			panel.setBackground(env.bgcolor);
			panel.add(new JLabel(title));
			
			headerPanel.add(panel, BorderLayout.WEST);
			
		} else {
			headerPanel = frame.getHeaderPanel(false);		
			headerPanel.add(new JLabel(title));
			headerPanel.setBackground(env.bgcolor);
		}
		
		// The content panel holds the header on top and the scrolled content filling the rest.
		JPanel tPanel = frame.getContentPanel(2);
		tPanel.add(headerPanel, BorderLayout.NORTH);
		tPanel.add(scrollPane, BorderLayout.CENTER);
		frame.add(tPanel);
		
		// pack runs before placing, because the x position uses the dialog's final width.
		frame.pack();
		
		// The dialog's right edge lines up with the right edge of the data table button, and its
		// top sits 10 pixels below the height of the top panel.
		frame.setLocation(env.frame.getX() + 
				env.topPanel.appearancePanel.getX() +env.topPanel.dataTableShowButton.getX() +
				env.topPanel.dataTableShowButton.getWidth() - frame.getWidth(), env.frame.getY() + env.topPanel.getHeight() + 10 );
		// The dialog is excluded from blocking by application-modal dialogs.
		frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
	
		return frame;
		
	}
	
	
}
