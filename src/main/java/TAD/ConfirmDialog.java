/*
 * Shows a modal option dialog, built from a JOptionPane placed inside a MyJDialog, and returns
 * which button was pressed as an index. The show overloads fill in defaults and pass them on to
 * the ten-argument version. That version may swap the global UIManager backgrounds, then builds
 * the pane and dialog and blocks on setVisible(true). Afterwards it restores the colors and maps
 * the pane's value to a number. The most recently built dialog is kept in a shared static field,
 * so close() can hide it from elsewhere.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

//==================================================
/**
 * Modal confirmation dialog with option buttons
 */
//===============================================
public class ConfirmDialog{
	/**
	 * Overwritten by each show call, so close() and the listeners always act on the dialog built
	 * last.
	 */
	static MyJDialog dialog;

  //--------------------------------------------
  // ConfirmDialog.close(none)
  //ダイアログが表示されていれば閉じるメソッド
  //------------------------------
	public static void close(){
		// Hiding the modal dialog ends the blocking setVisible(true) in show; the value there is
		// still UNINITIALIZED_VALUE, so show returns 2.
		if(dialog != null && dialog.isVisible()) dialog.setVisible(false);
	}

  //--------------------------------------------
  // ConfirmDialog.show(overloads)
  //------------------------------
	public static int show(TRAD env, Window parent){
		// One button, the env background color and the default scaled size.
		return show(env, parent, null, "", "", null, null, env.bgcolor, 1);
	}

	public static int show(TRAD env, Window parent, Image icon, String title, String message, Point loc, Dimension size){
		// A null bgColor leaves the UIManager colors untouched, and num defaults to two buttons.
		return show(env, parent, icon, title, message, loc, size, null);
	}

	public static int show(TRAD env, Window parent, Image icon, String title, String message, Point loc, Dimension size, Color bgColor){
		return show(env, parent, icon, title, message, loc, size, bgColor, 2);
	}

	public static int show(TRAD env, Window parent, Image icon, String title, String message, Point loc, Dimension size, Color bgColor, int num){
		return show(env, parent, icon, title, message, loc, size, bgColor, num, null);
	}

	//-------------------------
  //コンフォメーション メインメソッド
  //Returns the index of the chosen button, -1 when closed, 2 otherwise
  //----------------------------
	public static int show(TRAD env, Window parent, Image icon, String title, String message, Point loc, Dimension size, Color bgColor, int num, String[] buttonTitles){
		// UIManager.put affects every component created afterwards, so the old values are saved
		// here and put back once the dialog has closed.
		Object bgColorOrg1=null, bgColorOrg2=null;
		if(bgColor != null){
			bgColorOrg1 = UIManager.get("OptionPane.background");
			bgColorOrg2 = UIManager.get("Panel.background");
			//モーダルダイアログ閉じると復帰させる
			UIManager.put("OptionPane.background", bgColor);
			UIManager.put("Panel.background", bgColor);
		}

		final JOptionPane pane = new JOptionPane(message);

		if(buttonTitles == null){
			// num must be at least 1 or buttonTitles[0] throws; with num above 2, the slots past
			// index 1 stay null.
			buttonTitles = new String[num];
			//ダイアログの「OK」ボタンは、デフォルトである。
			buttonTitles[0] = env.dict.get("OK");
			if(num==2) buttonTitles[1] = env.dict.get("No");
		}

		//初期値を、「OK」ボタンにしておく。
		pane.setOptions(buttonTitles);
		pane.setInitialSelectionValue(buttonTitles[0]);

		//makeJDialog
		if(parent == null){
			dialog = new MyJDialog(env);
		}else{
			dialog = new MyJDialog(parent, env);
		}

		dialog.setModal(true);
		dialog.setHeaderBackground(Color.white);
		if(icon != null) dialog.setIconImage(icon);

		final PropertyChangeListener pcl = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e){
				// Ignores the UNINITIALIZED_VALUE reset made when the dialog is shown; hiding is
				// queued with invokeLater so it runs after the current button event finishes.
				if(dialog.isVisible() && e.getPropertyName().equals("value") && (e.getNewValue() != null && e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE)){
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run(){
							dialog.setVisible(false);
						}
					});
				}
			}
		};
		pane.addPropertyChangeListener(pcl);

		WindowAdapter wa = new WindowAdapter(){
		  private boolean gotFocus = false;
			public void windowClosing(WindowEvent e){
				// Closing from the window frame leaves the value null, which show turns into
				// CLOSED_OPTION (-1).
				pane.setValue(null);
			}

			public void windowClosed(WindowEvent e){
				dialog.removePropertyChangeListener(pcl);
				dialog.getContentPane().removeAll();
			}

			public void windowGainedFocus(WindowEvent e){
				// Only the first focus gain moves focus to the initial button, so later refocusing
				// keeps the user's choice.
				if(!gotFocus){
					pane.selectInitialValue();
					gotFocus = true;
				}
			}
		};
		dialog.addWindowListener(wa);
		dialog.addWindowFocusListener(wa);
		dialog.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent ce){
				// Resets the value on each showing so a value left from earlier cannot be read as
				// a choice.
				pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			}
		});
		if(title != null) dialog.setTitle(title);

		JPanel panel1 = dialog.getHeaderPanel();
		JPanel panel2 = dialog.getContentPanel(4);
		panel2.add(panel1, BorderLayout.NORTH);
		panel2.add(pane, BorderLayout.CENTER);
		dialog.add(panel2);

		// Default size scales with env.expand, e.g. an expand of 1.5 gives 300 by 150.
		if(size == null) size = new Dimension((int)(200*env.expand), (int)(100*env.expand));
		dialog.setPreferredSize(size);
		if(loc != null){
			dialog.setLocation(loc);
		}else if(parent != null){
			// Puts the dialog's top-left corner at the parent's center.
			dialog.setLocation(new Point(parent.getX()+parent.getWidth()/2, parent.getY()+parent.getHeight()/2));
		}
		dialog.pack();
		dialog.setVisible(true);

		if(bgColor != null){  //restore the original backgrounds
			UIManager.put("OptionPane.background", bgColorOrg1);
			UIManager.put("Panel.background", bgColorOrg2);
		}

		Object selectedValue = pane.getValue();
		if(selectedValue == null) return JOptionPane.CLOSED_OPTION;
		if(selectedValue == JOptionPane.UNINITIALIZED_VALUE) return 2;
		// Compared with equals, so clicking "No" in the default two-button case returns 1, and
		// with duplicate titles the first match wins.
		for(int counter = 0, maxCounter = buttonTitles.length; counter < maxCounter; counter++) if(selectedValue.equals(buttonTitles[counter])) return counter;
		// Any value matching no title falls back to 2.
		return 2;
	}
}
