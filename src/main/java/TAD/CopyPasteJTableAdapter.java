/*
 * The constructor binds keystrokes on the focused table to this single listener with the commands
 * "Copy" and "Paste", and actionPerformed branches on those strings. Copying reads the selected
 * rows and columns as a grid, so a selection with gaps is packed together. Pasting writes the
 * clipboard cells downward and rightward from an anchor cell and stops at the table's edges.
 */
package TAD;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Ctrl-C copies the selected cells of a JTable to the system clipboard, cells separated by tabs
 * and rows by new lines. Unless the table is read-only, Ctrl-V pastes such text from the
 * clipboard into its editable cells, starting at the first selected cell.
 */
public class CopyPasteJTableAdapter implements ActionListener {
	private JTable table;

	CopyPasteJTableAdapter(JTable table, boolean readOnly) {
		this.table = table;
		table.registerKeyboardAction(this, "Copy",
				KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		if (!readOnly) {
			table.registerKeyboardAction(this, "Paste",
					KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (e.getActionCommand().equals("Copy")) {
			int[] rows = table.getSelectedRows();
			int[] cols = table.getSelectedColumns();
			// With nothing selected, the clipboard is left unchanged.
			if (rows.length == 0 || cols.length == 0) return;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < cols.length; j++) {
					Object v = table.getValueAt(rows[i], cols[j]);
					// A null value becomes an empty cell, so later columns keep their positions.
					if (v != null) sb.append(v);
					if (j < cols.length - 1) sb.append("\t");
				}
				// Every row, including the last, ends with a line feed; e.g. a 2x2 selection gives
				// "a\tb\nc\td\n".
				sb.append("\n");
			}
			StringSelection selection = new StringSelection(sb.toString());
			clipboard.setContents(selection, selection);
		} else if (e.getActionCommand().equals("Paste")) {
			// getSelectedRow and getSelectedColumn give the lowest selected index, so pasting
			// starts at the top-left of the selection.
			int row0 = table.getSelectedRow();
			int col0 = table.getSelectedColumn();
			if (row0 < 0 || col0 < 0) return;
			String text;
			try {
				text = (String) clipboard.getData(DataFlavor.stringFlavor);
			} catch (Exception ex) {
				return;
			}
			// split drops trailing empty strings, so the final line feed of copied text adds no
			// extra row.
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length && row0 + i < table.getRowCount(); i++) {
				// The -1 limit keeps trailing empty cells, so "a\t\t" gives three cells, the last
				// two blank.
				String[] cells = lines[i].split("\t", -1);
				for (int j = 0; j < cells.length && col0 + j < table.getColumnCount(); j++) {
					// A cell that is not editable is skipped but still uses up its position.
					if (table.isCellEditable(row0 + i, col0 + j)) {
						table.setValueAt(cells[j], row0 + i, col0 + j);
					}
				}
			}
		}
	}
}
