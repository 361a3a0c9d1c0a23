/*
 * Checks that the Ctrl+C action of CopyPasteJTableAdapter copies the selected block of a JTable to
 * the system clipboard as tab-separated rows.
 */
package TAD;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display (xvfb-run -a) for the system clipboard. */
public class CopyPasteJTableAdapterTest {

	@Test
	public void ctrlCCopiesSelectedCells() throws Exception {
		JTable table = new JTable(new Object[][] {{"a", "b", "c"}, {"d", null, "f"}, {"g", "h", "i"}},
				new Object[] {"x", "y", "z"});
		new CopyPasteJTableAdapter(table, true);
		table.setRowSelectionInterval(0, 1);
		table.setColumnSelectionInterval(1, 2);

		KeyStroke ctrlC = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
		// Fetches the action the adapter bound to Ctrl+C, and notifyAction runs it directly, so no
		// focus or real key press is needed.
		Object key = table.getInputMap(JComponent.WHEN_FOCUSED).get(ctrlC);
		SwingUtilities.notifyAction(table.getActionMap().get(key), ctrlC,
				new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED),
				table, KeyEvent.CTRL_DOWN_MASK);

		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// Rows 0-1 and columns 1-2 select b, c, null and f. Cells are joined by tabs, each row
		// ends in a newline, and the null cell copies as empty.
		assertEquals("b\tc\n\tf\n", copied);
	}
}
