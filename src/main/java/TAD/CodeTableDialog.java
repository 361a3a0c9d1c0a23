/*
 * Builds four-column code tables (marker, label, frequency, relative frequency) whose only
 * editable column is the label. For tables that are not "Logical", it either sorts the caller's
 * value array in place (empty warpName) or swaps in a DnDTable that lets a single row be dragged
 * to a new position, with a red insertion line. When flag is true, a right-click on a multi-row
 * selection opens a modal dialog that puts one label on all selected rows, and Ctrl+C/Ctrl+V copy
 * and paste the label column as newline-separated text. The font fields are rewritten by each
 * makeTable call and read by the renderers at paint time, so every table from this instance uses
 * the fonts of the latest build.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

//===========SubClass: CodeTableDialog====================================================
/**
 *
 * Builds label/frequency code tables with drag-and-drop row ordering,
 * copy/paste of labels and group labelling.
 */
//*****************************************************************************************
class CodeTableDialog{
	//---- Members
	TRAD env;
	Utility util;
	TextilePlotOptions txpOptions;
	/**
	 * System clipboard shared by copyTbl and pasteTbl.
	 */
	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	Font fontTypeI;
	Font fontType;
	/**
	 * Result flag for groupLabel: set to 1 before the modal dialog opens and reset to 0 only by OK
	 * with non-empty text, so the label is applied only in that case.
	 */
	int gflag;

	CodeTableDialog(TRAD env){
		this.env = env;
		this.util = env.util;
		this.txpOptions = env.txpOptions;
	}

/**
	 * Creates the code table
	 * @param hideFirstColumn hides the first column when true
	 **/
	JTable makeTable(String tableType, int nrows, boolean hideFirstColumn, ValueAndFrequency[] value, String warpName, boolean flag){
		int fontSize = env.effectiveFontSize;
		String fontName = env.getWarpLayerFontName();

		//Initializing font for the table
		fontType = new Font(fontName, Font.PLAIN, fontSize);
		// Italic font for label cells and the group-label field; plain font for the other columns.
		fontTypeI = new Font(fontName, Font.ITALIC, fontSize);

		//Definition of MyTableModel
		String[] columnNames={"", env.dict.get("labels"), env.dict.get("frequency"), env.dict.get("relative feq.")};
		// Creates nrows empty rows; column 0 has an empty header.
		MyTableModel model = new MyTableModel(columnNames, nrows);

		//Defining table & tuning
		JTable tbl = new JTable(model);
		// Logical tables keep a plain JTable and an unsorted array; otherwise an empty warpName
		// sorts value by its natural order, and a non-empty one replaces the table with a DnDTable
		// on the same model.
		if(!tableType.equals("Logical")){
			if(warpName.equals("")){
				Arrays.sort(value);
			}else{
				tbl = new DnDTable(model);
			}
		}
		// Auto-resize is off so the widths scaled by env.expand hold; fixed column order keeps the
		// label at index 1, which copy, paste and group labelling write to.
		tbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JTableHeader head = tbl.getTableHeader();
		head.setReorderingAllowed(false);
		tbl.setColumnSelectionAllowed(false);

		if(flag){
			tbl.addMouseListener(new GroupLabelAdapter(tbl));
			tbl.addKeyListener(new TblKeyListener(tbl));
		}

		//Table row height and font size
		tbl.setRowHeight((int)(1.5 * env.effectiveFontSize));
		TableColumnModel columnModel = tbl.getColumnModel();

		//Table column
		TableColumn checkColumn = columnModel.getColumn(0);
		// Zero min and max width hide the column on screen while it stays in the model.
		if(hideFirstColumn){
			checkColumn.setMinWidth(0);
			checkColumn.setMaxWidth(0);
		}else{
			checkColumn.setPreferredWidth((int)(20*env.expand));
			checkColumn.setCellRenderer(new MyTableRenderer(1));
		}

		//Table column
		//これは2列目についての書き換え return label
		TableColumn labelColumn = columnModel.getColumn(1);
		labelColumn.setPreferredWidth((int)(90*env.expand));
		labelColumn.setCellRenderer(new MyTableRenderer(0));

		//Table column
		//これは3列目についての書き換え return field (frequency)
		TableColumn feqColumn = columnModel.getColumn(2);
		feqColumn.setPreferredWidth((int)(60*env.expand));
		feqColumn.setCellRenderer(new MyTableRenderer(1));

		//Table column
		//これは4列目についての書き換え return field (relative frequency)
			TableColumn feqColumn2 = columnModel.getColumn(3);
			feqColumn2.setPreferredWidth((int)(60*env.expand));
			feqColumn2.setCellRenderer(new MyTableRenderer(1));


		return tbl;
	}

	public class MyTableModel extends DefaultTableModel{
		//画面上で直接編集することができる、n列の*行*デーブルを作ろう
		public MyTableModel(Object[] columnNames, int rows){
			super(columnNames, rows);
		}

		/**
		 * Declared classes per column; the custom renderers set below override class-based
		 * rendering for every column.
		 */
		@Override
		public Class<?> getColumnClass(int col){
		  switch(col){
		    case 0: return String.class;
		    case 1: return String.class;
		    case 2: return Integer.class;
		    case 3: return String.class;
		    default: return Object.class;
		  }
		}

		@Override
		public boolean isCellEditable(int row, int col){
		  // Limits only user editing; setValueAt calls from paste and group labelling still write
		  // column 1.
		  return col==1;
		}
	}

	//----------- This is for table cell renderer
	class MyTableRenderer extends DefaultTableCellRenderer{
		int type=0;
		MyTableRenderer(int type){
			this.type = type;
		}

		public Component getTableCellRendererComponent(JTable table, Object object,
				boolean isSelected, boolean hasFocus, int row, int column){
			// Type 1 (numbers and marker) is right-aligned in the plain font on env.bgcolor2 and
			// passes false for selection and focus, so those cells never show a highlight; type 0
			// (labels) keeps the normal selection look in italics.
			if(type==1){
				super.getTableCellRendererComponent(table, object, false, false, row, column);
				setFont(fontType);
				setBackground(env.bgcolor2);
            	setHorizontalAlignment(SwingConstants.RIGHT);
            }else{
				super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
				setFont(fontTypeI);
			}
			return this;
		}
	}

	//==================================================
    // 以下DnDTableの定義
    //==================================================
	class DnDTable extends JTable implements DragGestureListener, Transferable{
		//---- for drag and drop
        private static final String NAME = "test";
        /**
         * The drag carries this local-JVM flavor; isDataFlavorSupported checks only its
         * presentable name.
         */
        private final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, NAME);

        private final Color LINE_COLOR = new Color(255, 100, 100);
        private final Rectangle2D targetLine = new Rectangle2D.Float();
        /**
         * -1 means no drag or no drop position; targetIndex otherwise runs from 0 to the row count
         * and means "insert above this row".
         */
        private int draggedIndex = -1;
        private int targetIndex = -1;

  		public DnDTable(TableModel model){
  			super(model);
            // The table is both drop target and drag source, and it also acts as the Transferable.
            DropTarget dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE,
                    new CDropTargetListener(), true);
            DragSource dragSource = new DragSource();
            dragSource.createDefaultDragGestureRecognizer(this,
                    DnDConstants.ACTION_COPY_OR_MOVE, this);
  		}

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The insertion line is drawn only while a drop position is tracked.
            if(targetIndex >= 0) {
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setPaint(LINE_COLOR);
                g2.fill(targetLine);
                g2.dispose();
            }
        }

        /**
         * Each row i owns a band of height h centred on its top edge (from i*h - h/2). For
         * example, with h = 18 a point at y = 30 lies in row 2's band (27 to 45), so targetIndex
         * is 2 and a 2-px line is drawn at y = 36. A point in no band, such as below the last row,
         * gives targetIndex = row count, and the line sits just above the bottom edge.
         */
        private void initTargetLine(Point p) {
            Rectangle2D rect = new Rectangle2D.Float();
            int h = getRowHeight();
            int w = getWidth();
            int yy = 2;
            int size = getRowCount();
            targetIndex = -1;
            for(int i=0; i<size; i++) {
                rect.setRect(0, i*h-h/2, w, h); //area around the upper edge of row i
                if(rect.contains(p)) {
                    targetIndex  = i;
                    targetLine.setRect(0, i*h, w, yy);
                    break;
                }
            }
            if(targetIndex < 0) {
                targetIndex = size;
                targetLine.setRect(0, targetIndex*h-yy, w, yy);
            }
        }

  		/**
  		 * Dragging starts only with at most one row selected and from a point over a row. An
  		 * InvalidDnDOperationException is printed and the drag is dropped.
  		 */
  		public void dragGestureRecognized(DragGestureEvent event) {
            int selectedRow = getSelectedRowCount();
            if(selectedRow > 1) return;

            draggedIndex = rowAtPoint(event.getDragOrigin());  //Dragged Start
            if(draggedIndex < 0) return;
            try{
                event.startDrag(DragSource.DefaultMoveDrop, this, new TableDragSourceListener());
            }catch(InvalidDnDOperationException idoe) {
                idoe.printStackTrace();
            }
  		}

		/**
		 * Returns the table itself; drop reads draggedIndex from this same instance rather than
		 * the transfer data.
		 */
		public Object getTransferData(DataFlavor flavor) {
			return this;
		}

		public DataFlavor[] getTransferDataFlavors(){
			return new DataFlavor[]{FLAVOR};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.getHumanPresentableName().equals(NAME);
		}

	    class CDropTargetListener implements DropTargetListener{
	        public void dragExit(DropTargetEvent event) {
	            targetIndex = -1;  //ドロップ先位置初期化
	            repaint();
	        }

	        public void dragEnter(DropTargetDragEvent event) {
	            if(isDragAcceptable(event)) {
	                event.acceptDrag(event.getDropAction());
	            }else{
	                event.rejectDrag();
	            }
	        }

	        public void dragOver(DropTargetDragEvent event){
	            if(isDragAcceptable(event)){
	                event.acceptDrag(event.getDropAction());

	                // Shows a move cursor and updates the insertion line on each move over the
	                // table.
	                setCursor(DragSource.DefaultMoveDrop);

	                initTargetLine(event.getLocation());  //現在のマウスロケーションの示す行の直上に線を出す。
	                repaint();
	            }else{
	                event.rejectDrag();
	                setCursor(DragSource.DefaultMoveNoDrop);
	            }
	        }

	        public void dropActionChanged(DropTargetDragEvent event) {
	        }

	        public void drop(DropTargetDropEvent event){
	            DefaultTableModel model = (DefaultTableModel)getModel();

	            if(isDropAcceptable(event)){  //this method is defined below.
	            	//the dragged row is moved here
	                if(targetIndex == draggedIndex) {
	                    setRowSelectionInterval(targetIndex, targetIndex);
	                }else{
	                    // Removing the dragged row shifts later rows up by one, so a target below
	                    // it is decremented. For example, dragged 1 and target 4 gives row 3,
	                    // which lands just above the old row 4; dragged 1 and target 2 gives row
	                    // 1, so nothing moves. Indices are converted from view to model for
	                    // moveRow.
	                    int row = targetIndex<draggedIndex ? targetIndex : targetIndex-1;
	                    model.moveRow(convertRowIndexToModel(draggedIndex), convertRowIndexToModel(draggedIndex), convertRowIndexToModel(row));
	                    setRowSelectionInterval(row, row);
	                }
	                event.dropComplete(true);
	            }else{
	                event.dropComplete(false);
	            }
	            //カーソルの初期化
	            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	            // Clearing targetIndex stops paintComponent drawing the line.
	            targetIndex = -1;
	            repaint();
	        }

	        private boolean isDragAcceptable(DropTargetDragEvent event) {
	            DataFlavor[] flavors = event.getCurrentDataFlavors();
	            // Only the first offered flavor is checked.
	            return isDataFlavorSupported(flavors[0]);
	        }

	        private boolean isDropAcceptable(DropTargetDropEvent event) {
	            DataFlavor[] flavors = event.getTransferable().getTransferDataFlavors();
	            return isDataFlavorSupported(flavors[0]);
	        }
	    }

	}

	/**
	 * Switches the drag cursor between move and no-drop as the drag enters or leaves a drop
	 * target; the other events do nothing.
	 */
	class TableDragSourceListener implements DragSourceListener {
		public void dragEnter(DragSourceDragEvent event) {
			DragSourceContext context = event.getDragSourceContext();
			context.setCursor(DragSource.DefaultMoveDrop);
		}
		public void dragExit(DragSourceEvent event) {
			DragSourceContext context = event.getDragSourceContext();
			context.setCursor(DragSource.DefaultMoveNoDrop);
		}
		public void dragOver(DragSourceDragEvent event) {
		}
		public void dropActionChanged(DragSourceDragEvent event) {
		}
		public void dragDropEnd(DragSourceDropEvent event) {
		}
	}

	/**
	 * KeyList Copy and Paste
	 **/
	class TblKeyListener implements KeyListener{
		JTable tbl;
		TblKeyListener(JTable tbl){
			this.tbl = tbl;
		}

		/**
		 * Consuming the event keeps it from reaching JTable's own key bindings, so these handlers
		 * replace its default copy and paste.
		 */
		public void keyPressed(KeyEvent e) {
			int onmask = e.getModifiersEx();
			int key = e.getKeyCode();
			if((onmask & InputEvent.CTRL_DOWN_MASK) != 0){
				if(key == KeyEvent.VK_C){
					copyTbl(tbl);
					e.consume();
				}
				if(key == KeyEvent.VK_V){
					pasteTbl(tbl);
					e.consume();
				}
			}
		}

		public void keyReleased(KeyEvent e) {}

		public void keyTyped(KeyEvent e) {}
	}

	
	/**
	 * Copies the labels column to the clipboard, one label per line
	 **/
	void copyTbl(JTable tbl){
		StringBuilder sb = new StringBuilder();
		int nrow = tbl.getRowCount();
		// Labels are joined with "\n" and no trailing newline; a null label is written as the text
		// null.
		sb.append((String)tbl.getValueAt(0, 1));
		
		for(int i=1; i<nrow; i++) sb.append("\n").append((String)tbl.getValueAt(i, 1));
		
		StringSelection ss = new StringSelection(sb.toString());
		clipboard.setContents(ss, null);
	}

	
	/**
	 * Pastes clipboard lines into the labels column
	 **/
	void pasteTbl(JTable tbl){
		// Lines fill the label column from the top: with 3 lines and 5 rows, rows 0 to 2 change
		// and rows 3 and 4 keep their labels; extra lines are dropped. A failed read leaves str
		// empty, which splits into one empty line.
		Transferable trans = clipboard.getContents(null);
		String str = "";
		if(trans != null){
			try {
				str = (String)trans.getTransferData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String[] texts = str.split("\n");
			
			for(int i=0; i<texts.length && i< tbl.getRowCount(); i++) tbl.setValueAt(texts[i], i, 1);
		}
	}


	class GroupLabelAdapter extends MouseAdapter{
		JTable tbl;
		GroupLabelAdapter(JTable tbl){
			this.tbl = tbl;
		}

		public void mouseClicked(MouseEvent e){
			if(SwingUtilities.isRightMouseButton(e)){
				int[] nums = tbl.getSelectedRows();

				if(nums.length < 2) return;

				groupLabel(e.getLocationOnScreen(), nums, tbl);
			}
		}
	}
	
	void groupLabel(Point p, int[] nums, JTable tbl){
		// Returns at once if a group-label dialog is already showing, so only one is open at a
		// time.
		if(env.dg2 != null && env.dg2.isVisible()) return;
		
		JTextField field = new JTextField();
		field.setFont(fontTypeI);
		// Field height is 1.8 × font size and width is eight times that, e.g. 12 gives 21 and 168
		// px.
		int dim = (int)(env.effectiveFontSize * 1.8);
		field.setPreferredSize(new Dimension(dim*8, dim));
		
		JPanel p2 = new JPanel();
		JButton btn = new JButton("OK");
		gflag = 1;
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Empty text keeps the dialog open and changes its title to a warning, leaving
				// gflag at 1.
				if(field.getText().length() == 0){
					env.dg2.setTitle(env.dict.get("name empty"));
					env.dg2.setForeground(Color.red);
					return;
				}
				
				gflag = 0;
				env.dg2.setVisible(false);
			}
		});
		p2.add(btn);
		
		env.dg2 = new JDialog(env.dg1, env.dict.get("Mark group label"));
		env.dg2.setLayout(new BorderLayout());
		// Both the window listener and HIDE_ON_CLOSE only hide the dialog, so closing it leaves
		// gflag at 1 and no label is applied.
		env.dg2.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		env.dg2.addWindowListener(new MyWindowAdapter(env.dg2));
		env.dg2.add(new JPanel(), BorderLayout.NORTH);
		env.dg2.add(field, BorderLayout.CENTER);
		env.dg2.add(new JPanel(), BorderLayout.EAST);
		env.dg2.add(new JPanel(), BorderLayout.WEST);
		env.dg2.add(p2, BorderLayout.SOUTH);
		env.dg2.setLocation(p);
		env.dg2.pack();
		env.dg2.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// Modality is set before setVisible, so setVisible(true) blocks until the dialog is
		// hidden, and the code after it sees the user's final choice.
		env.dg2.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		env.dg2.setVisible(true);
		
		if(gflag != 0) return;
		
		String newLabel = field.getText();
		// Writes the same label into each selected view row of the label column.
		for(int i=0; i<nums.length; i++) tbl.setValueAt(newLabel, nums[i], 1);
	}

	
	/**
	 * This subclass is used only in CodeTableDialog.groupLabel()
	 **/
	class MyWindowAdapter extends WindowAdapter{
		JDialog dg;
		MyWindowAdapter(JDialog dg){
			this.dg = dg;
		}

		/**
		 * Hiding the dialog ends the blocking setVisible call in groupLabel.
		 */
		public void windowClosing(WindowEvent e){
			dg.setVisible(false);
		}
	}

}
