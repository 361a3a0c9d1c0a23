/*
 * Lets the user pick a working directory and applies it across the application. The constructor
 * starts a thread that builds the directory chooser in the background; change waits for that
 * thread if the chooser is not ready, shows the dialog under the toolbar's directory button, and
 * creates the chosen directory if it is missing. ChangeWorkDir then stores the path in env, passes
 * it to the R session, config directories and tooltip, and offers to write a conf.TRAD file there.
 */
package TAD;

import java.awt.Point;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class WorkDir{

   private TRAD env;
   private Utility util;
   /**
    * Set while the dialog is open so a second change call returns at once.
    */
   boolean working = false;
   public MyJFileChooser workDirChooser;
   public WorkDirChooserTask workDirChooserTask;

   public class WorkDirChooserTask extends Thread{
      public WorkDirChooserTask(){
      }
      /**
       * Assigns the shared workDirChooser field, which change reads after joining this thread.
       */
      public void run(){
         workDirChooser = makeWorkDirChooser();
      }
   }


   public WorkDir(TRAD env){
      this.env = env;
      this.util = env.util;

      workDirChooserTask = new WorkDirChooserTask();
      workDirChooserTask.start();
   }

   MyJFileChooser makeWorkDirChooser(){
      workDirChooser = new MyJFileChooser(env, env.WorkDir);
      workDirChooser.setDialogTitle(env.dict.get("Current Working Directory"));
      workDirChooser.setApproveButtonText(env.dict.get("Set"));
      workDirChooser.setIconImage(env.images.TRAD);
      workDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      workDirChooser.setFileHidingEnabled(false);
      workDirChooser.setAcceptAllFileFilterUsed( false );

      return workDirChooser;
   }


   public void change(){
      if(working)
         return;
      // join blocks until run has built the chooser.
      if(workDirChooser == null){
         try{
            workDirChooserTask.join();
         }catch(Exception e){
            e.printStackTrace();
         }
      }
      working = true;
      // x adds the frame, menu and directory button offsets; y sits just below the top panel.
      workDirChooser.setLocation(new Point(env.frame.getLocation().x + env.topPanel.setMenu.getLocation().x + env.topPanel.Wdir.getLocation().x, env.frame.getLocation().y +  env.topPanel.getHeight()));
      int retw = workDirChooser.showOpenDialog(env.frame);
      working = false;
      if(retw == JFileChooser.APPROVE_OPTION){
         File directory = workDirChooser.getSelectedFile();
         String workingDirectory = directory.toString();
         // mkdir creates only the final directory level.
         if(! directory.exists()){
            directory.mkdir();
         }
         ChangeWorkDir(workingDirectory);
      }
      return ;
   }

   public void ChangeWorkDir(String workDirectory){
      env.WorkDir = workDirectory;
      ChangeWorkDir();
      Object[] options = {env.dict.get("Yes"), env.dict.get("No")}; //デフォルトの設定ファイルを現在のワークディレクトリに作るかどうか確認メッセージ
      // The message shows the config file path, the title holds the question, and "No" is the
      // default button.
      int choice = JOptionPane.showOptionDialog(env.frame, workDirectory + File.separator + "conf.TRAD",
                     env.dict.get("Create a new config file ?"),
                     JOptionPane.DEFAULT_OPTION,
                     JOptionPane.QUESTION_MESSAGE,
                     null,
                     options,
                     options[1]);
      // -1 is the closed-dialog result; both it and "No" leave the config file unwritten, only
      // "Yes" (0) writes it.
      if(choice == -1){
         return ;
      }else if(choice == 0){
         env.conf.workDir(workDirectory + File.separator + "conf.TRAD", workDirectory);
      }
      return;
   }

   public void ChangeWorkDir(){ // env.WorkDir を各所へ反映する

      // The R side is updated only when an interactive session exists.
      if(env.rInteractive != null)
          env.rInteractive.setRworkdir(env.WorkDir);
      env.conf.setDirectories();
      env.topPanel.Wdir.setToolTipText(env.WorkDir);

   }


}
