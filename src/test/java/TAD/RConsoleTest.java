package TAD;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.KeyStroke;

import org.junit.Test;

public class RConsoleTest {

	/** The R button starts R (version read from Rversion.h) and the console; its keys run, recall, erase, stop; hide. */
	@Test
	public void rButtonStartsRAndTheConsole() throws Exception {
		RSession r = RSession.start();
		assertEquals("4", r.env.topPanel.r.R_MAJOR);
		assertEquals(new java.io.File(r.env.WorkDir).getCanonicalPath(), r.eval("getwd()"));

		r.enter("x <- 40 + 2");
		assertEquals(42, r.ri.ParseAndEval("x").asInteger());
		r.enter("1 +* 2");
		assertTrue(r.output(), r.output().contains("Error: unexpected '*'"));

		r.key(KeyStroke.getKeyStroke("UP"));
		assertEquals("1 +* 2", r.ri.inputTextField.getText());
		r.key(KeyStroke.getKeyStroke("UP"));
		assertEquals("x <- 40 + 2", r.ri.inputTextField.getText());
		r.key(KeyStroke.getKeyStroke("DOWN"));
		assertEquals("1 +* 2", r.ri.inputTextField.getText());
		r.key(KeyStroke.getKeyStroke("ctrl U"));
		assertEquals("", r.ri.inputTextField.getText());

		int n = r.ri.numReadConsole;
		javax.swing.SwingUtilities.invokeAndWait(() -> r.ri.inputTextField.setText("for (i in 1:1e9) i; y <- 1"));
		r.key(KeyStroke.getKeyStroke("ENTER"));
		Thread.sleep(1000);
		r.key(KeyStroke.getKeyStroke("ESCAPE"));
		r.waitFor(() -> r.output().contains("Interrupted"));
		r.waitFor(() -> r.ri.numReadConsole > n + 1);
		assertEquals(0, r.ri.ParseAndEval("exists(\"y\")").asInteger());

		r.click(r.ri.Rframe, "hide");
		assertFalse(r.ri.Rframe.isVisible());
	}

	/** On a Mac the R version is read by grep from the Headers beside R home, whose path may hold a space; a command that cannot start gives -1. */
	@Test
	public void macRVersionFromAHomeWithASpace() throws Exception {
		File headers = new File(Files.createTempDirectory("trad").toFile(), "R home/Headers");
		headers.mkdirs();
		Files.writeString(new File(headers, "Rversion.h").toPath(), "#define R_MAJOR  \"4\"\n#define R_MINOR  \"2.1\"\n");
		File home = new File(headers.getParentFile(), "Resources");
		home.mkdir();
		R_2 r = new R_2(new TRAD());
		assertEquals("4.2", r.getR_VersionMac(home.getPath(), false));
		assertEquals(-1, r.execCmd("no-such-command"));
	}
}
