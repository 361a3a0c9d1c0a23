/*
 * Saves, loads and periodically backs up an R workspace by building R commands (save.image, load,
 * rm) and passing them to the RInteractive instance. A file chooser is built on a background
 * thread at construction and later reused by the save and load dialogs. A java.util.Timer runs
 * one-shot BackupTask jobs, each scheduling the next while env.RbackupPeriod stays positive, and
 * each writing TRAD.RData in rInt.LoadDir. Halting through SaveObjects cleans up dot-prefixed
 * objects, forces a backup, optionally copies it to .RData, and writes the history file.
 */
package R;

import TAD.MyJFileChooser;
import TAD.TRAD;
import TAD.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.rosuda.REngine.REXP;

public class WorkSpace{ 
  TRAD env;
  Utility util;
  RInteractive rInt;
  FcTask fcTask;
  MyJFileChooser filechooser;
  Timer timer;
     
   WorkSpace(TRAD env, RInteractive rInt){
    this.env = env;
    this.util = env.util;
    this.rInt = rInt;
    // The chooser is built off the calling thread, and the filechooser field stays null until that
    // thread's run assigns it.
    fcTask = new FcTask(); fcTask.start();
  }
    
  public class FcTask extends Thread{
    public void run(){ filechooser = makeFileChooser(); }
  }

  MyJFileChooser makeFileChooser(){
    MyJFileChooser filechooser = new MyJFileChooser(env);
    filechooser.setLocale(env.locale);
    SwingUtilities.updateComponentTreeUI(filechooser);
    filechooser.setFileSelectionMode(MyJFileChooser.FILES_ONLY);
    return(filechooser);
  }

  public void reset(){
    // Cancelling the current timer first keeps its pending task from running alongside the
    // schedule started below.
    if( timer != null ) { timer.cancel(); }
    // restart the auto backup if RbackupPeriod > 0
    if( env.RbackupPeriod > 0 ){ autoBackup(); }
  }

  // Schedule the periodic backup of the workspace
  public void autoBackup(){
    if( env.RbackupPeriod > 0 ){
      timer = new java.util.Timer();
      // This delay-only schedule runs BackupTask once after RbackupPeriod milliseconds. The task
      // then schedules itself again, so a period of 60000 gives one backup a minute, each counted
      // from the end of the previous one.
      timer.schedule(new BackupTask(), env.RbackupPeriod);
    }
  }
      
  class BackupTask extends TimerTask{
    // Do backup, then reschedule while the period > 0
    public void run(){
      backup();
      if( env.RbackupPeriod > 0 ){
        // Each reschedule creates a fresh Timer and stores it in the field, so reset cancels the
        // newest one.
        timer = new Timer();
        timer.schedule(new BackupTask(), env.RbackupPeriod);
      }
    }
  }

  public void backup(){
    backup(false);
  }

  // if force, back up even when R is stopped
  public void backup(boolean force){
    // Unless forced, no backup is written while rInt.stopFlag is set.
    if( !force & rInt.stopFlag ){ return; }
    // Backup to TRAD.RData
    save(rInt.LoadDir + File.separator + "TRAD.RData");
  }

  public void SaveObjects(){
    save(rInt.LoadDir + File.separator + ".RData");
  }

  public int SaveObjects(String title){
    return SaveObjects( title, true, false );
  }
  
  // On halt: back up the workspace, if showDialog copy the backup to rInt.LoadDir/.RData, and save the history
  // Otherwise, if showDialog, save the workspace to a user-selected file
  public int SaveObjects(String title, boolean showDialog, boolean halt){
    
    String saveRdaFileName = rInt.LoadDir + File.separator + ".RData";
    String backupRdaFileName = rInt.LoadDir + File.separator + "TRAD.RData";
    
    if( halt ){
      // A running evaluation is stopped before the cleanup and save commands are sent to R.
      if( rInt.busy ) rInt.Stop();
      // Remove unnecessary "." prefixed objects
      cleanup();
      // Backup timer
      if( env.RbackupPeriod > 0 || showDialog ){
        // The backup is forced so that it is written even when stopFlag is set.
        backup(true);
      }
      // Wait 100 millisec for final backup 
      try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
      // Copy the backup to .RData
      if( showDialog ) try {
        // REPLACE_EXISTING overwrites an existing .RData. Any failure is only printed, and the
        // halt goes on to save the history.
        Files.copy(Paths.get(backupRdaFileName), Paths.get(saveRdaFileName), StandardCopyOption.REPLACE_EXISTING);
      } catch (Exception e) { e.printStackTrace(); }
      // save the history
      rInt.historyList.addElement("#TRAD halted R on " + Calendar.getInstance().getTime());
      SaveHistory(rInt.LoadDir + File.separator + rInt.RhistoryFile);
      return(0);
    }

    if( showDialog){

      IconFileView iconFileView = new IconFileView();
      iconFileView.add(".RData",rInt.RIcon);
      filechooser.setFileView(iconFileView);
  
      // first check if user wants to really save?
      filechooser.setDialogTitle(title);
      filechooser.setIconImage(env.images.ScaledImage(env.images.objects,1.5f));
      RDataFilter rdaFilter = new RDataFilter(env);
      filechooser.setFileFilter(rdaFilter);
      filechooser.setApproveButtonText(env.dict.get("Save"));
      File fileObject = new File(saveRdaFileName);  // default .RData
      filechooser.setSelectedFile(fileObject);
      // APPROVE saves and returns 0, CANCEL returns 1, and any other result, such as an error,
      // returns -1.
      int result = filechooser.showOpenDialog(rInt.Rframe); // modal by default
  
      if( result == MyJFileChooser.APPROVE_OPTION ){
        // Remove unnecessary "." prefixed objects
        cleanup();
        save(filechooser.getSelectedFile().getPath());
        rInt.inputTextField.requestFocus(); rInt.inputTextField.setCaretPosition(0);
        // The history goes to the chooser's current directory, which is not necessarily the
        // directory of the selected file.
        SaveHistory(filechooser.getCurrentDirectory().toString() + File.separator  + rInt.RhistoryFile);
        return(0);
      }
      else if( result == MyJFileChooser.CANCEL_OPTION ){  return(1);  }
      return(-1);
    }
    
    return(0);
  }

  // Save .RData or user-specified
  public void save(String saveRdaFileName){
    // The regex "\\\\" matches one backslash, so C:\data\.RData becomes C:/data/.RData inside the
    // R string literal.
    rInt.ParseAndEval("save.image(file=\"" + saveRdaFileName.replaceAll("\\\\","/") + "\")");
    // This polls every 100 ms until rInt.busy clears, blocking the caller until R reports it is
    // idle.
    while( rInt.busy ) { try {  Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); } }
  }

  // load a R workspace
  void load(){
    IconFileView iconFileView = new IconFileView();
    iconFileView.add(".RData",rInt.RIcon);

    filechooser.setCurrentDirectory(new File(rInt.SourceDir));
    filechooser.setIconImage(env.images.ScaledImage(env.images.objects,1.5f));
    filechooser.setFileView(iconFileView);
    filechooser.setDialogTitle(env.dict.get("Load a saved working space"));
    RDataFilter rdaFilter = new RDataFilter(env);
    filechooser.setFileFilter(rdaFilter);
    int result = filechooser.showDialog(rInt.Rframe, env.dict.get("Replace all objects on RWorkspace"));

    if( result == MyJFileChooser.APPROVE_OPTION){
      File f = filechooser.getSelectedFile();
      // Storing LoadDir makes later backups and .RData saves target the loaded file's directory.
      rInt.LoadDir = filechooser.getCurrentDirectory().toString().replaceAll("\\\\","/");
      // The load is queued rather than evaluated here, so objects may appear after this method
      // returns.
      rInt.addCommandToQueue("load(\"" + f.toString().replaceAll("\\\\","/") + "\")");
      rInt.workSpaceLoaded = f.getName();
      rInt.updateRframeTitle();
      rInt.inputTextField.requestFocus(); rInt.inputTextField.setCaretPosition(0);
      return;
    }
}

  // Write .Rhistory file
  public void SaveHistory(String historyfile){
    File file = new File(historyfile);
    FileOutputStream fos = null;
    BufferedWriter bw = null;
    try {
      if( !file.exists() ) { file.createNewFile(); }
      fos = new FileOutputStream(file);
      bw = new BufferedWriter(new OutputStreamWriter(fos));
      // Each history element is cast to String and written as one line.
      Object[] lines = (Object[])rInt.historyList.toArray();
      for(int i = 0; i < lines.length; i++) {
        bw.write((String)lines[i]);
        bw.newLine();
      }
      bw.flush();
      if ( bw != null ) bw.close();
      if ( fos != null ) fos.close();
    } catch( Exception e ) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(rInt.parent, "Unable to write .Rhistory file",  "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  public void cleanup(){

    // Get list of objects in the global env
    String[] objects = null;
    try{
      // all=T makes the listing include dot-prefixed names, which are the only ones examined
      // below.
      REXP rexp = rInt.ParseAndEval("objects(all=T)");
      if( rexp == null || rexp.isNull() ) return;
      objects = rexp.asStrings(); }
    catch(Exception e) { e.printStackTrace(); }
    // Remove ".XXX" objects whose corresponding XXX object no longer exists
    for(int i = 0; i < objects.length; i++){
      String nm = objects[i];
      // Reserved names are skipped. For ".foo", the R code removes it only when "foo" is absent
      // from the global environment (where=1) and ".foo" is present there.
      if( !util.match(nm, rInt.reservedObjectNames) && nm.startsWith(".")){
        String corresponding = nm.substring(1);
        rInt.ParseAndEval("if( !exists(\"" + corresponding + "\", where=1, inherits=FALSE) & exists(\"." + corresponding +
                          "\", where=1, inherits=FALSE)" + ") rm(\"." + corresponding + "\")");
      }
    }
  }

}
