package TAD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools on the drawn textile plot: mouse events on the VisualOperation layer (txpPanel coordinates).
 * Needs a display (xvfb-run).
 */
public class ToolsTest {
	/**
	 * Shared by all tests, so the selected tool and plot level carry over from one test to the
	 * next.
	 */
	private static TRAD env;

	@BeforeClass
	public static void setUp() throws Exception {
		env = new TRAD();
		env.init(null);
		SwingUtilities.invokeAndWait(env::makeFrame);
		DandDinstance d = new DandDinstance(env);
		d.createDoc(new String[] {"English"}, new String[] {"tools"}, new String[] {"Tools"});
		// The y column's "NA" in record 7 is why the ID dialog lists seven labels for eight
		// records.
		d.createCode("\"A\" \"B\"", "g.code");
		d.appendDV("x", "Measurement", new String[] {"x"}, "X", "x.ln", "", "1 2 3 4 5 6 7 8");
		d.appendDV("y", "Measurement", new String[] {"y"}, "Y", "y.ln", "", "2 1 4 3 6 5 NA 7");
		d.appendDV("z", "Measurement", new String[] {"z"}, "Z", "z.ln", "", "8 6 7 5 3 4 1 2");
		d.appendDV("g", "Mark", new String[] {"g"}, "G", "g.ln", "g.code", "1 1 2 1 2 2 1 2");
		d.addRelation("t", "x y z g", new String[] {"table"}, "T", new String[] {"thing"}, null, "", "");
		File f = File.createTempFile("tools", ".dad");
		f.deleteOnExit();
		env.util.writeDocument(d.getDocument(), f.getPath());
		// Loading runs as a task, so the plot exists only after waitForTask.
		SwingUtilities.invokeAndWait(() -> env.inputFile(f.getPath()));
		waitForTask();
		assertTrue(env.getTextilePlot() != null);
	}

	/** each test on a freshly drawn table */
	@Before
	public void draw() throws Exception {
		env.updateRelationTaskStart("t", true);
		waitForTask();
	}

	private static void waitForTask() throws Exception {
		// Waits at most 200 × 100 ms = 20 s and then goes on, even if the task is still running.
		for (int i = 0; i < 200 && env.currentTask != null; i++) Thread.sleep(100);
		// Flushing the event queue twice around a pause lets layout events queued by the first
		// flush run too.
		SwingUtilities.invokeAndWait(() -> {}); // the plot is laid out
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** x of the warp at position i, in txpPanel coordinates */
	private static int warpX(int i) {
		PlotRegion p = env.getPlotRegion();
		// Maps a warp coordinate to a pixel linearly: AX + BX·coordinate, rounded.
		return (int) Math.round(p.getAX() + p.getBX() * env.getTextilePlot().getWarpCoordinate(i));
	}

	private static void mouse(int id, int x, int y, int modifiers, int button) throws Exception {
		VisualOperation vo = env.getVisualOperation();
		// invokeAndWait dispatches on the event thread and returns only after the handler has run.
		SwingUtilities.invokeAndWait(() -> vo.dispatchEvent(
				new MouseEvent(vo, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
	}

	private static void drag(int x0, int y0, int x1, int y1) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		// Drags through the midpoint so the tool sees movement before the end point.
		mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		// Released with no modifier mask because button 1 is no longer down.
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 0, MouseEvent.BUTTON1);
	}

	private static void selectTool(int tool) throws Exception {
		SwingUtilities.invokeAndWait(() -> env.toolBar.selectTool(tool));
	}

	/** Weft tool: a rectangle over the upper half of the first warp highlights some records, not all. */
	@Test
	public void weftToolRectangleHighlights() throws Exception {
		selectTool(env.toolBar.WEFT);
		PlotRegion p = env.getPlotRegion();
		int x = warpX(0);
		drag(x - 15, p.getY() + 1, x + 15, p.getY() + p.getHeight() / 2);
		boolean[] h = env.getVisualAnalogue().getChild(0).getHighlight();
		int n = 0;
		for (boolean b : h) if (b) n++;
		// Strictly between 0 and all, so a selection of everything fails too.
		assertTrue(n > 0 && n < h.length);
	}

	/** Warp tool: a click on a warp's label selects that warp only. */
	@Test
	public void warpToolSelectsWarp() throws Exception {
		selectTool(env.toolBar.WARP);
		Component labels = env.getTextilePlot().getWarpLabelRegion();
		int x = warpX(1), y = labels.getY() + labels.getHeight() / 2;
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, 0, MouseEvent.BUTTON1);
		VisualAnalogue va = env.getVisualAnalogue();
		for (int i = 0; i < 4; i++) assertEquals(i == 1, va.getWarp(i).isSelected());
		// Restores the weft tool, since the tool persists into later tests.
		selectTool(env.toolBar.WEFT);
	}

	/** Shift tool: dragging the first warp past the third reorders the warps; leaving the tool saves the order as a new table. */
	@Test
	public void shiftToolReordersAndSavesTheOrder() throws Exception {
		selectTool(env.toolBar.MOVE);
		PlotRegion p = env.getPlotRegion();
		int y = p.getY() + p.getHeight() / 2;
		// The drop point between warps 2 and 3 gives the order {1, 2, 0, 3}.
		drag(warpX(0), y, (warpX(2) + warpX(3)) / 2, y);
		waitForTask();
		assertArrayEquals(new int[] {1, 2, 0, 3}, env.getTextilePlot().getOrderOfWarps());

		int tables = env.relations.length;
		// Cleared so the final assertion shows that the new table set it.
		env.docChange = false;
		// Leaving the tool opens a modal dialog that blocks invokeAndWait, so another thread has
		// to press OK. It gives up after 10 s.
		Thread answer = new Thread(() -> { // "Save order of warps ?": OK with the offered long name
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && press(w, "OK")) return;
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		answer.start();
		selectTool(env.toolBar.WEFT);
		answer.join();
		assertEquals(tables + 1, env.relations.length);
		// The new table is appended, so its index is the old count. Order {1,2,0,3} of "x y z g"
		// gives "y z x g".
		String columns = env.docEId.getElement(env.relations[tables]).getAttribute("Columns");
		assertEquals("y z x g", columns);
		assertFalse(env.relations[tables].equals(env.rel.getRelationId()));
		assertTrue(env.docChange); // the new table is offered for saving
	}

	/** No Wefts hides the wefts, No Plot empties the panel; an order chosen in one mode shows in the mode drawn before. */
	@Test
	public void plotLevelsAndTheOrderInEveryMode() throws Exception {
		int[] levels = {TextilePlotOptions.NOWEFTS, TextilePlotOptions.NOPLOT, TextilePlotOptions.FULLPLOT};
		// Ends on FULLPLOT so that later steps and tests have a full plot.
		for (int level : levels) {
			SwingUtilities.invokeAndWait(() -> env.topPanel.changePlotLevel(level, true));
			waitForTask();
			assertEquals(level != TextilePlotOptions.NOWEFTS, env.txpOptions.isWeftLayer());
			assertEquals(level != TextilePlotOptions.NOPLOT, env.txpPanel.getComponentCount() > 0);
		}
		SwingUtilities.invokeAndWait(() -> env.topPanel.changeOrderOfWarps(2)); // by dendrogram, in the textile plot
		assertFalse(java.util.Arrays.equals(new int[] {0, 1, 2, 3}, env.getTextilePlot().getOrderOfWarps()));
		SwingUtilities.invokeAndWait(() -> env.topPanel.changePlotMode(TextilePlotOptions.ASIS, true));
		SwingUtilities.invokeAndWait(() -> env.topPanel.changeOrderOfWarps(0)); // Ctrl-D as is
		SwingUtilities.invokeAndWait(() -> env.topPanel.changePlotMode(TextilePlotOptions.TEXTILEPLOT, true));
		assertArrayEquals(new int[] {0, 1, 2, 3}, env.getTextilePlot().getOrderOfWarps());
	}

	/** ID dialog: the labels of all records at y (NA in the 7th record), top to bottom, each with its own record. */
	@Test
	public void idDialogLabelsSkipTheNA() throws Exception {
		boolean[] all = new boolean[8];
		java.util.Arrays.fill(all, true);
		javax.swing.JTextPane jtp = new javax.swing.JTextPane();
		new IDdialog(env).setIDLabel(jtp, new java.awt.Point(warpX(1) + 2, env.getPlotRegion().getY() + 10), env.getLanguageNumber(), all);
		// The order is y descending: record 8 (y=7) first and record 2 (y=1) last.
		assertEquals("8\n5\n6\n3\n4\n1\n2", jtp.getText());
	}

	/**
	 * Depth-first search that clicks only the first matching button.
	 */
	private static boolean press(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
				((AbstractButton) x).doClick();
				return true;
			}
			if (x instanceof Container && press((Container) x, text)) return true;
		}
		return false;
	}
}
