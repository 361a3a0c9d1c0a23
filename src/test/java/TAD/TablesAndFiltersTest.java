package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Data tables dialog, table grid, instance and table attributes, edit data vectors, filters:
 * each job from its trigger on a small instance (tables T and T.s: 8 records, x y z numeric, g h Mark, some NA).
 */
public class TablesAndFiltersTest {
	static TRAD env;
	static final String DAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE DandD SYSTEM \"DandD.dtd\">"
			+ "<DandD Id=\"f\"><Title Language=\"English\" Title=\"title1\"/><BackGround><Introduction Introduction=\"intro1\"/></BackGround><Data>"
			+ "<Relation Columns=\"x y z g h\" Explanation=\"t.exp\" Id=\"t\" LongName=\"t.ln\" ShortName=\"T\" Stamp=\"1\" TargetObject=\"t.tobj\"/>"
			+ "<Relation Columns=\"x g\" Aux=\"y z h\" Explanation=\"t.exp\" Id=\"s\" LongName=\"s.ln\" ShortName=\"T.s\" Stamp=\"2\" TargetObject=\"t.tobj\"/></Data><DataBody>"
			+ "<DataVector DataType=\"Measurement\" Id=\"x\" LongName=\"x.ln\" ShortName=\"X\">1.5 2.0 NA 4.1 5.2 6.0 7.5 8.0</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"y\" LongName=\"y.ln\" ShortName=\"Y\">10 12 14 NA 18 20 22 24</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"z\" LongName=\"z.ln\" ShortName=\"Z\">3 1 4 1 5 9 2 6</DataVector>"
			+ "<DataVector Code=\"g.code\" DataType=\"Mark\" Id=\"g\" LongName=\"g.ln\" ShortName=\"G\">1 2 1 2 1 2 NA 1</DataVector>"
			+ "<DataVector Code=\"h.code\" DataType=\"Mark\" Id=\"h\" LongName=\"h.ln\" ShortName=\"H\">1 2 3 1 2 3 1 2</DataVector></DataBody><Appendix>"
			+ "<Text Id=\"title1\">Fixture</Text><Text Id=\"intro1\">Eight people.</Text><Code Id=\"g.code\">\"Female\" \"Male\"</Code><Code Id=\"h.code\">\"a\" \"b\" \"c\"</Code>"
			+ "<Name Id=\"x.ln\">Ex</Name><Name Id=\"y.ln\">Why</Name><Name Id=\"z.ln\">Zed</Name><Name Id=\"g.ln\">Gender</Name><Name Id=\"h.ln\">Group</Name>"
			+ "<Name Id=\"t.ln\">Fixture table</Name><Name Id=\"s.ln\">Small</Name><Name Id=\"t.tobj\">Person</Name><Text Id=\"t.exp\">Eight people.</Text></Appendix></DandD>";

	@BeforeClass
	public static void start() throws Exception {
		File dad = File.createTempFile("fixture", ".dad");
		Files.write(dad.toPath(), DAD.getBytes("UTF-8"));
		env = new TRAD();
		assertNull(env.init(null));
		SwingUtilities.invokeAndWait(env::makeFrame);
		env.inputFile(dad.getPath());
		await();
	}

	/** each test starts on table T */
	@Before
	public void current() throws Exception {
		env.updateRelationTaskStart("t", true);
		await();
		assertEquals("t", env.rel.getRelationId());
	}

	static void await() throws Exception {
		Thread.sleep(300);
		for (int i = 0; i < 200 && env.currentTask != null; i++) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void later(Runnable job) {
		SwingUtilities.invokeLater(job);
	}

	/** all showing components of a type in windows other than the frame, waiting for one to show */
	static <T extends Component> List<T> find(Class<T> type, String text) throws Exception {
		for (int k = 0; k < 100; k++) {
			List<T> found = new ArrayList<T>();
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != env.frame) collect(w, type, text, found);
			if (!found.isEmpty()) return found;
			Thread.sleep(100);
		}
		fail("no " + type.getSimpleName() + " " + text);
		return null;
	}

	static <T extends Component> void collect(Container c, Class<T> type, String text, List<T> found) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && x.isShowing() && (text == null || text.equals(textOf(x)))) found.add(type.cast(x));
			if (x instanceof Container) collect((Container) x, type, text, found);
		}
	}

	static String textOf(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		if (c instanceof JLabel) return ((JLabel) c).getText();
		if (c instanceof JTextComponent) return ((JTextComponent) c).getText();
		return null;
	}

	static void press(String text) throws Exception {
		AbstractButton b = find(AbstractButton.class, text).get(0);
		later(b::doClick);
		Thread.sleep(300);
	}

	static void type(String was, String now) throws Exception {
		List<JTextComponent> found = find(JTextComponent.class, was);
		JTextComponent t = found.get(found.size() - 1);
		SwingUtilities.invokeAndWait(() -> t.setText(now));
	}

	static void menu(JMenu menu, String item) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem m = menu.getItem(i);
			if (m != null && m.getText().equals(env.dict.get(item))) later(m::doClick);
		}
	}

	static void click(Component c, int x, int y) {
		later(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** the newest table is current, stamped, listed and plotted */
	static Element newCurrent(int tablesBefore) {
		assertEquals(tablesBefore + 1, env.relations.length);
		assertEquals(env.relations[env.relations.length - 1], env.rel.getRelationId());
		assertNotNull(env.getTextilePlot());
		Element e = env.getCurrentRelationElement();
		assertFalse(e.getAttribute("Stamp").equals(""));
		return e;
	}

	@Test
	public void dataTablesDialogSelectsAndRefusesOrphans() throws Exception {
		int n = env.relations.length;
		SwingUtilities.invokeAndWait(() -> env.dataTables.dataTableDialog.setVisible(true));
		JTree tree = find(JTree.class, null).get(0);
		int row = 0;
		while (!tree.getPathForRow(row).getLastPathComponent().toString().equals("Small")) row++;
		final int small = row;
		java.awt.Rectangle r = tree.getRowBounds(small);
		click(tree, r.x + 5, r.y + 5);
		await();
		assertEquals("s", env.rel.getRelationId());
		SwingUtilities.invokeAndWait(() -> env.dataTables.dataTableTree.setSelectionRow(0)); // T, parent of T.s
		AbstractButton remove = find(AbstractButton.class, "").stream().filter(b -> env.dict.get("remove data table").equals(b.getToolTipText())).findFirst().get();
		click(remove, 2, 2);
		find(JLabel.class, env.dict.get("No Orphan"));
		press("OK");
		await();
		assertEquals(n, env.doc.getElementsByTagName("Relation").getLength());
		SwingUtilities.invokeAndWait(() -> env.dataTables.dataTableDialog.setVisible(false));
	}

	@Test
	public void gridFiltersAndCopies() throws Exception {
		later(() -> env.topPanel.dataTableShowButton.doClick());
		JTable table = find(JTable.class, null).get(0);
		assertEquals(8, table.getRowCount());
		find(JLabel.class, "8 records");
		JTextComponent filter = find(JTextComponent.class, "").stream().filter(t -> env.dict.get("record filter").equals(t.getToolTipText())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> filter.setText("Male"));
		assertEquals(3, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			table.selectAll();
			table.getActionForKeyStroke(javax.swing.KeyStroke.getKeyStroke("ctrl C")).actionPerformed(new ActionEvent(table, 0, "Copy"));
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals(3, copied.split("\n").length);
		assertTrue(copied.contains("Male"));
		env.dataTableTask.myStop();
	}

	@Test
	public void instanceTitle() throws Exception {
		menu(env.topPanel.danddEdMenu, "DandD Instance");
		type("Fixture", "Fixture2");
		press("OK");
		assertEquals("Fixture2", env.topPanel.IntroductionButton.getText());
	}

	@Test
	public void dataTablesAttributesRefuseDuplicateShortName() throws Exception {
		menu(env.topPanel.danddEdMenu, "Data Tables");
		press(env.dict.getDisp("Unlock"));
		type("T.s", "T");
		press("OK");
		find(JLabel.class, env.dict.get("ShortNames are not unique"));
		type("T", "T.s2");
		press("OK");
		await();
		assertEquals("T.s2", env.docEId.getElement("s").getAttribute("ShortName"));
		assertEquals("T", env.docEId.getElement("t").getAttribute("ShortName"));
	}

	@Test
	public void editDataVectorsMakesNewTable() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.danddEdMenu, "Data Vectors");
		type("Zed", "Zed2");
		@SuppressWarnings("unchecked")
		JComboBox<Object> h = find(JComboBox.class, null).stream().filter(c -> "Mark".equals(c.getSelectedItem()) && c.getItemCount() == 2).findFirst().get();
		SwingUtilities.invokeAndWait(() -> h.setSelectedItem("Ordered Mark"));
		press("OK");
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		List<String> cols = Arrays.asList(Utility.getIDREFS(e.getAttribute("Columns")));
		assertEquals(5, cols.size());
		assertTrue(cols.contains("x") && !cols.contains("h"));
		assertEquals("Ordered Mark", env.rel.getDataTypesByName()[4]);
		assertEquals("Zed2", env.rel.getLongNames()[2]);
	}

	@Test
	public void variateSelection() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.filterMenu, "Variate Selection");
		press("y");
		press("OK");
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		assertEquals("x z g h", e.getAttribute("Columns"));
		assertEquals("y", e.getAttribute("Aux").trim());
	}

	@Test
	public void keepHighlightedRecordsAndRemoveWarps() throws Exception {
		int n = env.relations.length;
		boolean[] keep = {true, true, false, true, false, true, true, true};
		later(() -> new Filter(env, env.util).VisualRecordFilter(keep));
		press("OK"); // long name
		await();
		newCurrent(n);
		assertEquals(6, env.rel.getNumberOfRecords());
		later(() -> new Filter(env, env.util).visualVariateSelection(new int[] {0, 1}));
		press("OK");
		await();
		Element e = newCurrent(n + 1);
		assertEquals("z g h", e.getAttribute("Columns"));
		assertEquals(6, env.rel.getNumberOfRecords());
	}
}
