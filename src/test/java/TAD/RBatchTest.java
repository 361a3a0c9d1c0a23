package TAD;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import R.RBatch;

public class RBatchTest {

	/** An RBatch started by a caller runs the commands it is given. */
	@Test
	public void batchRunsTheGivenCommands() throws Exception {
		TRAD env = new TRAD();
		assertNull(env.init(null));
		SwingUtilities.invokeAndWait(env::makeFrame);
		RBatch r = new RBatch(env.frame, env, "4", "2");
		assertEquals("", r.initBatchR());
		r.exec(new String[] {"b <- c(2, 4, 6, 8, 11)", "m <- mean(b)"});
		for (int i = 0; i < 100 && r.ParseAndEval("exists(\"m\")").asInteger() == 0; i++) Thread.sleep(100);
		assertEquals(6.2, r.ParseAndEval("m").asDouble(), 1e-9);
	}
}
