package TAD;
// SKELETON: to be written
public class CopyPasteJTableAdapter { CopyPasteJTableAdapter(javax.swing.JTable t, boolean b){} }
