/*
 * Builds a document with DandDinstance in a bare TRAD and writes it with SaveDandD.saveExec. It
 * then parses the file back with the JDK's DOM parser to compare the doctype and two values.
 */
package TAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class SaveDandDTest {

	/** The instance written by SaveDandD parses back (UTF-16, DOCTYPE DandD.dtd) with the same content. */
	@Test
	public void writtenInstanceParsesBack() throws Exception {
		TRAD env = new TRAD();
		// Only DTD and util are set; init is never called, so no configuration or frame exists.
		env.DTD = "DandD.dtd";
		env.util = new Utility(env);
		DandDinstance dd = new DandDinstance(env);
		dd.createDoc(new String[] {"en"}, new String[] {"intro"}, new String[] {"Iris"});
		env.doc = dd.doc;
		env.docChange = true;
		File f = File.createTempFile("SaveDandDTest", ".dad");
		f.deleteOnExit();

		assertEquals(0, new SaveDandD(env).saveExec(f));
		assertFalse(env.docChange);
		assertEquals(f.getName(), env.DandDSaveFile);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Turning off the external DTD load lets the file parse without DandD.dtd beside it.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document back = dbf.newDocumentBuilder().parse(f);
		assertEquals("DandD.dtd", back.getDoctype().getSystemId());
		// The Title attribute holds an Id, and the first Text element holds the title string given
		// to createDoc.
		assertEquals("title1", back.getElementsByTagName("Title").item(0).getAttributes().getNamedItem("Title").getNodeValue());
		assertEquals("Iris", back.getElementsByTagName("Text").item(0).getTextContent());
	}
}
