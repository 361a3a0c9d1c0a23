/*
 * Extends the Swing file chooser with file management: pressing Delete removes the selected file,
 * and dropping a file list copies each file into the current directory. Both actions ask through
 * confirm before deleting or overwriting, and rescan the directory afterwards so the list shows
 * the change. When an env is given, it supplies the locale, the translated prompts, the button
 * labels and the copy routine used by dropFile. Every constructor ends in init, which installs the
 * key binding and the drop target. The dialog position and icon are only stored by their setters
 * and applied when createDialog runs.
 */
package TAD;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

/**
 * This class extends the functions of JFileChooser. Files dropped onto it are copied into the
 * current directory, and users can delete files with the "delete" key.
 */
public class MyJFileChooser extends JFileChooser {
	/**
	 * Stays null for constructors without env, so confirm falls back to plain English prompts and
	 * init leaves the locale unchanged.
	 */
	TRAD env=null;
	MyDropTargetAdapter myDropTargetAdapter;
	DropTarget dropTarget;
	Point location;
	/**
	 * Holds the dialog's top-right corner and takes precedence over location in createDialog.
	 */
	Point locationRight;
	JDialog dlg;
	Image iconImage;

	MyJFileChooser() {
		init();
	}

	MyJFileChooser(File currentDirectory) {
		super(currentDirectory);
		init();
	}

	MyJFileChooser(File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
		init();
	}

	MyJFileChooser(FileSystemView fsv) {
		super(fsv);
		init();
	}

	MyJFileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
		init();
	}

	MyJFileChooser(String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
		init();
	}

	public MyJFileChooser(TRAD env) {
		this.env=env;
		init();
	}

	public MyJFileChooser(TRAD env,File currentDirectory) {
		super(currentDirectory);
		this.env=env;
		init();
	}

	MyJFileChooser(TRAD env,File currentDirectory, FileSystemView fsv) {
		super(currentDirectory, fsv);
		this.env=env;
		init();
	}

	MyJFileChooser(TRAD env,FileSystemView fsv) {
		super(fsv);
		this.env=env;
		init();
	}

	public MyJFileChooser(TRAD env,String currentDirectoryPath) {
		super(currentDirectoryPath);
		this.env=env;
		init();
	}

	MyJFileChooser(TRAD env,String currentDirectoryPath, FileSystemView fsv) {
		super(currentDirectoryPath, fsv);
		this.env=env;
		init();
	}

	/**
	 * Overrides JFileChooser's original createDialog method in order to set the location and icon of the dialog.
	 */
	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		dlg=super.createDialog(parent);
		// Converts the right corner to a left corner: with locationRight (800,100) and a dialog
		// 500 wide, the dialog is placed at (300,100).
		if(locationRight!=null)
			dlg.setLocation(new Point(locationRight.x-dlg.getWidth(),locationRight.y));
		else if(location!=null)
			dlg.setLocation(location);
		if(iconImage!=null)
			dlg.setIconImage(iconImage);
		return dlg;
	}

	public JDialog getDialog(){
		return dlg;
	}

	/**
	 * Only records the point; the chooser itself is not moved, and the value is used when the
	 * dialog is next created.
	 */
	@Override
	public void setLocation(Point location){
		this.location=location;
	}

	public void setLocationRight(Point locationRight){
		this.locationRight=locationRight;
	}

	public void setIconImage(Image iconImage){
		this.iconImage=iconImage;
	}

	void init(){
		if(env!=null)
			setLocale(env.locale);
		// Rebuilds the UI delegates so the chooser's labels pick up the locale set just above.
		SwingUtilities.updateComponentTreeUI(this);
		DeleteAction delAction = new DeleteAction();
		getActionMap().put("delAction", delAction);
		// With WHEN_IN_FOCUSED_WINDOW, Delete works while any component in the chooser's window
		// has focus.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("DELETE"), "delAction");

		this.myDropTargetAdapter=new MyDropTargetAdapter();
		this.dropTarget=new DropTarget(this,myDropTargetAdapter);
		setDragEnabled(true);
	}

	class DeleteAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			JFileChooser fc = (JFileChooser) ae.getSource();
			try {
				File selectedFile = fc.getSelectedFile();
				if (selectedFile != null) {
					// Index 0 is the first button ("Yes"), so "No" or closing the prompt leaves
					// the file in place.
					if (deleteConfirm() == 0) {
						Files.delete(selectedFile.toPath());
						fc.rescanCurrentDirectory();
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	private class MyDropTargetAdapter extends DropTargetAdapter {
		@Override
		public synchronized void drop(DropTargetDropEvent dtde){
			boolean ok=false;
			try {
				Transferable tr=dtde.getTransferable();
				if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					// ok is set only after the file list is read, so a drop without that flavor
					// reports failure.
					List fileList=(List)tr.getTransferData(DataFlavor.javaFileListFlavor);
					ok=true;
					for(int i=0;i<fileList.size();i++){
						// The &= lets a failed file mark the whole drop as failed while the
						// remaining files are still copied.
						ok&=dropFile(fileList.get(i).toString());
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// Rescans even after an error, so files copied before a failure still show up.
			rescanCurrentDirectory();
			dtde.dropComplete(ok);
		}
	}

	public boolean dropFile(String sp){
		File sf=new File(sp);
		// Dropping /tmp/x.txt while the chooser shows /home/a gives the target /home/a/x.txt.
		String dps=getCurrentDirectory()+File.separator+sf.getName();
		File df=new File(dps);
		try {
			// Declining the overwrite skips the copy but still returns true.
			if(!df.exists())
				env.util.copyTransfer(sf, df);
			else if(copyConfirm()==0)
				env.util.copyTransfer(sf, df);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int deleteConfirm(){
		return confirm("Are you sure want to delete this file?");
	}

	public int copyConfirm(){
		return confirm("Are you sure want to overwrite this file?");
	}

	/**
	 * Returns the index of the chosen button (0 = yes, 1 = no), or JOptionPane.CLOSED_OPTION (-1)
	 * when the prompt is closed.
	 */
	public int confirm(String m){
		if(env!=null)
			return JOptionPane.showOptionDialog(this,env.dict.get(m),env.dict.get("Confirm"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, env.options, env.options[0]);
		else{
			String[] op={"Yes","No"};
			return JOptionPane.showOptionDialog(this,m,"Confirm",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, op, op[0]);
		}
	}
}
