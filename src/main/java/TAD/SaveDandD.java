package TAD;
// SKELETON: to be written
public class SaveDandD { MyJFileChooser fcDandD; public int save(String question){return 1;} }
