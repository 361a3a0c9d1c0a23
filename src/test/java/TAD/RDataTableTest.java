package TAD;

import static org.junit.Assert.*;

import org.junit.Test;

public class RDataTableTest {

	/** The current table goes to R as a data.frame when R starts, and again (overwrite) from the console's button. */
	@Test
	public void currentTableIsSentToR() throws Exception {
		RSession r = RSession.start(r0dad());
		assertEquals("data.frame", r.eval("class(Sample)"));
		assertEquals("Height Weight Sex", r.eval("paste(names(Sample), collapse=' ')"));
		assertEquals("6 factor 160.5", r.eval("paste(nrow(Sample), class(Sample$Sex), Sample$Height[1])"));

		// Overwriting Sample first lets the class check below show that the button sent the table
		// again.
		r.ri.ParseAndEval("Sample <- 0");
		Thread t = r.answerLater(r.env.dict.get("Yes"));
		r.click(r.ri.Rframe, "import data table");
		// The join bounds the wait for the Yes answer to 15 s; a dialog that never shows leaves
		// Sample as 0.
		t.join(15000);
		assertEquals("data.frame", r.eval("class(Sample)"));
	}

	static String r0dad() {
		return System.getProperty("TRAD.home") + "/DandDlibrary/Sample.dad";
	}
}
