package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Class for handling Html Text and the Html Text Dialog.
 * Process previewing and editing of HTML text.
 * Used for Output and Introduction.
 */
class HtmlText {
    TRAD          env;      // Caller class
    /** Dialog instance */
    MyJDialog     dialog;
    Dictionary    dict;      // Caller dictionary
    Utility       util;      // Utility instance
    JFrame        frame;     // Parent frame
    double        expand;    // Expansion factor
    java.lang.Process p;     // Outside Editor Process
    int flag;                // flag determining whether textArea has updated or not.


    /** Constructor */
    HtmlText(TRAD env){
        this.env = env;
        this.dict = env.dict;
        this.util = env.util;
        this.frame = env.frame;
        this.expand = env.expand;
    }

    /**
     * Constructor
     */
    HtmlText(TRAD env, MyJDialog dialog) {
        this.env = env;
        this.dialog = dialog;
        this.dict = env.dict;
        this.util = env.util;
        this.frame = env.frame;
        this.expand = env.expand;
    }


    /**
     * HtmlText editor
     * The arguments are header panel, text (String), editable(boolean), label, size
     * 
     * 
     * @param type           a header panel
     * @param initialString  Initial String to be edited
     * @param runInBrowser   true to edit the text in a text area, false to preview it as HTML
     * @param label          Label of the dialog window (not used)
     * @param rect           Rectangle object determining the size of the dialog window
     * @return               Revised String, or null when nothing was changed
     */
    public String showAndEdit(JPanel type, String initialString, boolean runInBrowser,
                              String label, Rectangle rect){
        // When there is already a dialog. Back to caller.
        if(dialog != null && dialog.isVisible())
            return null;
        JScrollPane scrPane;    // Scroll pane to add the result of Html Text
        JPanel contentPanel; // Got by dialog.getContentPanel()
        dialog.addKeyListener(new MyKeyListener());
        
        // dialog features
        dialog.setLayout(new BorderLayout());
        dialog.setBackground(Color.white);
        dialog.setBounds(rect);
        
        if(!runInBrowser){
            // Set up a panel to add preview of HTML Text
            contentPanel = dialog.getContentPanel();
            // scroll pane handling
            contentPanel.add(type, BorderLayout.NORTH);
            JEditorPane jep = getJEditorPane(initialString);
            scrPane = new JScrollPane(jep);
            contentPanel.add(scrPane, BorderLayout.CENTER);
            
            // dialog setting
            dialog.add(contentPanel);
            dialog.setVisible(true);
            
            // hide timer
            Timer timer = new Timer();
            timer.schedule(new DialogHide(), 50);// Hide timer
        }
        // editable text area; when OK is pressed, the edited String is returned
        else{
            // Set up a textArea(Html) panel
            JPanel p;
            JTextArea ta = getJTextArea(initialString);
            JScrollPane sp = new JScrollPane(ta);
            contentPanel = dialog.getContentPanel();
            
            // scroll pane handling
            contentPanel.add(type,BorderLayout.NORTH);        
            contentPanel.add(sp, BorderLayout.CENTER);
            
            // OK Button setting on South of boxPanel
            JButton okBtn = new JButton("OK");
            flag = 1;
            okBtn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent ae){
                    flag = 0;
                    dialog.setVisible(false);
                }
            });            
            p = new JPanel();
            p.add(okBtn);
            contentPanel.add(p, BorderLayout.SOUTH);
            
            // dialog setting
            dialog.add(contentPanel);
            String before = ta.getText();
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setVisible(true);
            dialog.setFocusable(true);
            boolean inputed = ((flag == 0) & 
                               (!(before.equals(ta.getText()))));
            if(inputed)
                return ta.getText();
        }
        return null;
    }


    /**
     * HTML dialog hiding timertask
     */
    class DialogHide extends TimerTask {
        // dialog hiding task
        public void run() {
            if (dialog.isActive()){
                Timer timer = new Timer();
                timer.schedule(new DialogHide(), 50);// Hide timer
            }
            else {
                dialog.setVisible(false);
            }
        }
    }

    /**
     * KeyListener for the html editing
     */    
    class MyKeyListener implements KeyListener{
        public void keyPressed(KeyEvent ke){
            int mod = ke.getModifiersEx();
            int code = ke.getKeyCode();
            JTextComponent src = (JTextComponent)ke.getSource();
            if ((mod & KeyEvent.CTRL_DOWN_MASK) != 0 && code == KeyEvent.VK_W) {
                env.danddEd.setIntroduction(src.getText(), env.Introductionlist);
            }
        }
        public void keyReleased(KeyEvent ke){
        }
        public void keyTyped(KeyEvent ke){ }
    }

    /**
     * Returns JEditorPane which has state of no editing and shows XML and HTML text
     * HyperLinkHandler is specified.
     * 
     * @param initialString  text to be displayed with no editing
     * @return               JEditorPane
     */
    JEditorPane getJEditorPane(String initialString){
        // JEditorPane settings
        JEditorPane jep = new JEditorPane();
        jep.setContentType("text/html");
        jep.setEditable(false);
        jep.setOpaque(false);
        jep.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,
                              Boolean.TRUE);
        jep.setFont(env.menuPlainFont);
        jep.addHyperlinkListener(new HyperlinkHandler(env));
        jep.addMouseListener(new PopupMenuMouseListener(env,"output"));
        jep.addKeyListener(new MyKeyListener());
        if(initialString != null) {
            String ans = util.AccomodateBackWithXML(initialString);
            jep.setText(ans);
        }
        return jep;
    }


    /**
     * Returns JTextArea which has state of editing while the initialString
     * is originally shown
     * 
     * @param initialString  text initially shown
     * @return               JTextArea
     */
    JTextArea getJTextArea(String initialString){
        // JTextArea setting
        JTextArea textArea = new JTextArea();
        textArea.setEditable(true);
        textArea.setLineWrap(true);
        textArea.addMouseListener(new PopupMenuMouseListener(env,"output"));
        textArea.addKeyListener(new MyKeyListener());
        
        if(initialString != null) {
            String ans = util.AccomodateBackWithXML(initialString);
            textArea.setText(ans);
        }
        return textArea;
    }


    /**
     * Text editing part.
     * Text Editor running on outside editor apparatus.
     * 
     * @param inputed        Text before editing
     * @param filenameprefix String to be attached to fileName in order to distinguish
     *                       from other temporal Files
     * @return               String after editing done
     */
    String textEditor(String inputed, String filenameprefix){
        ArrayList<String> textEditorCmd = env.textEditorCmd;
        if(textEditorCmd == null){
            textEditorCmd = new ArrayList<String>();
            textEditorCmd.add("notepad");// default
        }
        return edit(inputed, filenameprefix, textEditorCmd, ".txt");
    }

    /**
     * HTML text Editor running on outside editor apparatus.
     * 
     * @param inputed        Text before editing
     * @param filenameprefix String to be attached to fileName in order to distinguish
     *                       from other temporal Files
     * @return               String after editing done
     */
    String htmlEditor(String inputed, String filenameprefix){
        ArrayList<String> htmlEditorCmd = env.htmlEditorCmd;
        if(htmlEditorCmd == null){
            htmlEditorCmd = new ArrayList<String>();
            htmlEditorCmd.add("notepad");
        }
        return edit(inputed, filenameprefix, htmlEditorCmd, ".html");
    }

    
    /**
     * Outside Editor Apparatus
     * 
     * @param inputed        Text before editing
     * @param prefix         String to be attached to fileName in order to distinguish
     *                       from other temporal Files
     * @param cmdString      ArrayList<String> of Commands executed in outside editor
     * @param type           Suffix filetype, either text file or html file
     * @return               String after editing done
     */
    String edit(String inputed, String prefix, ArrayList<String> cmdString, String type){
        StringBuilder builder = null;
        try {
            File myFile = File.createTempFile(prefix, type);
            myFile.deleteOnExit();
            BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
            String helperFileName = myFile.getPath(); // temp file saved
            
            // Write text to the file for editing
            writer.write(inputed);
            writer.newLine();
            writer.flush();
            writer.close();
            
            try{
                Thread.sleep(200);// this may not be necessary
            } catch(InterruptedException ie){
                ie.printStackTrace();
            }

            // Outside editor handling
            cmdString = new ArrayList<String>(cmdString);
            cmdString.add(helperFileName);
            ProcessBuilder pb = new ProcessBuilder(cmdString);
            OutsideEditorTask outside = new OutsideEditorTask(pb);
            outside.start();
            try{
                outside.join();
            } catch(InterruptedException ie) {
                ie.printStackTrace();
            }
            if(!outside.success)
                return null;
            env.setReloadButton();
            if (p.exitValue() != 0)
                return null;

            p.destroy();

            String enc = Utility.charDetector(env, helperFileName);
            BufferedReader reader = new BufferedReader
                (new InputStreamReader(new FileInputStream(myFile), enc));
            builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                builder.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException ie) {
            JOptionPane.showMessageDialog(env.frame,ie.getLocalizedMessage(),
                                          env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
            return null;
        } catch(Exception e){
            e.printStackTrace();
        }
        if(builder == null) return null;
        return builder.toString();
    }

    /**
     * Thread for outside editor apparatus
     * Waits for the editor process, destroying it when TRADClose.killProcess is set.
     */
    public class OutsideEditorTask extends Thread{
        boolean success = true;
        ProcessBuilder pb;
        OutsideEditorTask(ProcessBuilder pb){ 
            this.pb = pb;
        }
        
        public void run() {
            try{
                p = pb.start();
                while( ! p.waitFor(50, TimeUnit.MILLISECONDS)){
                    if(TRADClose.killProcess){
                        p.destroy();
                        success = false;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
