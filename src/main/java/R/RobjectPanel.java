/*
 * Shows the objects in R's global environment (pos=1) in a two-column table of names and classes,
 * read through one evaluated R expression. updateObjectsAndClasses fills the parallel objects and
 * classes arrays, updateTableModel copies them into the model, and setSelectedRowsAndClipboard
 * reselects a row and copies its name to the clipboard. Clicks copy, evaluate or open an object in
 * the editor, while editing a name cell or pressing the remove icon queues rename or remove
 * commands on env.rInteractive rather than changing R directly. The updating flag tells the model
 * listener to ignore cell writes made by the code itself.
 */
package R;

import TAD.MyJDialog;
import TAD.TRAD;
import TAD.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.rosuda.REngine.REXP;

class RobjectPanel extends MyJDialog {
	JDialog owner;
	TRAD env;
	Utility util;
	/**
	 * Localized Yes/No labels used as the buttons of the confirmation dialogs; index 0 (Yes) is
	 * the one matching JOptionPane.OK_OPTION.
	 */
	Object[] options = new Object[2];

	Font font;
	JTextField inputTextField;
	Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
	String[] objects;
	/**
	 * Parallel to objects: classes[i] is the comma-joined class vector of objects[i].
	 */
	String[] classes = null;
	JTable tbl;
	DefaultTableModel model;
	/**
	 * Rows chosen by the last click or cell edit; rename reads selectedRows[0] as the row holding
	 * the old name, and the mouse handler compares against it to detect a repeated click.
	 */
	int[] selectedRows;
	String selectedObject = null;
	/**
	 * True while updateTableModel writes cells, so the model listener does not treat those writes
	 * as user renames.
	 */
	boolean updating = false;
	Set<String> dumpNG=new HashSet<String>();
	
	RobjectPanel(JDialog owner, TRAD env) {
		super(owner,env);
		this.owner = owner;
		this.env = env;
		util=env.util;
		font=env.fixedFont;
		inputTextField=env.rInteractive.inputTextField;
		options[0] = env.dict.get("Yes");
		options[1] = env.dict.get("No");
		dumpNG.add("expression");
		dumpNG.add("environment");

		// Runs before model and tbl exist, so updateTableModel and setSelectedRowsAndClipboard
		// return at once and only objects and classes get filled; they size the initial row count
		// below.
		updateObjects(null);
		setCloseIconScale(1.6);
		JLabel fileWrite, remove, help;
		JPanel iconPanel = new JPanel();
		iconPanel.setBackground(env.bgcolor);
		
		fileWrite = new JLabel(env.images.ScaledIcon(env.images.fileWrite, 2.0f));
		fileWrite.setBorder(new BevelBorder(BevelBorder.LOWERED));
		fileWrite.setToolTipText(env.dict.get("Save to a source file"));
		fileWrite.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent me) {
				// Any button other than the left one passes true to save.
				boolean right = !SwingUtilities.isLeftMouseButton(me);
				env.rInteractive.source.save(right);
			}
		});
		iconPanel.add(fileWrite);
		
		remove = new JLabel(env.images.ScaledIcon(env.images.remove, 1.6f));
		remove.setBorder(new BevelBorder(BevelBorder.LOWERED));
		remove.setToolTipText(env.dict.get("delete R objects"));
		remove.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent me) {
				if (SwingUtilities.isLeftMouseButton(me)) {
					remove();
					inputTextField.requestFocus();
					inputTextField.setCaretPosition(0);
				}
			}
		});
		iconPanel.add(remove);

		help = new JLabel(env.images.ScaledIcon(env.images.help, 2.2f));
		help.setToolTipText(env.dict.get("R object Panel Help"));
		help.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent me) {
				util.help("R_objectPanel.htm");
			}
		});

		iconPanel.add(help);
		int rows = 0;
		if (objects != null) rows = objects.length;
		Object[] columnNames = { env.dict.get("Object name"), env.dict.get("Class") };

		model = new MyTableModel(columnNames, rows);
		model.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent tme) {
				// Only user edits reach this point, and only column 0 is editable, so the event is
				// a rename: selectedObject takes the newly typed name while objects[r] still holds
				// the old one for rename to compare.
				if (updating) return;
				int r = tme.getFirstRow();
				selectedObject=(String)model.getValueAt(r, 0);
				selectedRows=new int[1];
				selectedRows[0]=r;
				rename();
				inputTextField.requestFocus();
				inputTextField.setCaretPosition(0);
			}
		});
		// The MyJTable constructor calls updateTableModel again, which now fills the cells because
		// model is set.
		tbl = new MyJTable(model);

		JScrollPane scrollPane = new JScrollPane(tbl);

		scrollPane.setPreferredSize(env.RobjectSize);
		setLayout(new BorderLayout());

		TableColumnModel cm = tbl.getColumnModel();
		MyTableRenderer r = new MyTableRenderer();
		cm.getColumn(1).setCellRenderer(r);
		// Places the dialog near the owner's top-right corner; e.g. owner x=100, width 800, panel
		// width 300, expand 1 gives x = 100+800-300-30 = 570.
		setLocation(owner.getX() + owner.getWidth() - (int) env.RobjectSize.getWidth() - (int) (30.0 * env.expand), 
				owner.getY() + (int) (40.0 * env.expand));

		JPanel p0 = new JPanel();
		p0.setBackground(env.bgcolor);
		p0.add(new JLabel(env.rInteractive.ObjectsIcon));
		JPanel headerPanel = getHeaderPanel(iconPanel);
		headerPanel.add(p0, BorderLayout.WEST);

		JPanel p = new JPanel();
		p.setBackground(env.bgcolor);
		p.add(new JLabel(env.dict.get("R Object Panel")));
		headerPanel.add(p, BorderLayout.CENTER);

		int margin = 2;
		JPanel contentPanel = getContentPanel(margin);
		contentPanel.add(headerPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel padding = new JPanel();
		padding.setLayout(new BorderLayout());
		int margin1 = (int) (12.0 * env.expand);

		Component b = Box.createVerticalStrut(margin1);

		padding.add(b, BorderLayout.SOUTH);
		padding.setBackground(env.bgcolor);
		contentPanel.add(padding, BorderLayout.SOUTH);
		add(contentPanel);

		pack();
		setVisible(true);
	}

	/**
	 * Order matters: R is queried first, then the model is rebuilt from the new arrays, then a row
	 * is reselected in the rebuilt table.
	 */
	public void updateObjects(String selectedObject) {
		updateObjectsAndClasses();
		updateTableModel();
		setSelectedRowsAndClipboard(selectedObject);
		inputTextField.requestFocus();
		inputTextField.setCaretPosition(0);
	}

	class MyJTable extends JTable {

		MyJTable(DefaultTableModel m) {
			super(m);
			getTableHeader().setReorderingAllowed(false);
			setColumnSelectionAllowed(false);
			setRowHeight((int) (1.5 * env.effectiveFontSize));
			addMouseListener(new MyMouseAdapter());
			setBorder(new EmptyBorder(5, 10, 0, 10));
			setFont(font);
			setForeground(Color.BLUE); /// if you do not set this,
			/// editing would be invisible!
			updateTableModel();
		}
	}

	class MyMouseAdapter extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent me) {
			// A right click selects only the row under the pointer and opens that object in the
			// editor; clicks outside any row are ignored.
			if (SwingUtilities.isRightMouseButton(me)) {
				int row = tbl.rowAtPoint(me.getPoint());
				if (row < 0) return;
				selectedObject = objects[row];

				selectedRows=new int[1];
				selectedRows[0]=row;

				tbl.setRowSelectionInterval(row, row);

				env.rInteractive.Reditor(selectedObject);
				return;
			}
			int[] rows = tbl.getSelectedRows();
			if (rows == null) return;

			// A single selected row is copied to the clipboard; if it was also the single
			// selection before this click, a single left click queues it for evaluation. So the
			// first click on row 3 sets selectedRows to {3}, and a second click on row 3 prints
			// the object, as its bare name if isRLegitimate accepts it, else via get("name").
			if (rows.length == 1) {
				StringSelection ss = new StringSelection(objects[rows[0]]);
				if (ss != null) clip.setContents(ss, ss);
				selectedObject = objects[rows[0]];
				if (selectedRows!=null && selectedRows.length==1 && selectedRows[0]==rows[0]) {
					if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() == 1) {
						if (env.rInteractive.isRLegitimate(selectedObject))
							env.rInteractive.addCommandToQueue(selectedObject);
						else
							env.rInteractive.addCommandToQueue("get(\""+selectedObject +"\")");	
					}
				} 

			}
			// Remembered so the next click can tell whether the same row was clicked again.
			selectedRows = new int[rows.length];
			for (int i = 0; i < rows.length; i++) {selectedRows[i] = rows[i];}

			inputTextField.requestFocus();
			inputTextField.setCaretPosition(0);
		}
	}

	/**
	 * classes is read with its own length, on the basis that it matches objects since both come
	 * from one named R vector; with no objects the table is emptied.
	 */
	private void updateTableModel() {
		if (model == null) return;
		updating = true;
		if (objects == null) {
			model.setRowCount(0);
		}
		else {
			model.setRowCount(objects.length);
			for (int i = 0; i < objects.length; i++)
				model.setValueAt(objects[i], i, 0);
			for (int i = 0; i < classes.length; i++)
				model.setValueAt(classes[i], i, 1);
		}
		updating = false;
	}

	public class MyTableModel extends DefaultTableModel {

		public MyTableModel(Object[] columnNames, int rows) {
			super(columnNames, rows);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			if (column == 0) return true;
			else
			return false;
		}
	}

	/**
	 * Selects the row whose name equals the argument, or selectedObject when the argument is null;
	 * otherwise the row matching env.rInteractive.editedObject. The loop keeps scanning, so if
	 * both names are present the later row wins, e.g. the argument at row 5 and the edited object
	 * at row 2 select row 5.
	 */
	private void setSelectedRowsAndClipboard(String selectedObjects) {
		if (tbl == null || tbl.getRowCount() == 0) return;
			if (selectedObjects==null) selectedObjects=selectedObject;
		
		String editedObject=env.rInteractive.editedObject;
		int selectedRow = -1;
		StringSelection ss = null;
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (selectedObjects!=null && objects[i].equals(selectedObjects)) {
					selectedRow = i;
					ss = new StringSelection(objects[i]);
				}	
				else{
				if (editedObject!=null && objects[i].equals(editedObject)) {
					selectedRow = i;
					ss = new StringSelection(objects[i]);
					editedObject=null;
				}									
			 }
			}
		}
		if (ss != null) clip.setContents(ss, ss);
		tbl.setVisible(false);
		// All rows are deselected before at most one is selected and scrolled into view.
		tbl.removeRowSelectionInterval(0, tbl.getRowCount() - 1);
		if (selectedRow >= 0 & selectedRow < tbl.getRowCount()) {
			tbl.setRowSelectionInterval(selectedRow, selectedRow);
			Rectangle rect = tbl.getCellRect(selectedRow, 0, true);
			tbl.scrollRectToVisible(rect);
		}
		tbl.setVisible(true);
	}
	
	private void updateObjectsAndClasses() {
		objects = null;
		Object z = null;

		REXP x;
		try {
			// For each global object, pastes its class vector joined by commas; unlist gives a
			// character vector whose names are object names, e.g. a matrix m yields name "m" and
			// value "matrix,array". On a null result or exception objects stays null and the table
			// empties, while classes keeps its old value.
			x = env.rInteractive.ParseAndEval("unlist(sapply(objects(pos=1), function(x) paste(class(get(x, pos=1)), collapse=\",\")))");
			if (x == null || x.isNull()) return;
			classes = x.asStrings();
			objects = x.getAttribute("names").asStrings();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class EditActionForObjectPanel extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Opens the editor for the last selected object.
			env.rInteractive.Reditor(selectedObject);
		}
	}

	private class RemoveActionForObjectPanel extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			remove();
		}
	}

	private void rename() {
		// The new name s is compared with the old name still stored at selectedRows[0]; an
		// unchanged name does nothing.
		if(selectedObject==null) return;
		String s = selectedObject;
		String oldobj= objects[selectedRows[0]];
		if (s.equals(oldobj)) return;
		// Starts at 1 so that if the existence check throws, the overwrite confirmation is still
		// shown.
		int r = 1;

		try {
			r = env.rInteractive.ParseAndEval("exists(\"" + s + "\", where=1)").asInteger();
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error1 in rename", "Error", JOptionPane.ERROR_MESSAGE);
		}

		// exists returns TRUE as a logical, which asInteger turns into 1.
		if (r == 1) {
			int res = JOptionPane.showOptionDialog(null, env.dict.get("Object") + " " + s + " " + env.dict.get("already exists. Overwrite?"), env.dict.get("Confirm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			// Declining reloads the list from R, which puts the old name back in the table and
			// reselects it.
			if (res != JOptionPane.OK_OPTION) {
	              updateObjects(oldobj);
				return;
			}
		}
		
		// Renames by copying the value under the new name and then removing the old one, in one
		// queued command.
		env.rInteractive.addCommandToQueue("assign(\"" + s + "\",get(\"" + oldobj + "\")); rm(\"" + oldobj + "\")");
			inputTextField.requestFocus();
			inputTextField.setCaretPosition(0);
	}

	void remove() {
		int[] rows = tbl.getSelectedRows();
		// Builds a comma-separated list of the selected names for confirmation, then queues a
		// single call; e.g. x and y give remove("x","y").
		if (rows.length==0) return;
		String[] s = new String[rows.length];
		StringBuffer msg = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			s[i] = objects[rows[i]];
			msg.append(s[i]);
			if (i!=rows.length-1)
				msg.append(",");
			}
		int res = JOptionPane.showOptionDialog(this, msg.toString(), env.dict.get("Remove"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, 0);
		if (res != JOptionPane.OK_OPTION) return;
		StringBuffer b = new StringBuffer();

		b.append("remove(");
		for (int i = 0; i < s.length - 1; i++) {
			b.append("\"").append(s[i]).append("\",");
		}
		b.append("\"").append(s[s.length - 1]).append("\")");
		env.rInteractive.addCommandToQueue(b.toString());
		
		inputTextField.requestFocus();
		inputTextField.setCaretPosition(0);
	}

	class MyTableRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Installed only on the class column, so every cell it paints gets bgcolor2.
			if (column == 1) setBackground(env.bgcolor2);

			return this;
		}
	}

}
