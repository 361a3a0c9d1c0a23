package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Conf {

	TRAD env; 
	Utility util;	
	
	private JDialog confDialog;
	private int confFlag = -1;
	JMenuBar setMenu;
	Images images;
	R_2 r;
	
	
	public Document Conf = null; //conf.TRAD
	String configFile = null;//The configuration file is the one at the launching directory of TRAD, not necessarily the .TRAD directory at the user's home directory
	String oldConfigFile = null;
	
	public Conf(TRAD env) {

		this.env = env;
		util=env.util;
		images=env.images;
		
	
	}
	
	/**
	 * Load the configuration file (conf.TRAD) into the Conf document and apply its values.
	 * @param update if true, elements marked as not immediate are applied as well
	 * @return non null string indicates a fatal error message
	 */
	String load(boolean update) {

		File cfile = new File(configFile);
		if (!cfile.exists()) {
			return configFile + " does not exist";
		}

		Document C = null;
		String parseResult=null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is=new FileInputStream(cfile);
			C = db.parse(is);    
			is.close();
		} catch (SAXException e2) {
			parseResult=e2.toString();
			configFile = oldConfigFile;
			return parseResult;
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			parseResult=e1.toString();
			configFile = oldConfigFile;
			return parseResult;
		} catch (IOException e) {
			e.printStackTrace();
			parseResult=e.toString();
			configFile = oldConfigFile;
			return parseResult;
		}

		Conf = C;
		
		Element docElement = Conf.getDocumentElement();
		Node helpBrowserNode;
		
		if (update) {

			//HelpBrowser is renamed to HtmlBrowser
			helpBrowserNode =  docElement.getElementsByTagName("HelpBrowser").item(0);
			if (helpBrowserNode != null) {
				((Element)helpBrowserNode).setAttribute("Explanation", "Html Browser");
				Conf.renameNode(helpBrowserNode, C.getNamespaceURI(), "HtmlBrowser");
			}
		}

		String directoryString;
		
		//The working directory element is special.
		if (update) {
			directoryString = getValueOf((Element)docElement.getElementsByTagName("WorkDir").item(0));

			if (directoryString == null || directoryString.equals("")) {
				modifyItem(Conf, "WorkDir", "Working Directory", "String", env.WorkDir);
			} else {
				env.WorkDir = directoryString;
				setDirectories();
			}
		}
		
		
		String tmpLog;
		
		//Output file for stdout and stderr; defaults to .TRADerror next to the configuration file
		Element el = (Element) docElement.getElementsByTagName("Output").item(0);
		tmpLog = getValueOf(el);
			
		if (ok(update, el) && tmpLog != null && !tmpLog.equals("")) {
			
			env.TRADerror = tmpLog;
			
		}
		else {
			
			env.TRADerror = cfile.getParent() + File.separator + ".TRADerror";
			
			modifyItem(Conf, "Output", "Stdout and Stderr", "String", env.TRADerror);
		}
		
		el = (Element) docElement.getElementsByTagName("BaseLanguage").item(0);
				
		if (ok(update, el)) {
			String s = getValueOf(el);
			if (s != null && ! s.equals(""))
				env.langs.BaseLanguage = s;
		}
			
		
		//Basic font name, the rest font names...
		el = (Element) docElement.getElementsByTagName("BasicFont").item(0);
				
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null) {
				env.menuFontName = s;
					
			}
		}
		
		//Global font size
		el = (Element) docElement.getElementsByTagName("BasicFontSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String size = getValueOf(el);
			if (size != null && ! size.equals("")) {
				env.basicFontSize = Integer.parseInt(size);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("TitleFont").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null)
				env.titleRegionFontName = s;
		}
		
		el = (Element) docElement.getElementsByTagName("TargetFont").item(0);
				
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null)
				env.weftLayerFontName = s;
		}
		
		el = (Element) docElement.getElementsByTagName("RangeFont").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null)
				env.warpLayerFontName = s;
		}
		
		el = (Element) docElement.getElementsByTagName("LabelFont").item(0);
			
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null)
				env.warpLabelRegionFontName = s;
		}
		
		el = (Element) docElement.getElementsByTagName("RFont").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null)
				env.rFontName = s; 
		}
		
		
		//NoTextilePlot set to true turns off the initial textile plot
		el = (Element) docElement.getElementsByTagName("NoTextilePlot").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null && ! s.equals("")) {
				if (Boolean.parseBoolean(s)) {
					env.initialplotLevel = env.txpOptions.NOPLOT;
				}
			}
		}
		
		

		//Expansion factor is a special case. Needs a check.
		el = (Element) docElement.getElementsByTagName("Expand").item(0);

		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				double old = Double.parseDouble(s);
				if (old > 0.1) {
					env.expand = old * 1.01; 
				}
			}
		}
		
		el = (Element) docElement.getElementsByTagName("OSscale").item(0);

		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.OSscale = Boolean.parseBoolean(s);
			}
		}
		
		
		el = (Element) docElement.getElementsByTagName("HtmlBrowser").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.htmlBrowser = s;
		}
		
		el = (Element) docElement.getElementsByTagName("HelpFiles").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.helpFiles = s;
		}
		
		el = (Element) docElement.getElementsByTagName("BasicWinSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				String[] t = s.split(",");
				int w = Integer.parseInt(t[0]);
				int h = Integer.parseInt(t[1]);
				if (w > 100 & h > 100)
					env.frameSize = new Dimension(w,h);
			}
		}

		
		el = (Element) docElement.getElementsByTagName("Maxlines").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				env.maxlines = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("TextMaxlines").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				env.maxlinesDt = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("NumLevelsPref").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.NumLevelsPref = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("MaxLabelLength").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.maxLabelLength = Integer.parseInt(s);
			}
		}

		el = (Element) docElement.getElementsByTagName("WarpLabelMaxRatio").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.WarpLabelMaxRatio = Double.parseDouble(s);
			}
		}
		
		

		el = (Element) docElement.getElementsByTagName("WarpLabelOnTop").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.warpLabelOnTop = Boolean.parseBoolean(s);
			}
		}

		el = (Element) docElement.getElementsByTagName("RFontSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null && ! s.equals("")) {
				env.rfontsize = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("RScrollBufferSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = util.getValue(el);
			if (s != null && ! s.equals("")) {
				env.RScrollBufferSize = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("RLogSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = util.getValue(el);
			if (s != null && ! s.equals("")) {
				env.rlogsize = Integer.parseInt(s);
			}
		}
	
		el = (Element) docElement.getElementsByTagName("RautoLoad").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);
			if (s != null && ! s.equals("")) {
				env.RautoLoad = Boolean.parseBoolean(s);
			}
		}

		el = (Element) docElement.getElementsByTagName("RbackupPeriod").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el);

			if (s != null && ! s.equals("")) {
				env.RbackupPeriod = Integer.parseInt(s) * 1000; //needs to be in milliseconds
				// notify R of the new backup period
				if (env.rInteractive != null) {
					env.rInteractive.backupPeriodChanged();
				}
			}
		}
		
		el = (Element) docElement.getElementsByTagName("Reditor").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.Reditor = s;
		}
		
		el = (Element) docElement.getElementsByTagName("RtabSize").item(0);
		
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.tabSize = Integer.parseInt(s);
		}
		
		el = (Element) docElement.getElementsByTagName("RtabNum").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.tabNum = Integer.parseInt(s);
		}
		
		el = (Element) docElement.getElementsByTagName("MaxWarps").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.maxwarps = Integer.parseInt(s);
		}
		
		el = (Element) docElement.getElementsByTagName("MaxLints").item(0);
		if (ok(update, el)) {
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.maxTotalNumberOfLints = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("MaxID").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.maxNumLabelsToShow = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("MaxLegend").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				env.maxColorLegend = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("NA").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = util.getValue(el);
			if (s != null && ! s.equals("")) {
				env.DefaultNAStrings = util.getDoubleQuotedCell(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("FrameLocation").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				String[] t = s.split(",");
				int x = Integer.parseInt(t[0]);
				int y = Integer.parseInt(t[1]);
				env.frameLocation = new Point(x,y);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("ColorScheme").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals(""))
				env.colorSchemeName = s;

		}
		
		el = (Element) docElement.getElementsByTagName("ColorSaturation").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				env.colorSaturation = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("BackgroundBrightness").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 

			if (s != null && ! s.equals("")) {
				env.bWhite = Integer.parseInt(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("LibDir").item(0);
		if (ok(update, el)) {
			@SuppressWarnings("unused")
			String s = getValueOf(el); 
			if (s != null && ! s.equals("")) {
				 s = new File(s).getAbsolutePath();
				if (new File(s).exists())
					env.libraryURL = s; 
			}
		}

		el = (Element) docElement.getElementsByTagName("TextEditor").item(0);
		if (ok(update, el)) {
			String s = util.getValue(el); 
			if (s != null && ! s.equals("")) {
				env.textEditorCmd = util.DoubleQuotedCellArrayList(s);
			}
		}
		
		el = (Element) docElement.getElementsByTagName("HtmlEditor").item(0);
		if (ok(update, el)) {
			String s = util.getValue(el); 
			if (s != null && ! s.equals("")) {
				env.htmlEditorCmd = util.DoubleQuotedCellArrayList(s);
			}
		}
		return parseResult;
	}
	/**
	 * 
	 * Pop up configuration dialog window.
	 * @param c          the text file to be configured
	 * @param menuBar    the menu bar 
	 * @param r behavior is different when rtask is not null (R is running)
	 * @return true if the configuration was reset
	 */
	boolean edit(File c, JMenuBar menuBar, R_2 r) {
		
		if (Conf == null)
			return false;
		
		if (confDialog != null) { //secondary call
			if (confDialog.isVisible()) { //The old dialog window is still open
				confDialog.requestFocus();
				return false;
			}
		}
		
		env.helpFile = "Config.htm";
		
		String[] htmlBrowser = {"Microsoft Edge", "Internet Explorer", "Safari", "Opera", "FireFox", "Google Chrome"};

		NodeList nodes = Conf.getDocumentElement().getChildNodes();
		JPanel panel0 = new JPanel();  
		panel0.setLayout(new BoxLayout(panel0, BoxLayout.Y_AXIS));

		Object[] items = new Object[nodes.getLength()];
		
		String beginString = "";
		JTextField[] defaultSetInfo = new JTextField[nodes.getLength()];

		//Each row is a BorderLayout container
		for (int i=0; i < nodes.getLength(); i++) {
			
			Element e;
			Node nextNode = nodes.item(i);
			if (nextNode == null) {
				continue;
			}
			
			if (nextNode.getNodeType() != Node.ELEMENT_NODE) {//Should be a text node among the Nodes
				continue;
			}
			else {
				e = (Element) nextNode;
			}
			
			JPanel row = new JPanel(new BorderLayout());

			
			String immediate = e.getAttribute("Immediate");
			
			String tagName = e.getTagName();

			String explanationString = e.getAttribute("Explanation");
			
			String valueTypeString = e.getAttribute("ValueType");
			
			JLabel rowLabel = new JLabel(env.dict.get(explanationString) + " (" + env.dict.get(valueTypeString) + ") ");
			if (immediate != null && immediate.equals("No")) {
				rowLabel.setForeground(Color.blue);
			}
			row.add(rowLabel, BorderLayout.WEST);
			

			if (tagName.equals("NA"))
				defaultSetInfo[i] = new JTextField(beginString);
			else
				defaultSetInfo[i] = new JTextField(e.getAttribute("Default"));
			defaultSetInfo[i].setEditable(false);

			row.add(defaultSetInfo[i], BorderLayout.EAST);

			String content = "";
			Node contentNode;

			if ((contentNode = nextNode.getFirstChild()) != null) {
				content = contentNode.getNodeValue();
			}

		
			String ename = nextNode.getNodeName();
	        
			if (ename.endsWith("Font")) {
			
				JComboBox<String> comp = new JComboBox<String>(env.fontNames); 
				comp.setLightWeightPopupEnabled(false);
				comp.setSelectedItem(env.getFontName(ename));
				row.add(comp, BorderLayout.CENTER);
				items[i] = comp;
			}
			else if (ename.equals("HtmlBrowser")) {
				
				JComboBox<String> comp = new JComboBox<String>(htmlBrowser); 
				comp.setLightWeightPopupEnabled(false);
				comp.setEditable(true);
				comp.setSelectedItem(env.htmlBrowser);
				row.add(comp, BorderLayout.CENTER);
				items[i] = comp;
				
			}
			else if (ename.equals("BaseLanguage")) {
				JComboBox<String> comp = new JComboBox<String>(env.langs.languageNames); 
				comp.setEditable(false);
				comp.setLightWeightPopupEnabled(false);
				if (!content.equals(""))
					comp.setSelectedItem(content);
				else
					comp.setSelectedItem(env.langs.BaseLanguage);
				row.add(comp, BorderLayout.CENTER);
				items[i] = comp;
				
			}
			else {
				JTextField tf = new JTextField();
				tf.setText(content);
				switch (ename) {
					case "LibDir":
						tf.setText(env.libraryURL);
						break;
					case "FrameLocation":
						tf.setEditable(false);
						break;
					case "ColorScheme":
						tf.setEditable(false);
						break;
				}
				items[i] = tf;
				row.add(tf, BorderLayout.CENTER);
			}
			
			panel0.add(row);
		}

		int eb = (int)(4 * env.expand);
		panel0.setBorder(BorderFactory.createEmptyBorder(eb, eb, 0, 0));

		String[] choices = new String[3];
		choices[0] = env.dict.get("OK");
		choices[1] = env.dict.get("Restart TRAD"); 
		choices[2] = env.dict.get("Reset");
		
		JPanel buttons = new JPanel();

		JButton writeAndStay = new JButton(choices[0]);
		writeAndStay.addActionListener(new ActionListener() { 

			public void actionPerformed(final ActionEvent evt) {
				confDialog.setVisible(false);
				confFlag = 0;
			}
		} );
		buttons.add(writeAndStay);

		//Restart is only offered when R is not running.
		if (r.rtask == null) {
			JButton writeAndClose = new JButton(choices[1]);
			writeAndClose.addActionListener(new ActionListener() { 

				public void actionPerformed(final ActionEvent evt) {

					confDialog.setVisible(false);
					confFlag = 1;

				}
			} );
			buttons.add(writeAndClose);
		}

		JButton resetAndClose = new JButton(choices[2]);
		resetAndClose.addActionListener(new ActionListener() { 

			public void actionPerformed(final ActionEvent evt) {

				confDialog.setVisible(false);
				confFlag = 2;

			}
		} );
		buttons.add(resetAndClose);

		String title = configFile + env.dict.get(": blue ones effective from the next invocation of TRAD");
		if (r.rtask != null) {
			title = configFile + env.dict.get(":  R is running, blue ones effective from the next invocation of TRAD");
		}
			
		confDialog = new JDialog(env.frame);
		confDialog.setLayout(new BorderLayout());
		confDialog.setSize((int) (500 * env.expand), (int)(370 * env.expand));
		if (env.isWindows())
			confDialog.setIconImage(images.TRAD);

		Point tmp = env.frame.getLocationOnScreen(); 
		Point location = menuBar.getLocation(); 
		confDialog.setLocation(new Point(tmp.x + location.x,tmp.y + env.topPanel.getHeight()));

		confDialog.setTitle(title);
		confDialog.add(new JScrollPane(panel0), BorderLayout.CENTER);
		confDialog.add(buttons, BorderLayout.SOUTH);
		confDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		confDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); 
		confFlag = -1;
		confDialog.setVisible(true); //blocks until the dialog is hidden


		//confFlag tells which button was pressed
		
		switch (confFlag) {
		case 0:
			write(nodes, items);
			return false;
		case 1:
			write(nodes, items);
			new TRADClose(env).restartTRAD();
			return false;
		case 2:
			reset();
			return true;
		}
		
		return false;

	}
	/**
	 * write to a conf document already loaded into memory from the configuration file. For each component, if it is a text field, the displayed text is what to store.
 	 * Otherwise, the selected item of the combo box is stored.
	 *  
	 * @param nodes
	 * @param items
	 */
	private void write(NodeList nodes, Object[] items) {

		for (int i = 0; i < nodes.getLength(); i++) {
			
			Node nextNode = nodes.item(i);
			if (nextNode == null) {
				continue;
			}

			if (nextNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			String s = "";
			if (items[i] instanceof JTextField) {
				s = ((JTextField) items[i]).getText(); 
			}
			else
				s = (String)((JComboBox<?>)items[i]).getSelectedItem();
			
			if (nextNode.getFirstChild() == null)
				nextNode.appendChild(Conf.createTextNode(s));
			else
				nextNode.getFirstChild().setNodeValue(s);
		}


		save();
		load(false);
		
			
	}
	/**
	 * Bring this document Conf.TRAD back to the initial configuration state (replicating the configuration generated by a fresh TRAD installation).
	 */
	private void reset() {

		File copyFile = new File(env.getTRADhome() + File.separator + "conf" + File.separator + "conf.TRAD");
		File destFile = new File(configFile);

		try {
			Files.copy(copyFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING); 
		} catch (Exception g) {
			JOptionPane.showMessageDialog(env.frame, env.dict.get("Copy Error") + ":" + copyFile.getAbsolutePath() + " " + destFile.getAbsolutePath(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			g.printStackTrace();
		}
		
		load(false);
	}
	
	/**
	 * save  to configFile
	 */
	public void save() {
		save(configFile);
	}
	/**
	 * save
	 * @param configFile
	 */
	public void save(String configFile) {
		
		if (Conf == null)
			return;
		String s;
		
		Point pt = env.frame.getLocation(); 
		//Saving frame location is not perfect, since out of screen can still sneak in.
		s =  String.valueOf((int)pt.getX()) + "," + String.valueOf((int) pt.getY());

		modifyItem(Conf, "FrameLocation", "Location of TAD window", "String", s);
		modifyItem(Conf, "ColorScheme", "Color Scheme", "String", env.colorSchemeName); 
		modifyItem(Conf, "ColorSaturation", "100", "Color Saturation", null, "Integer", String.valueOf(env.colorSaturation));
		modifyItem(Conf, "BackgroundBrightness", "100", "Background Brightness", null, "Integer", String.valueOf(env.bWhite));
			
		util.writeDocument(Conf, configFile,false); 

	}
	
	/**
	 * Write the configuration with the current working directory to the given file, keeping the in-memory WorkDir value.
	 */
	public void workDir(String configFile, String other) {
		
		if (Conf == null)
			return;
		

		Element el = (Element) Conf.getDocumentElement().getElementsByTagName("WorkDir").item(0);
		String tmp = env.util.getValue(el);
		
		modifyItem(Conf, "WorkDir", "Working Directory", "String", env.WorkDir);
		
		util.writeDocument(Conf, configFile,false); 
		
		modifyItem(Conf,"WorkDir", "Working Directory", "String", tmp);

		
	}
	/**Overloaded version, without "Default" as key
	 * 
	 * @param document
	 * @param eTag
	 * @param explanation
	 * @param valueType
	 * @param value
	 */
	public void modifyItem(Document document, String eTag,  String explanation,  String valueType, String value) {
		modifyItem(document, eTag, null, explanation, null, valueType, value);

	}
	/**
	 * modify (create if non-existent) a certain item of the given document
	 * 
	 * @param document
	 * @param eTag tag name of the element
	 * @param defaultValue if not equal to null, then used as value of the Default attribute
	 * @param explanation
	 * @param immediate if not equal to null, then used as value of the Immediate attribute
	 * @param valueType
	 * @param value
	 */
	public void modifyItem(Document document, String eTag, String defaultValue,  String explanation, String immediate,  String valueType, String value) {

		Element docElement = document.getDocumentElement();

		Element el = (Element) docElement.getElementsByTagName(eTag).item(0);
		
		if (el == null) {
			el = document.createElement(eTag);
			docElement.appendChild(el); 

			el.appendChild(document.createTextNode("")); //keeps the element from being an empty element
			if (defaultValue != null) {
				el.setAttribute("Default", defaultValue);
			}
			el.setAttribute("Explanation", explanation);
			
			if (immediate != null) {
				el.setAttribute("Immediate", immediate);
			}
			
			el.setAttribute("ValueType", valueType);
		}

		if (el.getFirstChild() == null) {
			el.appendChild(document.createTextNode(value));
		}
		else {
			el.getFirstChild().setNodeValue(value);
		}
	}
	/**
	 *  TRAD initialization 
	 * @param configFile null if reading the one in .TRAD
	 * @return null if no error
	 */
	String init(String configFile) {
		
		String anyError = null;
		String configPath = null;
		
		if (configFile != null) {
			File file = new File(configFile);
			if (!file.exists()) {
				return file.getAbsolutePath() + " does not exist";
			}
			File curDirFile = file.getAbsoluteFile().getParentFile();
			
			configPath = curDirFile.toString();
			oldConfigFile = this.configFile;
			if (file.getName().endsWith(".TRAD"))
				this.configFile = file.getAbsoluteFile().getAbsolutePath();
			else  
				this.configFile = curDirFile.getAbsolutePath() + File.separator + "conf.TRAD";
		}
		else {
			configPath = env.Home;
			oldConfigFile = this.configFile;
			this.configFile = env.Home + File.separator + "conf.TRAD";
		}
		
		
		setupDir(configPath);
		
		anyError = load(true);
		if (anyError != null)
			return anyError;
		
		setDirectories();
		
		
		return null;
	}
	
	
	/**
	 * Prepare the directories: copy the default configuration file if none exists,
	 * create the history file and the DandDlibrary directory if missing.
	 */
	void setupDir(String configPath) {
		
		setDirectories();
		
		File copyTo;
		
		//If such a file does not exist, create one using <Installation>/conf/conf.TRAD
		File copyFrom = new File(env.getTRADhome() + File.separator + "conf" + File.separator + "conf.TRAD"); //<Installation>/conf/conf.TRAD
		copyTo = new File(configFile); 
		if (!copyTo.exists()) {
			try {
				Files.copy(copyFrom.toPath(), copyTo.toPath());
			} catch (Exception g) {
				JOptionPane.showMessageDialog(env.frame, env.dict.get("Copy Error") + ":" + copyFrom.getAbsolutePath() + " " + copyTo.getAbsolutePath(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
				g.printStackTrace();
			}
		}

		createHistoryFile(TRAD.historyFile); 
		
		if (env.libraryURL == null) 
			env.libraryURL = env.Home + File.separator + "DandDlibrary"; 
		if (!(new File(env.libraryURL)).exists()) {
			try {
				util.copyTransfer(env.getTRADhome() + File.separator + "DandDlibrary", env.libraryURL); 
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Initialize the file chooser directories and the history file path in the environment.
	 */
	void setDirectories() {
		
		env.filechooserDirForOpen = new File(env.WorkDir); 
		env.filechooserDirForSaveDandD = new File(env.libraryURL + File.separator + "Private");
		env.filechooserDirForSaveCSV = new File(env.WorkDir);
		env.filechooserDirForImg = new File(env.WorkDir);
		env.historyFile = env.WorkDir + File.separator  + ".TRADhistory";
	}
	
	void createHistoryFile(String f) {
		File copyTo;
		File copyFrom;
		copyFrom = new File(env.getTRADhome() + File.separator + "conf" + File.separator + ".TRADhistory"); //Place where the default version exists
		
		copyTo = new File(TRAD.historyFile);
		//Note: in Linux the file name starting with a period will not show up in most file browsers.
		if (!copyTo.exists()) {
			try {
				util.copyFile(copyFrom, copyTo);
			} catch (Exception g) {
				JOptionPane.showMessageDialog(env.frame, env.dict.get("Copy Error") + ":" + copyFrom.getAbsolutePath() + " " + copyTo.getAbsolutePath(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
				g.printStackTrace();
			}
		}
		

		
	}

	/**
	 * Whether a configuration element should be applied now.
	 * @param compulsoryUpdate if true, elements marked Immediate="No" are applied as well
	 * @param el
	 * @return false if the element is missing or has no content
	 */
	boolean ok(boolean compulsoryUpdate, Element el) {
		
		if (el == null)
			return false;
		
		//Elements without a child are not applied
		if (el.getFirstChild() == null)
			return false;
		
		//If immediate attribute is present and it is No, then needs a relaunch of TRAD.
		String needsLaunchMsg = el.getAttribute("Immediate");

		return compulsoryUpdate | (needsLaunchMsg == null || !needsLaunchMsg.equals("No"));
	}

	/**
	 * Get the current value of a configuration Element.
	 * 
	 * @param e the Element
	 * @return the trimmed text of the current configuration value, "" if empty, null if e is null
	 */
	String getValueOf(Element e) {
		if (e == null)
			return null;

		if (e.getFirstChild() == null)
			return "";
		
		return e.getFirstChild().getNodeValue().trim(); //Dangerous if e has two or more children
	}
}
