/*
 * Shuts the application down or restarts it. closeTaskStart runs a CloseTask thread that calls
 * toClose, which asks through ConfirmDialog about edited R editors and saving the R workspace,
 * then saves the document, URL history and configuration and deletes the temp directory. toClose
 * returns 0 when shutdown goes ahead and 2 on cancel, while 1 comes only from the editor prompt.
 * The shared env.closing flag marks a close in progress, so calling closeTaskStart again cancels
 * it. restartTRAD runs toClose without exiting, then relaunches the program from a Windows
 * launcher file.
 */
package TAD;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class TRADClose {
    TRAD env;
    /**
     * Set to true once the R session is handled and before the document is saved; set back to
     * false only when that save is cancelled.
     */
    static boolean killProcess = false;
    /**
     * location and size stay null until closeTaskStart has run, and the dialogs in toClose and
     * Rclose reuse them.
     */
    Point location;
    Dimension size;
    CloseTask closeTask;

    TRADClose(TRAD env) {
        this.env = env;
    }

    public void closeTaskStart() {
        closeTaskStart(env.frame, true);
    }

    public void closeTaskStart(JFrame m, boolean exitFlag) {
        if (env.closing) {
            if (closeTask != null) {
                // A second call while closing cancels the close: it stops the thread, dismisses
                // the confirm dialog and hides the D&D file chooser if it is showing.
                closeTask.stop();
            }
            ConfirmDialog.close();
            SaveDandD saveDandD = env.getSaveDandD();
            if (saveDandD.fcDandD!=null&&saveDandD.fcDandD.getDialog()!=null&&saveDandD.fcDandD.getDialog().isVisible()){
            	saveDandD.fcDandD.getDialog().setVisible(false);
            }
            env.closing = false;
        } else {
            env.closing = true;
            // The dialog is 250 by 100 scaled by env.expand, so an expand of 1.5 gives 375 by 150.
            size = new Dimension((int) (250 * env.expand), (int) (100 * env.expand));
            // Lines up the dialog's right edge with the frame's right edge, just below the top
            // panel; a frame at x=100 with width 800 gives x=650 for a 250-wide dialog.
            location = new Point((int) (m.getX() + m.getWidth() - size.getWidth()), (int) (m.getY() + env.topPanel.getHeight()));
            closeTask = new CloseTask(m, exitFlag);
            closeTask.start();
        }
    }

    /** Thread **/
    class CloseTask extends Thread {
        JFrame m;
        boolean exitFlag = true;

        CloseTask(JFrame f) {
            m = f;
        }

        CloseTask(JFrame f, boolean exitFlag) {
            m = f;
            this.exitFlag = exitFlag;
        }

        public void run() {
            // A result of 1 means the user chose "Confirm" in the edited-editors prompt, so the
            // editors are brought up for checking.
            if (toClose(m, exitFlag) == 1) {
                env.rInteractive.checkEditors();
            }
            // Reset whatever the result, so the next closeTaskStart begins a new close instead of
            // cancelling.
            env.closing = false;
        }
    }

    public void restartTRAD() {
        // On macOS the user is only told to restart by hand.
        if (env.isMac()) {
            JOptionPane.showMessageDialog(env.frame, env.dict.get("Please restart TRAD by hand") + " ",
                    env.dict.get("Message"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Passes false so toClose returns instead of exiting; any nonzero result means cancel and
        // stops the restart.
        if (toClose(env.frame, false) != 0) return;

        env.frame.dispose();
        if (env.isWindows()) { // Windows
            if (!env.interactive) {
                // If the launcher file is missing, the method returns with the frame disposed and
                // the process still running.
                if (new File("TRAD.exe").exists()) {
                    try {
                        Thread.sleep(100);
                        ProcessBuilder pb = new ProcessBuilder("TRAD.exe");
                        pb.start();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The non-interactive branch exits even if the launch failed, while the
                    // interactive branch below returns without exiting.
                    System.exit(0);
                    return;
                }
            } else {                        // Interactive mode
                if (new File("TRAD.bat").exists()) {
                    try {
                        Thread.sleep(100);
                        // Starts the batch file minimized through cmd, and that cmd then exits.
                        ProcessBuilder pb = new ProcessBuilder("cmd", "/c start /min TRAD.bat ^& exit");
                        pb.start();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    System.exit(0);
                    return;
                }
            }
        }
    }

    public int toClose() {
        return toClose(env.frame, true);
    }

    public int toClose(JFrame m, boolean mainFlag) {

        // Interactive
        if (env.rInteractive != null && env.rInteractive.isRAlive) {
            if (!env.rInteractive.canDiscardEditors()) {
                int i = ConfirmDialog.show(env, env.rInteractive.Rframe,
                        env.images.RButton,
                        env.dict.get("Caution"),
                        env.dict.get("Discard all edited ?"),
                        location, size, env.bgcolor,
                        2,
                        new String[]{
                                env.dict.get("Discard All"),
                                env.dict.get("Confirm")
                        });
                // Any choice other than "Discard All" (index 0), including 1 for "Confirm", ends
                // the close and returns that value.
                if (i != 0) return i;
            }

            String msg = env.dict.get("Save R workspace to .RData ?");
            String title = env.dict.get("Exit from TRAD");
            // When auto-backup is on, the title says that saving happens in addition to the
            // backup.
            if (env.RbackupPeriod > 0) {
                title = env.dict.get("Besides auto-backup to TRAD.RData");
            }
            int in = ConfirmDialog.show(env, m,
                    env.images.TRAD,
                    title, msg,
                    location, size, env.bgcolor);

            // 0 closes R and saves the workspace, 1 closes R without saving, and 2 or -1 cancel
            // the close.
            switch (in) {
                case 0: {
                    int rc = Rclose(true);
                    if (rc != 0) return rc;
                    break;
                }
                case 1: {
                    int rc = Rclose(false);
                    if (rc != 0) return rc;
                    break;
                }
                case 2:
                case -1:
                    return 2; // cancel
            }
        }

        killProcess = true;

        if (env.docChange) {
            SaveDandD saveDandD = env.getSaveDandD();
            int sdi = saveDandD.save(env.dict.get("Save DandD instance ?"));
            // A result of 2 from the save prompt cancels the close.
            if (sdi == 2) {
                killProcess = false;
                return sdi; // cancel
            }
        }

        Vector<String> v = env.topPanel.getComboBoxContents();

        saveURLhistory(v, env.historyFile);

        env.conf.save();

        cleanDir(env.tmpDir.toFile());

        // With mainFlag false the caller gets 0 and carries on, as restartTRAD does.
        if (mainFlag) System.exit(0);
        return 0;
    }

    public int Rclose(boolean Rsave) {
        int exitCode = env.rInteractive.Close(Rsave);
        // A positive exit code means R did not stop, so the user must confirm stopping R's task;
        // any other choice returns 2 (cancel).
        if (exitCode > 0) {
            int i = ConfirmDialog.show(env, env.frame,
                    env.images.TRAD,
                    "R does not stop",
                    env.dict.get("Shutdown? (loosing the most recent status)"),
                    location, size,
                    env.bgcolor);
            if (i != 0) return 2;
            env.topPanel.r.rtask.stop();
        }
        else {
            // .Rprofile is written only after R stops normally.
            WriteRprofile(env.Rprofile);
        }
        return 0;
    }

    private void WriteRprofile(String txt) {
        FileWriter fw = null;
        File f = null;
        try {
            // Backslashes in HomeR are turned into forward slashes.
            String HomeRDir = env.HomeR.replaceAll("\\\\", "/");
            f = new File(HomeRDir + File.separator + ".Rprofile");
            f.createNewFile();
            // FileWriter truncates the file, so its content becomes txt plus a newline.
            fw = new FileWriter(f);
            fw.write(txt + "\n");
            fw.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(env.frame,
                    "Unable to write .Rprofile file " + f, "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        finally {
            try {
                if (fw != null) fw.close();
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void saveURLhistory(Vector<String> v, String filePath) {
        try {
            FileWriter fw = new FileWriter(filePath);
            PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
            // Overwrites the file with one combo box entry per line, in combo box order.
            for (int n = 0; n < v.size(); n++) {
                pw.write(v.get(n) + "\n");
            }
            pw.close();
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(env.frame,
                    "Write Error on " + filePath, "Error",
                    JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    public void cleanDir(File dir) {
        // Deletes recursively, including dir itself; anything that cannot be deleted now is marked
        // for deletion when the JVM exits.
        if (dir == null || !dir.exists()) return;
        if (dir.isFile()) {
            if (dir.exists()) {
                if (!dir.delete()) {
                    dir.deleteOnExit();
                }
            }
        }
        else {
            File[] files = dir.listFiles();
            // Children are removed first so the directory is empty before it is deleted.
            for (int i = 0; i < files.length; i++) {
                cleanDir(files[i]);
            }
            if (dir.exists()) {
                if (!dir.delete()) {
                    dir.deleteOnExit();
                }
            }
        }
    }


}
