package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * The class for dyeing wefts.
 *
 */
public class WeftColoring {

	/*
	 * ------------------------------------------------------
	 *
	 * Fields
	 *
	 * ------------------------------------------------------
	 */
	private boolean debug = false;
	private TRAD env; // root frame

	private VisualOperation visualOperation;
	private TextilePlotOptions txpOptions; // textile plot options

	DataVector colorDv; // a dataVector used for dyeing wefts
	public float[] codeHues = null; // color hue 0-1 of each code (class) or each
									// numerical value when a data vector is a
									// numerical vector

	private double delta = 1.0; // for numerical vector; delta is the range of
								// one color
	public double minValue = 0.; // minimum value of the dyeing vector

	ColorScheme currentColorScheme; // instance of ColorScheme

	public boolean ColorDialogReset = true; // flag set to 'true' when DataVector
											// is (re)loaded
	private int colorSelected = -1; // selected data vector; index in the Color
									// Dialog shown by PopupMenu

	private JMenuItem[] colorSchemeMenuItems; // array of MenuItems

	private String[] colorLabel = null; // label of each color string of each
										// code (class) or number
	private JCheckBox[] ckbox; // 次元選択ヴォタン
	public MyJDialog ColorDialog;
	public Point colorDialogPoint;
	private ArrayList<ColorScheme> colorSchemes;
	private JScrollPane ColorSp;
	ImageIcon HueIcon;
	int maximumWidth;
	int maximumHeight;
	public MyJDialog legend; // 色のレジェンド
	public int legendX = 0; // legend x location
	public int legendY = 0; // legend y location
	private boolean legendVisible = false;
	private JPanel legendContentPanel = null;
	private JPanel legendHeaderPanel;
	private JDialog saturationDialog;
	private JPanel titlePanel;
	Color fgcolor = new Color(0, 0, 0);
	Color bgcolor = new Color(255, 255, 255);

	/*
	 * ------------------------------------------------------
	 *
	 * Constructors
	 *
	 * ------------------------------------------------------
	 */

	/**
	 * constructor
	 *
	 * @param env
	 *            the root frame
	 * @param visualOperation
	 *            VisualOperation instance
	 * @param txpOptions
	 *            TextilePlotOptions instance
	 */
	public WeftColoring(TRAD env, VisualOperation visualOperation, TextilePlotOptions txpOptions) {
		this.env = env;
		bgcolor = env.bgcolor;
		maximumHeight = (int) (250 * env.expand);
		maximumWidth = (int) (150 * env.expand);

		this.visualOperation = visualOperation;
		this.txpOptions = txpOptions;
		setColorSchemes();
	}

	public MyJDialog getLegend() {
		return legend;
	}

	/**
	 * Sets a color code according to the class code (or a numeric value when a
	 * DataVector is numerical) of a DataVector, which is in the ArrayList in the
	 * Relation with the specified ID. Returns if succeeded.
	 *
	 * @param dataVectorId
	 *            the ID of the DataVector used to dye wefts
	 * @return 0 when succeeded, otherwise, 1
	 */
	public int set(String dataVectorId) {
		DataVector dv = env.rel.getDvById(dataVectorId);
		if (dv == null)
			return 1;
		set(dv);
		return 0;
	}

	/**
	 * Sets a color code on a DataVector.
	 *
	 * @param dv
	 *            the DtaVector to be color coded
	 */
	public void set(DataVector dv) {
		set(dv, false);
	}

	/**
	 * Sets a color code on a DataVector.
	 *
	 * @param dv
	 *            the DtaVector to be color coded
	 * @param selectCheckBox
	 *            check box of the dv is selected when true
	 */
	public void set(DataVector dv, boolean selectCheckBox) {

		env.helpFile = "dyeingWefts.htm";

		if (setColorInformation(dv, selectCheckBox) != 0)
			return;

		colorLegend();
		repaintColorTextilePlot(); // color wefts
	}

	public int setColorInformation(DataVector colorDv) {
		return setColorInformation(colorDv, false);
	}

	public int setColorInformation(DataVector colorDv, boolean selectCheckBox) {

		this.colorDv = colorDv;

		codeHues = makeCodeHues(colorDv, env.colorSchemeName);
		if (codeHues == null) {
			return 1;
		}
		if (colorDv.isNumeric()) {
			minValue = colorDv.getBodyMin();
		} else
			minValue = 1.;

		if (selectCheckBox) {
			ArrayList<DataVector> list = env.rel.getDvList();
			if (list != null) {
				int i;
				for (i = 0; i < list.size(); i++) {
					if (((DataVector) list.get(i)).equals(colorDv)) {
						colorSelected = env.rel.getIDListSize() + env.rel.getAuxListSize() + i;

						if (ckbox != null)
							ckbox[colorSelected].setSelected(true);
					}
				}
			}
		}
		visualOperation.setColoringWarp(colorDv);
		return 0;
	}

	public void setColorDialogPoint(Point location) {
		colorDialogPoint = location;
	}

	/**
	 * Cleares a color code and repaints a textile plot, when the repaint is
	 * true.
	 *
	 * @param repaint
	 *            repaints plot when true
	 */
	public void reset(boolean repaint) {

		clearColorInfo();

		if (repaint)
			repaintColorTextilePlot();
	}

	/**
	 * Clears a color code to reset the environment.
	 */
	public void clearColorInfo() {

		// This method is called when a color code is removed or when textile
		// plot is totally changed.

		env.helpFile = "WeftsTool.htm";

		colorSelected = -1;
		if (legend != null) {
			legendX = legend.getX();
			legendY = legend.getY();
		}

		legendVisible = false;
		if (legend != null)
			legend.dispose();

		if (ColorDialog != null)
			ColorDialog.setVisible(false);
		ColorDialogReset = true;

		currentColorScheme = null;
		codeHues = null;
		colorDv = null;
	}

	public boolean isColorMode() {
		if (codeHues != null & colorDv != null)
			return true;
		else
			return false;
	}

	public boolean isGrayScale() {
		if (currentColorScheme == null)
			return false;
		return  currentColorScheme.isGrayScale();
	}

	public float[] getCodeHues() {
		return codeHues;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getDelta() {
		return delta;
	}

	public DataVector getColorDv() {
		return colorDv;
	}

	public void resetColorDialog() {
		ColorDialogReset = true;
		ColorDialog(null);
	}

	/**
	 * A dialog with check boxes to select a DataVector used to dye wefts.
	 *
	 * @param point
	 *            where the color dialog is shown
	 */
	public void ColorDialog(Point point) {

		if (txpOptions.plotLevel == 0)
			return;

		if (env.getTextilePlot() == null || env.getRelation() == null) {
			return;
		}
		if (ColorDialog != null && ColorDialog.isVisible())
			ColorDialog.setVisible(false);

		int n = env.getLanguageNumber();

		ArrayList<DataVector> IDList = env.getRelation().getIDList();

		ArrayList<DataVector> AuxList = env.getRelation().getAuxList();

		ArrayList<DataVector> ValueList = env.getRelation().getDvList();

		if (ColorDialogReset) // has loaded new data set.
		{
			ColorSp = makeColorScrollPane(IDList, AuxList, ValueList, colorDv, n);
			ColorDialogReset = false;
		} else if (point == null) {
			refreshCheckBox(IDList, AuxList, ValueList, n);
			if (colorDv != null) {
				colorLegend();
			}
		}

		if (point == null & codeHues == null)
			return;

		if (point != null & !ColorDialogReset & codeHues != null) {
			if (legend != null && !legend.isVisible())
				legend.setVisible(true);
		}

		Point pt = new Point(env.frame.getX(), env.frame.getY() + env.topPanel.getHeight());

		if (point != null) {
			colorDialogPoint = point;
			pt = new Point(pt.x + point.x, pt.y + point.y);
		}
		ColorDialog = makeDialog(env.dict.get("Weft Color"), ColorSp, env.frame, pt, maximumHeight, maximumWidth);
		ColorDialog.addWindowListener(new ColorDialogListener());

		if (point != null) {
			new Timer().schedule(new ColorDialogHideTask(), 700);
			ColorDialog.setVisible(true);
		}

	}

	MyJDialog makeDialog(String title, JScrollPane scrollPane, Window parent, Point pt, int maximumHeight, int maximumWidth) {

		MyJDialog dialog = new MyJDialog(parent, env);
		dialog.setCloseIconScale(1.2f);
		dialog.setIconImage(env.images.mark, 1.1f);
		dialog.setTitle(title);
		JPanel paramPanel = dialog.getHeaderPanel();
		JPanel contentPanel = dialog.getContentPanel(0);
		contentPanel.add(paramPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		dialog.add(contentPanel);
		dialog.setLocation(pt);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		if (dialog.getHeight() > maximumHeight | dialog.getWidth() > maximumWidth) {
			int w = maximumWidth;
			int h = maximumHeight;
			if (dialog.getHeight() <= maximumHeight)
				h = dialog.getHeight();
			if (dialog.getWidth() <= maximumWidth)
				w = dialog.getWidth();

			Dimension dim = new Dimension(w, h);
			dialog.setPreferredSize(dim);
			dialog.pack();
		}
		return dialog;
	}

	/**
	 *
	 * @param IDList
	 *            the list of DataVector which is an ID
	 * @param AuxList
	 *            the list of DataVector which is an auxiliary variable
	 * @param ValueList
	 *            the list of DataVector which is a value
	 * @param colorDv
	 *            dataVector the check box of which is set when the dialog is
	 *            made
	 * @param n
	 *            language index
	 */
	JScrollPane makeColorScrollPane(ArrayList<DataVector> IDList, ArrayList<DataVector> AuxList,
			ArrayList<DataVector> ValueList, DataVector colorDv, int n) {

		legendVisible = false;

		int auxListSize = 0;
		if (AuxList != null)
			auxListSize = AuxList.size();

		int valueListSize = 0;
		if (ValueList != null)
			valueListSize = ValueList.size();

		int idListSize = 0;
		if (IDList != null)
			idListSize = IDList.size();

		JPanel checkBoxPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		ckbox = new JCheckBox[idListSize + auxListSize + valueListSize];
		ColorCheckBoxListener checkBoxListener = new ColorCheckBoxListener(ckbox, colorDv, IDList, AuxList, ValueList);

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;

		DataVector dv;

		// ID vectors
		for (int i = 0; i < idListSize; i++) {
			dv = (DataVector) IDList.get(i);
			if (txpOptions.longname) {
				ckbox[c.gridy] = new JCheckBox(dv.getLongName());
			} else {
				ckbox[c.gridy] = new JCheckBox(dv.getShortName());
			}
			ckbox[c.gridy].addItemListener(checkBoxListener);
			ckbox[c.gridy].setActionCommand(String.valueOf(c.gridy));

			ckbox[c.gridy].setForeground(Color.orange);
			dv.setForeground(Color.orange);
			checkBoxPanel.add(ckbox[c.gridy], c);
			if (dv.equals(colorDv))
				colorSelected = c.gridy;

			c.gridy++;
		}
		// Auxiliary vectors
		for (int i = 0; i < auxListSize; i++) {
			dv = (DataVector) AuxList.get(i);
			if (txpOptions.longname) {
				ckbox[c.gridy] = new JCheckBox(dv.getLongName());
			} else {
				ckbox[c.gridy] = new JCheckBox(dv.getShortName());
			}
			ckbox[c.gridy].addItemListener(checkBoxListener);
			ckbox[c.gridy].setActionCommand(String.valueOf(c.gridy));
			ckbox[c.gridy].setForeground(env.blue2);
			dv.setForeground(env.blue2);
			checkBoxPanel.add(ckbox[c.gridy], c);
			if (dv.equals(colorDv))
				colorSelected = c.gridy;

			c.gridy++;
		}
		// Data vectors
		for (int i = 0; i < valueListSize; i++) {
			dv = (DataVector) ValueList.get(i);
			if (txpOptions.longname) {
				ckbox[c.gridy] = new JCheckBox(dv.getLongName());
			} else {
				ckbox[c.gridy] = new JCheckBox(dv.getShortName());
			}
			ckbox[c.gridy].addItemListener(checkBoxListener);
			ckbox[c.gridy].setActionCommand(String.valueOf(c.gridy));
			if (dv.getVariableType() == DataVector.RESPONSE)
				ckbox[c.gridy].setForeground(Color.black);
			else
				ckbox[c.gridy].setForeground(Color.blue);
			dv.setForeground(ckbox[c.gridy].getForeground());
			checkBoxPanel.add(ckbox[c.gridy], c);
			if (dv.equals(colorDv))

			{
				visualOperation.setColoringWarp(dv);
				colorSelected = c.gridy;
			}
			c.gridy++;

		}
		if (colorSelected >= 0)
			ckbox[colorSelected].setSelected(true);

		return new JScrollPane(checkBoxPanel);
	}

	void refreshCheckBox(ArrayList<DataVector> IDList, ArrayList<DataVector> AuxList,
			ArrayList<DataVector> ValueList, int n) {
		int c = 0;

		int auxListSize = 0;
		if (AuxList != null)
			auxListSize = AuxList.size();

		int valueListSize = 0;
		if (ValueList != null)
			valueListSize = ValueList.size();

		int idListSize = 0;
		if (IDList != null)
			idListSize = IDList.size();

		DataVector dv;

		// ID vectors
		for (int i = 0; i < idListSize; i++) {
			dv = (DataVector) IDList.get(i);
			if (txpOptions.longname) {
				ckbox[c].setText(dv.getLongName());
			} else {
				ckbox[c].setText(dv.getShortName());
			}

			c++;
		}
		// Auxiliary vectors
		for (int i = 0; i < auxListSize; i++) {
			dv = (DataVector) AuxList.get(i);
			if (txpOptions.longname) {
				ckbox[c].setText(dv.getLongName());
			} else {
				ckbox[c].setText(dv.getShortName());
			}
			c++;
		}
		// Data vectors
		for (int i = 0; i < valueListSize; i++) {
			dv = (DataVector) ValueList.get(i);
			if (txpOptions.longname) {
				ckbox[c].setText(dv.getLongName());
			} else {
				ckbox[c].setText(dv.getShortName());
			}
			c++;
		}
	}

	class ColorDialogListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			ColorDialog.setVisible(false);
			if (legend != null) {
				legend.setVisible(legendVisible);
			}

		}
	}

	class ColorCheckBoxListener implements ItemListener {

		JCheckBox[] ckbox;
		DataVector colorDv;
		ArrayList<DataVector> List1;
		ArrayList<DataVector> List2;
		ArrayList<DataVector> List3;
		boolean changeflag = false;

		ColorCheckBoxListener(JCheckBox[] ckbox, DataVector colorDv, ArrayList<DataVector> List1,
				ArrayList<DataVector> List2, ArrayList<DataVector> List3) {
			this.ckbox = ckbox;
			this.colorDv = colorDv;
			this.List1 = List1;
			this.List2 = List2;
			this.List3 = List3;
		}

		public void itemStateChanged(ItemEvent e) {

			int state = e.getStateChange();
			TextilePlot textilePlot = env.getTextilePlot();

			if (state == ItemEvent.SELECTED) {
				DataVector vector;
				int colorSelectedtemp = Integer.parseInt(((JCheckBox) (e.getItem())).getActionCommand());
				if (colorSelectedtemp < List1.size()) {
					vector = (DataVector) List1.get(colorSelectedtemp);
				} else if (colorSelectedtemp < List1.size() + List2.size()) {
					vector = (DataVector) List2.get(colorSelectedtemp - List1.size());
				} else {
					vector = (DataVector) List3.get(colorSelectedtemp - List1.size() - List2.size());
				}

				if (colorSelected != -1 & colorSelected != colorSelectedtemp) {
					changeflag = true;
					ckbox[colorSelected].setSelected(false);
				}
				colorSelected = colorSelectedtemp;
				set(vector);
			}
			if (state == ItemEvent.DESELECTED) {
				if (changeflag) {
					changeflag = false;
				} else {
					visualOperation.setColoringWarp(null);
					clearColorInfo();
					repaintColorTextilePlot();
				}
			}
		}
	}

	/**
	 * Refreshes the contents of the color legend.
	 */
	public void setLegend() {

		if (legendContentPanel == null || legend == null || codeHues == null)
			return;

		JPanel legendPanel = makeLegendPanel(codeHues);
		if (legendPanel == null)
			return;

		int size = env.buttonFont.getSize();
		legendPanel.setBorder(new EmptyBorder(size, size, size, size));
		JScrollPane scrollPane = new JScrollPane(legendPanel);

		legendContentPanel.removeAll();
		legendHeaderPanel.remove(titlePanel);

		JLabel jlabel = new JLabel(makeName());
		jlabel.setForeground(fgcolor);
		jlabel.setBackground(bgcolor.darker());
		jlabel.setFont(env.buttonFont);
		JPanel titlePanel = new JPanel();
		titlePanel.add(jlabel);
		legendHeaderPanel.add(titlePanel, BorderLayout.SOUTH);

		legendContentPanel.add(legendHeaderPanel, BorderLayout.NORTH);
		legendContentPanel.add(scrollPane, BorderLayout.CENTER);
		legendContentPanel.revalidate();

		// make scale menu items selected
		for (int i = 0; i < colorSchemeMenuItems.length; i++) {
			if (((ColorScheme) colorSchemes.get(i)).getName().equals(env.colorSchemeName))
				colorSchemeMenuItems[i].setIcon(new ImageIcon(env.images.dot));
			else
				colorSchemeMenuItems[i].setIcon(null);
		}
	}

	String makeName() {
		String title = "";
		int key = env.getLanguageNumber();
		if (colorDv != null) {
			if (txpOptions.longname) {
				title = colorDv.getLongName();
				String unit = colorDv.getUnit();
				if (unit != null && (!unit.equals("") & !unit.equals(" ") & !unit.equals("　"))) {
					String ufix = colorDv.getUfix();
					if (ufix != null && !ufix.equals("postfix"))
						title = "(" + unit + ")" + title;
					else
						title = title + "(" + unit + ")";

				}
			} else
				title = colorDv.getShortName();
		}

		return title;
	}

	/**
	 * Shows a color legend of the current dyeing DataVector.
	 */
	public void colorLegend() {
		if ( colorDv == null  )
			return;

		colorLegend(makeName(), colorDv.getForeground());

		if (legend != null)
			legend.setVisible(true);
	}

	public void colorLegend(String title, Color fgcolor) {

		this.fgcolor = fgcolor;
		if (codeHues == null)
			return;
		if (legend != null) {
			legendX = legend.getX();
			legendY = legend.getY();
			legend.setVisible(false);
			legendVisible = false;
		}
		if (ColorDialog != null) {

			legend = new MyJDialog(ColorDialog, env);
		} else {
			legend = new MyJDialog(env.frame, env);
		}

		// saturation dialog
		txpOptions.createSaturationDialog(legend);

		// saturation button
		final MyButton saturationButton = new MyButton(new ImageIcon(env.images.sat));
		saturationButton.setBorder(new BevelBorder(BevelBorder.LOWERED));
		saturationButton.setToolTipText(env.dict.get("Saturation"));

		saturationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txpOptions.showSaturationDialog(e);
			}
		});

		// legend panel
		JPanel legendPanel = makeLegendPanel(null);
		if (legendPanel == null)
			return;
		int size = env.buttonFont.getSize();
		legendPanel.setBorder(new EmptyBorder(size, size, size, size));

		JScrollPane scrollPane = new JScrollPane(legendPanel);

		// color vectors
		final MyButton hueButton = new MyButton(new ImageIcon(env.images.hue));
		hueButton.setBorder(new BevelBorder(BevelBorder.LOWERED));
		hueButton.setToolTipText(env.dict.get("Hue"));

		SchemeSelectionListener schemeSelectionListener = new SchemeSelectionListener();

		JPopupMenu jpm = new JPopupMenu();
		colorSchemeMenuItems = new JMenuItem[colorSchemes.size()];
		for (int i = 0; i < colorSchemes.size(); i++) {
			String scheme = (colorSchemes.get(i)).getName();

			colorSchemeMenuItems[i] = new JMenuItem(env.dict.get(scheme));

			colorSchemeMenuItems[i].setActionCommand(scheme);

			colorSchemeMenuItems[i].addActionListener(schemeSelectionListener);
			colorSchemeMenuItems[i].setFont(env.buttonFont);
			if (scheme.equals(env.colorSchemeName))
				colorSchemeMenuItems[i].setIcon(new ImageIcon(env.images.dot));
			jpm.add(colorSchemeMenuItems[i]);
		}

		hueButton.addActionListener((new SchemeActionListener(jpm, hueButton)));

		// headless button
		final MyButton headlessButton = new MyButton(new ImageIcon(env.images.headless));
		headlessButton.setToolTipText(env.dict.get("Headless"));
		headlessButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				legend.hideHeader();
			}
		});

		legend.setCloseIconScale(1.1f);

		legendHeaderPanel = legend.getHeaderPanel();

		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.RIGHT));
		p1.setBackground(bgcolor);
		p1.add(hueButton);
		p1.add(saturationButton);
		legendHeaderPanel.add(p1, BorderLayout.WEST);

		JPanel p3 = new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.RIGHT));
		p3.setBackground(bgcolor);
		p3.add(headlessButton);
		legendHeaderPanel.add(p3, BorderLayout.CENTER);

		JLabel jlabel = new JLabel(title);
		jlabel.setForeground(fgcolor);
		jlabel.setBackground(bgcolor.darker());
		jlabel.setFont(env.buttonFont);
		titlePanel = new JPanel();
		titlePanel.add(jlabel);
		legendHeaderPanel.add(titlePanel, BorderLayout.SOUTH);

		legend.setFont(env.buttonFont);
		legend.addWindowListener(new LegendListener());

		legendContentPanel = legend.getContentPanel(3);
		legendContentPanel.add(legendHeaderPanel, BorderLayout.NORTH);
		legendContentPanel.add(scrollPane, BorderLayout.CENTER);

		legend.add(legendContentPanel);
		legend.setAutoRequestFocus(false); // steals the focus when true.

		// legendX and legendY are where the legend is shown.
		// if the legend was shown within the frame, it is shown at the same
		// point.
		if (legendX < env.frame.getX() | legendX > env.frame.getX() + env.frame.getWidth()) {
			legendX = env.frame.getX() + env.effectiveFontSize * 3;
		}
		if (legendY < env.frame.getY() + env.topPanel.getHeight() | legendY > env.frame.getY() + env.frame.getHeight()) {
			legendY = env.frame.getY() + env.topPanel.getHeight() + env.effectiveFontSize * 3;
		}

		legend.setLocation(legendX, legendY);
		legendVisible = true;

		legend.pack();
		legend.setMinHeightOfHeaderPanel(titlePanel.getSize().height);

		if (legend.getHeight() > maximumHeight | legend.getWidth() > maximumWidth) {
			int w = maximumWidth;
			int h = maximumHeight;
			if (legend.getHeight() <= maximumHeight)
				h = legend.getHeight() + 15;
			if (legend.getWidth() <= maximumWidth)
				w = legend.getWidth() + 15;

			scrollPane.setPreferredSize(new Dimension(w, h));
			legend.pack();
		}

	}

	class LegendListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			legendX = legend.getX();
			legendY = legend.getY();
		}
	}

	class ColorScheme {
		String name;
		int start;
		int range;
		boolean grayScale = false;

		ColorScheme(String name, int start, int range) {
			this.name = name;
			this.start = start;
			this.range = range;
		}

		ColorScheme(String name, int start, int range, boolean grayScale) {
			this.name = name;
			this.start = start;
			this.range = range;
			this.grayScale = grayScale;
		}

		String getName() {
			return name;
		}

		// start hue in degrees, as a fraction of the hue circle
		float getStart() {
			return start / 360.0f;
		}

		// hue range in degrees, as a fraction of the hue circle
		float getRange() {
			return range / 360.0f;
		}

		boolean isGrayScale() {
			return grayScale;
		}
	}

	public void setColorSchemes() {

		colorSchemes = new ArrayList<ColorScheme>();

		// positive values add colors in clock-wise order in the HSV system.
		// thermograph
		colorSchemes.add(new ColorScheme("ThermoGraphy", 240, -240));
		// blue -
		colorSchemes.add(new ColorScheme("blue - blue", 240, -360));
		// blue - magenta
		colorSchemes.add(new ColorScheme("blue - magenta", 240, -300));
		// blue - red
		colorSchemes.add(new ColorScheme("blue - red", 240, -240));
		// blue - yellow
		colorSchemes.add(new ColorScheme("blue - yellow", 240, -180));
		// blue - green
		colorSchemes.add(new ColorScheme("blue - green", 240, -120));
		// blue - cyan
		colorSchemes.add(new ColorScheme("blue - cyan", 240, -60));
		// blue + red
		colorSchemes.add(new ColorScheme("blue + red", 240, 120));
		// green - red
		colorSchemes.add(new ColorScheme("green - red", 120, -120));
		// Gray scale
		colorSchemes.add(new ColorScheme("GrayScale", -15,- 190, true));

	}

	class SchemeSelectionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			env.colorSchemeName = ae.getActionCommand();

			set(colorDv);

		}
	}

	class SchemeActionListener implements ActionListener {
		JPopupMenu jpm;
		MyButton scheme;

		SchemeActionListener(JPopupMenu jpm, MyButton scheme) {
			this.jpm = jpm;
			this.scheme = scheme;
		}

		public void actionPerformed(ActionEvent e) {
			jpm.show(scheme, 0, 0);
		}
	}

	/**
	 * Makes and returns a float array (0-1) showing a hue level for each class
	 * code of a DataVector. If the DataVector is numerical, dyeing patterns of
	 * color are created.
	 *
	 * @param dv
	 *            the DataVector
	 * @param schemeName
	 *            name of coloring scheme
	 *
	 * @return an array of float showing hue level for each class code
	 */
	public float[] makeCodeHues(DataVector dv, String schemeName) {

		float origin = 2 / (float) 3;
		float delta = 1.0f;
		String scheme = "equal";

		for (int i = 0; i < colorSchemes.size(); i++) {
			currentColorScheme = (ColorScheme) colorSchemes.get(i);
			if (schemeName.equals(currentColorScheme.getName())) {
				if (schemeName.equals("ThermoGraphy"))
					scheme = "thermo";
				return makeCodeHues(dv, currentColorScheme.getStart(),  currentColorScheme.getRange(), scheme);
			}
		}
		return makeCodeHues(dv, origin, delta, scheme);
	}

	public float[] makeCodeHues(DataVector dv, float origin, float delta, String scheme) {

		if (dv == null)
			return null;

		Color rgbs[] = null;

		colorLabel = null;

		int dvType = dv.getDataType();
		boolean ascending = true;
		if (dvType == 4) {
			int languageNumber = env.getLanguageNumber();
			ascending = dv.getOrderOfLevels(languageNumber).equals("ascending");
		}

		double[] body = dv.getBody();

		if (Utility.sum(dv.getWeight()) == 0)
			return null;

		if (!dv.isNumeric()) { // for character and factor
			boolean[] level = dv.getMarkTable().isActiveLevel();

			float[] codeHueTemp = createCodeHues(origin, delta, Utility.sum(level),
					ascending,scheme);

			int n = dv.getCode(0).length; // number of levels
			float[] codeHue = new float[n];
			int k = 0;
			for (int i = 0; i < n; i++) {
				if (level[i] == false)
					codeHue[i] = -1;
				else {
					codeHue[i] = codeHueTemp[k];
					k++;
				}
			}
			this.delta = 1.0;

			return codeHue;

		} else if ((dvType == 3 & dv.getBodyMin() < 1) | (dvType == 2 & dv.getBodyMin() < 0)) {
			System.out.println("empty");
			return null;
		}

		// ----------------------------------------------------
		// numerical vector

		double range = dv.getBodyMax() - dv.getBodyMin();
		float codeHueInDV[] = null;

		if ((dvType == 3 || dvType == 2) & (range >= 0) & (range < 200)) {
			this.delta = 1;
			int codeNum = (int) (range + 1);
			codeHueInDV = createCodeHues(origin, delta, codeNum,scheme); // colorNumber

			colorLabel = new String[codeHueInDV.length];

			for (int i = 0; i < colorLabel.length; i++) {
				colorLabel[i] = String.valueOf((int) (dv.getBodyMin() + i));
			}

		} else {

			int codeNum = (int) (body.length / 2.0);

			if (codeNum > 200)
				codeNum = 200;

			this.delta = range / codeNum;

			codeHueInDV = createCodeHues(origin, delta, codeNum + 1, scheme);
		}

		return codeHueInDV;
	}

	/**
	 * Returns an array of float, which is hue values, of coloring scheme
	 * specified by the origin and the range of hues. The size of the output is a
	 * specified value (length).
	 *
	 * @param origin
	 *            the origin of coloring scheme (hue value ranging 0-1)
	 * @param delta
	 *            the range of hues in the scheme
	 * @param length
	 *            the output size
	 * @param scheme
	 *            coloring scheme
	 *
	 * @return hue array in ascendeing order
	 */

	public float[] createCodeHues(float origin, float delta, int length, String scheme) {
		return createCodeHues(origin, delta, length, true, scheme);
	}

	/**
	 * Same as above, but the order is ascending or descending.
	 */
	private float[] createCodeHues(float origin, float delta, int length, boolean ascending, String scheme) {

		if (scheme.equals("equal")) {
			return createEquiIntervalCodeHues(origin, delta, length, ascending);
		}else {
		return createThermoGraphyCodeHues(length);
		}
	}

	/**
	 * Returns an array of float, containing hue of coloring scheme
	 * specified with delta as range of hues  and origin as the start hue.
	 * The size of the output is 'length'.
	 *
	 * @param origin
	 *            the origin of coloring scheme (hue value ranging 0-1)
	 * @param delta
	 *            the range of hues in the scheme (fraction of the hue circle)
	 * @param length
	 *            the output size
	 * @param ascending
	 *            order is ascending when set true
	 *
	 * @return hue array
	 */
	private float[] createEquiIntervalCodeHues(float origin, float delta, int length, boolean ascending) {

		float rangeHue = 1;
		float tmp[] = new float[length];

		if (length == 1) { // monotone
			tmp[0] = origin;
		} else {

			// a full circle would repeat the first hue at the end
			if( delta  == 1 | delta  == -1)
				rangeHue =length;
			else
				rangeHue = length -1;

			for (int i = 0; i < length; i++) {
				if (ascending) {
					tmp[i] = origin + delta *(i / rangeHue) ;
				}
				else {
					tmp[i] = origin + delta * ((length - 1 - i) / rangeHue);
				}

				if (tmp[i] < 0)
					tmp[i] += 1;
				if (tmp[i] > 1)
					tmp[i] -= 1;
			}
		}

		return tmp;
	}

	private float[] createThermoGraphyCodeHues(int length) {

		float tmp[] = new float[length];

		if (length == 1) { // monotone
			tmp[0] = 2 / (float) 3;
		} else {
			for (int i = 0; i < length; i++) {
				float x = i / (float) (length - 1);
				tmp[i] = thermoMetorColor(x);
			}
		}

		return tmp;
	}

	// hue of a thermograph-like color built from sigmoid curves of r, g and b
	private float thermoMetorColor(float x) {
		float k = (float) 5.163937;

		float x0 = (float) 0.2;
		float x1 = (float) 0.6;

		float rx = (float) (2.0 * x - 1.0);

		float r = sigmoid(rx, k, -1.0f * x0);
		float b = (float) 1.0 - sigmoid(rx, k, x0);
		float g = sigmoid(rx, k, x1) - sigmoid(rx, k, -1.0f * x1);

		float[] hsb = Color.RGBtoHSB((int) (r * 255), (int) (g * 255), (int) (b * 255), null);

		return hsb[0];
	}

	private float sigmoid(float x, float k, float x0) {
		return (float) 0.5 * ((float) Math.tanh(k * (x + x0) / 2) + (float) 1.0);
	}



	/**
	 * makes legend panel. This method is used by dyeing wefts.
	 *
	 * @return the panel for legend
	 */
	public JPanel makeLegendPanel() {
		return makeLegendPanel(null);
	}

	private JPanel makeLegendPanel(float[] colorMapState) {

		int n = env.getLanguageNumber();

		VisualAnalogue va = env.getVisualAnalogue();
		if (va == null) {
			System.out.println("va is nulll");
			return null;
		}

		Color foreground = env.getTextilePlotOptions().getForegroundColor();

		if (colorDv == null) {
			return null;
		}

		int dvType = colorDv.getDataType();

		if (!colorDv.isNumeric()) { // categorical
			colorLabel = colorDv.getCode(env.getLanguageNumber());
		}

		int[] order = new int[codeHues.length];// orders of levels of the coloring DataVector
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}

		boolean orderOfLevels = true; // flag showing order of levels is ascending

		String id = colorDv.getId();
		String[] mainVectorIds = env.getRelation().getMainVectorIds();

		if (id == null)
			orderOfLevels = false;
		else if (mainVectorIds != null) {

			for (int i = 0; i < mainVectorIds.length; i++) {
				if (id.equals(mainVectorIds[i])) {
					if (env.getParallelCoordinate().getUpsideDown())
						orderOfLevels = !orderOfLevels;
					// categorical
					if (!colorDv.isNumeric()) {
						order = env.getParallelCoordinate().getOrderOfLevels(i);
						if (env.getParallelCoordinate().getUpsideDown())
							orderOfLevels = false;
					} else { // numerical
						orderOfLevels = !env.getVisualAnalogue().getWarps()[i].getUpsideDown();
						if (env.getParallelCoordinate().getUpsideDown())
							orderOfLevels = !orderOfLevels;
					}
				}
			}
		}

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(txpOptions.getBackgroundColor());
		GridBagConstraints c = new GridBagConstraints();

		// ============================= categorical
		if (colorLabel != null) {

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.5;
			c.fill = GridBagConstraints.HORIZONTAL;

			if(codeHues.length > env.maxColorLegend) {

				int top = 0;
				int bottom = 0;
				if(orderOfLevels) {
					top = 0;
					bottom =  codeHues.length  - 1;
				}else {
					top =  codeHues.length  - 1;
					bottom = 0;
				}

				// top
				Color c1 = makeColor(order[top]); //  color of coded level
				JButton jb = new JButton();
				jb.setBackground(c1);
				jb.setOpaque(true);
				panel.add(jb, c);

				c.gridx++;
				JLabel lb = new JLabel(" " + colorLabel[order[top]]);
				lb.setFont(env.italicButtonFont);
				lb.setForeground(foreground);
				panel.add(lb, c);

				c.gridx = 0;
				c.gridy++;
				lb = new JLabel("   ・・・");
				lb.setFont(env.italicButtonFont);
				lb.setForeground(foreground);
				panel.add(lb, c);

				//bottom
				c.gridx = 0;
				c.gridy++;

				Color c2 = makeColor(order[bottom]); //  color of coded level
				jb = new JButton();
				jb.setBackground(c2);
				panel.add(jb, c);

				c.gridx++;
				JLabel lb2 = new JLabel(" " + colorLabel[order[bottom]]);
				lb2.setFont(env.italicButtonFont);
				lb2.setForeground(foreground);
				panel.add(lb2, c);


				return panel;
			}

			for (int i = 0; i < codeHues.length; i++) {

				int level = i;
				if (orderOfLevels)
					level = codeHues.length - 1 - i;

				if (codeHues[order[level]] < 0)
					continue;

				Color c1 = makeColor(order[level]); //  color of codedlevel
				JButton jb = new JButton();
				jb.setBackground(c1);
				jb.setOpaque(true);
				panel.add(jb, c);

				c.gridx++;
				JLabel lb = new JLabel(" " + colorLabel[order[level]]);
				lb.setFont(env.italicButtonFont);
				lb.setForeground(foreground);
				panel.add(lb, c);

				c.gridx = 0;
				c.gridy++;

			}

			return panel;
		}

		// ================================= numerical

		String[] range = getRangeString(colorDv);

		String min = " " + range[0];
		String max = " " + range[1];

		if (orderOfLevels) {
			min = " " + range[1];
			max = " " + range[0];
		}

		Color scale[] = new Color[codeHues.length];

		for (int i = 0; i < scale.length; i++) {

			int color = i;
			if (orderOfLevels)
				color = scale.length - 1 - i;

			scale[i] = makeColor(color);
		}

		float fontSize = env.effectiveFontSize; // Retrieve the font size
		Dimension size = new Dimension((int) (3 * fontSize), (int) (6 * fontSize)); // colored Bar//

		JPanel plot = new GradationBar(scale, env, fontSize);
		plot.setBackground(txpOptions.getBackgroundColor());
		plot.setPreferredSize(size);

		JPanel labelPanel = new JPanel();
		labelPanel.setBackground(txpOptions.getBackgroundColor());
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));

		JLabel mn = new JLabel(min);
		mn.setFont(env.italicButtonFont);
		mn.setForeground(foreground);
		JLabel mx = new JLabel(max);
		mx.setFont(env.italicButtonFont);
		mx.setForeground(foreground);

		labelPanel.add(mn);
		labelPanel.add(Box.createVerticalStrut((int) size.getHeight() - env.italicButtonFont.getSize() * 2));
		labelPanel.add(mx);

		JPanel basePanel = new JPanel();
		basePanel.setBackground(txpOptions.getBackgroundColor());
		basePanel.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		basePanel.add(plot, c);
		c.gridx = 1;
		basePanel.add(labelPanel, c);

		return basePanel;
	}

	/**
	 * coloring mode for dying wefts according to the coded hue. The color is
	 * specified for each class code of dyeing item (a dataVector), or each
	 * numerical value when dyeing item is a numerical variable.
	 *
	 * @param level
	 *            level of a class code, which is a value for dyeing item
	 *
	 * @return foreground color of a record
	 */
	public Color makeColor(int level) {
		float value = codeHues[level];
		if (currentColorScheme != null && currentColorScheme.isGrayScale()) {
			float b = value * txpOptions.getWeftBright();
			float alpha = txpOptions.getWeftAlpha();
			return new Color(b, b, b, alpha);
		}

		float bright = txpOptions.getWeftBright();
		float saturation = txpOptions.getColorSaturation();

		return Color.getHSBColor(value, saturation, bright);
	}

	/**
	 * Returns strings of maximum and minimum values in a DataVector.
	 *
	 * @param dv
	 *            DataVecotor showing the range
	 */
	public String[] getRangeString(DataVector dv) {

		NumberFormat nf = NumberFormat.getIntegerInstance();
		DecimalFormat df = new DecimalFormat();

		String[] range = new String[2];
		int type = dv.getDataType();

		double min = dv.getBodyMin();
		double max = dv.getBodyMax();

		if (type == 2 | type == 3) {
			range[0] = nf.format(min);
			range[1] = nf.format(max);
		} else if (type == 8) { // elapsed time
			System.out.println(dv.bodyMinIndex + "," + dv.bodyMaxIndex);
			range[0] = dv.getETimeLabel(dv.getBodyLong(dv.bodyMinIndex));
			range[1] = dv.getETimeLabel(dv.getBodyLong(dv.bodyMaxIndex));
		} else if (type == 0) { // time
			range[0] = dv.getTimeLabel(dv.getBodyLong(dv.bodyMinIndex));
			range[1] = dv.getTimeLabel(dv.getBodyLong(dv.bodyMaxIndex));
		} else {
			range[0] = df.format(min);
			range[1] = df.format(max);

		}

		return range;
	}

	/**
	 * Dyes wefts colors on a textile plot according to data values.
	 *
	 */
	public void repaintColorTextilePlot() {
		TextilePlot textilePlot = env.getTextilePlot();
		if (textilePlot == null)
			return;

		VisualAnalogue visualAnalogue = env.getVisualAnalogue();
		if (visualAnalogue == null)
			return;

		visualAnalogue.removeChild();

		if (textilePlot.getPlotRegion() != null)
			textilePlot.getPlotRegion().removeWeftLayerHighlight();

		visualAnalogue.setRecordRGBs();

		visualAnalogue.setNodeColors();

		visualAnalogue.setLints();

		textilePlot.setWeftLayer(false);

		textilePlot.getPlotRegion().setReuseWeftImg(false);

		env.setTextilePlotPanel();

	}

	/**
	 * Dyes wefts according to the specified DataVector and refreshes the
	 * legend and the color dialog.
	 *
	 * @param dv
	 *            the color dyeing DataVector
	 */
	public void doMIdentifiedWefts(DataVector dv) {
		env.getTextilePlot().getPlotRegion().getWeftLayer();

		if (colorSelected != -1) {
			clearColorInfo();
		}

		codeHues = makeCodeHues(dv, env.colorSchemeName);

		if (codeHues == null) {
			visualOperation.setRectangle(null);
			repaintColorTextilePlot();
			if (legend != null)
				legend.setVisible(false);
			return;
		}

		setColorInformation(dv, false);

		colorLegend();
		repaintColorTextilePlot(); // color wefts
		resetColorDialog();

		if (legend == null)
			colorLegend();
		else
			legend.setVisible(true);
	}

	class ColorDialogHideTask extends TimerTask {
		@Override
		public void run() {
			if (ColorDialog.isActive()) {
				new Timer().schedule(new ColorDialogHideTask(), 500);
			} else {
				SwingUtilities.invokeLater(() -> {
					ColorDialog.setVisible(false);
					if (legend != null && !legend.isVisible()) {
						legend.setVisible(legendVisible);
					}
				});
			}
		}
	}

}
