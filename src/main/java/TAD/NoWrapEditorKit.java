package TAD;
// SKELETON: to be written
public class NoWrapEditorKit extends javax.swing.text.StyledEditorKit { public NoWrapEditorKit(){} }
