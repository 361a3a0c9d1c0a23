package TAD;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RSourceTest {

	/** "Read R Source" sources a file; the object panel's save button dumps the selected objects to a source file. */
	@Test
	public void readSourceThenSaveSelectedObjects() throws Exception {
		RSession r = RSession.start();
		File src = new File(r.env.WorkDir, "in.R");
		Files.writeString(src.toPath(), "s1 <- 3\ns2 <- \"x\"\n");
		r.chooseLater(src);
		r.click(r.ri.Rframe, "Read R Source");
		r.waitFor(() -> r.exists("s1") && r.exists("s2"));

		java.awt.Container panel = r.objectPanel();
		JTable tbl = RSession.find(panel, JTable.class, null);
		r.waitFor(() -> tbl.getRowCount() == 4); // packages, s1, s2, Setwd
		// Row 1 is s1, after the packages row; the assert checks this before the save uses the
		// selection.
		SwingUtilities.invokeAndWait(() -> tbl.setRowSelectionInterval(1, 1));
		assertEquals("s1", tbl.getValueAt(1, 0));
		File out = new File(r.env.WorkDir, "out.R");
		r.chooseLater(out);
		r.click(panel, "Save to a source file");
		r.waitFor(() -> out.exists() && !r.ri.busy);
		// Only the selected object is written, in dump layout: the name and arrow on one line, the
		// value on the next.
		assertEquals("s1 <-\n3\n", Files.readString(out.toPath()));
	}
}
