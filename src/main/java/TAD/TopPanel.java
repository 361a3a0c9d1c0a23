/*
 * Builds the frame's top bar as two rows of buttons and menu bars, with the control panel at the
 * right of the first row; nearly every action delegates to components held by env. Menu bars with
 * no items act as buttons through selected(), which runs a job when the menu opens and then closes
 * the menu. The plot mode, plot level and warp-order radio items use their index as the option
 * value. changePlotMode, changePlotLevel and resetOrderOfWarpsMenu keep those items in step when
 * settings change from elsewhere. orderOfWarps is the shared state that ParallelCoordinate reads
 * to order the warps.
 */
package TAD;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Element;

import MelriVex.DandDlibrary;

/**
 * The top bar of the frame: reading, the DandD library, data tables, editing, filters,
 * plot mode and order, appearance, saving, R, settings, the tools and the control buttons.
 * Dragging it moves the frame.
 */
public class TopPanel extends TopBottomPanel {

	private TRAD env;
	private Utility util;
	private Images images;
	/**
	 * Public and shared: the configuration editor receives this same R_2 instance.
	 */
	public R_2 r;
	public FileSource source;
	/**
	 * Non-null while a magnifier started here is referenced; the Zoom button toggles it by
	 * creating one or by clearing this field.
	 */
	Magnifier mtask;
	private CSV csv;
	private WorkDir workDir;

	/**
	 * Editable combo box whose items are the URL history, most recent first.
	 */
	JComboBox<String> internet;
	public JMenuBar libraryMenuBar;
	JButton IntroductionButton;
	JMenuBar relationMenuBar, metaEdMenuBar, filterTableMenu, plotMenuBar, saveMenuBar, setMenu;
	JMenu relationMenu, danddEdMenu, filterMenu;
	JMenuItem Wdir;
	JPanel appearancePanel;
	JButton dataTableShowButton, reload;
	/**
	 * Each array is indexed by the option value it sets, so the label order given to radioItems
	 * must follow the numbering of the TextilePlotOptions constants.
	 */
	private JRadioButtonMenuItem[] modeItems, levelItems, orderItems;
	private ButtonGroup orderGroup = new ButtonGroup();
	/**
	 * Read through ParallelCoordinate.getTypeOfOrder: 0 default, 1 by variance, any other value by
	 * dendrogram.
	 */
	int orderOfWarps = ParallelCoordinate.DEFAULT_ORDER;

	TopPanel(JFrame frame, TRAD env, ControlPanel controlPanel, ToolBar toolBar) {
		super(frame, env);
		this.env = env;
		util = env.util;
		images = env.images;
		r = new R_2(env);
		source = new FileSource(env);
		csv = new CSV(env);
		workDir = new WorkDir(env);
		setOpaque(true);
		setBackground(env.bgcolor);
		// two rows: reading, tables and menus above; appearance and tools below
		JPanel row0 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
		JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
		row0.setOpaque(false);
		row1.setOpaque(false);

		JPanel readPanel = new JPanel();
		readPanel.setOpaque(false);
		JButton fileRead = button(readPanel, images.fileRead, "Read", "read a data file", null);
		// The chooser is opened at the button's screen position, starting in the last directory
		// used for opening.
		fileRead.addActionListener(e -> source.read(fileRead.getLocationOnScreen(), true, env.filechooserDirForOpen));
		row0.add(readPanel);

		internet = new JComboBox<String>(readHistory());
		internet.setEditable(true);
		internet.setPrototypeDisplayValue("http://example.org/data.csv");
		internet.setSelectedItem("");
		internet.setFont(env.menuPlainFont);
		internet.setToolTipText(env.dict.get("URL of a data file"));
		internet.addActionListener(e -> {
			// Only an edit of the text field starts a read. The removeItem, insertItemAt and
			// setSelectedIndex calls below fire "comboBoxChanged" events, which this guard
			// ignores, so they cannot trigger a second read.
			if (!"comboBoxEdited".equals(e.getActionCommand())) return;
			String url = ((String) internet.getSelectedItem()).trim();
			if (url.equals("")) return;
			// Removing any earlier copy before inserting at the front keeps each URL once, with
			// the newest first.
			internet.removeItem(url);
			internet.insertItemAt(url, 0);
			internet.setSelectedIndex(0);
			source.read(url);
		});
		row0.add(internet);

		libraryMenuBar = menuBar();
		JMenu library = menu(env.dict.get("Library"), images.DandD, libraryMenuBar);
		// The library menu is rebuilt from DandDlibrary.xml each time the menu is opened.
		library.addMenuListener(selected(() -> new DandDlibrary(env).setDandDlibrary(
				env.libraryURL + File.separator, "DandDlibrary.xml", env.dict.get("DandD Library"), libraryMenuBar)));
		row0.add(libraryMenuBar);

		IntroductionButton = new JButton(env.dict.get("No DandD instance"));
		IntroductionButton.setFont(env.buttonFont2);
		IntroductionButton.setToolTipText(env.dict.get("Title and introduction of the DandD instance"));
		IntroductionButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				env.danddEd.showAndEditIntro(e);
			}
		});
		row0.add(IntroductionButton);

		relationMenuBar = menuBar();
		relationMenu = menu("DataTables", images.dataTables, relationMenuBar);
		// Toggles the data table dialog; nothing happens until that dialog exists.
		relationMenu.addMenuListener(selected(() -> {
			if (env.dataTables.dataTableDialog != null)
				env.dataTables.dataTableDialog.setVisible(!env.dataTables.dataTableDialog.isVisible());
		}));
		row0.add(relationMenuBar);

		metaEdMenuBar = menuBar();
		danddEdMenu = menu(env.dict.get("Edit"), images.editor, metaEdMenuBar);
		item(danddEdMenu, "DandD Instance", () -> env.danddEd.instance());
		item(danddEdMenu, "Data Tables", () -> editDataTables());
		item(danddEdMenu, "Data Vectors", () -> EditDataVectors());
		item(danddEdMenu, "Normalise", () -> new Metamorphose(env, util).normalise(env.rel));
		item(danddEdMenu, "Logicals", () -> new Metamorphose(env, util).logicals(env.rel));
		row0.add(metaEdMenuBar);

		filterTableMenu = menuBar();
		filterMenu = menu(env.dict.get("Filter"), images.projection, filterTableMenu);
		item(filterMenu, "Variate Selection", () -> new Filter(env, util).variateSelection());
		item(filterMenu, "Records by Levels", () -> new Filter(env, util).recordFilterByMarkValues.showMenu());
		item(filterMenu, "Records by Missings", () -> new Filter(env, util).MissingFilter(env.rel));
		item(filterMenu, "Projection", () -> new Filter(env, util).Projections(env.rel, env.getTextilePlot(), env.Data));
		row0.add(filterTableMenu);

		plotMenuBar = menuBar();
		JMenu plotMenu = menu(env.dict.get("Plot"), images.TextilePlot, plotMenuBar);
		modeItems = radioItems(plotMenu, new ButtonGroup(), mode -> changePlotMode(mode, true),
				"Textile Plot", "As Is", "Normalise", "Given Location and Scale", "Textile Plot by Steps");
		// Shows the plot mode already set in the options.
		modeItems[env.txpOptions.plotMode].setSelected(true);
		plotMenu.addSeparator();
		levelItems = radioItems(plotMenu, new ButtonGroup(), level -> changePlotLevel(level, true),
				"No Plot", "Full Plot", "No Wefts");
		levelItems[env.txpOptions.plotLevel].setSelected(true);
		plotMenu.addSeparator();
		orderItems = radioItems(plotMenu, orderGroup, order -> changeOrderOfWarps(order),
				"Default Order of Warps", "Order of Warps by Variance", "Order of Warps by Dendrogram");
		// These keys pair with the first three order items by index.
		int[] keys = {KeyEvent.VK_D, KeyEvent.VK_G, KeyEvent.VK_H};
		for (int i = 0; i < keys.length; i++)
			orderItems[i].setAccelerator(KeyStroke.getKeyStroke(keys[i], InputEvent.CTRL_DOWN_MASK));
		// Matches the initial value of orderOfWarps, DEFAULT_ORDER.
		orderItems[0].setSelected(true);
		row0.add(plotMenuBar);

		appearancePanel = new JPanel(new GridBagLayout());
		appearancePanel.setOpaque(false);
		MyJDialog saturationParent = new MyJDialog(frame, env);
		// The saturation dialog is created once here, owned by its own MyJDialog, and
		// showSaturationDialog reuses it.
		env.txpOptions.createSaturationDialog(saturationParent);
		TextilePlotOptions o = env.txpOptions;
		button(appearancePanel, images.brightness, "Wefts", "Brightness", e -> o.showBrightnessDialogue((JComponent) e.getSource(), env.getTextilePlot()));
		button(appearancePanel, images.bBrightness, "Back", "Background", e -> o.showBackgroundBrightnessDialogue((JComponent) e.getSource(), env.getTextilePlot()));
		button(appearancePanel, images.size, "Sizes", "Sizes", e -> o.showSizeDialogue((JComponent) e.getSource(), env.getTextilePlot()));
		button(appearancePanel, images.opacity, "Opacity", "Opacity", e -> o.showOpacityDialogue((JComponent) e.getSource(), env.getTextilePlot()));
		button(appearancePanel, images.sat, "Colour", "Saturation", e -> o.showSaturationDialog(e));
		button(appearancePanel, images.upsidedown, "Flip", "Upside Down", e -> upsideDown());
		button(appearancePanel, images.bw, "B/W", "Monochrome", e -> o.switchMonochrome());
		button(appearancePanel, images.longName, "Names", "Long Names", e -> {
			o.setLongName(!o.isLongName());
			o.Redraw();
		});
		dataTableShowButton = button(appearancePanel, images.dataTable, "Table", "Show Data Table", e -> {
			// Any running table task is stopped before a new one starts, so env.dataTableTask
			// holds at most the latest one.
			if (env.dataTableTask != null) env.dataTableTask.myStop();
			env.dataTableTask = new DataTableTask(env);
			env.dataTableTask.start();
		});
		row1.add(toolBar);
		row1.add(appearancePanel);

		saveMenuBar = menuBar();
		JMenu saveMenu = menu(env.dict.get("Save"), images.fileWrite, saveMenuBar);
		// The two check boxes only hold state; their values are read when the CSV item is chosen.
		JCheckBoxMenuItem idLabels = new JCheckBoxMenuItem(env.dict.get("With ID Labels"));
		JCheckBoxMenuItem longNames = new JCheckBoxMenuItem(env.dict.get("With Long Names"));
		saveMenu.add(idLabels);
		saveMenu.add(longNames);
		item(saveMenu, "Data Table as CSV", () -> csv.save(idLabels.isSelected(), longNames.isSelected(), saveMenuBar.getLocationOnScreen()));
		saveMenu.addSeparator();
		item(saveMenu, "DandD Instance", () -> env.getSaveDandD().save("Save the DandD instance ?"));
		row0.add(saveMenuBar);

		JPanel toolsPanel = new JPanel();
		toolsPanel.setOpaque(false);
		button(toolsPanel, images.magnifier, "Zoom", "magnifier", e -> {
			// A second click only drops the reference, and the click after that creates a new
			// Magnifier over the plot panel.
			if (mtask != null) {
				mtask = null;
				return;
			}
			Point p = env.txpPanel.getLocationOnScreen();
			mtask = new Magnifier(p.x, p.y, env.txpPanel.getWidth(), env.txpPanel.getHeight(), env);
		});
		// Wired with a mouse listener rather than an action, so r.interactive receives the
		// MouseEvent itself.
		JButton rButton = button(toolsPanel, images.RButton, "R", "R", null);
		rButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				r.interactive(e);
			}
		});
		row1.add(toolsPanel);

		setMenu = menuBar();
		JMenu settings = menu(env.dict.get("Settings"), images.check, setMenu);
		item(settings, "Configuration", () -> {
			try {
				env.conf.edit(new File(env.conf.configFile), setMenu, r);
			} catch (NumberFormatException e) { // a value that should be a number
				JOptionPane.showMessageDialog(env.frame, env.conf.configFile + ": " + e.getMessage(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			}
		});
		Wdir = item(settings, "Working Directory", () -> workDir.change());
		// The tooltip starts as the working directory held in env.
		Wdir.setToolTipText(env.WorkDir);
		row1.add(setMenu);

		JPanel stopPanel = new JPanel();
		stopPanel.setOpaque(false);
		button(stopPanel, images.stopOff, "Stop", "stop a long computation (Esc)", e -> env.stopCurrentTask());
		reload = button(stopPanel, images.reloadOn, "Reload", "draw the current data table again", e -> {
			// The button stays disabled after a click until it is enabled again; it also starts
			// disabled.
			reload.setEnabled(false);
			env.updateRelationTaskStart(env.currentRelationId, true);
		});
		reload.setDisabledIcon(images.ScaledIcon(images.reloadOff, 1.2f));
		reload.setEnabled(false);
		row1.add(stopPanel);

		// Grid: row0 at column 0 takes the spare width, controlPanel sits at column 1 of the first
		// row anchored to the north-east, and row1 spans both columns below.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1;
		add(row0, c);
		c.gridy = 1;
		c.gridwidth = 2;
		add(row1, c);
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 1;
		c.weightx = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		add(controlPanel, c);
	}

	private JMenuBar menuBar() {
		JMenuBar bar = new JMenuBar();
		bar.setOpaque(false);
		bar.setBorderPainted(false);
		return bar;
	}

	private JMenu menu(String label, java.awt.Image icon, JMenuBar bar) {
		JMenu menu = new JMenu(label);
		// Menu icons are scaled by 1.5, button icons by 1.2.
		menu.setIcon(images.ScaledIcon(icon, 1.5f));
		menu.setFont(env.menuFont);
		bar.add(menu);
		return menu;
	}

	private JMenuItem item(JMenu menu, String label, Runnable job) {
		JMenuItem item = new JMenuItem(env.dict.get(label));
		item.setFont(env.menuPlainFont);
		// Labels pass through env.dict, so callers give the untranslated key.
		item.addActionListener(e -> job.run());
		menu.add(item);
		return item;
	}

	/** one item of a group per label; the action gets the item's index */
	private JRadioButtonMenuItem[] radioItems(JMenu menu, ButtonGroup group, java.util.function.IntConsumer action, String... labels) {
		JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			items[i] = new JRadioButtonMenuItem(env.dict.get(labels[i]));
			// Each listener captures its own copy of the index, so item i always passes i.
			items[i].addActionListener(e -> action.accept(index));
			group.add(items[i]);
			menu.add(items[i]);
		}
		return items;
	}

	private JButton button(JPanel panel, java.awt.Image icon, String label, String tip, java.awt.event.ActionListener action) {
		JButton button = new JButton(env.dict.get(label), images.ScaledIcon(icon, 1.2f));
		button.setFont(env.buttonFont);
		button.setMargin(new Insets(1, 2, 1, 2));
		button.setFocusable(false);
		button.setToolTipText(env.dict.get(tip));
		// A null action is allowed for buttons that get a mouse listener or an action added
		// afterwards.
		if (action != null) button.addActionListener(action);
		panel.add(button);
		return button;
	}

	private MenuListener selected(Runnable job) {
		return new MenuListener() {
			public void menuSelected(MenuEvent e) {
				SwingUtilities.invokeLater(MenuSelectionManager.defaultManager()::clearSelectedPath); // deselected after the event, so the next click selects it again
				// The job runs while the menu is being selected, and the deferred clear then
				// closes it, so the menu behaves like a button.
				job.run();
			}
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
		};
	}

	private Vector<String> readHistory() {
		Vector<String> history = new Vector<String>();
		// Lines are trimmed and blank ones skipped; a missing or unreadable file leaves the
		// history empty.
		try (BufferedReader in = new BufferedReader(new FileReader(TRAD.historyFile))) {
			String line;
			while ((line = in.readLine()) != null)
				if (!line.trim().equals("")) history.add(line.trim());
		} catch (Exception e) {
			// no history yet
		}
		return history;
	}

	/** the URL history, saved on close */
	public Vector<String> getComboBoxContents() {
		Vector<String> contents = new Vector<String>();
		for (int i = 0; i < internet.getItemCount(); i++)
			if (!internet.getItemAt(i).trim().equals("")) contents.add(internet.getItemAt(i));
		return contents;
	}

	/** the attributes of all data tables */
	private void editDataTables() {
		// A non-empty result from env.setRelations stops here before any dialog opens.
		if (env.setRelations().length() > 0) return;
		int n = env.relations.length, lang = env.getLanguageNumber();
		String[] longNameIds = new String[n], targetObjects = new String[n], explanations = new String[n];
		for (int i = 0; i < n; i++) {
			Element rel = env.docEId.getElement(env.relations[i]);
			// The long name and target object attributes may hold several IDs; pick keeps the one
			// for the current language.
			longNameIds[i] = pick(Utility.getIDREFS(rel.getAttribute("LongName")), lang);
			targetObjects[i] = pick(Utility.getIDREFS(rel.getAttribute("TargetObject")), lang);
			explanations[i] = rel.getAttribute("Explanation");
		}
		env.danddEd.dataTables(env.frame, env.relations, env.relationShortNames, env.relationLongNames, longNameIds, targetObjects, explanations);
	}

	private static String pick(String[] ids, int lang) {
		// For ids {"a","b"}, lang 1 gives "b" and lang 3 falls back to "a"; an empty list gives
		// "".
		return ids.length == 0 ? "" : ids[lang < ids.length ? lang : 0];
	}

	/** the attributes of the current table's data vectors, into a new table */
	void EditDataVectors() {
		if (env.rel != null) env.editDataVectors.edit();
	}

	private void upsideDown() {
		PlotRegion p = env.getPlotRegion();
		// Without a plot region there is nothing to flip; otherwise the flag is inverted and the
		// textile plot panel is rebuilt.
		if (p == null) return;
		p.setUpsideDown(!p.getUpsideDown());
		env.setTextilePlotPanel();
	}

	/**
	 * @param mode TextilePlotOptions.TEXTILEPLOT, ASIS, NORMALISE, GIVEN or sTEXTILEPLOT
	 * @param redraw draw the current table in this mode
	 */
	public void changePlotMode(int mode, boolean redraw) {
		env.txpOptions.plotMode = mode;
		// Selecting the item here keeps the menu right when the mode is changed by code rather
		// than by the menu.
		modeItems[mode].setSelected(true);
		if (redraw && env.rel != null) env.UpdateRelation(true, false, false);
	}

	/**
	 * @param level TextilePlotOptions.NOPLOT, FULLPLOT or NOWEFTS
	 */
	public void changePlotLevel(int level, boolean redraw) {
		env.txpOptions.plotLevel = level;
		// The weft layer is turned off only for NOWEFTS.
		env.txpOptions.setWeftLayer(level != TextilePlotOptions.NOWEFTS);
		levelItems[level].setSelected(true);
		if (redraw && env.rel != null) env.UpdateRelation(true, false, false);
	}

	/**
	 * @param order 0 default, 1 by variance, 2 by dendrogram (Ctrl-D, G, H)
	 */
	void changeOrderOfWarps(int order) {
		orderOfWarps = order;
		resetOrderOfWarpsMenu(order);
		ParallelCoordinate pc = env.getParallelCoordinate();
		// With no parallel coordinate yet, only the field and the menu change.
		if (pc == null) return;
		for (ParallelCoordinate mode : env.rel.getParallelCoordinate()) // every mode drawn shows the order chosen
			if (mode != null) mode.setVisualAnalogue();
		env.setTextilePlotPanel();
	}

	/** -1: the warps were moved by hand */
	void resetOrderOfWarpsMenu(int order) {
		// Clearing the selection leaves orderOfWarps as it was.
		if (order < 0) orderGroup.clearSelection();
		else orderItems[order].setSelected(true);
	}
}
