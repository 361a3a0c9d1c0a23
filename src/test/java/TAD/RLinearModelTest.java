package TAD;

import static org.junit.Assert.*;

import org.junit.Test;

public class RLinearModelTest {

	/** An lm named in .Out gives the regression diagnostics table (residuals and scaled terms) in GIVEN mode. */
	@Test
	public void outLmGivesTheDiagnosticsTable() throws Exception {
		RSession r = RSession.start();
		r.answerLater("OK");
		r.enter("df <- data.frame(a=1:5, b=c(2,4,6,8,11)); fit <- lm(b~a, data=df); .Out <- \"fit\"");
		// This waits for GIVEN mode as well as rel, since both are asserted on below.
		r.waitFor(() -> r.env.rel != null && r.env.getTextilePlotOptions().plotMode == TextilePlotOptions.GIVEN);
		assertEquals("回帰診断", r.env.rel.getTitle());
		DataVector[] dvs = r.env.rel.getMainVectors();
		// The residuals come first, then the scaled terms, here only a.
		assertEquals("resid", dvs[0].getShortName());
		assertEquals("a", dvs[1].getShortName());
		assertEquals(5, r.env.rel.getNumberOfRecords());
	}
}
