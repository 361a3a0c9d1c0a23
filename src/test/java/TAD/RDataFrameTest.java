package TAD;

import static org.junit.Assert.*;

import org.junit.Test;

public class RDataFrameTest {

	/** A data.frame named in .Out comes back as a new, plotted DandD instance. */
	@Test
	public void outDataFrameBecomesThePlottedTable() throws Exception {
		RSession r = RSession.start();
		r.answerLater("OK");
		r.enter("df <- data.frame(k=factor(c(\"p\",\"q\",\"r\",\"s\",\"t\")), a=1:5, b=c(2,4,6,8,11)); .Out <- \"df\""); // k: all levels differ, an ID
		r.waitFor(() -> r.env.rel != null && r.env.getTextilePlot() != null);
		assertEquals(5, r.env.rel.getNumberOfRecords());
		DataVector[] dvs = r.env.rel.getMainVectors();
		// Only a and b come back as main vectors; k, whose levels all differ, is not one of them.
		assertEquals(2, dvs.length);
		assertEquals("a", dvs[0].getShortName());
		assertEquals("b", dvs[1].getShortName());
		// After the import, .Out no longer exists in R.
		assertEquals(0, r.ri.ParseAndEval("exists(\".Out\")").asInteger());
	}
}
