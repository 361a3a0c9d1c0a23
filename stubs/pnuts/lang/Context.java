package pnuts.lang;

/**
 * Stand-in for Pnuts' pnuts.lang.Context (Pnuts is served by no package registry).
 * Entity.Entity_2 only creates one and hands it to Pnuts.load and Pnuts.eval; it holds nothing.
 */
public class Context {

	/**
	 * Empty here, whereas Pnuts' Context carries package and output state.
	 */
	public Context() {
	}
}
