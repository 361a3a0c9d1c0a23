/*
 * Builds a small DandD library index and shows it in a JTree through XMLTreeModel. It then checks
 * the rows the tree shows, and the labels, text and attributes of the nodes. It also checks that
 * the model's child indexing works both ways.
 */
package MelriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTree;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLTreeModelTest {

	/** The library index shown in a JTree the way XMLTreePanel does it: model set first, document after. */
	@Test
	public void libraryTree() throws Exception {
		String xml = "<Library name=\"DandD library\">\n"
				+ " <Folder name=\"Sample\">\n"
				+ "  <DandD name=\"Iris\" PopUp=\"Fisher's iris\">Sample/iris.dad</DandD>\n"
				+ "  <DandD name=\"Cars\">Sample/cars.dad</DandD>\n"
				+ " </Folder>\n"
				+ "</Library>\n";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XMLTreeModel model = new XMLTreeModel();
		JTree tree = new JTree();
		tree.setModel(model);
		model.setDocument(doc);
		// getRowCount grows as each row is expanded, so the loop also reaches the rows it has just
		// revealed.
		for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);

		// The four rows are the root Library, the folder Sample, then Iris and Cars.
		assertEquals(4, tree.getRowCount());
		XMLTreeNode folder = (XMLTreeNode) tree.getPathForRow(1).getLastPathComponent();
		XMLTreeNode iris = (XMLTreeNode) tree.getPathForRow(2).getLastPathComponent();
		assertEquals("Sample", folder.toString());
		// The folder holds only whitespace text between its children, hence the trim.
		assertEquals("", folder.getText().trim());
		assertNull(folder.getAttribute("PopUp"));
		assertEquals("Iris", iris.toString());
		assertEquals("Sample/iris.dad", iris.getText());
		assertEquals("Fisher's iris", iris.getAttribute("PopUp"));
		// getIndexOfChild must invert getChild: child 1 of the folder is Cars, and its index comes
		// back as 1.
		assertEquals(1, model.getIndexOfChild(folder, model.getChild(folder, 1)));
	}
}
