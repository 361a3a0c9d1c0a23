/*
 * Shows a dialog that lists a library's entries from an XML index file in an XMLTreePanel, placed
 * under the library menu bar. When the index file is missing, it instead opens the environment's
 * source reader at that spot on the library directory and builds no dialog. unsetDandDlibrary
 * hides the dialog again.
 */
package MelriVex;

import TAD.MyJDialog;
import TAD.MyJFileChooser;
import TAD.TRAD;

import java.awt.Point;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DandDlibrary extends MyJDialog{

	private MyJFileChooser filechooser;

	public DandDlibrary(TRAD env){
		super(env);
	}
	
	public void setDandDlibrary(String Library, String XMLfile, String title, JMenuBar menuBar){
		
		Document doc=null;
		try{
			File file=new File(Library+XMLfile);

			if(!file.exists()){
				// Places the reader at the menu bar's left edge, just below the top panel.
				Point p=new Point(menuBar.getLocationOnScreen().x,
						env.frame.getY()+env.topPanel.getHeight());
				env.topPanel.source.read(p, false, new File(Library));
				return;
			}
			
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the library file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder=factory.newDocumentBuilder();
			// Parse errors are reported in a message box and the tree is still built, with doc
			// left null.
			doc=builder.parse(file);
			
			doc.normalize();
			
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(env.frame, e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		
		XMLTreePanel xmlTreePanel = new XMLTreePanel(env,Library,getCloseButton(),title);
		xmlTreePanel.setDocument(doc);

		JPanel mainPanel=this.getContentPanel();
		mainPanel.add(xmlTreePanel);
		add(mainPanel);
		this.pack();
		setLocation(env.frame.getX()+env.topPanel.libraryMenuBar.getX(), env.frame.getY()+env.topPanel.getHeight()+10);
		setVisible(true);
		// Expands only after the model is set and the dialog is shown, so the rows exist to
		// expand.
		xmlTreePanel.expand();
	}

	public void unsetDandDlibrary(){
		if(filechooser!=null){
			filechooser.cancelSelection();
		}
		this.setVisible(false);
	}

}
