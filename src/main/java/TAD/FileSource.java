package TAD;
// SKELETON: to be written
public class FileSource { public void read(java.awt.Point p, boolean b, java.io.File f){} }
