package TAD;
// SKELETON: to be written
public class MagnifierPanel extends javax.swing.JPanel { MagnifierPanel(int size){} void setMagnifierSize(int s){} void setMagnifierLocation(int x,int y){} }
