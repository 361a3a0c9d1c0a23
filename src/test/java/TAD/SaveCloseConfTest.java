/*
 * Runs a full TRAD with a copied conf.TRAD and a three-record table written to a temporary folder,
 * then checks saving as CSV, saving and reopening the .dad, the configuration dialog and closing.
 * Each dialog is answered from a second thread while the call that opened it runs on the event
 * thread. find polls the showing windows until the wanted component appears, and choose and press
 * then act on it through the event thread.
 */
package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving: save CSV, save and reopen the .dad, the configuration dialog, close. */
public class SaveCloseConfTest {
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so conf.TRAD, the .dad
	 * and the saved files never outlive a test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	TRAD env;
	File dad;

	/**
	 * Three records, labelled Ann, Bob and Cy by the ID vector name. Height is NA in record 2 and
	 * Sex is NA in record 3. The label "Male, adult" holds a comma, so the CSV has to quote it,
	 * and n is a Frequency.
	 */
	static final String DAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE DandD SYSTEM \"DandD.dtd\">"
			+ "<DandD><Title Language=\"English\" Title=\"t\"/><BackGround><Introduction Introduction=\"i\"/></BackGround><Data>"
			+ "<Relation Columns=\"h sex n\" IDvec=\"name\" Id=\"people\" LongName=\"p.ln\" ShortName=\"People\" TargetObject=\"p.to\" Explanation=\"i\"/></Data><DataBody>"
			+ "<DataVector DataType=\"Mark\" Id=\"name\" Code=\"name.c\" LongName=\"name.ln\" ShortName=\"Name\">1 2 3</DataVector>"
			+ "<DataVector DataType=\"Measurement\" Id=\"h\" LongName=\"h.ln\" ShortName=\"Height\">160.5 NA 158.2</DataVector>"
			+ "<DataVector DataType=\"Mark\" Id=\"sex\" Code=\"sex.c\" LongName=\"sex.ln\" ShortName=\"Sex\">1 2 NA</DataVector>"
			+ "<DataVector DataType=\"Frequency\" Id=\"n\" LongName=\"n.ln\" ShortName=\"Count\">3 1 2</DataVector></DataBody><Appendix>"
			+ "<Text Id=\"t\">People</Text><Text Id=\"i\">Three people.</Text><Code Id=\"name.c\">\"Ann\" \"Bob\" \"Cy\"</Code>"
			+ "<Code Id=\"sex.c\">\"Female\" \"Male, adult\"</Code><Name Id=\"name.ln\">Name</Name><Name Id=\"h.ln\">Body height</Name>"
			+ "<Name Id=\"sex.ln\">Sex</Name><Name Id=\"n.ln\">Number</Name><Name Id=\"p.ln\">People table</Name><Name Id=\"p.to\">Person</Name></Appendix></DandD>";

	/** The program with its own conf.TRAD in a temporary folder, reading the table above. */
	@Before
	public void start() throws Exception {
		File conf = tmp.newFile("conf.TRAD");
		// The conf.TRAD found under the TRAD.home system property is copied, so the dialog test
		// writes only into the copy.
		Files.copy(Paths.get(System.getProperty("TRAD.home"), "conf", "conf.TRAD"), conf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		env = new TRAD();
		assertNull(env.init(conf.getPath()));
		SwingUtilities.invokeAndWait(env::makeFrame);
		dad = tmp.newFile("people.dad");
		Files.write(dad.toPath(), DAD.getBytes(StandardCharsets.UTF_8));
		env.inputFile(dad.getPath());
		// Polls up to 10 s (100 × 100 ms) for currentTask to clear before the table is checked.
		for (int i = 0; i < 100 && env.currentTask != null; i++) Thread.sleep(100);
		assertEquals("people", env.currentRelationId);
	}

	/**
	 * Tries every showing window up to 100 times, 100 ms apart, and fails with an AssertionError
	 * after about 10 s.
	 */
	static Component find(Predicate<Component> p) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) if (w.isShowing()) { Component c = find(w, p); if (c != null) return c; }
			Thread.sleep(100);
		}
		throw new AssertionError("not shown");
	}

	static Component find(Component c, Predicate<Component> p) {
		if (p.test(c)) return c;
		if (c instanceof Container) for (Component m : ((Container) c).getComponents()) { Component r = find(m, p); if (r != null) return r; }
		return null;
	}

	/** answers the file chooser that opens with f */
	static void choose(File f) throws Exception {
		JFileChooser fc = (JFileChooser) find(c -> c instanceof JFileChooser && c.isShowing());
		// Both steps run on the event thread; approveSelection closes the chooser as if OK were
		// pressed with f selected.
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
	}

	static void press(String text) throws Exception {
		AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText()));
		// This uses invokeLater, not invokeAndWait, because the click may open a dialog that would
		// keep the caller waiting.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** "With ID Labels" writes the ID column; Mark labels quoted, NA, an empty missing Mark, the frequency column. */
	@Test
	public void savesTheTableAsCSV() throws Exception {
		File f = new File(tmp.getRoot(), "people.csv");
		CSV csv = new CSV(env);
		// The chooser is answered from another thread: invokeAndWait holds this thread until save
		// returns, and save waits on the chooser.
		new Thread(() -> { try { choose(f); } catch (Exception e) { throw new RuntimeException(e); } }).start();
		SwingUtilities.invokeAndWait(() -> csv.save(true, false, new java.awt.Point(0, 0)));
		// Worked row: Cy has Height 158.2, Sex NA written as nothing between two commas, and Count
		// 2 written as 2.0. The header's first cell is empty for the ID column. Line separators
		// are turned into \n before comparing.
		assertEquals(",\"Height\",\"Sex\",\"Count\"\n\"Ann\",160.5,\"Female\",3.0\n\"Bob\",NA,\"Male, adult\",1.0\n\"Cy\",158.2,,2.0\n",
				new String(Files.readAllBytes(f.toPath())).replace(System.lineSeparator(), "\n"));
	}

	/** A .dad read in UTF-8, saved by SaveDandD (UTF-16), opens again with the same table. */
	@Test
	public void savedInstanceOpensAgain() throws Exception {
		File f = new File(tmp.getRoot(), "saved.dad");
		new Thread(() -> { try { press("Yes"); choose(f); } catch (Exception e) { throw new RuntimeException(e); } }).start();
		assertEquals(0, env.getSaveDandD().save("Save the DandD instance ?"));
		String[] before = env.rel.getIDLabels();
		// Reading on its own thread, joined for 10 s, turns a read that stops at a message dialog
		// into a failed assertion instead of a hung test.
		Thread read = new Thread(() -> env.inputFile(f.getPath())); // a read error stops it at a message
		read.start();
		read.join(10000);
		assertFalse("the saved file does not open", read.isAlive());
		for (int i = 0; i < 100 && env.currentTask != null; i++) Thread.sleep(100);
		assertArrayEquals(new String[] {"People"}, env.relationShortNames);
		assertArrayEquals(before, env.rel.getIDLabels());
		// Main vector 1 is sex (Columns h sex n); its second label keeps its comma through the
		// UTF-16 round trip.
		assertEquals("Male, adult", env.rel.getMainVectors()[1].getCode()[1]);
	}

	/** OK in the Configuration dialog applies Maxlines and writes it to conf.TRAD; a new start reads it. */
	@Test
	public void configurationDialogWritesAValue() throws Exception {
		new Thread(() -> {
			try {
				JLabel l = (JLabel) find(c -> c instanceof JLabel && c.isShowing() && ((JLabel) c).getText().startsWith("Max Lines to Read ("));
				// The field is searched only in the label's parent, so it is the editable field
				// next to Max Lines.
				JTextField t = (JTextField) find(l.getParent(), c -> c instanceof JTextField && ((JTextField) c).isEditable());
				SwingUtilities.invokeAndWait(() -> t.setText("500"));
				press("OK");
			} catch (Exception e) { throw new RuntimeException(e); }
		}).start();
		SwingUtilities.invokeAndWait(() -> env.conf.edit(new File(env.conf.configFile), env.topPanel.setMenu, env.topPanel.r));
		assertEquals(500, env.maxlines);
		// A fresh TRAD reading the same file shows that the value was written to disk, not only
		// applied.
		TRAD again = new TRAD();
		assertNull(again.init(env.conf.configFile));
		assertEquals(500, again.maxlines);
	}

	/** Closing writes the URL history and cleans the temporary folder. */
	@Test
	public void closeWritesTheHistory() throws Exception {
		// historyFile is static, so this path also holds for later tests in the same JVM.
		TRAD.historyFile = new File(tmp.getRoot(), ".TRADhistory").getPath();
		SwingUtilities.invokeAndWait(() -> env.topPanel.internet.insertItemAt("http://example.org/a.csv", 0));
		assertEquals(0, env.controlPanel.tradClose.toClose(env.frame, false));
		assertEquals("http://example.org/a.csv", Files.readAllLines(Paths.get(TRAD.historyFile)).get(0));
		// tmpDir is the program's own temporary folder, not JUnit's.
		assertFalse(env.tmpDir.toFile().exists());
	}
}
