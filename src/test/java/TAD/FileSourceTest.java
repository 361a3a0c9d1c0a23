/*
 * Drives FileSource and TRAD.inputFile as a user would, reading CSV text, .xlsx and .xls
 * workbooks, a saved .dad instance, a URL and a library entry. It then checks the Relation and
 * DataVector elements built in env.doc. One TRAD with its frame is made once and shared by every
 * test, so each test clears docChange before reading. Reading runs on the event thread while the
 * test thread polls Window.getWindows for each dialog and clicks its buttons. waitUntil bounds
 * every wait, and waitForTable waits for the table work to end.
 */
package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reading text, Excel and .dad files into a DandD instance, the dialogs answered as a user would. */
public class FileSourceTest {
	/**
	 * Shared by all tests: each read replaces its document and relation, and later assertions
	 * inspect them through relations() and dv().
	 */
	static TRAD env;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("read").toFile();
		// Set before the TRAD is made and initialized, so anything they take from user.home points
		// into the temporary directory.
		System.setProperty("user.home", dir.getPath());
		env = new TRAD();
		// init must return null here; any other result fails the whole class before a test runs.
		assertNull(env.init(null));
		SwingUtilities.invokeAndWait(() -> env.makeFrame());
		env.txpOptions.plotLevel = TextilePlotOptions.NOPLOT; // build the table, draw nothing
	}

	static void waitUntil(BooleanSupplier condition) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more, so a timeout
		// fails the test instead of hanging it.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the reading on the event thread, as the Read button does (dialogs made off it can deadlock); counted down at its end. */
	static java.util.concurrent.CountDownLatch read(String path) {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				env.docChange = false; // no question about saving the instance read before
				new FileSource(env).read(path);
			} finally {
				// Counted down in finally, so the latch is released even when read throws and the
				// caller's await does not sit out its full timeout.
				done.countDown();
			}
		});
		return done;
	}

	static Window waitForWindow(Predicate<Window> p) throws Exception {
		// A one-element array lets the lambda record the window; when several windows match, the
		// last one listed is returned.
		Window[] found = new Window[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Searches the container depth first and returns the first button whose text is exactly this
	 * one. It returns null when none is found, which makes the caller's doClick throw.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The layout dialog: record blocks typed (if given), names not confirmed, OK. */
	static void answerLayout(String blocks) throws Exception {
		// Waits until iSpec exists and its sFrame is showing, which marks the layout dialog as
		// open.
		Window w = waitForWindow(x -> env.iSpec != null && x == env.iSpec.sFrame);
		// The clicks run on the event thread, as Swing components require, and the test thread
		// resumes only after they are handled.
		SwingUtilities.invokeAndWait(() -> {
			// text[3] is the field these tests fill with record blocks, given as 1-based line
			// ranges such as 2-4,7-9.
			if (blocks != null) env.iSpec.text[3].setText(blocks);
			env.iSpec.confirmBox.doClick();
			button(w, "OK").doClick();
		});
	}

	static Element[] relations() {
		NodeList nl = env.doc.getElementsByTagName("Relation");
		Element[] r = new Element[nl.getLength()];
		for (int i = 0; i < r.length; i++) r[i] = (Element) nl.item(i);
		return r;
	}

	static Element dv(String id) {
		return env.docEId.getElement(id);
	}

	static void waitForTable() throws Exception {
		// currentTask null with rel set means the table work is over. The last Relation in the
		// document must then be the relation shown.
		waitUntil(() -> env.currentTask == null && env.rel != null);
		Element[] r = relations();
		assertEquals(r[r.length - 1].getAttribute("Id"), env.rel.getRelationId());
	}

	@Test
	public void textFileWithTwoRecordBlocksGivesTwoTables() throws Exception {
		File f = new File(dir, "two.csv");
		Files.write(f.toPath(), "n,x,g\noak,1.5,a\nelm,NA,b\nash,2.5,a\n\nn,x,g\nfir,1.1,b\nyew,,b\nbox,2.1,a\n".getBytes(StandardCharsets.UTF_8));
		java.util.concurrent.CountDownLatch reader = read(f.getPath());
		Window enc = waitForWindow(w -> w instanceof JDialog && "encoding".equals(((JDialog) w).getTitle()));
		SwingUtilities.invokeAndWait(() -> button(enc, "OK").doClick());
		answerLayout("2-4,7-9");
		assertTrue(reader.await(30, java.util.concurrent.TimeUnit.SECONDS));

		Element[] r = relations();
		assertEquals(2, r.length);
		// The empty value of yew becomes NA. Mark codes follow order of appearance within each
		// table: a,b,a gives 1 2 1, but b,b,a in the second table gives 1 1 2.
		String[][] bodies = {{"1.5 NA 2.5", "1 2 1"}, {"1.1 NA 2.1", "1 1 2"}};
		for (int k = 0; k < 2; k++) {
			// Short names are the file name with _1 and _2 appended.
			assertEquals("two_" + (k + 1), r[k].getAttribute("ShortName"));
			String[] cols = Utility.getIDREFS(r[k].getAttribute("Columns"));
			assertEquals(2, cols.length); // the names are the ID
			assertEquals("Measurement", dv(cols[0]).getAttribute("DataType"));
			assertEquals("Mark", dv(cols[1]).getAttribute("DataType"));
			for (int j = 0; j < 2; j++) assertEquals(bodies[k][j], dv(cols[j]).getTextContent().trim());
		}
		waitForTable();
	}

	@Test
	public void excelSheetGivesATableWithTheLabelsOfItsFirstRow() throws Exception {
		File f = new File(dir, "plants.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("plants");
			// Row 0 holds the labels, column C holds formulas and column D holds booleans.
			Object[][] cells = {{"name", "height", "twice", "tall"}, {"oak", 1.5, "B2*2", true}, {"elm", 2.5, "B3*2", false}, {"ash", 3.5, "B4*2", true}};
			for (int i = 0; i < cells.length; i++) {
				Row row = s.createRow(i);
				for (int j = 0; j < 4; j++) {
					// Only data rows of column C get a formula; the label in row 0 stays a string.
					if (i > 0 && j == 2) row.createCell(j).setCellFormula((String) cells[i][j]);
					else if (cells[i][j] instanceof String) row.createCell(j).setCellValue((String) cells[i][j]);
					else if (cells[i][j] instanceof Boolean) row.createCell(j).setCellValue((Boolean) cells[i][j]);
					else row.createCell(j).setCellValue((Double) cells[i][j]);
				}
			}
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll(); // a formula cell holds its value, as Excel saves it
			wb.write(out);
		}
		java.util.concurrent.CountDownLatch reader = read(f.getPath());
		answerLayout(null); // the first row is taken for the column labels
		assertTrue(reader.await(30, java.util.concurrent.TimeUnit.SECONDS));

		Element[] r = relations();
		assertEquals(1, r.length);
		String[] cols = Utility.getIDREFS(r[0].getAttribute("Columns"));
		// The name column is not among the three Columns; it is read back through IDvec below.
		assertEquals(3, cols.length);
		assertEquals("1.5 2.5 3.5", dv(cols[0]).getTextContent().trim());
		assertEquals("3.0 5.0 7.0", dv(cols[1]).getTextContent().trim()); // formula cells give their values
		assertEquals("Logical", dv(cols[2]).getAttribute("DataType")); // TRUE/FALSE cells
		// TRUE, FALSE, TRUE read as 2 1 2, since the Code lists FALSE before TRUE.
		assertEquals("2 1 2", dv(cols[2]).getTextContent().trim());
		assertEquals("\"FALSE\" \"TRUE\"", env.docEId.getNodeValue(dv(cols[2]).getAttribute("Code")));
		// The label of the first row ends up as the column's LongName text.
		assertEquals("height", env.docEId.getNodeValue(dv(cols[0]).getAttribute("LongName")));
		String id = r[0].getAttribute("IDvec"); // one name per record
		assertEquals("\"oak\" \"elm\" \"ash\"", env.docEId.getNodeValue(dv(id).getAttribute("Code")));
		waitForTable();
	}

	@Test
	public void savedInstanceIsOpenedAgain() throws Exception {
		String xml = "<DandD Id=\"1\"><Title Title=\"title1\" Language=\"English\"/><BackGround><Introduction Introduction=\"intro1\"/></BackGround>"
				+ "<Data><Relation Id=\"rel_1\" ShortName=\"trees\" LongName=\"rel_1.ln1\" TargetObject=\"rel_1.tobj1\" Columns=\"dv_1 dv_2\"/></Data>"
				+ "<DataBody><DataVector Id=\"dv_1\" DataType=\"Measurement\" ShortName=\"v1\" LongName=\"dv_1.ln1\"> 1.5 2.5 NA</DataVector>"
				+ "<DataVector Id=\"dv_2\" DataType=\"Mark\" ShortName=\"v2\" LongName=\"dv_2.ln1\" Code=\"dv_2.code1\"> 1 2 1</DataVector></DataBody>"
				+ "<Appendix><Text Id=\"title1\">Trees</Text><Text Id=\"intro1\"></Text><Name Id=\"rel_1.ln1\">trees</Name><Name Id=\"rel_1.tobj1\">Tree</Name>"
				+ "<Name Id=\"dv_1.ln1\">height</Name><Name Id=\"dv_2.ln1\">kind</Name><Code Id=\"dv_2.code1\">\"oak\" \"elm\"</Code></Appendix></DandD>";
		Document saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		File f = new File(dir, "trees.dad");
		// writeDocument returns an empty string when the file is written.
		assertEquals("", env.util.writeDocument(saved, f.getPath())); // UTF-16, DOCTYPE SYSTEM "DandD.dtd"

		env.docChange = false;
		// Called on the test thread directly, without FileSource, so no encoding or layout dialog
		// is answered.
		env.inputFile(f.getPath());
		assertEquals("Trees", env.docEId.getNodeValue("title1"));
		Element[] r = relations();
		assertEquals(1, r.length);
		assertEquals("dv_1 dv_2", r[0].getAttribute("Columns"));
		assertEquals("Measurement", dv("dv_1").getAttribute("DataType"));
		waitForTable();
		// Both Columns become main vectors of the relation shown.
		assertEquals(2, env.rel.getMainVectors().length);
	}

	/** A URL typed into the top panel's combo is read over http, and kept for the history. */
	@Test
	public void urlTypedIntoTheComboIsRead() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address, and the handler serves
		// the same CSV for each request.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = "x,g\n1,a\n3,b\n2,a\n".getBytes(StandardCharsets.UTF_8);
		server.createContext("/t.csv", e -> {
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.csv";
			env.docChange = false;
			// The previous test's table already satisfies waitForTable, so the test first waits
			// for env.doc to be replaced.
			Document before = env.doc;
			SwingUtilities.invokeLater(() -> {
				// Setting the editor item and posting an action event to the editor field does
				// what pressing Enter does.
				env.topPanel.internet.getEditor().setItem(url);
				((javax.swing.JTextField) env.topPanel.internet.getEditor().getEditorComponent()).postActionEvent(); // Enter
			});
			Window enc = waitForWindow(w -> w instanceof JDialog && "encoding".equals(((JDialog) w).getTitle()));
			SwingUtilities.invokeAndWait(() -> button(enc, "OK").doClick());
			answerLayout(null);
			waitUntil(() -> env.doc != before);
			waitForTable();
			String[] cols = Utility.getIDREFS(relations()[0].getAttribute("Columns"));
			assertEquals("1 3 2", dv(cols[0]).getTextContent().trim());
			// The URL read is kept first in the combo's list.
			assertEquals(url, env.topPanel.getComboBoxContents().get(0));
		} finally {
			// Stopped in finally, so a failed assertion still frees the port.
			server.stop(0);
		}
	}

	/** Picking an instance in the DandD library opens it. */
	@Test
	public void libraryNodeOpensItsInstance() throws Exception {
		env.docChange = false;
		// Run with invokeLater so the library window is built on the event thread while the test
		// thread goes on to look for it.
		SwingUtilities.invokeLater(() -> new MelriVex.DandDlibrary(env).setDandDlibrary(env.libraryURL + File.separator,
				"DandDlibrary.xml", "library", env.topPanel.libraryMenuBar));
		// Any showing window that contains a JTree is taken for the library window.
		javax.swing.JTree tree = TRADTest.find(waitForWindow(w -> TRADTest.find(w, javax.swing.JTree.class) != null), javax.swing.JTree.class);
		// Row 1 is the row just below the root; selecting it loads the sample instance, with its 6
		// records.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(1));
		waitUntil(() -> env.currentTask == null && env.rel != null && env.rel.getRelationId().equals("sample"));
		assertEquals(6, env.rel.getNumberOfRecords());
	}

	/** Two sheets of an old-format workbook, chosen with Union: one table, a column naming the sheet of each record. */
	@Test
	public void twoSheetsWithUnionGiveOneTable() throws Exception {
		File f = new File(dir, "sheets.xls");
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			// Sheet north holds three records and sheet south two, each below its own header row.
			Object[][][] cells = {{{"name", "height"}, {"oak", 1.5}, {"elm", 2.5}, {"ash", 3.5}}, {{"name", "height"}, {"fir", 4.5}, {"yew", 5.5}}};
			for (int k = 0; k < 2; k++) {
				Sheet s = wb.createSheet(k == 0 ? "north" : "south");
				for (int i = 0; i < cells[k].length; i++) {
					Row row = s.createRow(i);
					for (int j = 0; j < 2; j++) {
						if (cells[k][i][j] instanceof String) row.createCell(j).setCellValue((String) cells[k][i][j]);
						else row.createCell(j).setCellValue((Double) cells[k][i][j]);
					}
				}
			}
			wb.write(out);
		}
		java.util.concurrent.CountDownLatch reader = read(f.getPath());
		Window sheets = waitForWindow(w -> w instanceof JDialog && "Sheets".equals(((JDialog) w).getTitle()));
		SwingUtilities.invokeAndWait(() -> {
			// Both sheets are ticked, Union is chosen, then OK, so their records go into one
			// table.
			for (String b : new String[] {"sheet 1", "sheet 2", "Union", "OK"}) button(sheets, b).doClick();
		});
		answerLayout(null); // record blocks 2-4,6-7 combined
		assertTrue(reader.await(30, java.util.concurrent.TimeUnit.SECONDS));

		Element[] r = relations();
		assertEquals(1, r.length);
		String[] cols = Utility.getIDREFS(r[0].getAttribute("Columns"));
		assertEquals(2, cols.length);
		assertEquals("\"north\" \"south\"", env.docEId.getNodeValue(dv(cols[0]).getAttribute("Code")));
		// The sheet column codes north as 1 and south as 2, giving three records of one and two of
		// the other.
		assertEquals("1 1 1 2 2", dv(cols[0]).getTextContent().trim());
		assertEquals("1.5 2.5 3.5 4.5 5.5", dv(cols[1]).getTextContent().trim());
		assertEquals("\"oak\" \"elm\" \"ash\" \"fir\" \"yew\"", env.docEId.getNodeValue(dv(r[0].getAttribute("IDvec")).getAttribute("Code"))); // 5 records, not 8
		waitForTable();
		assertEquals(5, env.rel.getNumberOfRecords());
	}

	/** An empty file: OK in the layout dialog shows DocumentData's own message. */
	@Test
	public void emptyFileIsReported() throws Exception {
		File f = new File(dir, "empty.csv");
		// A file of zero bytes.
		Files.write(f.toPath(), new byte[0]);
		java.util.concurrent.CountDownLatch reader = read(f.getPath());
		Window enc = waitForWindow(w -> w instanceof JDialog && "encoding".equals(((JDialog) w).getTitle()));
		SwingUtilities.invokeAndWait(() -> button(enc, "OK").doClick());
		Window layout = waitForWindow(w -> env.iSpec != null && w == env.iSpec.sFrame);
		// invokeLater, not invokeAndWait: the OK click opens a modal message on the event thread.
		// Waiting for that click would block the test thread, which has to answer the message.
		SwingUtilities.invokeLater(() -> button(layout, "OK").doClick());
		Window msg = waitForWindow(w -> w instanceof JDialog && TRADTest.find(w, javax.swing.JOptionPane.class) != null
				&& "Empty Input Data".equals(TRADTest.find(w, javax.swing.JOptionPane.class).getMessage()));
		SwingUtilities.invokeLater(() -> button(msg, "OK").doClick());
		// A second message follows once the first is closed. It is told apart from the first by
		// identity, since both hold a JOptionPane.
		Window next = waitForWindow(w -> w instanceof JDialog && w != msg && TRADTest.find(w, javax.swing.JOptionPane.class) != null); // "Reflect Settings error"
		SwingUtilities.invokeLater(() -> button(next, "OK").doClick());
		waitUntil(() -> !next.isShowing());
		// Cancel closes the layout dialog and lets read return, which releases the latch.
		SwingUtilities.invokeAndWait(() -> button(layout, "Cancel").doClick());
		assertTrue(reader.await(30, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** A file that cannot be read is reported once, as a read error. */
	@Test
	public void missingFileIsReportedOnce() throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			// readText is called directly, with no encoding dialog, on a path that does not exist.
			new FileSource(env).readText(new File(dir, "none.csv").getPath(), null);
			done.countDown();
		});
		Window msg = waitForWindow(w -> w instanceof JDialog && TRADTest.find(w, javax.swing.JOptionPane.class) != null);
		assertTrue(TRADTest.find(msg, javax.swing.JOptionPane.class).getMessage().toString().startsWith("Read Error"));
		SwingUtilities.invokeAndWait(() -> button(msg, "OK").doClick());
		assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS)); // a second message would keep it waiting
	}

	/** Encode relies on null for a file the encoding cannot read. */
	@Test
	public void textInAnotherEncodingIsRefused() throws Exception {
		File f = new File(dir, "sjis.txt");
		Files.write(f.toPath(), "名前,値\n".getBytes("Shift_JIS"));
		// Shift_JIS bytes read as UTF-8 give null, while the right encoding returns rows whose
		// cell [0][0] is the first field.
		assertNull(env.txtFile.read(f.getPath(), "UTF-8", 0));
		assertEquals("名前", env.txtFile.read(f.getPath(), "Shift_JIS", 0)[0][0]);
	}
}
