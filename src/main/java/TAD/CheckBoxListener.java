/*
 * Remembers the text and state change of the last checkbox toggled, and while env's visual
 * operation reports shift held, passes the previous item, the current item, the boxes and the
 * previous state to Utility.othello.
 */
package TAD;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class CheckBoxListener implements ItemListener {
  JCheckBox[] ckbox;
  /**
   * An empty prevItem means there has been no earlier toggle, so the first shift-click only
   * records its own item.
   */
  String prevItem = "";
  int prevState = 0;
  TRAD env;

  CheckBoxListener (JCheckBox[] ckbox, TRAD env) {
    this.ckbox = ckbox;
    this.env = env;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    int state = e.getStateChange();

    if (state == ItemEvent.SELECTED || state == ItemEvent.DESELECTED) {

      
      String item = ((JCheckBox)e.getItem()).getText();

      if (env.getVisualOperation().shiftKeyPressed) {
        if (!prevItem.equals("")) {
          Utility.othello(prevItem, item, ckbox, prevState);
        }
      }
      prevItem = item;
      prevState = state;
    }
  }
}
