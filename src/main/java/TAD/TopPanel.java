package TAD;
// SKELETON: to be written
import java.util.Vector;
import javax.swing.*;
public class TopPanel extends JPanel {
	JMenu relationMenu, danddEdMenu, filterMenu; JMenuBar metaEdMenuBar, filterTableMenu, setMenu; public JMenuBar libraryMenuBar;
	JMenuItem Wdir; JPanel appearancePanel; JButton dataTableShowButton, IntroductionButton;
	public R_2 r; public FileSource source; Thread mtask;
	public Vector<String> getComboBoxContents(){return null;}
	void EditDataVectors(){} void changeOrderOfWarps(int i){} void resetOrderOfWarpsMenu(int i){}
	public void changePlotMode(int mode, boolean b){} public void changePlotLevel(int level, boolean b){}
}
