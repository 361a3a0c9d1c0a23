/*
 * Shows an error dialog over env.frame, then sets env.killRequest and pauses half a second,
 * ignoring any exception from the sleep.
 */
package Entity;

import TAD.TRAD;

import javax.swing.JOptionPane;

class Suicide{
  public void commit(String mess, String title,TRAD env){
	JOptionPane.showMessageDialog(env.frame,
        mess,
        title,JOptionPane.ERROR_MESSAGE);
	env.killRequest = true;
      try{
	  Thread.sleep(500);
      }
      catch(Exception e0){

      }
  }
}
