/*
 * Shows a file's parsed table in a data dialog and lets the user pick a character encoding from a
 * second dialog, re-reading and redisplaying the file each time a different charset is confirmed.
 * The loop ends when the user confirms the charset already shown (result 0) or closes the encoding
 * dialog (result 1). The chosen encoding and last table read stay in the encoding and table
 * fields. The help page is switched to "read.htm" for the duration and restored before returning.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class Encode {
	TRAD env;
	Utility util;
	String encoding;
	String[][] table;

	MyJDialog fFrame;
	SimpleAttributeSet bodyAttr;
	
	Encode(TRAD env, Utility util) {
		this.env = env;
		this.util =util;
		
		bodyAttr = new SimpleAttributeSet();
		bodyAttr.addAttribute(StyleConstants.Foreground, new Color(80,80,80));
	}
	
	
	/**
	 * Line-limited read with no delimiter; a null delimiter makes the main method re-read by line
	 * count.
	 */
	int check(String[][] table, String fname, String encoding, int maxline) {
		return check(table, fname, encoding, null, maxline);
	}
	
	/**
	 * Delimiter-based read; maxline 0 is passed but only the null-delimiter branch uses it.
	 */
	int check(String[][] table, String fname, String encoding, String defaultDelimiter) {
		return check(table, fname, encoding, defaultDelimiter,  0);
	}
	
	int check(String[][] table, String fname, String encoding, String defaultDelimiter, int maxline) {
		int rst;
		String head = env.helpFile;
		env.helpFile="read.htm";
		this.encoding = encoding;
		this.table = table;
		
		DataDialog dg = new DataDialog(env);
		JTextWrapPane text = util.makeOutputTextPane();
		fFrame = dg.makeDialogAndShow(this.table, text, fname, env.txtFile.LineNumString, bodyAttr);
				
		SortedMap<String, Charset> charsetList = Charset.availableCharsets();
		String[] charset1 = new String[charsetList.size()];
		// myIndex stays 0 (the first charset) when the current encoding is not among the available
		// names.
		int i = 0, myIndex = 0;
		Iterator<String> it1 = charsetList.keySet().iterator();
		while (it1.hasNext()) {
			charset1[i] = it1.next();
			if (charset1[i].equals(this.encoding)) {
				myIndex = i;
			}
			i++;
		}

		JPanel panel = new JPanel();
		JComboBox<String> combobox = new JComboBox<String>(charset1);
		combobox.setEditable(false);
		combobox.setLightWeightPopupEnabled(false);
		combobox.setSelectedIndex(myIndex);
		panel.add(combobox, BorderLayout.CENTER);

		String btnString1 = env.dict.get("OK");
		String[] options = { btnString1 };
		JOptionPane op1 = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION, null, options,
				options[0]) {
					// Left empty so the pane requests no initial focus for its button.
					public void selectInitialValue() {}
				};

		JDialog dg1 = op1.createDialog(fFrame, env.dict.get("encoding"));
		// Hiding rather than disposing lets the same dialog be shown again on every loop pass.
		dg1.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		while (true) {
			dg1.setVisible(true);
			// Closing the encoding dialog leaves no selected option, which counts as cancel.
			if (op1.getValue() == null) {
				fFrame.setVisible(false);
				fFrame.dispose();
				rst = 1;
				break;
	    	}
			
			int ix = combobox.getSelectedIndex();
			if (myIndex != ix) {
				myIndex = ix;
				this.encoding = charset1[myIndex];
				
				if (defaultDelimiter == null) {
					this.table = env.txtFile.read(fname, this.encoding, maxline);
				} else {
					this.table = env.txtFile.read(fname, this.encoding, defaultDelimiter);
				}

				if (this.table == null) {
					dg.showMessage(text, env.dict.get("Improper Encoding"), bodyAttr);
					// Setting -1 forces a re-read on the next OK even if the same charset is
					// confirmed again.
					myIndex = -1;
				} else {
					dg.showTable(text, this.table, env.txtFile.LineNumString, bodyAttr);
				}
			} else {
				rst = 0;
				break;
			}
		}
		
		env.helpFile = head;
		return rst;
	}
}
