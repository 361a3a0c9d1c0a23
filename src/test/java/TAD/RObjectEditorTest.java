package TAD;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RObjectEditorTest {

	/** A right click in the object panel opens the editor: undo/redo, Ctrl-F search, "Write R object" changes the object. */
	@Test
	public void editorEditsAndWritesAnObject() throws Exception {
		RSession r = RSession.start();
		r.enter("f <- function(x) x + 1");
		JTable tbl = RSession.find(r.objectPanel(), JTable.class, null);
		// The row count and the name in row 0 together show that the panel has caught up with the
		// new object.
		r.waitFor(() -> tbl.getRowCount() == 3 && "f".equals(tbl.getValueAt(0, 0)));
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = tbl.getCellRect(0, 0, true);
			// Only listeners from package R get the event, so Swing's own table listeners are
			// skipped; BUTTON3 is the right click that opens the editor.
			for (MouseListener m : tbl.getMouseListeners())
				if (m.getClass().getName().startsWith("R."))
					m.mouseClicked(new MouseEvent(tbl, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON3));
		});
		r.waitFor(() -> r.ri.rObjectEditors.size() == 1);
		JTextPane pane = RSession.find(r.ri.rObjectEditors.values().iterator().next().getEditFrame(), JTextPane.class, null);
		assertTrue(pane.getEditorKit() instanceof NoWrapEditorKit);
		assertEquals("function(x) x + 1", pane.getText().trim());

		SwingUtilities.invokeAndWait(() -> {
			// This inserts after the final 1, giving x + 1 + 1 for undo and redo to switch
			// between.
			pane.setCaretPosition(pane.getText().indexOf("1") + 1);
			pane.replaceSelection(" + 1");
		});
		key(pane, "ctrl Z");
		assertEquals("function(x) x + 1", pane.getText().trim());
		key(pane, "ctrl Y");
		assertEquals("function(x) x + 1 + 1", pane.getText().trim());

		SwingUtilities.invokeAndWait(() -> { pane.setCaretPosition(9); pane.moveCaretPosition(10); }); // the x of function(x)
		key(pane, "ctrl F"); // marks every x
		// Offset 12 is the x of "x + 1" in function(x) x + 1; Ctrl-F gives it a green background.
		assertEquals(new java.awt.Color(0, 255, 0), javax.swing.text.StyleConstants.getBackground(pane.getStyledDocument().getCharacterElement(12).getAttributes()));
		key(pane, "F3"); // goes to the next x
		// The next x starts at offset 12, so the caret just after it is at 13.
		assertEquals(13, pane.getCaretPosition());

		java.awt.Container frame = r.ri.rObjectEditors.values().iterator().next().getEditFrame();
		java.io.File src = new java.io.File(r.env.WorkDir, "f.R");
		r.chooseLater(src);
		r.click(frame, "Write source file");
		r.waitFor(() -> src.exists());
		assertTrue(java.nio.file.Files.readString(src.toPath()).contains("x + 1 + 1"));
		assertEquals(2, r.eval2("f(1)"), 0); // writing the source leaves the object as it was

		// a regular expression that matches empty text ends its search
		javax.swing.JTextField field = RSession.find(frame, javax.swing.JTextField.class, r.env.dict.get("Search pattern"));
		// 1? matches empty text at every position.
		SwingUtilities.invokeAndWait(() -> field.setText("1?"));
		java.util.concurrent.CountDownLatch searched = new java.util.concurrent.CountDownLatch(1);
		// This uses invokeLater with a latch, not invokeAndWait, so a search that never ends fails
		// after 10 s instead of blocking the test.
		SwingUtilities.invokeLater(() -> {
			RSession.find(frame, javax.swing.JButton.class, r.env.dict.get("Literal/Regular Expression")).doClick();
			searched.countDown();
		});
		assertTrue(searched.await(10, java.util.concurrent.TimeUnit.SECONDS));

		r.click(frame, "Write R object");
		// The first dialog is answered OK, then the overwrite question.
		r.answer("OK");
		r.answer(r.env.dict.get("OK to overwrite ?"));
		r.waitFor(() -> r.eval2("f(1)") == 3);
	}

	/**
	 * This runs the action bound to the key stroke on the event thread; an unbound key gives a
	 * null action and a NullPointerException.
	 */
	static void key(JTextPane pane, String ks) throws Exception {
		SwingUtilities.invokeAndWait(() -> pane.getActionForKeyStroke(KeyStroke.getKeyStroke(ks))
				.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "")));
	}
}
