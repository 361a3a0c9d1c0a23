package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import R.RInteractive;

/**
 * For the R tests: starts TRAD and then R the way the R button does (R_2.interactive),
 * in a fresh working folder. JRI runs one R per JVM, so one R test class per JVM.
 */
class RSession {
	TRAD env;
	RInteractive ri;

	static RSession start() throws Exception {
		return start(null);
	}

	/** @param dad a DandD instance to open before R starts, or null */
	static RSession start(String dad) throws Exception {
		RSession s = new RSession();
		TRAD env = s.env = new TRAD();
		assertNull(env.init(null));
		// WorkDir is set after init and before R starts, so getwd() in R is this fresh folder.
		env.WorkDir = Files.createTempDirectory("TRADwork").toString();
		SwingUtilities.invokeAndWait(env::makeFrame);
		if (dad != null) {
			SwingUtilities.invokeAndWait(() -> env.inputFile(dad));
			s.waitFor(() -> env.rel != null);
		}
		// This calls the R button's handler directly, with a synthetic left click, on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> env.topPanel.r.interactive(
				new MouseEvent(env.topPanel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
		// This waits up to 60 s for the start task; the assert below catches both a timeout and a
		// failed start.
		env.topPanel.r.rtask.join(60000);
		s.ri = env.rInteractive;
		assertTrue("R started", s.ri != null && s.ri.isRAlive);
		// R is ready once it has asked for its first input.
		s.waitFor(() -> s.ri.numReadConsole > 0);
		return s;
	}

	void waitFor(BooleanSupplier ok) throws Exception {
		// This polls every 100 ms for up to 30 s; the final check produces the failure if the
		// condition never holds.
		for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}

	/** presses the key on the console's input field through its key bindings */
	void key(KeyStroke ks) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The key goes through the input map and action map, so the test uses the same binding
			// as the keyboard; an unbound key gives a NullPointerException.
			Object name = ri.inputTextField.getInputMap().get(ks);
			ri.inputTextField.getActionMap().get(name)
					.actionPerformed(new ActionEvent(ri.inputTextField, ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	/** types a command in the console and presses Enter; waits until R asks for the next one */
	void enter(String cmd) throws Exception {
		// Counting prompts before Enter lets the wait tell this command's prompt from earlier
		// ones.
		int n = ri.numReadConsole;
		SwingUtilities.invokeAndWait(() -> ri.inputTextField.setText(cmd));
		key(KeyStroke.getKeyStroke("ENTER"));
		waitFor(() -> ri.numReadConsole > n && !ri.busy);
		Thread.sleep(300);
	}

	String eval(String r) throws Exception {
		return ri.ParseAndEval(r).asString();
	}

	double eval2(String r) {
		try {
			return ri.ParseAndEval(r).asDouble();
		} catch (Exception e) {
			// It returns NaN on any error, so waitFor conditions can poll while the object is
			// missing or R fails.
			return Double.NaN;
		}
	}

	boolean exists(String obj) {
		try {
			// obj is placed inside double quotes in R code, so it must not contain a double quote.
			return ri.ParseAndEval("exists(\"" + obj + "\")").asInteger() == 1;
		} catch (Exception e) {
			// It returns false on any error, so waits can poll it.
			return false;
		}
	}

	String output() {
		// The console's output is the first text area in its frame.
		return find(ri.Rframe, JTextArea.class, null).getText();
	}

	/** clicks the label of the console with the tooltip */
	void click(Container c, String tooltip) throws Exception {
		// The tooltip key is looked up through env.dict; if no label carries that text, l is null
		// and the click throws.
		JLabel l = find(c, JLabel.class, env.dict.get(tooltip));
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.event.MouseListener m : l.getMouseListeners()) {
				MouseEvent e = new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
				// Both press and click are sent, so a listener that reacts to either one fires.
				m.mousePressed(e);
				m.mouseClicked(e);
			}
		});
	}

	/** presses the button with the text in the first showing dialog that has one (bounded wait) */
	void answer(String text) throws Exception {
		// This tries for about 10 s, then fails the test.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				JButton b = find((Container) w, JButton.class, text);
				if (b != null) {
					// invokeAndWait returns after the button's handlers have run; this method must
					// not be called on the event thread.
					SwingUtilities.invokeAndWait(b::doClick);
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog with " + text);
	}

	/** the object panel of the console */
	Container objectPanel() {
		for (Window w : ri.Rframe.getOwnedWindows())
			if (w.isShowing() && find((Container) w, JLabel.class, env.dict.get("delete R objects")) != null) return (Container) w;
		return null;
	}

	/** picks the file in the next file chooser and approves it if the chooser shows it, from another thread */
	Thread chooseLater(java.io.File f) {
		// The thread gives up after about 10 s or when interrupted, without failing the test.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					javax.swing.JFileChooser fc = w.isShowing() && w instanceof JDialog ? find((Container) w, javax.swing.JFileChooser.class, null) : null;
					if (fc == null) continue;
					// The chooser is changed on the event thread; this thread returns as soon as
					// the job is queued.
					SwingUtilities.invokeLater(() -> {
						fc.setCurrentDirectory(f.getParentFile());
						fc.setSelectedFile(f);
						// If the chooser's filter rejects f, the chooser stays open.
						if (fc.accept(f)) fc.approveSelection(); // only a file the chooser shows
					});
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	/** clicks the console's menu item with the label */
	void menu(String label) throws Exception {
		// This uses invokeLater, since the item may open a modal dialog that would block the
		// caller; a label with no item throws on the event thread, not here.
		SwingUtilities.invokeLater(() -> menuItem(ri.Rframe, env.dict.get(label)).doClick());
	}

	static javax.swing.JMenuItem menuItem(Container c, String text) {
		// A JMenu keeps its items in its popup, so they come from getMenuComponents, not
		// getComponents.
		for (Component child : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
			if (child instanceof javax.swing.JMenuItem && text.equals(((javax.swing.JMenuItem) child).getText())) return (javax.swing.JMenuItem) child;
			if (child instanceof Container) {
				javax.swing.JMenuItem m = menuItem((Container) child, text);
				if (m != null) return m;
			}
		}
		return null;
	}

	/** answers the next dialog from another thread */
	Thread answerLater(String text) {
		Thread t = new Thread(() -> {
			try {
				answer(text);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	/** the first component of the type (with the tooltip or button text if given) */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// With text given, a component matches by its tooltip or, for a button, by its label;
			// the search is depth-first and never tests c itself.
			if (type.isInstance(child) && (text == null
					|| (child instanceof JComponent && text.equals(((JComponent) child).getToolTipText()))
					|| (child instanceof JButton && text.equals(((JButton) child).getText()))))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}
}
