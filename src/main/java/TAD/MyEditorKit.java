package TAD;
// SKELETON: to be written
public class MyEditorKit extends javax.swing.text.StyledEditorKit {}
