/*
 * Loads one instance with four tables into a single TRAD shared by every test, and drives each
 * data-table dialog and filter from its menu or button. The helpers look for components in windows
 * other than the main frame, polling until they show. Clicks go through invokeLater so that a
 * dialog they open does not hold the test thread, and await waits for the background task to
 * finish before anything is checked. Most jobs end by adding one table, which newCurrent checks.
 * Tables made by one test stay in the document, so each test counts env.relations at its start
 * instead of using fixed numbers.
 */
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
 * each job from its trigger on a small instance (tables T and T.s: 8 records, x y z numeric, g h Mark, some NA;
 * table U: a b c numeric named /Score/..., g h, logicals l1-l3 named /Likes/...; table V, a mapping table: the levels of h, each with its level of k).
 */
public class TablesAndFiltersTest {
	/**
	 * Shared by all tests: it is loaded once in start, reset to table T before each test, and
	 * never closed.
	 */
	static TRAD env;
	/**
	 * In document order the relations are t, s, v, u. T.s keeps x g as columns and y z h as Aux. V
	 * pairs the three levels of h with k through m, which shares h.code. U's long names /Score/...
	 * and /Likes/... give the compound labels used by Normalise and Logicals.
	 */
	static final String DAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE DandD SYSTEM \"DandD.dtd\">"
			+ "<DandD Id=\"f\"><Title Language=\"English\" Title=\"title1\"/><BackGround><Introduction Introduction=\"intro1\"/></BackGround><Data>"
			+ "<Relation Columns=\"x y z g h\" Explanation=\"t.exp\" Id=\"t\" LongName=\"t.ln\" ShortName=\"T\" Stamp=\"1\" TargetObject=\"t.tobj\"/>"
			+ "<Relation Columns=\"x g\" Aux=\"y z h\" Explanation=\"t.exp\" Id=\"s\" LongName=\"s.ln\" ShortName=\"T.s\" Stamp=\"2\" TargetObject=\"t.tobj\"/>"
			+ "<Relation Columns=\"m k\" Explanation=\"t.exp\" Id=\"v\" LongName=\"v.ln\" ShortName=\"V\" Stamp=\"4\" TargetObject=\"t.tobj\"/>"
			+ "<Relation Columns=\"a b c g h l1 l2 l3\" Explanation=\"t.exp\" Id=\"u\" LongName=\"u.ln\" ShortName=\"U\" Stamp=\"3\" TargetObject=\"t.tobj\"/></Data><DataBody>"
			+ "<DataVector DataType=\"Measurement\" Id=\"x\" LongName=\"x.ln\" ShortName=\"X\">1.5 2.0 NA 4.1 5.2 6.0 7.5 8.0</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"y\" LongName=\"y.ln\" ShortName=\"Y\">10 12 14 NA 18 20 22 24</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"z\" LongName=\"z.ln\" ShortName=\"Z\">3 1 4 1 5 9 2 6</DataVector>"
			+ "<DataVector Code=\"g.code\" DataType=\"Mark\" Id=\"g\" LongName=\"g.ln\" ShortName=\"G\">1 2 1 2 1 2 NA 1</DataVector>"
			+ "<DataVector Code=\"h.code\" DataType=\"Mark\" Id=\"h\" LongName=\"h.ln\" ShortName=\"H\">1 2 3 1 2 3 1 2</DataVector>"
			+ "<DataVector Code=\"h.code\" DataType=\"Mark\" Id=\"m\" LongName=\"m.ln\" ShortName=\"M\">1 2 3</DataVector>"
			+ "<DataVector Code=\"k.code\" DataType=\"Mark\" Id=\"k\" LongName=\"k.ln\" ShortName=\"K\">1 2 2</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"a\" LongName=\"a.ln\" ShortName=\"A\">50 60 NA 70 80 55 65 75</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"b\" LongName=\"b.ln\" ShortName=\"B\">40 NA 45 50 60 70 35 30</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"c\" LongName=\"c.ln\" ShortName=\"C\">30 35 40 45 50 55 60 NA</DataVector>"
			+ "<DataVector Code=\"l.code\" DataType=\"Logical\" Id=\"l1\" LongName=\"l1.ln\" ShortName=\"L1\">2 1 1 2 1 1 2 1</DataVector>"
			+ "<DataVector Code=\"l.code\" DataType=\"Logical\" Id=\"l2\" LongName=\"l2.ln\" ShortName=\"L2\">1 2 1 1 2 1 1 2</DataVector>"
			+ "<DataVector Code=\"l.code\" DataType=\"Logical\" Id=\"l3\" LongName=\"l3.ln\" ShortName=\"L3\">1 1 2 1 1 2 1 1</DataVector></DataBody><Appendix>"
			+ "<Text Id=\"title1\">Fixture</Text><Text Id=\"intro1\">Eight people.</Text><Code Id=\"g.code\">\"Female\" \"Male\"</Code><Code Id=\"h.code\">\"a\" \"b\" \"c\"</Code>"
			+ "<Name Id=\"x.ln\">Ex</Name><Name Id=\"y.ln\">Why</Name><Name Id=\"z.ln\">Zed</Name><Name Id=\"g.ln\">Gender</Name><Name Id=\"h.ln\">Group</Name>"
			+ "<Name Id=\"t.ln\">Fixture table</Name><Name Id=\"s.ln\">Small</Name><Name Id=\"t.tobj\">Person</Name><Text Id=\"t.exp\">Eight people.</Text>"
			+ "<Code Id=\"l.code\">\"FALSE\" \"TRUE\"</Code><Name Id=\"a.ln\">/Score/maths</Name><Name Id=\"b.ln\">/Score/art</Name><Name Id=\"c.ln\">/Score/music</Name>"
			+ "<Name Id=\"l1.ln\">/Likes/tea</Name><Name Id=\"l2.ln\">/Likes/coffee</Name><Name Id=\"l3.ln\">/Likes/milk</Name><Name Id=\"u.ln\">Scores</Name><Code Id=\"k.code\">\"common\" \"rare\"</Code><Name Id=\"k.ln\">Rarity</Name><Name Id=\"m.ln\">Level</Name><Name Id=\"v.ln\">Rarities</Name></Appendix></DandD>";

	@BeforeClass
	public static void start() throws Exception {
		File dad = File.createTempFile("fixture", ".dad");
		Files.write(dad.toPath(), DAD.getBytes("UTF-8"));
		env = new TRAD();
		// No configuration path is given; the test expects init to return null.
		assertNull(env.init(null));
		SwingUtilities.invokeAndWait(env::makeFrame);
		env.inputFile(dad.getPath());
		await();
	}

	/** each test starts on table T */
	@Before
	public void current() throws Exception {
		// Makes T current again, since an earlier test may have left a new table current.
		env.updateRelationTaskStart("t", true);
		await();
		assertEquals("t", env.rel.getRelationId());
	}

	/**
	 * Sleeps 300 ms first so that a task just started shows up in currentTask, then polls up to 10
	 * s (200 × 50 ms) for it to clear. The empty invokeAndWait lets events the task queued on the
	 * event thread run before the checks.
	 */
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
		// Each round collects afresh. fail throws, so the final return is never reached.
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

	/**
	 * Searches depth first, parents before children. A null text matches every showing component
	 * of the type. Otherwise textOf must equal the text, and textOf returns null for anything but
	 * buttons, labels and text components, so those never match a text.
	 */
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
		// Gives the click time to open its dialog or start its task before the next step looks for
		// it.
		Thread.sleep(300);
	}

	static void type(String was, String now) throws Exception {
		List<JTextComponent> found = find(JTextComponent.class, was);
		// When several fields hold the same text, the last match in depth-first order is taken.
		JTextComponent t = found.get(found.size() - 1);
		SwingUtilities.invokeAndWait(() -> t.setText(now));
	}

	static void menu(JMenu menu, String item) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem m = menu.getItem(i);
			// Each item is compared against the dictionary text for the key, and every item that
			// matches is clicked. getItem gives null for entries that are not menu items, such as
			// separators, and these are skipped.
			if (m != null && m.getText().equals(env.dict.get(item))) later(m::doClick);
		}
	}

	/**
	 * Press, release and click are dispatched straight to c on the event thread, at (x, y) in c's
	 * coordinates, with button 1 and a click count of 1.
	 */
	static void click(Component c, int x, int y) {
		later(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** the newest table is current, stamped, listed and plotted */
	static Element newCurrent(int tablesBefore) {
		// Checks that exactly one table was added, that it is the last in relations and current,
		// that a plot exists, and that its Relation element carries a Stamp.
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
		pressMenu(env.topPanel.relationMenu); // shows the dialog
		JTree tree = find(JTree.class, null).get(0);
		// Tree rows show long names; Small is the long name of T.s.
		int row = 0;
		while (!tree.getPathForRow(row).getLastPathComponent().toString().equals("Small")) row++;
		final int small = row;
		java.awt.Rectangle r = tree.getRowBounds(small);
		click(tree, r.x + 5, r.y + 5);
		await();
		assertEquals("s", env.rel.getRelationId());
		// Row 0 is T, the parent of T.s in the tree, so removing it is refused with the No Orphan
		// message.
		SwingUtilities.invokeAndWait(() -> env.dataTables.dataTableTree.setSelectionRow(0)); // T, parent of T.s
		// The remove button has no text, so it is picked out by its tooltip.
		AbstractButton remove = find(AbstractButton.class, "").stream().filter(b -> env.dict.get("remove data table").equals(b.getToolTipText())).findFirst().get();
		click(remove, 2, 2);
		find(JLabel.class, env.dict.get("No Orphan"));
		press("OK");
		await();
		// The refusal leaves the number of Relation elements unchanged.
		assertEquals(n, env.doc.getElementsByTagName("Relation").getLength());
		// pressMenu toggles the dialog: this second press hides what the first one showed.
		pressMenu(env.topPanel.relationMenu); // the next click hides it
		assertFalse(env.dataTables.dataTableDialog.isVisible());
	}

	/** a top panel menu pressed as a click selects it; deselected after the event */
	static void pressMenu(JMenu menu) throws Exception {
		// Selecting the path from the menu bar to the menu mimics a click on a top-level menu; the
		// following empty invokeAndWait lets the resulting events run.
		SwingUtilities.invokeAndWait(() -> javax.swing.MenuSelectionManager.defaultManager()
				.setSelectedPath(new javax.swing.MenuElement[] {(javax.swing.MenuElement) menu.getParent(), menu}));
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void gridFiltersAndCopies() throws Exception {
		later(() -> env.topPanel.dataTableShowButton.doClick());
		JTable table = find(JTable.class, null).get(0);
		assertEquals(8, table.getRowCount());
		find(JLabel.class, "8 records");
		// Text components with empty text include the filter field, which is picked out by its
		// tooltip.
		JTextComponent filter = find(JTextComponent.class, "").stream().filter(t -> env.dict.get("record filter").equals(t.getToolTipText())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> filter.setText("Male"));
		// g is Male (code 2) in records 2, 4 and 6, so three rows remain.
		assertEquals(3, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			table.selectAll();
			// The table's own ctrl C action puts the selection on the system clipboard, giving one
			// line for each of the three rows.
			table.getActionForKeyStroke(javax.swing.KeyStroke.getKeyStroke("ctrl C")).actionPerformed(new ActionEvent(table, 0, "Copy"));
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals(3, copied.split("\n").length);
		assertTrue(copied.contains("Male"));
		// Stops the task that the show button started, because env carries on into the next test.
		env.dataTableTask.myStop();
	}

	@Test
	public void instanceTitle() throws Exception {
		menu(env.topPanel.danddEdMenu, "DandD Instance");
		// Fixture is the text of title1, the instance title.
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
		// The duplicate short name T is refused with a message. The field then still reads T, so
		// it is renamed to T.s2 next.
		find(JLabel.class, env.dict.get("ShortNames are not unique"));
		type("T", "T.s2");
		press("OK");
		await();
		// Only s changes; t keeps T.
		assertEquals("T.s2", env.docEId.getElement("s").getAttribute("ShortName"));
		assertEquals("T", env.docEId.getElement("t").getAttribute("ShortName"));
	}

	@Test
	public void editDataVectorsMakesNewTable() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.danddEdMenu, "Data Vectors");
		type("Zed", "Zed2");
		// Takes the first combo that shows Mark and has two choices. The assertions on column 4
		// expect it to be h's.
		@SuppressWarnings("unchecked")
		JComboBox<Object> h = find(JComboBox.class, null).stream().filter(c -> "Mark".equals(c.getSelectedItem()) && c.getItemCount() == 2).findFirst().get();
		SwingUtilities.invokeAndWait(() -> h.setSelectedItem("Ordered Mark"));
		// The first OK closes Data Vectors; the second answers the long-name prompt for the new
		// table.
		press("OK");
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		// h is replaced by a new vector, so its Id leaves Columns, while the unchanged x stays and
		// the count remains 5.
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
		// Pressing y takes it out of the columns; the new table keeps it in Aux.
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
		// Records 3 and 5 are dropped, so 8 − 2 = 6 remain.
		boolean[] keep = {true, true, false, true, false, true, true, true};
		later(() -> new Filter(env, env.util).VisualRecordFilter(keep));
		press("OK"); // long name
		await();
		newCurrent(n);
		assertEquals(6, env.rel.getNumberOfRecords());
		// Indexes 0 and 1 are x and y, which leaves z g h; the record count stays 6.
		later(() -> new Filter(env, env.util).visualVariateSelection(new int[] {0, 1}));
		press("OK");
		await();
		// This test has added two tables, hence n + 1.
		Element e = newCurrent(n + 1);
		assertEquals("z g h", e.getAttribute("Columns"));
		assertEquals(6, env.rel.getNumberOfRecords());
	}

	static void current(String id) throws Exception {
		env.updateRelationTaskStart(id, true);
		await();
	}

	static void tick(String box, boolean on) throws Exception {
		AbstractButton b = find(AbstractButton.class, box).get(0);
		// setSelected changes the box without firing an ActionEvent.
		SwingUtilities.invokeAndWait(() -> b.setSelected(on));
	}

	@Test
	public void normaliseCompoundLabels() throws Exception {
		current("u");
		int n = env.relations.length;
		menu(env.topPanel.danddEdMenu, "Normalise");
		press("OK"); // a b c are ticked (compound labels); disabled logicals must not be
		press("OK"); // names of the variates and the value
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		// The three Score columns a, b and c over 8 records give 8 × 3 = 24 records.
		assertEquals(24, env.rel.getNumberOfRecords());
		assertEquals(8, Utility.getIDREFS(e.getAttribute("Columns")).length); // g h l1 l2 l3 iterated, Score, Subject, value
		// Column 6 holds the labels taken from the part after /Score/; maths comes from a.
		assertEquals("maths", env.rel.getMainVector(6).getCode(0)[0]);
	}

	@Test
	public void logicalsMakeOneMark() throws Exception {
		current("u");
		int n = env.relations.length;
		menu(env.topPanel.danddEdMenu, "Logicals");
		press("OK"); // l1 l2 l3 (only the logical columns)
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		String[] cols = Utility.getIDREFS(e.getAttribute("Columns"));
		// The three logicals become one Mark column after a b c g h. It is named Likes from
		// /Likes/, and its levels tea, coffee and milk come from the rest of each long name.
		assertEquals("a b c g h", String.join(" ", Arrays.copyOf(cols, 5)));
		assertEquals(6, cols.length);
		assertEquals("Likes", env.rel.getLongNames()[5]);
		assertEquals(Arrays.asList("tea", "coffee", "milk"), Arrays.asList(env.rel.getMainVector(5).getCode(0)));
	}

	@Test
	public void recordsByLevels() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.filterMenu, "Records by Levels");
		// Gender is g's long name; unticking Male keeps Female and NA.
		press("Gender");
		tick("Male", false);
		press("OK");
		press("OK"); // long name
		await();
		newCurrent(n);
		// Records 1, 3, 5 and 8 are Female and record 7 is NA.
		assertEquals(5, env.rel.getNumberOfRecords()); // 4 Female, NA kept
	}

	@Test
	public void recordsByMissings() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.filterMenu, "Records by Missings");
		// x is NA in record 3 and y is NA in record 4, so those two records go and 6 remain.
		tick("x", true);
		tick("y", true);
		press("OK");
		press("OK"); // long name
		await();
		newCurrent(n);
		assertEquals(6, env.rel.getNumberOfRecords());
	}

	@Test
	public void projectionIntoTwoTables() throws Exception {
		int n = env.relations.length;
		menu(env.topPanel.filterMenu, "Projection");
		List<JTextComponent> names = find(JTextComponent.class, "");
		// The five name fields, one for each of x y z g h, put x and y into table A and z g h into
		// table B.
		SwingUtilities.invokeAndWait(() -> { for (int i = 0; i < 5; i++) names.get(i).setText(i < 2 ? "A" : "B"); });
		press("OK");
		await();
		// Two tables are added, so newCurrent does not apply here; relations[n] is the first of
		// the two new tables.
		assertEquals(n + 2, env.relations.length);
		assertSame(env.Data, env.getCurrentRelationElement().getParentNode());
		assertEquals(5, Utility.getIDREFS(env.getCurrentRelationElement().getAttribute("Columns")).length
				+ Utility.getIDREFS(env.docEId.getElement(env.relations[n]).getAttribute("Columns")).length);
	}

	@Test
	public void tableExplanationAndTarget() throws Exception {
		// A right-button click on the frame serves as the event each dialog is opened from.
		MouseEvent right = new MouseEvent(env.frame, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_DOWN_MASK, 10, 10, 10, 10, 1, true, MouseEvent.BUTTON3);
		// t.exp is the explanation of every table in the instance; the edited text is read back
		// through T's.
		later(() -> new DandDEditor(env).showAndEditExp(right));
		type("Eight people.", "Eight adults.");
		press("OK");
		later(() -> env.getVisualOperation().changeTargetObject(right));
		type("Person", "Adult");
		press(env.dict.get("OK"));
		DandDEditor d = new DandDEditor(env);
		// Both values are read back through a fresh DandDEditor: T's first explanation, and the
		// element that T's TargetObject points to.
		assertEquals("Eight adults.", d.getExplanation(d.getExplanationId("t", 0)));
		assertEquals("Adult", env.util.getValue(env.docEId.getElement(Utility.getIDREFS(env.getCurrentRelationElement().getAttribute("TargetObject"))[0])));

		// the HTML Editor button of the same dialog: the outside editor (here a command writing the file) gives the explanation
		env.htmlEditorCmd = new ArrayList<String>(Arrays.asList("sh", "-c", "echo Edited outside > \"$0\""));
		// In sh -c, the first word after the script is $0, so the command set above writes into
		// whatever path follows its three entries; a sh must be on the path.
		later(() -> new DandDEditor(env).showAndEditExp(right));
		AbstractButton html = find(AbstractButton.class, "").stream().filter(b -> env.dict.get("HTML Editor").equals(b.getToolTipText())).findFirst().get();
		later(html::doClick);
		// Polls up to 10 s for the text written outside to show up as the explanation.
		for (int i = 0; i < 100 && !d.getExplanation(d.getExplanationId("t", 0)).startsWith("Edited outside"); i++) Thread.sleep(100);
		assertEquals("Edited outside", d.getExplanation(d.getExplanationId("t", 0)).trim());
	}

	@Test
	public void changeWarpDataType() throws Exception {
		int n = env.relations.length;
		// Main vector 2 is z, with values 3 1 4 1 5 9 2 6.
		later(() -> env.editDataVectors.changeDataTypeDialog(env.rel.getMainVector(2), env.frame, 0, 0));
		@SuppressWarnings("unchecked")
		JComboBox<Object> types = find(JComboBox.class, null).get(0);
		later(() -> types.setSelectedItem("Ordered Mark"));
		press("OK"); // long name
		await();
		Element e = newCurrent(n);
		// The new vector's Id begins with z_ in place of z.
		assertTrue(e.getAttribute("Columns").startsWith("x y z_"));
		assertEquals("Ordered Mark", env.rel.getDataTypesByName()[2]);
		assertEquals(7, env.rel.getMainVector(2).getCode(0).length); // 1 2 3 4 5 6 9
	}
	/** levels mapped through a mapping table (V: Level a b c -> Rarity common rare rare); the mapping dialogs take real clicks */
	@Test
	public void levelsMappedThroughAMappingTable() throws Exception {
		int n = env.relations.length;
		EditDataVectors ed = levelsOfGroup();
		// In V, h's levels a b c are m's codes 1 2 3, and k there is 1 2 2, so Level to Rarity
		// maps a b c to common, rare, rare.
		press("Mapping");
		click(find(AbstractButton.class, "Rarities(V)").get(0));
		click(find(AbstractButton.class, "Level").get(0)); // from
		click(find(AbstractButton.class, "Rarity").get(0)); // to
		press("Map");
		assertEquals(Arrays.asList("common", "rare", "rare"), Arrays.asList(ed.tbl.getValueAt(0, 1), ed.tbl.getValueAt(1, 1), ed.tbl.getValueAt(2, 1)));
		levelsIntoNewTable(n);
		// The new h column has the two distinct mapped levels.
		assertEquals(Arrays.asList("common", "rare"), Arrays.asList(env.rel.getMainVector(4).getCode(0)));
	}

	/** Edit > Data Vectors on table T, then the level editor of Group (h) */
	static EditDataVectors levelsOfGroup() throws Exception {
		// Waiting for the Group field shows that the Data Vectors dialog is up. codeButton[4]
		// belongs to h, the fifth column of T.
		menu(env.topPanel.danddEdMenu, "Data Vectors");
		find(JTextComponent.class, "Group");
		EditDataVectors ed = env.editDataVectors;
		later(ed.codeButton[4]::doClick);
		find(JLabel.class, "Group");
		return ed;
	}

	/** OK in the level editor, in Data Vectors and for the long name: the new table is current */
	static void levelsIntoNewTable(int tablesBefore) throws Exception {
		// Several OK buttons can show at once, so the one whose window is env.dg1 is taken.
		AbstractButton ok = find(AbstractButton.class, "OK").stream().filter(b -> SwingUtilities.getWindowAncestor(b) == env.dg1).findFirst().get();
		later(ok::doClick);
		Thread.sleep(300);
		press("OK");
		press("OK"); // long name
		await();
		newCurrent(tablesBefore);
	}

	/** a real mouse click, which a window blocked by a modal dialog does not get */
	static void click(Component c) throws Exception {
		// Uses screen coordinates, 6 px in from the left edge at mid-height, so a real display is
		// needed.
		java.awt.Point p = c.getLocationOnScreen();
		java.awt.Robot robot = new java.awt.Robot();
		robot.mouseMove(p.x + 6, p.y + c.getHeight() / 2);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		// waitForIdle waits until the robot's events have been processed; the sleep then lets the
		// dialog respond.
		robot.waitForIdle();
		Thread.sleep(300);
	}

	/** levels of an ordered mark reordered by a drop while sorted descending: labels move with their records */
	@Test
	public void levelsReorderByDrop() throws Exception {
		Element code = env.docEId.getElement("h.code");
		// Order=ascending makes h.code ordered for this test only. finally removes it because env
		// is shared.
		code.setAttribute("Order", "ascending");
		try {
			int n = env.relations.length;
			EditDataVectors ed = levelsOfGroup();
			JTable t = ed.tbl; // view c b a after the next line; drag c to the end: b a c
			// draggedIndex is a private field of the table's class, so it is set through
			// reflection to view row 0.
			java.lang.reflect.Field dragged = t.getClass().getDeclaredField("draggedIndex");
			dragged.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> { try {
				// Sorting descending shows c b a, so view row 0 is c.
				t.getRowSorter().toggleSortOrder(0);
				dragged.setInt(t, 0);
				java.awt.dnd.DropTarget dt = t.getDropTarget();
				// y = 3 row heights + 1 lies just past the third row, at the end of the list.
				java.awt.Point end = new java.awt.Point(30, 3 * t.getRowHeight() + 1);
				// In DnDConstants, 2 is ACTION_MOVE and 3 is ACTION_COPY_OR_MOVE. The table itself
				// is the Transferable, and acceptDrag and dropComplete do nothing here.
				java.awt.dnd.DropTargetDragEvent over = new java.awt.dnd.DropTargetDragEvent(dt.getDropTargetContext(), end, 2, 3) {
					public DataFlavor[] getCurrentDataFlavors() { return ((java.awt.datatransfer.Transferable) t).getTransferDataFlavors(); }
					public void acceptDrag(int a) {} };
				dt.dragEnter(over);
				dt.dragOver(over);
				dt.drop(new java.awt.dnd.DropTargetDropEvent(dt.getDropTargetContext(), end, 2, 3) {
					public java.awt.datatransfer.Transferable getTransferable() { return (java.awt.datatransfer.Transferable) t; }
					public void dropComplete(boolean ok) {} });
			} catch (Exception e) { throw new RuntimeException(e); } });
			levelsIntoNewTable(n);
			DataVector h = env.rel.getMainVector(4);
			// After the drop the view reads b a c. Stored descending, that is c a b, so c=1, a=2,
			// b=3, and records a b c a b c a b become 2 3 1 2 3 1 2 3.
			assertEquals(Arrays.asList("c", "a", "b"), Arrays.asList(h.getCode(0))); // stored descending
			assertEquals("2 3 1 2 3 1 2 3", String.join(" ", env.util.getDataBody(env.docEId.getElement(h.getId())))); // was a b c a b c a b
		} finally {
			code.removeAttribute("Order");
		}
	}
}
