/*
 * Runs package dialogs against the R session. installed reads the installed packages (names,
 * titles, 1-based library indices, library paths) and the attached list, then merges them into one
 * sorted entry per name. It shows check boxes for attached state and for presence in each library.
 * After OK, it issues detach, library, remove.packages or install.packages for each changed box.
 * localInstall lets the user pick a package archive and queues its installation with repos=NULL.
 */
package R;

import TAD.TRAD;
import TAD.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.RList;

/**
 * Dialogs for attaching, detaching, installing and removing installed R packages,
 * and for installing a local package file (.tgz/.tar.gz on Mac, .zip otherwise).
 * */

public class Packages {
    TRAD env;
    RInteractive rInt;

    Packages(TRAD env, RInteractive rInt){
        this.env = env;
        this.rInt = rInt;
    }

    /**
     * One row per package; lib[j] is true when the package is found in libPaths[j].
     */
    class PkgValue{
        public String title="";
        public boolean attach=false;
        public boolean[] lib;
        public PkgValue(int n){ lib=new boolean[n]; }
    }

    public void installed(){
        RList rlist=null;
        String[] packs = null;
        String[] Title = null;
        int[] lib = null;
        String[] libPaths = null;
        String[] packAtt = null;

        try{
            rlist=rInt.ParseAndEval("packages()").asList();
            packs = rlist.at(0).asStrings();
            Title = rlist.at(1).asStrings();
            lib = rlist.at(2).asIntegers();
            libPaths = rlist.at(3).asStrings();
            packAtt = rInt.ParseAndEval(".packages()").asStrings();
        }catch(REXPMismatchException e){e.printStackTrace();}

        Map packages = new TreeMap();
        for (int i=0;i<packs.length;i++){
            PkgValue pv;
            if (packages.containsKey(packs[i]))
                pv = (PkgValue) packages.get(packs[i]);
            else{
                pv = new PkgValue(libPaths.length);
                pv.title = Utility.elipsis(Title[i] , 30);
            }
            // Library indices are 1-based: a value of 2 marks the second library column.
            pv.lib[lib[i]-1] = true;
            packages.put(packs[i], pv);
        }

        for (int i=0;i<packAtt.length;i++){
            // Each attached name is expected among the installed packages, since its entry is
            // fetched without a check.
            PkgValue pv = (PkgValue) packages.get(packAtt[i]);
            pv.attach = true;
            packages.put(packAtt[i], pv);
        }

        Set k = packages.keySet();

        // Boxes are indexed by position in the sorted key set; the loop after the dialog walks the
        // same keys in the same order, so counter lines up.
        JCheckBox[] selAtt = new JCheckBox[k.size()];
        JCheckBox[][] selLib = new JCheckBox[libPaths.length][k.size()];

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0,10,0,0);

        c.gridy=0;c.gridx=0;
        JLabel title1 = new JLabel(env.dict.get("Attached"));
        title1.setForeground(Color.blue);
        panel.add(title1,c);

        c.gridx=1;
        title1 = new JLabel(env.dict.get("Package"));
        title1.setForeground(Color.blue);
        panel.add(title1,c);

        c.gridx=2;
        title1 = new JLabel(env.dict.get("Description"));
        title1.setForeground(Color.blue);
        panel.add(title1,c);

        int j=0;
        for (j=0;j<libPaths.length;j++){
            c.gridx=3+j;
            title1 = new JLabel(libPaths[j]);
            title1.setForeground(Color.blue);
            panel.add(title1,c);
        }

        int counter=0;
        for (Iterator i = k.iterator();i.hasNext();){
            String pckage=(String) i.next();
            c.gridy=counter+1;c.gridx=0;
            selAtt[counter] = new JCheckBox();
            if (((PkgValue) packages.get(pckage)).attach) selAtt[counter].setSelected(true);
            // base can never be detached through the dialog.
            if (pckage.equals("base")) selAtt[counter].setEnabled(false);
            panel.add(selAtt[counter], c);
            c.gridx=1;
            panel.add(new JLabel(pckage), c);
            c.gridx=2;
            panel.add(new JLabel( ((PkgValue) packages.get(pckage)).title), c);
            for (j=0;j<libPaths.length;j++){
                c.gridx=3+j;
                selLib[j][counter] = new JCheckBox();
                if (((PkgValue) packages.get(pckage)).lib[j]) selLib[j][counter].setSelected(true);
                // The last library column can be edited only on Mac.
                if (j==libPaths.length-1) selLib[j][counter].setEnabled(env.isMac());
                panel.add(selLib[j][counter], c);
            }
            counter++;
        }

        JScrollPane scPane = new JScrollPane( panel );
        scPane.setPreferredSize( new Dimension( (int)(env.RhistorySize.getWidth() *3),
                (int) env.RhistorySize.getHeight()) );

        Object[] options = {"OK"};
        final JOptionPane pane = new JOptionPane(scPane, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, options, options[0]) {
            public void selectInitialValue() { super.selectInitialValue(); }
        };

        final JDialog dialog = pane.createDialog(rInt.Rframe, env.dict.get("Installed packages"));
        dialog.setResizable(true);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.setVisible(true);
        Object value = pane.getValue();
        // Closing the window instead of pressing OK leaves a null value, so nothing is changed.
        if (value==null) return;

        counter=0;
        for (Iterator i = k.iterator();i.hasNext();){
            String pckage = (String)i.next();
            PkgValue pv = (PkgValue) packages.get(pckage);
            // pv.attach is kept current so that the library loop below knows whether a detach is
            // needed before removal.
            if (pv.attach & (!selAtt[counter].isSelected())){
                String cmd = "detach(package:"+pckage+")";
                rInt.ParseAndEval(cmd);
                pv.attach=false;
            }
            if (!pv.attach & selAtt[counter].isSelected()){
                String cmd = "library("+pckage+")";
                rInt.ParseAndEval(cmd);
                pv.attach=true;
            }
            for (int kk=0;kk<libPaths.length;kk++){
                // A package still attached is detached before being removed from that library.
                if (pv.lib[kk] & (!selLib[kk][counter].isSelected())){
                    if (pv.attach){
                        String cmd = "detach(package:"+pckage+")";
                        rInt.ParseAndEval(cmd);
                        pv.attach=false;
                    }
                    String cmd = "remove.packages(\""+pckage+"\",\""+libPaths[kk]+"\")";
                    rInt.ParseAndEval(cmd);
                }
                if (!pv.lib[kk] & selLib[kk][counter].isSelected()){
                    String cmd= "install.packages(\""+pckage+"\",\""+libPaths[kk]+"\", verbose=TRUE)";
                    rInt.ParseAndEval(cmd);
                }
            }
            counter++;
        }
    }

    public void localInstall(String installFolder){

        // Defaults to the parent folder of the path held in the "jri" system property.
        if (installFolder==null)
            installFolder = Paths.get(System.getProperty("jri")).getParent().toString();

        JFileChooser chooser = new JFileChooser(installFolder);
        chooser.setLocale(env.locale);
        SwingUtilities.updateComponentTreeUI(chooser);
        chooser.setDialogTitle(env.dict.get("R package"));
        chooser.setFileFilter(new PackageFilter());
        chooser.setApproveButtonText(env.dict.get("Install"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = chooser.showOpenDialog(rInt.Rframe);
        if (result==JFileChooser.APPROVE_OPTION){
            // Backslashes become forward slashes so a Windows path survives inside the R string
            // literal: C:\pk\a.zip becomes C:/pk/a.zip.
            String path = chooser.getSelectedFile().getPath().replaceAll("\\\\","/");
            String command = "install.packages(pkg=\""+path+"\", repos=NULL, verbose=TRUE)";
            // The command is queued rather than evaluated at once.
            rInt.addCommandToQueue(command);
        }
    }

    public class PackageFilter extends FileFilter {
        public boolean accept(File file) {
            if (file.isDirectory()) return true;
            String s = file.toString();
            // Directories are always accepted so the user can browse. Non-Windows systems accept
            // .tgz and .tar.gz archives; Windows accepts only .zip.
            if (!env.isWindows())  return (s.endsWith(".tgz") | s.endsWith(".tar.gz"));
            return s.endsWith(".zip");
        }
        public String getDescription(){
            return env.dict.get("R package file");
        }
    }
}
