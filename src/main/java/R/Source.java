/*
 * Lets the user dump selected R objects to a file and read R source files by building R commands
 * (dump() and source()) and queueing them on the interactive R console. The shared file chooser is
 * built on a background thread started by the constructor, so each method that shows it first
 * calls joinFcTask. Objects whose R class is "expression" or "environment" are never dumped. The
 * directory picked in the read and write dialogs is stored back into rInt.SourceDir for the next
 * dialog.
 */
package R;

import TAD.MyJFileChooser;
import TAD.TRAD;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

class Source {

  RobjectPanel rObjectPanel;
  TRAD env;
  MyJFileChooser filechooser;
  FcTask fcTask;
  /**
   * R class names that save skips, matched against rObjectPanel.classes by dumpOK.
   */
  Set<String> dumpNG = new HashSet<String>();
  RInteractive rInt;
  JTextField inputTextField;
  
  Source(RobjectPanel rObjectPanel, RInteractive rInt, TRAD env){
    this.rInt = rInt;
    this.rObjectPanel = rObjectPanel;
    this.env = env;
    // filechooser stays null until this thread finishes, so every use must come after joinFcTask.
    fcTask = new FcTask(); fcTask.start();
    dumpNG.add("expression");
    dumpNG.add("environment");
    inputTextField = env.rInteractive.inputTextField;
  }
  
  public class FcTask extends Thread{
    public void run(){ filechooser = makeFileChooser(); }
  }

  // the file chooser is made in the background: wait for it
  void joinFcTask(){
    // If interrupted, the exception is only printed and not rethrown.
    try{ fcTask.join(); }catch(InterruptedException e){ e.printStackTrace(); }
  }

  MyJFileChooser makeFileChooser(){
    MyJFileChooser filechooser = new MyJFileChooser(env,env.rInteractive.LoadDir);
    filechooser.setFileFilter(new FileNameExtensionFilter(env.dict.get("R Source File"),"R"));
    filechooser.setIconImage(env.images.ScaledImage(env.images.source,2f));
    IconFileView iconFileView = new IconFileView();
    iconFileView.add(".R",env.rInteractive.RIcon);
    filechooser.setFileView(iconFileView);
    filechooser.setSelectedFile(new File("dumpdata.R"));
    filechooser.setApproveButtonText(env.dict.get("Save"));
    filechooser.setFileSelectionMode(MyJFileChooser.FILES_ONLY);
    return(filechooser);
  }

  /**
   * With saveAll or no selected rows every object is considered, otherwise only the selected rows;
   * row indices are used directly as indices into objects and classes.
   */
  void save(boolean saveAll){
    boolean any = false;
    ArrayList<String> what = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    int[] r = rObjectPanel.tbl.getSelectedRows();
    if( saveAll | r.length == 0){
      for(int i = 0; i < rObjectPanel.objects.length; i++){
        if(!dumpOK(i)){
          any =true; continue;
        }
        what.add(rObjectPanel.objects[i]);
      }
    } else {
      for(int i = 0; i < r.length; i++){
        if(!dumpOK(r[i])){ any = true; continue; }
        what.add(rObjectPanel.objects[r[i]]);
      }
    }
    // The exclusion warning is shown even when other objects are still saved.
    if( any ){
      JOptionPane.showMessageDialog(rInt.Rframe,
                env.dict.get("Expression or environment objects excluded"),"",
                                                           JOptionPane.ERROR_MESSAGE);
    }
    if( what.size() == 0 ) {
      JOptionPane.showMessageDialog(rInt.Rframe, env.dict.get("No objects saved"), 
                                                        env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    for(int i = 0; i < what.size(); i++){
      sb.append(what.get(i));
      if( i != what.size()-1 ){ sb.append(","); }
      // wrap every 10 variables
      if(((i!=0)&(i%10 == 0))){ sb.append("\n"); }
    }
    joinFcTask();
    filechooser.setDialogTitle(env.dict.get("Save") + ": " + sb.toString());
    filechooser.setApproveButtonText(env.dict.get("Save"));
    // The open dialog is used for saving, with its approve button relabelled "Save".
    int result = filechooser.showOpenDialog(env.rInteractive.Rframe);
    if( result != MyJFileChooser.APPROVE_OPTION ){  return; }
    String filename = filechooser.getSelectedFile().getPath();
    
    sb = new StringBuilder();
    sb.append("dump( c("); 
    // For objects a and b and file /tmp/x.R this builds dump( c("a","b"), file="/tmp/x.R"); every
    // backslash in the command becomes a forward slash, so Windows paths stay valid R strings.
    for(int i = 0; i < what.size()-1; i++){ sb.append("\"").append(what.get(i)).append("\","); }
    sb.append("\"").append(what.get(what.size()-1)).append("\"), file=\"").append(filename.toString() + "\")");
    env.rInteractive.addCommandToQueue(sb.toString().replaceAll("\\\\","/"));
    
    // Focus goes back to the console input field with the caret at its start.
    inputTextField.requestFocus(); inputTextField.setCaretPosition(0);
  }

  // read a source file into R environment
  public void read(){
    File f = getFileToRead();
    if( f != null ){
      rInt.addCommandToQueue("source(\""  + f.toString().replaceAll("\\\\","/") + "\")" );
    }
    inputTextField.requestFocus(); inputTextField.setCaretPosition(0);
  }
    
  /**
   * get the R source file by launching file chooser
  */
  public File getFileToRead(){

    // An empty SourceDir falls back to the working directory.
    if(rInt.SourceDir.equals("")) rInt.SourceDir = env.WorkDir;
    joinFcTask();
    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setDialogTitle(env.dict.get("Read an R source file"));
    filechooser.setApproveButtonText(env.dict.get("Read"));

    File f = null;
    int result = filechooser.showOpenDialog(rInt.Rframe);
    if( result == MyJFileChooser.APPROVE_OPTION ){
      // The directory is remembered only when the user approves.
      rInt.SourceDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\","/");
      f = filechooser.getSelectedFile();
    } else {
      f = null;
    }
    
    return(f);
  }

  /**
   * get the R source file to write by launching file chooser
  */
  public File getFileToWrite(){ return(getFileToWrite(null)); }
  public File getFileToWrite(File file){

    if(rInt.SourceDir.equals("")) { rInt.SourceDir = env.WorkDir; }
    joinFcTask();
    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setDialogTitle(env.dict.get("R source file to write"));
    if( file != null ){ filechooser.setSelectedFile(file); }
    filechooser.setApproveButtonText(env.dict.get("Write out"));

    int result = filechooser.showOpenDialog(rInt.Rframe);
    if(result == MyJFileChooser.APPROVE_OPTION){
      rInt.SourceDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\","/");
      file = filechooser.getSelectedFile();
      // The suffix check is case-sensitive: "out" becomes "out.R", and "out.r" becomes "out.r.R".
      if(!file.getName().endsWith(".R")){
        file = new File(file.getAbsolutePath() + ".R");
        // The corrected name is put back in the chooser, so the next dialog starts on it.
        filechooser.setSelectedFile(file);
      }
    } else {
      // A cancelled dialog returns null even when a file was passed in.
      file = null;
    }
    return(file);
  }

  boolean dumpOK(int i){
    // Returns false when the object's class is in dumpNG; i must be a valid index into classes.
    return(!dumpNG.contains(rObjectPanel.classes[i]));
  }
}
