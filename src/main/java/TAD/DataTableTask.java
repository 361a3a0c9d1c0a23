/*
 * Turns the current relation in env into a string grid with column labels, sort types and
 * alignments (makeTable, called from the constructor), and on run builds a read-only, sortable,
 * filterable JTable and hands it to DataDialog for display. Only the first maxlines rows go into
 * the JTable until the record-count button in the dialog raises maxlines and rebuilds it through
 * makeJTable. Text typed in jtf drives a regex row filter on the field sorter, which makeJTable
 * sets before the field is shown. myStop hides the dialog, drops the grid and clears
 * env.dataTableTask.
 */
package TAD;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class DataTableTask extends Thread {
	TRAD env;
	Utility util;
	MyJDialog dFrame;
	
	String title;
    String[][] table;
    String[] columnLabels;
    /**
     * Number of rows copied into the JTable; replaced by env.maxlinesDt in the constructor.
     */
    int maxlines = 80;
    JTable jTable;
    TableRowSorter<TableModel> sorter;
    JTextField jtf;
    RowFilter rowFilter;
    /**
     * Per column: right-aligned, and which of STR, INT or DBL picks the sorter comparator; both
     * filled by makeTable.
     */
    boolean[] rightAlign;
    DataDialog dDialog;
    
    final int STR = 0, INT = 1, DBL = 2;
    int[] primaryType;
	
	DataTableTask(TRAD envv) {
		env = envv;
		util = env.util;
		
		// Without a current relation no grid is built, and run returns at once.
		if (env.currentRelationId == null) {			
			return;
		}
	    
		maxlines = env.maxlinesDt;
		// table is still null here, so with a relation the grid is always built.
		if (table == null) {
			makeTable(true);
		}		
		
	}
	
	public void run() {
		// Builds Swing components on the thread that calls run, and only the showing step is
		// queued on the event dispatch thread.
		if (env.currentRelationId == null || table == null) return;		
		title = env.rel.getTitle();
				
		dDialog = new DataDialog(env);
		jtf = new JTextField(15);
		jtf.setToolTipText(env.dict.get("record filter"));
			
		jtf.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				search(jtf.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				search(jtf.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				search(jtf.getText());
			}

			// An empty field removes the filter; a pattern that regexFilter rejects leaves the
			// previous filter in place, so typing an unfinished pattern such as "[a" keeps the
			// last valid result.
			public void search(String word) {
				if (word.length() == 0) {
					sorter.setRowFilter(null);
				} else {
					try {
						rowFilter = RowFilter.regexFilter(word);
					} catch (Exception ex) {
						return;
					}
					sorter.setRowFilter(rowFilter);
				}
			}
		});

		jTable = makeJTable();		
		dFrame = dDialog.makeDialog(title, jTable, this);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dFrame.toFront();
				dFrame.setVisible(true);
			}
		});
	}
	
	/**
	 * Row references are cleared one by one before the array itself, and the env reference to this
	 * task is dropped.
	 */
	public void myStop() {
		if (dFrame != null) {
			dFrame.setVisible(false);
			dFrame = null;
		}
		if (table != null) {
			for (int i = 0; i < table.length; i++) {
				table[i] = null;
			}
			table = null;
		}
		env.dataTableTask = null;
	}

	JTable makeJTable() {
		JTable jTable = new JTable();
		
		new CopyPasteJTableAdapter(jTable, true);
		DefaultTableModel model;
		// With 200 rows and maxlines 80, only rows 0 to 79 are copied, by reference, into the
		// model.
		if (maxlines >= table.length) {
			model = new DefaultTableModel(table, columnLabels) {

				@Override
				public boolean isCellEditable(int row, int column) {						
					return false;
				}
			};
		} else {
			String[][] tbl = new String[maxlines][];
			for (int i = 0; i < maxlines; i++){
				tbl[i]= table[i];
			}
			
			model = new DefaultTableModel(tbl, columnLabels) {

				@Override
				public boolean isCellEditable(int row, int column) {						
					return false;
				}
			};
		}
		jTable.setModel(model);		
		// Clicks on a column cycle ascending, descending, then unsorted: a click on the column
		// already first and descending clears all sort keys instead of toggling back.
		sorter = new TableRowSorter<TableModel>(model) {						
			@Override
			public void toggleSortOrder(int column) {
				// Checking for invalid column index.
				if (column >= 0
						&& column < getModelWrapper().getColumnCount()
						&& isSortable(column)) {
					// Clear the sorting if the clicked column is already
					// sorted in DESCENDING order.
					List<? extends SortKey> keys = new ArrayList<SortKey>(
							getSortKeys());
					if (!keys.isEmpty()) {
						SortKey sortKey = keys.get(0);
						if (sortKey.getColumn() == column
								&& sortKey.getSortOrder() == SortOrder.DESCENDING) {
							setSortKeys(null);
							return;
						}
					}
				}
				// For any other states, let the model do its thing.
				super.toggleSortOrder(column);
			}
		};
		
		// Each column's comparator follows the type chosen in makeTable, so numeric columns sort
		// by value rather than as text.
		for (int i = 0; i < primaryType.length; i++) {
			switch (primaryType[i]) {
			case STR:
				sorter.setComparator(i, Utility.comparator);
				break;
			case INT:
				sorter.setComparator(i, Utility.comparatorINT);
				break;
			case DBL:
				sorter.setComparator(i, Utility.comparatorDBL);
				break;
			}
		}

		jTable.setRowSorter(sorter);
		
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		// Despite its name, this renderer aligns to the right; it is used only for columns marked
		// in rightAlign.
		centerRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		for (int i = 0; i < rightAlign.length; i++) {
			if (rightAlign[i])
				jTable.getColumnModel().getColumn(i)
						.setCellRenderer(centerRenderer);
		}
		
		// Mode 0 turns off automatic column resizing, so wide tables scroll sideways instead of
		// squeezing columns.
		if (columnLabels.length > 8) {
			jTable.setAutoResizeMode(0);
		}
	
		return jTable;
		
	}
	
	void makeTable(boolean useID) {
		
		boolean longName = env.getTextilePlotOptions().longname;

		DataVector[] mainVectors = env.rel.getMainVectors();
		if (mainVectors == null)
			return;

		env.getLanguageNumber();
		int origDataType;
		DataVector dv;
		
		boolean useFreq = false;
		double[] freq = env.rel.getFrequency();
		if (freq != null)
			useFreq = true;
		
		int ncvs = mainVectors.length;
		// Subtraction is needed because the item 0 is assigned for text ids.
		int subt = 0; // subtraction
		// With IDs, column 0 holds the ID labels and column i reads mainVectors[i - 1]; e.g. 3
		// vectors plus IDs plus frequency give 5 columns, with columns 1 to 3 from vectors 0 to 2
		// and column 4 for frequency.
		if (useID) {
			ncvs++;
			subt = -1;
		}

		if (useFreq)
			ncvs++;
			
		String[] units = null;
		String colTitle;
		
		String[] textIDLabels = env.rel.getIDLabels();
		// One row per ID label, so the ID labels define the row count for all columns.
		table = new String[textIDLabels.length][ncvs];
		
		columnLabels = new String[ncvs];		

		units = env.rel.getUnits();
		for (int i = 0; i < ncvs; i++) {
			colTitle = "";
			if (i == 0 & useID) {
				colTitle = "ID";
				DataVector idDV = env.rel.getIDdv();
				if (idDV != null) {
					if (longName) {						
						colTitle += "(" + idDV.getLongName() + ")";
					} else {
						colTitle += "(" + idDV.getShortName() + ")";
					}
				}
				columnLabels[0] = colTitle;
			} else if (i == ncvs - 1 && useFreq) {
				if (longName) {
					columnLabels[i] = env.rel.getFrequencyLongName();
				} else {
					columnLabels[i] = env.rel.getFrequencyShortName();
				}
			} else {
				if (longName) {
					if (units[i + subt] == "") {
						colTitle += mainVectors[i + subt].getLongName();
					} else {
						colTitle += mainVectors[i + subt].getLongName() + "("
								+ units[i + subt] + ")";
					}
				} else {					
					colTitle += mainVectors[i + subt].getShortName();
				}				
				columnLabels[i] = colTitle;
			}
		}
		
		rightAlign = new boolean[ncvs];
		rightAlign[0] = false;		
		primaryType = new int[ncvs];
		primaryType[0] = STR;		
		// Column 0 is left as unaligned text; the frequency column, when present, is always last,
		// right-aligned and sorted as double.
		for (int i = 1; i < ncvs; i++) {
			if (i == ncvs - 1 && useFreq) {
				rightAlign[i] = true;
				primaryType[i] = DBL;
				break;
			}			
			origDataType = mainVectors[i + subt].getDataType();			
			if (DataVector.isNumeric(origDataType)){
				rightAlign[i] = true;
			}
			// Case labels are DataVector data type codes.
			switch (origDataType) {
			case 1:
				primaryType[i] = DBL;
				break;
			case 2:
			case 3:
			case 7:
				primaryType[i] = INT;
				break;
			default:
				primaryType[i] = STR;
				break;
			}
		}

		for (int i = 0; i < textIDLabels.length; i++) {
			for (int column = 0; column < ncvs; column++) {
				if (column == 0 & useID) {
					// Each double quote in an ID label is doubled.
					table[i][0] = textIDLabels[i]
							.replaceAll("\"", "\"\"");
					continue;
				}
				if (column == ncvs - 1 && useFreq) {
					table[i][column] = String.valueOf(freq[i]);
					// The frequency column is the last, so the loop ends after filling it.
					break;
				}			
				dv = mainVectors[column + subt];
				origDataType = dv.getDataType();
				// Case labels are DataVector data type codes.
				switch (origDataType) {
				case 0:
				case 8:
					if (!dv.isNA(i)) {
						table[i][column] = env.timeUtil.formattedTime(
								dv.getBodyLong(i), origDataType);
					} else {
						table[i][column] = "";
					}
					continue;
				case 1:
					double value = dv.getBody(i);
					// NA, infinite and NaN doubles all print as "NA".
					if (!dv.isNA(i) & !Double.isInfinite(value)
							& !Double.isNaN(value)) {
						table[i][column] = Double.toString(value);
					} else {
						table[i][column] = "NA";
					}
					continue;
				case 2: 
				case 3:
				case 7:
					if (!dv.isNA(i)) {
						// The stored double is cut to an int, e.g. 3.0 prints as 3.
						table[i][column] = String.valueOf((int) dv
								.getBody(i));
					} else {
						table[i][column] = "NA";
					}
					continue;
				case 6:
					if (dv.getCodes() == null) {
						if (!dv.isNA(i)) {
							// Without codes, a stored 1 prints "false" and any other value "true";
							// type 6 with codes goes on to the code lookup below.
							if ((int) dv.getBody(i) == 1)
								table[i][column] = "false";
							else
								table[i][column] = "true";
						} else {
							table[i][column] = "";
						}
						continue;
					}
				}
				if (!dv.isNA(i)) {
					if (dv.getCodes() != null) {
						String code[] = dv.getCode();
						// Stored codes start at 1, so a stored 3 prints code[2].
						int codeNum = (int) dv.getBody(i) - 1; // To start from 0
						table[i][column] = code[codeNum];
					} else {
						table[i][column] = String.valueOf((int) dv
								.getBody(i));
					}
				} else {
					table[i][column] = "";
				}
			}
		}
	}
}
