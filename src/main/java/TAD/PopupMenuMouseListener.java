/*
 * Shows a right-click menu of text-editing commands on the component that raised the mouse event,
 * using actions taken from that component's own ActionMap. Press and release both pass through
 * mousePopup, because platforms differ on which of the two counts as the popup trigger. When the
 * type given at construction equals "input", paste and cut items are added; otherwise only copy
 * and select all appear. Item labels come from env.dict.
 */
package TAD;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class PopupMenuMouseListener implements MouseListener{

	TRAD env;
	String type;
	public PopupMenuMouseListener(TRAD env,String type){
		this.env=env;
		this.type=type;
	}
	public void mouseClicked(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){
		mousePopup(e);
	}
	public void mouseReleased(MouseEvent e){
		mousePopup(e);
	}
	public void mouseEntered(MouseEvent e){
		// Hovering gives the component keyboard focus, so the editor actions act on it.
		JComponent textComp=(JComponent)e.getSource();
		textComp.requestFocus();
	}
	public void mouseExited(MouseEvent e){
	}
	private void mousePopup(MouseEvent ev){
		if (ev.isPopupTrigger()){
			JComponent textComp=(JComponent)ev.getSource();
			textComp.requestFocus();
			int x=ev.getX();
			int y=ev.getY();
			showPopup(textComp,x,y);
			// Consuming the trigger keeps other listeners from handling the same click.
			ev.consume();
		}
	}
	protected void showPopup(JComponent comp,int x,int y){
		JPopupMenu popupMenu=new JPopupMenu();
		ActionMap am=comp.getActionMap();
		Action a;
		// Paste comes before copy, and cut after it, so an input menu reads paste, copy, cut,
		// select all.
		if(type.equals("input")){
			a=am.get(DefaultEditorKit.pasteAction);
			addMenu(popupMenu,env.dict.get("paste "),a,KeyEvent.VK_V,KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_DOWN_MASK));
		}
		a=am.get(DefaultEditorKit.copyAction);
		addMenu(popupMenu,env.dict.get("copy "),a,KeyEvent.VK_C,KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_DOWN_MASK));
		if(type.equals("input")){
			a=am.get(DefaultEditorKit.cutAction);
			addMenu(popupMenu,env.dict.get("cut "),a,KeyEvent.VK_X,KeyStroke.getKeyStroke(KeyEvent.VK_X,InputEvent.CTRL_DOWN_MASK));
		}
		a=am.get(DefaultEditorKit.selectAllAction);
		addMenu(popupMenu,env.dict.get("select all "),a,KeyEvent.VK_A,KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_DOWN_MASK));
		popupMenu.show(comp,x,y);
	}
	protected void addMenu(JPopupMenu pm,String text,Action action,int mnemonic,KeyStroke keyStroke){
		// A component whose ActionMap lacks the action simply gets no item for it.
		if(action!=null){
			JMenuItem mi=pm.add(action);
			if(text!=null) mi.setText(text);
			if(mnemonic!=0) mi.setMnemonic(mnemonic);
			if(keyStroke!=null) mi.setAccelerator(keyStroke);
		}
	}
	
}
