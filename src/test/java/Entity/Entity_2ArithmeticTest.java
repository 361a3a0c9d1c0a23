/*
 * Checks Entity_2's Arithmetic post-processing on a data vector. It also checks that Pnuts.eval
 * throws the expected exceptions for an unbalanced parenthesis and for an integer division by
 * zero.
 */
package Entity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Element;

import TAD.DandDinstance;
import TAD.TRAD;
import pnuts.lang.Context;
import pnuts.lang.Pnuts;

public class Entity_2ArithmeticTest {

	/** An Arithmetic post-processing element applied to the values of a data vector, as Entity_2 runs it. */
	@Test
	public void arithmeticPostProcessing() {
		TRAD env = new TRAD();
		DandDinstance dd = new DandDinstance(env);
		dd.createDoc(new String[] {"en"}, new String[] {"intro"}, new String[] {"title"});
		Element ar = dd.doc.createElement("Arithmetic");
		ar.setAttribute("Id", "ar1");
		ar.appendChild(dd.doc.createTextNode(" 10 - x * 3 / 2 "));
		dd.doc.getDocumentElement().appendChild(ar);
		// Registers the element under its Id with docEId, so that the id "ar1" given to
		// doPostProcessing can be found.
		env.docEId.setNewIdElement("ar1", ar);
		Element dv = dd.doc.createElement("DataVector");

		Vector<String> data = new Vector<String>(Arrays.asList("4", "-2", "1.5", "1e1"));
		Vector<?> out = new Entity_2(env).doPostProcessing(new String[] {"ar1"}, data, "ar1", dv);

		// Each value is put in for x: 4 gives 10 - 12/2 = 4 and -2 gives 13, both kept as
		// integers. 1.5 gives 7.75, and 1e1, read as a double, gives -5.0.
		assertEquals(Arrays.asList("4", "13", "7.75", "-5.0"), out);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unbalancedParenthesis() {
		Pnuts.eval("(1 + 2", new Context());
	}

	@Test(expected = ArithmeticException.class)
	public void divisionByZero() {
		Pnuts.eval("3 / (1 - 1)", new Context());
	}
}
