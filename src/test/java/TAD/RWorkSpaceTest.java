/*
 * Drives an R session through saving and reloading the workspace from the console's menu, then a
 * timed backup and the close of the program, and checks the files each step leaves in the working
 * folder.
 */
package TAD;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RWorkSpaceTest {

	/** The workspace is saved and loaded from the console's menu, backed up to TRAD.RData, and saved on close. */
	@Test
	public void workspaceIsSavedLoadedBackedUpAndSavedOnClose() throws Exception {
		RSession r = RSession.start();
		File dir = new File(r.env.WorkDir);
		r.enter("w <- 7");

		File saved = new File(dir, "saved.RData");
		// The file is queued before the menu call that opens the chooser to take it.
		r.chooseLater(saved);
		r.menu("Save Working Space");
		r.waitFor(() -> saved.exists());

		r.enter("rm(w)");
		r.chooseLater(saved);
		r.menu("Load Working Space");
		r.waitFor(() -> r.exists("w"));

		r.env.RbackupPeriod = 500;
		r.ri.backupPeriodChanged();
		r.waitFor(() -> new File(dir, "TRAD.RData").exists());
		// A period of 0 stops further backups, so recentWork, entered after the wait, can reach
		// .RData only through the save on close.
		r.env.RbackupPeriod = 0;
		r.ri.backupPeriodChanged();
		Thread.sleep(1000);
		r.enter("recentWork <- 8"); // made after the last backup

		r.answerLater(r.env.dict.get("OK"));
		assertEquals(0, r.env.controlPanel.tradClose.toClose(r.env.frame, false));
		assertTrue(new File(dir, ".RData").exists());
		// .RData is read as gzip; ISO-8859-1 maps each byte to one char, so the variable name can
		// be found in the binary content.
		try (java.io.InputStream in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(new File(dir, ".RData")))) {
			assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("recentWork"));
		}
		assertTrue(Files.readString(new File(dir, ".Rhistory").toPath()).contains("w <- 7"));
	}
}
