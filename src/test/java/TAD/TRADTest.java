/*
 * Starts the whole program through main and checks that its main window shows, with the top panel,
 * the plot panel and the control panel inside.
 */
package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TRADTest {

	/**
	 * Searches depth first and returns the first descendant of c of that type, or null; c itself
	 * is never tested.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The start opens the main window with its top panel, plot area and control buttons. */
	@Test
	public void startOpensTheMainWindow() throws Exception {
		TRAD.main(new String[0]);
		JFrame frame = null;
		// Polls for up to 10 s (100 × 100 ms), since the window can show after main returns.
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isShowing() && "TRAD".equals(f.getTitle())) frame = (JFrame) f;
		}
		assertNotNull("main window", frame);
		JFrame shown = frame;
		// Component state is read on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			TopPanel top = find(shown.getContentPane(), TopPanel.class);
			assertNotNull(top);
			assertTrue(top.isShowing() && top.getHeight() > 0);
			assertTrue(find(shown.getContentPane(), TxpPanel.class).isShowing());
			assertTrue(find(top, ControlPanel.class).isShowing());
		});
	}
}
