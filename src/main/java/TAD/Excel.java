/*
 * Loads an Excel workbook with Apache POI from a local file or an http(s) address, lets the user
 * tick sheets in a modal dialog, and flattens the ticked sheets into one array of string rows.
 * readExcelFile opens the Workbook and sheetSelection returns the chosen sheet indices, also
 * setting env.Union. sheets then concatenates those sheets' rows, converting each cell with
 * CellConvert. As side effects, sheets fills LineNumString and env.SheetNumLines.
 */
package TAD;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

class Excel {
	TRAD env;
	Utility util;
	/**
	 * Display label for each row index of the array built by sheets; sized env.maxlines + 1.
	 */
	String[] LineNumString;
	JDialog dg;

	Excel(TRAD env, Utility util) {
		this.env = env;
		this.util = util;
	}

	/**
	 * Formula cells are read by the type of their cached result. Text loses newlines and is
	 * trimmed, and numbers go through Double.toString, so 3 becomes "3.0". Error and blank cells
	 * give "".
	 */
	private String CellConvert(Cell cell) {
		String retString = "";
		CellType cellTypeEnum = cell.getCellTypeEnum();
		if (cellTypeEnum == CellType.FORMULA) cellTypeEnum = cell.getCachedFormulaResultTypeEnum(); // the value Excel saved
		switch (cellTypeEnum) {
		case STRING:
			retString = cell.getStringCellValue().replace("\n", "");
			retString = util.Trim(retString);
			break;
		case BOOLEAN:
			retString = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			break;
		case NUMERIC:
			double val = cell.getNumericCellValue();
			retString = Double.toString(val);
			break;
		case ERROR:
		case _NONE:
		default:
			retString = "";
			break;
		}

		return retString;
	}
	
	/**
	 * Lays out one column per sheet: a check box in grid row 0 and its name in row 1, at gridx i +
	 * 1. On OK it returns the ticked indices in ascending order, or an empty list if none are
	 * ticked; otherwise it returns null.
	 */
	public ArrayList<Integer> sheetSelection(String[] names, Dimension dim0, TRAD env) {
		
		dg = null;
		int num = names.length;

		String[] sheets = new String[num];
		JCheckBox[] cb = new JCheckBox[num];
		CheckBoxListener cbl = new CheckBoxListener(cb, env);
		
		JPanel sPanel = new JPanel();
		sPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc0 = new GridBagConstraints();
		gbc0.fill = GridBagConstraints.HORIZONTAL;
		gbc0.insets = new Insets(2, 20, 0, 0);
		gbc0.anchor = GridBagConstraints.WEST;
		
		JLabel label = new JLabel(env.dict.get("Choose  "));
		JLabel names_label = new JLabel(env.dict.get("Names: "));
		gbc0.gridx = 0;
		gbc0.gridy = 0;
		sPanel.add(label, gbc0);
		gbc0.gridy = 1;
		sPanel.add(names_label, gbc0);
		
		for (int i = 0; i < num; i++) {
			gbc0.gridx = i + 1;
			sheets[i] = "sheet " + String.valueOf(i + 1);
			cb[i] = new JCheckBox(sheets[i]);
			cb[i].addItemListener(cbl);
			gbc0.gridy = 0;
			sPanel.add(cb[i], gbc0);
			gbc0.gridy = 1;
			sPanel.add(new JLabel(names[i]), gbc0);
		}
		
		JScrollPane sPane = new JScrollPane(sPanel);
		sPane.setPreferredSize(dim0);
		sPane.getHorizontalScrollBar().setBlockIncrement(20);
		sPane.getHorizontalScrollBar().setUnitIncrement(20);
		
		GridBagLayout glayout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		
		JPanel panel = new JPanel();
		panel.setLayout(glayout);
		gbc.gridx = 0;
		gbc.gridy = 0;
		panel.add(sPane, gbc);
		gbc.gridy = 1;
		JCheckBox cb1 = new JCheckBox(env.dict.get("Union"), false);
		panel.add(cb1, gbc);
		
		// The empty override stops the option pane from moving focus to its initial button when
		// shown.
		JOptionPane op = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			public void selectInitialValue() {}
		};
		dg = op.createDialog(env.frame, env.dict.get("Sheets"));
		dg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// The dialog from createDialog is modal, so this blocks until the user closes it.
		dg.setVisible(true);
		Object o = op.getValue();
		// OK_OPTION is the Integer 0; Cancel or closing the window gives another value or null.
		if (o != null && o.toString().equals("0")) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < num; i++) {
				if (cb[i].isSelected()) list.add(i);
			}
			env.Union = cb1.isSelected();
			return list;
		}
		return null;
	}

	/**
	 * A first pass sizes the result by summing getLastRowNum() + 1 per chosen sheet. For example,
	 * sheets whose last rows are 4 and 9 give 5 + 10 = 15 rows.
	 */
	String[][] sheets(String path, int[] list, boolean Union, Workbook wbk) {
		int num_lines = 0;
		Row row; 

		for (int i0 = 0; i0 < list.length; i0++) {
			Sheet sheet = wbk.getSheetAt(list[i0]);
			num_lines +=(sheet.getLastRowNum() + 1);
		}

		String[][] data = new String[num_lines][];
		
		boolean last = false;
		int num_sheets = list.length;
		LineNumString = new String[env.maxlines + 1];
		int[] nlines = new int[num_sheets];


		try {
			int n0 = 0, i;
			
			for (int i1 = 0; i1 < num_sheets; i1++) {
				Sheet sheet = wbk.getSheetAt(list[i1]);
				nlines[i1] = sheet.getLastRowNum() + 1;

				int sum = n0;
				// n0 is the running index across all sheets, and n0 - sum is the row inside the
				// current sheet.
				while (n0 < sum + sheet.getLastRowNum() + 1) {
					row = sheet.getRow(n0 - sum);

					// A missing row, or one without cells (getLastCellNum is -1), is stored as
					// null. Other rows keep their own length, with "" for absent cells.
					if (row != null && row.getLastCellNum() >= 1) {
						int mc = row.getLastCellNum();
						String[] val = new String[mc];
						for (i = 0; i < mc; i++) {
							if (row.getCell(i) == null) {
								val[i] = "";
							} else {
								val[i] = CellConvert(row.getCell(i));
							}
						}
						data[n0] = val;
						
					} else {
						data[n0] = null;
					}
					// Labels restart at 1 for each sheet. Only the first index at or past
					// env.maxlines gets "(continue)"; later entries stay null.
					if (n0 < env.maxlines) {
						String st = String.format("%4d. ", n0 - sum + 1);
						LineNumString[n0] = st;
					} else {
						if (!last) {
							LineNumString[n0] = "(continue)";
							last = true;
						}
					}
					n0++;
				}
			}
			
		} catch (Exception e) {
			// After a failure the partly filled array is still returned below.
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, env.dict.get("ReadSheets error:") + path + "," + e.toString(),  env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
		}

		// Row counts of each chosen sheet, in selection order.
		env.SheetNumLines = nlines;
		return data;
	}
	
	/**
	 * Returns null on a malformed URL, on a read or parse IOException, or if closing the stream
	 * fails.
	 */
	Workbook readExcelFile(String path) {
		env.getVisualOperation();
		InputStream inp = null;
		Workbook wbk = null;
		
		try {
			// Any path beginning with "http" is opened as a URL instead of as a file.
			if (path.startsWith("http")) {
				URL u = new URL(path);
				HttpURLConnection con = (HttpURLConnection) u.openConnection();
				inp = con.getInputStream();
			} else {
				inp = new FileInputStream(path);
			} 
			wbk = WorkbookFactory.create(inp);
			
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(env.frame, e.toString(), env.dict.get("Error"),  JOptionPane.ERROR_MESSAGE);
			wbk = null;
			
		} catch (IOException e) {
			System.out.println(e.toString());
			JOptionPane.showMessageDialog(env.frame, env.dict.get("Read Error"), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			
		} finally {
		// The stream is closed in every case once WorkbookFactory has read it.
		if (inp != null) {
			try {
				inp.close();
			} catch (IOException e) {
				System.out.println(e.toString());
				return null;
			}
		}
		}

		return wbk;
	}
}
