package TAD;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import R.RBackground;

public class RBackgroundTest {

	/** An RBackground started by a caller runs the commands queued to it and evaluates for it. */
	@Test
	public void backgroundRunsQueuedCommands() throws Exception {
		TRAD env = new TRAD();
		assertNull(env.init(null));
		SwingUtilities.invokeAndWait(env::makeFrame);
		env.rBackground = new RBackground(env.frame, env, "4", "2");
		assertTrue(env.rBackground.init());
		env.rBackground.addCommandToQueue("m <- mean(c(2, 4, 6, 8, 11))");
		for (int i = 0; i < 100 && env.rBackground.ParseAndEval("exists(\"m\")").asInteger() == 0; i++) Thread.sleep(100);
		assertEquals(6.2, env.rBackground.ParseAndEval("m").asDouble(), 1e-9);
		env.rBackground.Stop();
	}
}
