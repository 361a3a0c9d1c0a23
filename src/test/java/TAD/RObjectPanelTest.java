package TAD;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RObjectPanelTest {

	/** The object panel prints, renames and deletes an object; a double click in the history panel re-runs a command. */
	@Test
	public void objectPanelAndHistoryPanel() throws Exception {
		RSession r = RSession.start();
		r.enter("p1 <- 11");
		Container panel = r.objectPanel();
		JTable tbl = RSession.find(panel, JTable.class, null);
		r.waitFor(() -> tbl.getRowCount() == 3 && "p1".equals(tbl.getValueAt(0, 0)));

		SwingUtilities.invokeAndWait(() -> tbl.setRowSelectionInterval(0, 0));
		click(tbl, 1);
		click(tbl, 1); // a click on the selected object prints it
		r.waitFor(() -> r.output().contains("> p1\n[1] 11"));

		// Setting the name cell renames the object in R: p2 appears and p1 goes.
		SwingUtilities.invokeAndWait(() -> tbl.setValueAt("p2", 0, 0));
		r.waitFor(() -> r.exists("p2") && !r.exists("p1"));

		// Waiting for the panel to show p2 before selecting row 0 again makes the delete act on
		// p2.
		r.waitFor(() -> "p2".equals(tbl.getValueAt(0, 0)));
		SwingUtilities.invokeAndWait(() -> tbl.setRowSelectionInterval(0, 0));
		// The Yes answer is started before the click, since the click waits on the event thread
		// while the confirmation dialog is open.
		r.answerLater(r.env.dict.get("Yes"));
		r.click(panel, "delete R objects");
		r.waitFor(() -> !r.exists("p2"));

		r.click(r.ri.Rframe, "History Panel");
		JList<?> history = null;
		// The history list is taken from a showing window owned by the console frame; if several
		// match, the last one wins.
		for (Window w : r.ri.Rframe.getOwnedWindows())
			if (w.isShowing() && RSession.find((Container) w, JList.class, null) != null) history = RSession.find((Container) w, JList.class, null);
		JList<?> list = history;
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if ("p1 <- 11".equals(list.getModel().getElementAt(i))) list.setSelectedIndex(i);
		});
		// A double click on the entry re-runs p1 <- 11, so the p1 that was renamed away exists
		// again.
		click(list, 2);
		r.waitFor(() -> r.exists("p1"));
	}

	/** a left click of the panel's own mouse listener */
	static void click(java.awt.Component c, int count) throws Exception {
		// The event goes straight to the listeners from package R; nothing comes from real screen
		// input.
		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener m : c.getMouseListeners())
				if (m.getClass().getName().startsWith("R."))
					m.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false, MouseEvent.BUTTON1));
		});
	}
}
