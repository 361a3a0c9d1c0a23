/*
 * Turns mouse and keyboard input over the textile plot into plot operations, as a transparent
 * component laid over the plot panel. The constructor installs an application-wide key dispatcher
 * that tracks Shift, Ctrl and Ctrl+X and handles shortcuts. It also builds one mouse listener per
 * tool; changeTool swaps the attached listener and the cursor when the tool changes. A drag stores
 * a rectangle in the shared field rect, which paintComponent fills translucently and which the
 * listeners convert through RectTxpCoord into warp and level coordinates to find records
 * (identifiedWefts, identify) or warps. Results go back to the environment as highlight arrays,
 * warp selection and colouring flags, record filters, dyeing groups and clipboard snips.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *Dealing with operations on the visual analogues of
 *parallel coordinates.
 */
public class VisualOperation extends JComponent {

    /**
     * Shared application state. Nearly every handler reads the current plot, relation, options and
     * dialogs through it, and writes results such as helpFile, saving and the redrawn panel back
     * to it.
     */
    private TRAD env;
    private Utility util;
    /**
     * dvExplanationSize is the preferred size that WarpPopup gives its HTML explanation pane.
     */
    Dimension dvExplanationSize,//size of developer-assigned explanations
            explanationSize;//size of dialog of levels of a coordinate
    /**
     * Modifier state is kept by the key dispatcher rather than read from each mouse event, so
     * clicks, drags and releases all see the same Shift and Ctrl state.
     */
    public boolean shiftKeyPressed = false;
    public boolean controlKeyPressed = false;
    private Timer timerS, timerC;
    private Timer timerW, timerL, warpPopupTimer;//timer for level and warp label popup dialogs
    /**
     * Set on Ctrl+X while Ctrl is held and cleared when Ctrl is released.
     * WeftListener.mouseReleased then subtracts the dragged records from the highlight instead of
     * adding them.
     */
    private boolean ctrlX = false;  //Ctrl + X key is pressed or not
    /**
     * Alias of this component. Listeners and timer tasks use it to reach the overlay for
     * rectangles, popups, cursors and repaints.
     */
    private VisualOperation glassPane;
    private TextilePlotOptions txpOptions;
    public boolean noIDDialog = false; // true suppresses the identification dialog
    /**
     * Dialog listing the levels under a dragged rectangle. Each showLevels call replaces it, and
     * LevelsDialogHide hides it.
     */
    private MyJDialog LevelsDialog;
    private IDdialog idDialog;
    /**
     * The transient rectangle in this component's pixels, shared by all tools. drawRect and
     * MoveListener.drawLine set it, paintComponent fills it, and null means nothing is drawn.
     * Several mouseReleased handlers return early when it is null, so a release acts only after a
     * drag.
     */
    private Rectangle2D.Double rect;
    private ToolBar toolBar;
    private JPanel txpPanel;
    /**
     * These three arrays are indexed by the toolBar tool constants. Each listener's constructor
     * fills its own cursor and key-listener slot, so the arrays must exist before the listeners
     * are built.
     */
    private MouseInputAdapter[] listeners;
    private KeyListener[] keyListeners;
    /**
     * Integer part of env.epsilon, the base pixel tolerance. Warp hits use 3*Epsilon scaled by
     * env.expand; weft clicks use 3 or 5 times Epsilon.
     */
    private int Epsilon;
    private Cursor[] cursors;

    /**
     * The weft popup stays 3*DismissDelay = 9000 ms and the snip message 2*DismissDelay/3 = 2000
     * ms. ReshowDelay is the minimum gap after idDialog last closed before the hover
     * identification dialog may show again.
     */
    int DismissDelay = 3000;  //[ms]
    public long ReshowDelay = 1000;  //[ms]
    private int warpPopupDelay = 2000;
    /**
     * Time the warp explanation popup was last hidden. WarpListener updates it each time it hides
     * warpPopup.
     */
    private long LastClosedTime = 0;
    private boolean levelsDialogVisible = true;
    private JDialog warpPopup;// shows the explanation of a warp
    int warpPopupType = -1;
    /**
     * One label reused for every warp name. setWarpName overwrites its text and colour each time
     * the warp menu is built.
     */
    JLabel Name = new JLabel();
    //NA PopUp Menu
    private JDialog missingPopup;
    public JPopupMenu snipPopup;//snip tool dropdown menu
    /**
     * The hourglass is shown while a warp is dragged or a snip runs. The default cursor is the
     * fallback when a tool cursor image cannot be loaded.
     */
    private Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    private Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    int Width = 0;

    private Filter filter;

    boolean ColorIdentifying = false; // true while dyeing is operating
    private int[] ColorIds; // IDs of identified records, stored after dyeing
    /**
     * Next dyeing group number. It starts at 1 so that 0 in ColorIds means untagged, increments
     * after each rectangle released while dyeing, and returns to 1 when Shift is released.
     */
    int colorID = 1; // ID for identified records, needed to make colored wefts

    /**
     * Count of warps carrying the selected flag. Only selectWarp, selectWarpOnly and
     * clearSelectedWarps keep it in step; warpLabelPopupMenu chooses its items from it.
     */
    private int numberOfSelectedWarps = 0;

    /**
     * The component is not opaque, so the plot drawn underneath stays visible. The dispatcher
     * registered below sees the application's key events before the focused component does.
     */
    public VisualOperation(TRAD env, JPanel txpPanel, ToolBar toolBar) {
        setOpaque(false);
        this.toolBar = toolBar;
        this.env = env;
        util = new Utility(env);
        this.txpPanel = txpPanel;
        txpOptions = env.getTextilePlotOptions();
        dvExplanationSize = new Dimension(100, 50);
        explanationSize = new Dimension(200, 100);
        filter = new Filter(env, util);
        glassPane = this;
        Epsilon = (int) env.epsilon;
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent keyEvent) {
                // Every path returns false, so each key event is still delivered normally after
                // being observed here.
                int mod = keyEvent.getModifiersEx();
                int key = keyEvent.getKeyCode();
                int A = keyEvent.getID();
                // Pressing Shift starts dyeing through manualColoring(true) unless Ctrl is already
                // held; in that case only the flag is set, so Ctrl+Shift drags can intersect
                // highlights. Releasing Shift always calls manualColoring(false), which returns at
                // once when dyeing never started. Auto-repeated Shift presses find the flag
                // already set and do not restart dyeing.
                if (shiftKeyPressed) {
                    if (key == KeyEvent.VK_SHIFT & A == KeyEvent.KEY_RELEASED) {
                        shiftKeyPressed = false;
                        manualColoring(shiftKeyPressed);
                        return false;
                    }
                } else if (key == KeyEvent.VK_SHIFT & A == KeyEvent.KEY_PRESSED) {
                    shiftKeyPressed = true;
                    if (!controlKeyPressed) {
                        manualColoring(shiftKeyPressed);
                        return false;
                    }
                }
                if (key == KeyEvent.VK_ESCAPE) {// stop long computations
                    env.stopCurrentTask();
                }
                // While Ctrl is down, E, R and T pick the weft, warp and move tools. S snips the
                // plot panel area, and D, G and H pass 0, 1 and 2 to changeOrderOfWarps.
                if ((mod & InputEvent.CTRL_DOWN_MASK) != 0) {
                    if (key == KeyEvent.VK_E) {
                        toolBar.selectTool(toolBar.WEFT);
                    } else if (key == KeyEvent.VK_R) {
                        toolBar.selectTool(toolBar.WARP);
                    } else if (key == KeyEvent.VK_T) {
                        toolBar.selectTool(toolBar.MOVE);
                    } else if(key == KeyEvent.VK_S) {// snip
                        // The origin is the frame's screen corner moved down by the top panel's
                        // height. This is the same region as SnipMenu's frame-box item.
                        new SnipTask(new Point(env.frame.getX(), env.frame.getY() + env.topPanel.getHeight()), env.txpPanel.getSize(), env.snipScaling).start();
                    } else if(key == KeyEvent.VK_D) {
                        env.topPanel.changeOrderOfWarps(0);
                    } else if(key == KeyEvent.VK_G) {
                        env.topPanel.changeOrderOfWarps(1);
                    } else if(key == KeyEvent.VK_H) {
                        env.topPanel.changeOrderOfWarps(2);
                    } else if(key == KeyEvent.VK_X & controlKeyPressed) {
                        ctrlX = true;  // Ctrl + X + click = Subtraction
                    }
                }
                // controlKeyPressed follows the press and release of Ctrl itself. A release also
                // clears ctrlX, so X acts as a modifier only while Ctrl stays down.
                if (key == KeyEvent.VK_CONTROL) {
                    controlKeyPressed = A == KeyEvent.KEY_PRESSED;
                    if (!controlKeyPressed) {
                        ctrlX = false;
                    }
                }
                return false;
            }
        });
        // All three arrays get one slot per tool before any listener constructor writes into
        // cursors or keyListeners.
        cursors = new Cursor[toolBar.numberOfTools];
        keyListeners = new KeyListener[toolBar.numberOfTools];
        listeners = new MouseInputAdapter[toolBar.numberOfTools];
        listeners[toolBar.WARP] = new WarpListener(txpPanel);
        listeners[toolBar.MOVE] = new MoveListener(txpPanel);
        listeners[toolBar.WEFT] = new WeftListener(txpPanel);
        listeners[toolBar.NO] = new NoListener();
        // Attaches the default tool's listeners. Every keyListeners slot is null here, and AWT
        // ignores a null key listener.
        this.addMouseListener(listeners[env.DefaultTool]);
        this.addMouseMotionListener(listeners[env.DefaultTool]);
        this.addKeyListener(keyListeners[env.DefaultTool]);
        Name.setOpaque(true);
        Name.setBackground(Color.white);
    }

    /**
     * Operator on plot to identify data points
     * by highlighting their weft lines.
     * Wefts tool.
     */
    class WeftListener extends MouseInputAdapter {

        /**
         * Weft tool: clicks and drags find the records whose weft lines pass the pointer or
         * rectangle and highlight them; Ctrl changes how they combine with the existing highlight.
         * Shift drags dye groups, hovering shows the identification dialog, and other buttons open
         * weft, NA or snip menus.
         */
        private JPanel txpPanel;
        /**
         * The left-button press that starts a drag. mouseReleased uses it as the rectangle's first
         * corner and clears it afterwards.
         */
        private MouseEvent me; // mouse event with pressing
        private int grubbedWarp;
        private MouseEvent e;
        public KeyListener keyListener = null;
        /**
         * Built lazily by weftPopupMenu and reset to null by JpmHide, so a fresh menu is built
         * after each auto-hide.
         */
        private JPopupMenu jpm = null;// PopupMenu on highlighted wefts
        private Relation rel;

        public WeftListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[toolBar.WEFT] = getNewCursor(
                    env.getTRADicons() + "cursors/blackBird.png",
                    new Point(0, 0), "weft");
            // idDialog is the outer class's field. highlight and mouseMoved read its
            // LastClosedTime, so they rely on this listener having been built, which the
            // VisualOperation constructor does.
            idDialog = new IDdialog(env);
            keyListeners[toolBar.WEFT] = null;
        }

        public void mouseClicked(MouseEvent e) {
            if (env.currentTask != null) {  //Cancellation by mouse clicking
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (txp.getParallelCoordinate() == null) {
                return;
            }
            if (txp.getParallelCoordinate().getVisualAnalogue(0) == null) {
                return;
            }
            // Child 0 of the first visual analogue holds the current highlight read by the Ctrl
            // combinations. It may be null.
            VisualAnalogue da = txp.getParallelCoordinate().getVisualAnalogue(0).getChild(0);
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showAndEditExp(e);
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) { // Retrieve identification information of records
                int w0 = onWhichWarp(e);  //The warp
                // Half-width in pixels of the box used to find wefts under the pointer. It is
                // widened to 5*Epsilon when the warp under the pointer has level codes in the
                // current language: with Epsilon 2 the box is ±6 px, or ±10 px over a coded warp.
                int sep = 3 * Epsilon;  //tolerance to determine the selected warp
                if (w0 != -1) {
                    int[] order = txp.getOrderOfWarps();
                    if (txp.getRelation().getMainVector(order[w0]).getCode(env.getLanguageNumber()) != null) {
                        sep = 5 * Epsilon;
                    }
                }
                w0 = onWhichWarp(e);
                // A left click in the NA band opens a dialog of the records missing on that warp,
                // but only if util.sum counts at least one.
                if (isInMissingRegion(e)) {
                    int w01 = onWhichWarp(e);
                    if (w01 == -1) {
                        return;
                    }
                    boolean[] id0 = txp.getVisualAnalogue().getWarp(w01).getDataVector().getIsNA();
                    if (util.sum(id0) > 0) {
                        new IDdialog(env).showIDDialogMissing(e, id0, env.dict.get("Records"));
                    }
                    return;
                }
                // A left click on a warp label toggles weft colouring. On an unused warp it resets
                // colouring, colours the wefts by that warp's vector and flags the warp. On a
                // selected or already colouring warp, or off any warp, it resets colouring with
                // reset(true) and clears the flags without refreshing the label region.
                if (isInWarpLabelRegion(e)) {
                    int wwww = onWhichWarp(e);
                    if (wwww < 0 || isSelectedWarp(wwww) || isColoringWarp(wwww)) {
                        env.getWeftColoring().reset(true);
                        clearColoringWarps(false);
                        return;
                    }
                    int[] order = txp.getOrderOfWarps();
                    DataVector v = txp.getRelation().getMainVector(order[wwww]);
                    env.getWeftColoring().reset(false);
                    env.getWeftColoring().set(v, true);
                    setColoringWarp(wwww);
                    return;
                }
                if (!isInPlotRegion(e)) {
                    return;
                }
                boolean[] id0 = identifiedWefts(e.getPoint(), sep);  //Find a list of identified points
                // When the click hits records and there is no child analogue, they are highlighted
                // directly. Otherwise a plain click passes null to highlight, and Ctrl+click keeps
                // only the records both under the pointer and already highlighted, treating a
                // missing highlight as empty. A click that hits nothing opens the weft colouring
                // dialog.
                if (id0 != null ? util.any(id0) : false) {  //Any of the records are identified.
                    if (txpOptions.plotLevel != txpOptions.FULLPLOT) { //("Plot on Plot Region")
                        return;
                    }
                    if (da == null) {
                        highlight(id0, glassPane);
                    } else {
                        if (!controlKeyPressed) {
                            id0 = null;
                        } else {
                            boolean[] id1 = da.getHighlight();
                            if (id1 == null) {
                                id1 = new boolean[id0.length];
                            }
                            for (int i = 0; i < id0.length; i++) {
                                id0[i] = id0[i] & id1[i];
                            }
                        }
                        highlight(id0, glassPane);
                    }
                    // Setting LastClosedTime to now holds back the hover identification dialog for
                    // ReshowDelay after the click.
                    idDialog.LastClosedTime = System.currentTimeMillis();  //Set the time to show the dialog
                } else {  //No identified records
                    env.getWeftColoring().ColorDialog(e.getPoint());
                }
                return;
            }
            // Other mouse buttons
            if (isInMissingRegion(e)) {
                // A non-left click in the NA band offers to delete the records that are NA on this
                // warp.
                int wx = onWhichWarp(e);  //The warp
                if (wx != -1) {
                    missingPopupMenu(wx, txp).show(glassPane, e.getX(), e.getY());
                }
                return;
            }
            if (isInPlotRegion(e)) {  //In the plot area
                // For a non-left click in the plot, if the wefts under the pointer meet the
                // current highlight, the weft menu opens and JpmHide closes it after
                // 3*DismissDelay. Otherwise a click on the target label edits it, and anywhere
                // else opens the snip menu.
                boolean[] id0 = identifiedWefts(e.getPoint(), 3 * Epsilon);  //Find a list of identified points
                if (da != null ? da.getHighlight() != null : false) {
                    //Indicates if there are any selected wefts to remove.
                    if (util.isIntersect(da.getHighlight(), id0)) {
                        weftPopupMenu().show(glassPane, e.getX(), e.getY());  //Display the pop-up menu
                        new java.util.Timer().schedule(
                                new JpmHide(), 3 * DismissDelay);
                        return;
                    }
                }
                if (onTargetObject(e)) {
                    changeTargetObject(e);
                } else {
                    snipPopup = SnipMenu();
                    snipPopup.show(glassPane, e.getX(), e.getY());
                }
                return;
            }
        }

        /**
         * Only left drags inside the plot region redraw the rectangle, and drawRect does nothing
         * until a press has stored me.
         */
        public void mouseDragged(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            if (txpOptions.plotLevel != txpOptions.FULLPLOT) { //("Plot on Plot Region")
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)
                    & isInPlotRegion(e)
                    & !isInTitleRegion(e)) {
                drawRect(e, me, txpPanel, glassPane);
            }
        }

        public void mouseEntered(MouseEvent e) {
            requestFocusInWindow();// for the Ctrl+ Key commands
            redispatchMouseEvent(e);
        }

        /**
         * Leaving the overlay to the left, above or below ends a running magnifier. The event is
         * then forwarded to the component beneath.
         */
        public void mouseExited(MouseEvent e) {
            if (isMagnifierRunning()) {
                if (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight()) {
                    env.topPanel.mtask = null;  //end of magnifier
                }
            }
            redispatchMouseEvent(e);
        }

        public void mouseMoved(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            if (txpOptions.plotLevel != txpOptions.FULLPLOT) { //("Plot on Plot Region")
                return;
            }
            // Hover identification is suppressed while the dialog is disabled, while dyeing, and
            // while a snip is being saved.
            if (noIDDialog | ColorIdentifying | env.saving) {
                return;
            }
            requestFocusInWindow();
            if (System.currentTimeMillis() > idDialog.LastClosedTime + ReshowDelay) { // time elapsed after last closing of the dialog
                if (idDialog.showIDDialog(e)) { // showing dialog
                    env.helpFile = "highlightWefts.htm";
                }
            }
        }

        /**
         * Any press ends the magnifier. Only a left press at full plot level records the start
         * point, so right drags neither draw nor select.
         */
        public void mousePressed(MouseEvent me) {
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null;  //end of magnifier
            }
            if (txpOptions.plotLevel != txpOptions.FULLPLOT) { //("Plot on Plot Region")
                return;
            }
            if (SwingUtilities.isLeftMouseButton(me)) {
                this.me = me;  //Save the location of mouse click
                env.helpFile = "highlightWefts.htm";
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            // A release with no rectangle, such as a click without a drag, is left to
            // mouseClicked.
            if (rect == null) {
                return;
            }
            if (txpOptions.plotLevel != txpOptions.FULLPLOT) { //("Plot on Plot Region")
                return;
            }
            // Right-button releases, releases in the title and releases with no start point only
            // erase the rectangle. Setting LastClosedTime ReshowDelay into the past lets the hover
            // dialog reappear at once.
            if (me == null | !SwingUtilities.isLeftMouseButton(e) | isInTitleRegion(e)) {
                glassPane.setRectangle(null);
                glassPane.repaint(0);
                me = null;
                idDialog.LastClosedTime
                        = System.currentTimeMillis() - ReshowDelay;
                return;
            }
            // The records are found with the press and release points as opposite corners.
            boolean[] id0 = identifiedWefts(me.getPoint(), e.getPoint());
            // Outside dyeing, the records found replace or combine with the highlight when Ctrl is
            // held and a child analogue exists. Example: with highlight {1,2} and rectangle {2,3},
            // Ctrl+X gives {1}, Ctrl+Shift gives {2} and plain Ctrl gives {1,2,3}. Ctrl+Shift is
            // reachable because Shift pressed under Ctrl does not start dyeing.
            if (!ColorIdentifying) {
                if (id0 != null ? util.any(id0) : false) {
                    VisualAnalogue da = env.getTextilePlot().
                            getParallelCoordinate().getVisualAnalogue(0).getChild(0);
                    if (controlKeyPressed & da != null) {
                        boolean[] ld = da.getHighlight();
                        if (ld == null) {
                            ld = new boolean[id0.length];
                        }
                        //Ctrl+X+click operations
                        if (ctrlX) {
                            for (int i = 0; i < id0.length; i++) {
                                id0[i] = !id0[i] & ld[i];
                            }
                        } else {
                            //Ctrl+Shift+click operations
                            if (shiftKeyPressed) {
                                for (int i = 0; i < id0.length; i++) {
                                    id0[i] = id0[i] & ld[i];
                                }
                            } //Ctrl+click operations
                            else {
                                for (int i = 0; i < id0.length; i++) {
                                    id0[i] = id0[i] | ld[i];
                                }
                            }
                        }
                    }
                    highlight(id0, glassPane);  //Highlight the identified weft lines
                }
            } else {
                // While dyeing, the records in the rectangle get the current group number, and
                // colorID advances even when nothing was hit. A record caught by two rectangles
                // keeps the later group: tagging records 0,1 and then 1,2 leaves groups {1,2,2}.
                if (id0 != null) {
                    for (int i = 0; i < id0.length; i++) {
                        if (id0[i]) {
                            ColorIds[i] = colorID;
                        }
                    }
                }
                colorID++;
            }
            me = null;
            idDialog.LastClosedTime
                    = System.currentTimeMillis() - ReshowDelay;
            return;
        }

        /**
         * Builds the three weft actions once per jpm lifetime. Clear passes null to highlight,
         * Select keeps only the highlighted records, and Delete keeps only the rest.
         */
        private JPopupMenu weftPopupMenu() {
            if (jpm == null) {
                jpm = new JPopupMenu();
                JMenuItem jmi1 = new JMenuItem(env.dict.get("Clear Highlight"));
                JMenuItem jmi2 = new JMenuItem(env.dict.get("Delete Weft"));
                JMenuItem jmi3 = new JMenuItem(env.dict.get("Select Weft"));
                jmi1.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        highlight(null, glassPane);
                    }
                });
                jmi3.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Reads the highlight from child 0 of the relation's parallel coordinate
                        // for the current plot mode and passes it unchanged to the record filter.
                        boolean[] id0 = env.getRelation().getParallelCoordinate(txpOptions.plotMode).
                                getVisualAnalogue(0).getChild(0).getHighlight();
                        int n = 0;
                        for (int i = 0; i < id0.length; i++) {
                            if (id0[i]) {
                                n++;
                            }
                        }
                        setToolTipText(null);
                        filter.VisualRecordFilter(id0);
                        glassPane.setRectangle(null);
                    }
                });
                jmi2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        boolean[] id0 = env.getRelation().getParallelCoordinate(txpOptions.plotMode).
                                getVisualAnalogue(0).getChild(0).getHighlight();
                        // Keeps the complement of the highlight, and refuses when fewer than two
                        // records would stay. Example: 10 records with 9 highlighted give cnt 1,
                        // so the error dialog appears and nothing is filtered.
                        boolean[] id1 = new boolean[id0.length];
                        int cnt = 0;
                        for (int j = 0; j < id0.length; j++) {
                            id1[j] = !id0[j];
                            if (!id0[j]) {
                                cnt++;
                            }
                        }
                        if (cnt < 2) {
                            JOptionPane.showMessageDialog(env.frame,
                                    env.dict.get("Multiple records should remain"),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        setToolTipText(null);
                        filter.VisualRecordFilter(id1);
                        glassPane.setRectangle(null);
                    }
                });
                jpm.add(jmi1);
                jpm.add(jmi2);
                jpm.add(jmi3);
            }
            return jpm;
        }

        // To hide the popup menu
        class JpmHide extends java.util.TimerTask {

            /**
             * Runs on a java.util.Timer thread. It hides the menu and drops it so the next right
             * click builds a new one.
             */
            public void run() {
                if (jpm != null) {
                    jpm.setVisible(false);
                }
                jpm = null;
            }
        }
    }

    /**
     * Operator on plot to: select/unselect warps
     * and bring up popup screen with warp variable details.
     * Warp tool. The color used is blue.
     */
    class WarpListener extends MouseInputAdapter {

        /**
         * Warp tool: clicks and drags on warp labels select or toggle warps, right-clicking a
         * label opens that warp's menu, and a drag in the plot lists the levels of the warp under
         * the rectangle. Warp indices here are display positions; txp.getOrderOfWarps maps them to
         * main vectors.
         */
        private JPanel txpPanel;
        private MouseEvent me; //Mouse events on pressing
        private int grubbedWarp;
        public KeyListener keyListener = null;
        private JPopupMenu jpm = null;//PopupMenu on warp labels
        /**
         * Display position of the warp last hovered or right-clicked. The menu actions read it
         * when they run, not when the menu is built.
         */
        private int currentWarpIndex = 0;

        public WarpListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[toolBar.WARP] = getNewCursor(
                    env.getTRADicons() + "cursors/blueBird.png",
                    new Point(0, 0), "weft");
            keyListeners[toolBar.WARP] = null;
        }

        public void mouseClicked(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            // Any click first hides an open explanation popup and records the time it closed.
            if (warpPopup != null) {
                if (warpPopup.isVisible()) {
                    warpPopup.setVisible(false);
                    LastClosedTime = System.currentTimeMillis();
                }
            }
            requestFocusInWindow();
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (isInTitleRegion(e)) {  //Within the title area
                new DandDEditor(env).showAndEditExp(e);
                return;
            }
            if (SwingUtilities.isRightMouseButton(e)) {
                if (!isInWarpLabelRegion(e)) {  //Display the pop-up menu of Snip tool
                    if (onTargetObject(e)) {  //Mouse is on the target object.
                        changeTargetObject(e);
                    } else {
                        snipPopup = SnipMenu();  // Display the dropdown menu at the mouse location
                        snipPopup.show(glassPane, e.getX(), e.getY());
                    }
                    return;
                }
                // A right click on a label selects that warp without toggling, so it stays
                // selected. It then cancels any pending popup timer and opens the warp menu at the
                // click, passing screen coordinates for the dialogs the menu opens.
                int wwww = onWhichWarp(e);  //Which warp
                if (wwww != -1) {
                    currentWarpIndex = wwww;  // Index of the warp (ordered)
                    selectWarp(currentWarpIndex, false);
                    if (warpPopupTimer != null) {
                        warpPopupTimer.cancel();
                    }
                    LastClosedTime
                            = System.currentTimeMillis();
                    env.helpFile = "Warps.htm";
                    warpLabelPopupMenu(e.getXOnScreen(), e.getYOnScreen()).show(glassPane, e.getX(), e.getY());
                }
                return;
            }
            // A double click on the labels clears every selection unless the pointer is on a
            // selected warp. A single click toggles the warps inside a small box around the
            // pointer.
            if (isInWarpLabelRegion(e)) {  // In the Warp label area
                if (e.getClickCount() > 1) {
                    if (!onSelectedWarp(e)) {
                        clearSelectedWarps();
                    }
                } else {
                    selectWarp(e, true);
                }
            }
            return;
        }

        public void mousePressed(MouseEvent me) {
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null;  //end of magnifier
            }
            this.me = me;
            rect = null;  // no rectangle of an earlier drag: a click selects once
            if (timerW != null) {
                timerW.cancel();
            }
            if (warpPopup != null ? warpPopup.isVisible() : false) {
                warpPopup.setVisible(false);
                LastClosedTime = System.currentTimeMillis();
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            // mousePressed clears rect, so only releases that end a drag get past this check.
            if (rect == null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            if (!SwingUtilities.isRightMouseButton(e)) {
                // A left drag ending in the plot lists levels unless a levels dialog is already
                // open. One ending in the label band toggles the warps it spans.
                if (isInPlotRegion(e) & !(LevelsDialog != null ? LevelsDialog.isVisible() : false)) {
                    showLevels(e, txp);
                }
                if (isInWarpLabelRegion(e)) {
                    selectWarp(e, true);
                }
            }
            return;
        }

        public void mouseDragged(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            if (env.rel == null) {
                return;
            }
            if (env.rel.getNumberOfMainVectors() == 0) {
                return;
            }
            // & and | bind tighter than &&, so this reads as left button && ((in plot & not in
            // title) | in label band).
            if (SwingUtilities.isLeftMouseButton(e)
                    && isInPlotRegion(e)
                    & !isInTitleRegion(e)
                    | isInWarpLabelRegion(e)) {
                drawRect(e, me, txpPanel, glassPane);
            }
            return;
        }

        public void mouseEntered(MouseEvent e) {
            requestFocusInWindow();
            redispatchMouseEvent(e);
        }

        public void mouseExited(MouseEvent e) {
            if (isMagnifierRunning()) {
                if (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight()) {
                    env.topPanel.mtask = null;  //end of magnifier
                    return;
                }
            }
            redispatchMouseEvent(e);
        }

        /**
         * Tracks the warp under the pointer in currentWarpIndex and clears the stored press.
         * Leaving every warp hides the explanation popup, and so does moving off the label band.
         */
        public void mouseMoved(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            me = null;
            int w0 = onWhichWarp(e);
            if (w0 == -1) {
                warpPopupType = -1;
                if (warpPopup != null ? warpPopup.isVisible() : false) {
                    warpPopup.setVisible(false);
                    LastClosedTime = System.currentTimeMillis();
                }
            } else {
                currentWarpIndex = w0; // Index of the warp (ordered)
                int[] order2 = txp.getOrderOfWarps();
                txp.getRelation().getMainVector(order2[currentWarpIndex]);
                if (!isInWarpLabelRegion(e) && (warpPopup != null ? warpPopup.isVisible() : false)) {
                    warpPopup.setVisible(false);
                }
            }
            requestFocusInWindow();
            return;
        }

        /**
         * Builds a new menu each time. With exactly one selected warp it adds the warp's name,
         * enabled only when an explanation exists and opening it in WarpPopup, and a data-type
         * change. "Displace Warp(s)" is always present and passes the selected positions to
         * visualVariateSelection. "Select Warp(s)" appears only with more than one selected warp
         * and passes the unselected positions.
         */
        private JPopupMenu warpLabelPopupMenu(int XonScreen, int YonScreen) {
            jpm = new JPopupMenu();
            final TextilePlot txp = env.getTextilePlot();
            int[] order0 = txp.getOrderOfWarps();
            DataVector v = txp.getRelation().getMainVector(order0[currentWarpIndex]);
            //Returns a supporting text (HTML)
            final String explanation = getExplanationString(v.getId(), env);
            Name = setWarpName(Name, currentWarpIndex);
            final JMenuItem jmi1 = new JMenuItem(Name.getText());
            jmi1.setBackground(env.bgcolor);
            if (!explanation.equals("")) {
                jmi1.setBorder(new BevelBorder(1));
                jmi1.addActionListener(new ActionListener() {  //Show explanation
                    public void actionPerformed(ActionEvent e) {
                        warpPopup = WarpPopup(null, explanation, XonScreen, YonScreen);
                        warpPopup.setVisible(true);
                    }
                });
            } else {
                jmi1.setEnabled(false);
            }
            final JMenuItem jmi2 = new JMenuItem(env.dict.get("Change data type"));
            JMenuItem jmi3 = new JMenuItem(env.dict.get("Displace Warp(s)"));
            JMenuItem jmi4 = new JMenuItem(env.dict.get("Select Warp(s)"));
            // Rereads the plot and its order when chosen, so it acts on the warp at
            // currentWarpIndex at that moment.
            jmi2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TextilePlot txp2 = env.getTextilePlot();
                    int[] order1 = txp2.getOrderOfWarps();
                    if (currentWarpIndex >= 0) {
                        DataVector vv = txp2.getRelation().getMainVector(order1[currentWarpIndex]);
                        env.editDataVectors.changeDataTypeDialog(vv, jmi2, XonScreen, YonScreen);
                    }
                }
            });
            jmi4.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int[] uws = getUnselectedWarpNumbers();
                    new Filter(env, util).visualVariateSelection(uws);
                }
            });
            jmi3.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int[] sws = getSelectedWarpNumbers();
                    new Filter(env, util).visualVariateSelection(sws);
                }
            });
            if (numberOfSelectedWarps == 1) {
                jpm.add(jmi1);
                jpm.addSeparator();
                jpm.add(jmi2);
                jpm.addSeparator();
            }
            jpm.add(jmi3);
            if (numberOfSelectedWarps > 1) {
                jpm.add(jmi4);
            }
            return jpm;
        }

        private void selectWarp(int n) {
            selectWarp(n, true);
        }

        /**
         * An unselected warp becomes selected; a selected one is deselected only when warpToggle
         * is true. The counter moves with each flag change, and the label region is refreshed.
         */
        private void selectWarp(int n, boolean warpToggle) {
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            Warp w0 = txp.getVisualAnalogue().getWarp(n);
            if (!w0.isSelected()) {
                w0.setSelected(true);
                numberOfSelectedWarps++;
            } else {
                if (warpToggle) {
                    w0.setSelected(false);
                    numberOfSelectedWarps--;
                }
            }
            updateWarpLabelRegion(txp);
        }

        // Shows the levels of the warp under the drawn rectangle
        private void showLevels(MouseEvent e, TextilePlot txp) {
            // Shows the levels of one warp under the rectangle and returns with nothing shown when
            // no single coded warp is found.
            if (rect == null) {
                return;
            }
            // The rectangle's left edge in warp coordinates. onWhichWarp(double) snaps it to the
            // nearest warp and returns -1 when the rectangle is wider than one warp spacing.
            double warpPosition = (rect.getX() - txp.getPlotRegion().getAX()) / txp.getPlotRegion().getBX();
            int w = onWhichWarp(warpPosition);  //The warp
            if (w == -1) {
                glassPane.setRectangle(null);
                glassPane.repaint(0);
                return;
            }
            int[] order0 = txp.getOrderOfWarps();
            DataVector v = txp.getRelation().getMainVector(order0[w]);
            // Levels are listed only for vectors that have codes in the current language.
            String[] code = v.getCode(env.getLanguageNumber());
            if (code == null || code.equals("")) {
                glassPane.setRectangle(null);
                glassPane.repaint(0);
                return;
            }
            Point p1 = new Point((int) rect.getX(), (int) rect.getY());
            Point p2 = new Point((int) (rect.getX() + rect.getWidth()), (int) (rect.getY() + rect.getHeight()));
            RectTxpCoord rtc = new RectTxpCoord(p1, p2, txp, txpPanel);
            // Mark coordinate of each level of this warp's vector, indexed like the code array.
            double[] wc = txp.getParallelCoordinate().getMarkCoordinates()[order0[w]];
            MarkTable mt = v.getMarkTable();

            //show Levels in inverted order for inverted coordinate
            boolean upsideDown = txp.getPlotRegion().getUpsideDown();
            // The TreeMap orders keys ascending. Levels with zero frequency are skipped, and codes
            // sharing one coordinate are joined with commas, as in "a,b".
            Map<Double, String> tm = new TreeMap<Double, String>();
            for (int i = 0; i < wc.length; i++) {  // i is the level
                if (mt.getFrequency(i) != 0) {
                    if (tm.containsKey(wc[i])) {
                        tm.put(wc[i], tm.get(wc[i]) + "," + code[i]);
                    } else {
                        tm.put(wc[i], code[i]);
                    }
                }
            }
            double lyl = Double.POSITIVE_INFINITY; // lowermost level
            double uyl = Double.NEGATIVE_INFINITY; // uppermost level
            Set<Double> keys = tm.keySet();
            StringBuffer text = new StringBuffer();
            // Keeps levels in (levelBounds[1], levelBounds[0]] and tracks their lowest and highest
            // coordinates. Lines are prepended normally and appended when upside down: levels a, b
            // and c at 0.2, 0.5 and 0.8 give "c\nb\na", or "a\nb\nc" upside down.
            for (Double key : keys) {
                if ((rtc.levelBounds[1] < key && key <= rtc.levelBounds[0])) {
                    if (key < lyl) {
                        lyl = key;
                    }
                    if (key > uyl) {
                        uyl = key;
                    }
                    String s = tm.get(key);
                    if (text.length() == 0) {
                        text.append(s);
                    } else {
                        if (upsideDown) {
                            text.append("\n").append(s);
                        } else {
                            text.insert(0, "\n").insert(0, s);
                        }
                    }
                }
            }
            // The dialog is anchored at the level listed first: the highest, or the lowest when
            // upside down.
            double levelY = uyl;
            if (upsideDown){
                levelY = lyl;
            }
            double py = warpCoord2pixelY(levelY, txp.getPlotRegion());
            double px = warpCoord2pixelX(txp.getWarpCoordinate(w), txp.getPlotRegion());
            // Plot-region pixels are converted to frame coordinates; levelsDialog then adds the
            // frame's screen position.
            Point P = SwingUtilities.convertPoint(txp.getPlotRegion(),  //panel whence converted
                    (int) px,
                    (int) py,
                    env.frame//panel when being converted
                    );
            LevelsDialog = levelsDialog(v.getLongName(), text.toString(), P);
            return;
        }

        /**
         * Hides the previous dialog and stops its hide timer before building the new one.
         */
        private MyJDialog levelsDialog(String name, String text, Point L) {
            if (LevelsDialog != null) {
                LevelsDialog.setVisible(false);
            }
            if (timerL != null) {
                timerL.cancel();
            }
            int fs = (int) (0.9 * env.getTextilePlotOptions().getFontSize());
            String fontName = env.getWarpLayerFontName();
            Font FONT = new Font(fontName, Font.ITALIC, fs);
            MyJDialog diag = new MyJDialog(env.frame, env);
            diag.setCloseIconScale(0.6);
            JPanel ch = diag.getHeaderPanel();
            JPanel cnt = diag.getContentPanel(0);
            JTextArea ta = new JTextArea();
            ta.setFont(FONT);
            ta.setEditable(false);
            ta.addMouseListener(new PopupMenuMouseListener(env, "output"));
            ta.setText(text);
            ta.setMargin(new Insets(2, 3, 2, 3));
            ta.setOpaque(true);
            JScrollPane scrollPane = new JScrollPane(ta);
            cnt.add(ch, BorderLayout.NORTH);
            cnt.add(scrollPane, BorderLayout.CENTER);
            diag.add(cnt);
            // The scroll pane is capped at 100 px wide and 200 px high only when the packed dialog
            // exceeds either limit; a side within its limit keeps its packed size. Example: a
            // packed size of 150×80 gives a 100×80 pane before repacking.
            int max_h = 200, max_w = 100;
            diag.pack();
            if (diag.getHeight() > max_h | diag.getWidth() > max_w) {
                int w = max_w, h = max_h;
                if (diag.getHeight() <= max_h) {
                    h = diag.getHeight();
                }
                if (diag.getWidth() <= max_w) {
                    w = diag.getWidth();
                }
                scrollPane.setPreferredSize(new Dimension(w, h));
                diag.pack();
            }
            int hgt = ch.getHeight();
            int shad = (int) env.expand + 1;
            // Placed 30*expand px right of the anchor and raised by the header height, the button
            // font size and a shadow of expand+1 px.
            diag.setLocation(env.frame.getX() + L.x + (int) (30 * env.expand),
                    env.frame.getY() + L.y - hgt - env.buttonFont.getSize() - shad);
            diag.setVisible(true);
            // Starts a polling chain that checks every 50 ms whether the dialog may be hidden.
            timerL = new java.util.Timer();
            timerL.schedule(new LevelsDialogHide(), 50);
            return diag;
        }

        // To hide Levels Dialog unless any components are active
        class LevelsDialogHide extends TimerTask {

            /**
             * Runs on timerL's thread. While the dialog is active or env.stopMotion is set, it
             * schedules itself again on the same timer; otherwise it hides the dialog and the
             * rectangle, ending the chain.
             */
            public void run() {
                if (LevelsDialog.isActive() | env.stopMotion) {
                    timerL.schedule(new LevelsDialogHide(), 50);
                } else {
                    LevelsDialog.setVisible(false);
                    glassPane.setRectangle(null);
                    glassPane.repaint(0);
                }
            }
        }

        /**
         * With the long-name option off, the label is the warp label in blue plus its unit in
         * parentheses, unless the unit is empty or one of the two space strings. With the option
         * on, it is the short name in black. n is a display position.
         */
        private JLabel setWarpName(JLabel j, int n) {
            String name = "";
            boolean longname = txpOptions.longname;
            TextilePlot txp = env.getTextilePlot();
            if (!longname) {  // Label with unit
                name = txp.getWarpLabel(n);
                String un = txp.getWarpUnit(n).toString();
                if (!un.equals("") & !un.equals(" ") & !un.equals("\u3000")) {
                    name += "(" + un + ")";
                }
                j.setForeground(Color.blue);
            } else {
                name = txp.getWarpShortName(n);
                j.setForeground(Color.black);
            }
            j.setText(name);
            return j;
        }

        /**
         * The horizontal span is the drag from the stored press if the pointer moved. Otherwise it
         * is a box of ±1.3 font sizes wide and ±Epsilon*expand px high around the pointer; font
         * size 10 gives a 26 px wide box. Returns true as soon as any warp inside the span is
         * selected.
         */
        private boolean onSelectedWarp(MouseEvent e) {
            TextilePlot txp = env.getTextilePlot();
            Point p1, p2;
            if (me == null ? false : !me.getPoint().equals(e.getPoint())) {
                p1 = me.getPoint();
                p2 = e.getPoint();
            } else {
                p1 = new Point(e.getPoint().x - (int) (env.effectiveFontSize * 1.3), e.getPoint().y - (int) (Epsilon * env.expand));
                p2 = new Point(e.getPoint().x + (int) (env.effectiveFontSize * 1.3), e.getPoint().y + (int) (Epsilon * env.expand));
                update(glassPane.getGraphics());
            }
            double[] xx = new RectTxpCoord(p1, p2, txp, txpPanel).warpBounds;
            for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
                if (xx[0] <= txp.getWarpCoordinate(i) && txp.getWarpCoordinate(i) <= xx[1]) {
                    if (txp.getVisualAnalogue().getWarp(i).getSelected()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Uses the same span rule as onSelectedWarp but acts on every warp inside it. Unselected
         * warps become selected and, when warpToggle is true, selected ones are deselected, so one
         * click over two close warps changes both.
         */
        private void selectWarp(MouseEvent e, boolean warpToggle) {
            TextilePlot txp = env.getTextilePlot();
            Point p1 = me.getPoint();
            Point p2 = e.getPoint();
            if (me == null ? true : me.getPoint().equals(e.getPoint())) {
                p1 = new Point(e.getPoint().x - (int) (env.effectiveFontSize * 1.3), e.getPoint().y - (int) (Epsilon * env.expand));
                p2 = new Point(e.getPoint().x + (int) (env.effectiveFontSize * 1.3), e.getPoint().y + (int) (Epsilon * env.expand));
            }
            double[] xx = new RectTxpCoord(p1, p2, txp, txpPanel).warpBounds;
            for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
                if (xx[0] <= txp.getWarpCoordinate(i) && txp.getWarpCoordinate(i) <= xx[1]) {
                    Warp w0 = txp.getVisualAnalogue().getWarp(i);
                    if (!w0.getSelected()) {
                        w0.setSelected(true);
                        numberOfSelectedWarps++;
                    } else {
                        if (warpToggle) {
                            w0.setSelected(false);
                            numberOfSelectedWarps--;
                        }
                    }
                }
            }
            updateWarpLabelRegion(txp);
            return;
        }
    }

    /**
     * Operator on plot to move warps and reorder them.
     * Move tool.
     */
    class MoveListener extends MouseInputAdapter {

        /**
         * Move tool: a left press grabs the warp nearest the pointer, dragging moves that warp's
         * coordinate to the pointer, and the release passes the new order to the environment.
         * Right clicks outside the labels edit the target or open the snip menu.
         */
        private JPanel txpPanel;
        private MouseEvent me;
        private int grubbedWarp;
        private boolean[] hl;

        public MoveListener(JPanel txpPanel) {
            this.txpPanel = txpPanel;
            cursors[toolBar.MOVE] = getNewCursor(
                    env.getTRADicons() + "cursors/yellowBird.png",
                    new Point(0, 0), "move");
            keyListeners[toolBar.MOVE] = null;
        }

        public void mouseClicked(MouseEvent e) {
            if (env.rel == null) {
                return;
            }
            if (env.rel.getNumberOfMainVectors() == 0) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showAndEditExp(e);
                return;
            }
            if (SwingUtilities.isRightMouseButton(e) && !isInWarpLabelRegion(e)) {  //Display the pop-up menu of Snip tool
                if (onTargetObject(e)) {  //Mouse is on the target object.
                    changeTargetObject(e);
                } else {
                    snipPopup = SnipMenu();  //Display the dropdown menu at the mouse location
                    snipPopup.show(glassPane, e.getX(), e.getY());
                }
                return;
            }
            // All other clicks are marked consumed here.
            e.consume();
            return;
        }

        public void mouseDragged(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (txp == null) {
                return;
            }
            // The drag writes the pointer's pixel x as the grabbed warp's coordinate. The guide
            // line is drawn and the panel repainted only with fewer than 1000 records, counted as
            // the columns of the first weight-matrix row.
            if (SwingUtilities.isLeftMouseButton(e) && grubbedWarp > -1) { // grubbed warp
                txp.getPlotRegion().getWarpLayer().setWarpCoordinate(grubbedWarp, e.getX());
                setToolCursor(hourglassCursor);
                if (txp.getWeightMatrix()[0].length < 1000) {
                    drawLine(e);
                    txpPanel.repaint(0);
                }
            }
            return;
        }

        public void mouseEntered(MouseEvent e) {
            requestFocusInWindow();
            redispatchMouseEvent(e);
        }

        public void mouseExited(MouseEvent e) {
            if (isMagnifierRunning()) {
                if (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight()) {
                    env.topPanel.mtask = null;  //end of magnifier;
                    return;
                }
            }
            redispatchMouseEvent(e);
        }

        public void mouseMoved(MouseEvent e) {
            requestFocusInWindow();
        }

        public void mousePressed(MouseEvent me) {
            if (env.rel == null) {
                return;
            }
            if (env.rel.getNumberOfMainVectors() == 0) {
                return;
            }
            if (env.currentTask != null) {
                return;
            }
            if (isMagnifierRunning()) {
                env.topPanel.mtask = null; //end of magnifier;
            }
            // Presses in the title, the top-left corner square or the dendrogram band grab
            // nothing.
            if (isInTitleRegion(me) | isLeftUpperCorner(me) | isInDendrogramRegion(me)) {
                return;
            }
            if (SwingUtilities.isLeftMouseButton(me)) {
                TextilePlot txp = env.getTextilePlot();
                if (txp == null) {
                    return;
                }
                this.me = me;
                // getNeighbor maps the press x to the warp to drag; mouseDragged moves it only
                // when the result is above -1.
                grubbedWarp = txp.getPlotRegion().getWarpLayer().getNeighbor(me.getX());
            }
            return;
        }

        public void mouseReleased(MouseEvent e) {
            if (env.rel == null) {
                return;
            }
            if (env.rel.getNumberOfMainVectors() == 0) {
                return;
            }
            if (isInTitleRegion(e) | isLeftUpperCorner(e) | isInDendrogramRegion(e)) {
                return;
            }
            TextilePlot txp = env.getTextilePlot();
            if (env.currentTask != null) {
                return;
            }
            if (noMove(grubbedWarp, e)) { // warp released between its neighbours: order unchanged
                // The task receives a clone holding the current order, kept separate from the
                // plot's own array.
                int[] order0 = ((int[]) txp.getVisualAnalogue().getOrderOfWarps().clone());
                try {
                    env.VisualAnalogueTaskStart(order0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                setToolCursor(null);
                return;
            }
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (txp == null) {
                    return;
                }
                // Working on clones keeps the plot's own order and coordinate arrays apart from
                // whatever util.bsort2 does with X0 and order0. The order0 it leaves is handed to
                // VisualAnalogueTaskStart, and the order-of-warps menu is then reset with -1.
                int[] order0 = ((int[]) txp.getVisualAnalogue().
                        getOrderOfWarps().clone());
                double[] X0 = (double[]) txp.getWarpCoordinates().clone();
                util.bsort2(X0, order0);
                try {
                    env.VisualAnalogueTaskStart(order0);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                setToolCursor(null);
                env.topPanel.resetOrderOfWarpsMenu(-1);
            }
            return;
        }

        /**
         * A 2 px wide, full-height rectangle at the pointer's clamped x acts as a guide line for
         * the dragged warp. It is drawn through the same rect field as the selection rectangle.
         */
        private void drawLine(MouseEvent e) {
            Point p1 = e.getPoint();
            if (p1.y < 2) {
                p1.y = 2;
            } else if (p1.y > txpPanel.getHeight() - 3) {
                p1.y = txpPanel.getHeight() - 3;
            }
            if (p1.x < 2) {
                p1.x = 2;
            } else if (p1.x > txpPanel.getWidth() - 3) {
                p1.x = txpPanel.getWidth() - 3;
            }
            glassPane.setRectangle(
                    new Rectangle2D.Double(p1.getX(), 0, 2, txpPanel.getHeight()));
            glassPane.repaint(0);
        }
    }

    /**
     * With no tool selected, only title editing and forwarding of enter and exit events remain;
     * leaving the overlay still ends the magnifier.
     */
    class NoListener extends MouseInputAdapter {

        public NoListener() {
            cursors[toolBar.NO] = null;
            keyListeners[toolBar.NO] = null;
        }

        public void mouseClicked(MouseEvent e) {
            if (env.currentTask != null) {
                return;
            }
            if (isInTitleRegion(e)) {
                new DandDEditor(env).showAndEditExp(e);
                return;
            }
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
            redispatchMouseEvent(e);
        }

        public void mouseExited(MouseEvent e) {
            if (isMagnifierRunning()) {
                if (e.getX() < 0 | e.getY() < 0 | e.getY() > getHeight()) {
                    env.topPanel.mtask = null;  //end of magnifier
                    return;
                }
            }
            redispatchMouseEvent(e);
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Returns a Boolean array of selected records when
     * there is no identified record by mouse clicking.
     */
    public boolean[] identifiedWefts() {
        // One entry per record, counted as the columns of the first weight-matrix row. Java
        // already fills a new boolean array with false.
        boolean[] id = new boolean[env.getTextilePlot().getWeightMatrix()[0].length];
        for (int i = 0; i < id.length; i++) {
                id[i] = false;
        }
        return id;
    }

    /**
     * Given a <i>Point</i> <i> p </i> to identify should be on the plot region,
     * it returns a Boolean array of records represented by a weft
     * that cuts the point on the plot.
     * @param p Point
     * @param i tolerance within which a weft is counted as passing the point.
     */
    public boolean[] identifiedWefts(Point p, int i) {
        // A square of half-side i pixels around p, with corners given in either order because
        // RectTxpCoord takes minima and maxima. Example: p (100,50) and i 6 give (106,56) and
        // (94,44).
        return identifiedWefts(new Point(p.x + i, p.y + i), new Point(p.x - i, p.y - i));
    }

    /**
     * Given a pair of <i>Rectangle</i> corners <i> p1 </i> and <i> p2 </i>
     * on the plot region, it returns a Boolean array of records that
     * are represented by wefts passing through the <i>Rectangle</i>,
     * or staying within it.
     * @param p1 one corner of the rectangle
     * @param p2 the opposite corner of the rectangle
     */
    public boolean[] identifiedWefts(Point p1, Point p2) {
        // Returns null when there is no plot, no plot region or no warp, or when a single warp
        // lies outside the rectangle.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return null;
        }
        if (txp.getPlotRegion() == null) {
            return null;
        }
        RectTxpCoord rtc = new RectTxpCoord(p1, p2, txp, txpPanel);
        double[] xx = rtc.warpBounds; // x (horizontal) bounds
        double[] yy = rtc.levelBounds; // y (vertical) bounds of the rectangle
        double[] wc = txp.getWarpCoordinates(); // x coordinates of the warps
        if (wc.length < 1) {
            return null;
        }
        int min, max;
        double L, U; // lower and upper level

        // when there is only one warp
        if (wc.length == 1) {
            // Single warp: the rectangle must contain its coordinate. Records with nonzero weight
            // and a level between the two bounds, taken in either order, are then marked.
            if ((wc[0] < xx[0]) | (wc[0] > xx[1])) {
                glassPane.setRectangle(null);
                glassPane.repaint(0);
                return null;
            }
            double[] Y = txp.getParallelCoordinate().getCoordinateMatrix()[0];
            double[] R = txp.getWeightMatrix()[0];
            L = yy[0]; U = yy[1];
            if (yy[0] > yy[1]) {
                L = yy[1]; U = yy[0];
            }
            boolean[] id = new boolean[Y.length];
            for (int n1 = 0; n1 < Y.length; n1++) {
                if (R[n1] != 0 & (L <= Y[n1]) & (U >= Y[n1])) {
                    id[n1] = true;
                }
            }
            return id;
        }
        // when there is more than one warp
        min = 0;
        // min ends as the last warp left of the rectangle and max as the first warp right of it,
        // so segments reaching in from outside are included; with no warp to the right, max stays
        // at the last warp. Example: warps at 0, 0.25, 0.5, 0.75 and 1 with bounds 0.3 to 0.6 give
        // min 1 and max 3.
        max = wc.length - 1;
        for (int w = 0; w < wc.length; w++) {
            if (xx[0] > wc[w]) {
                min = w; // rectangle - left limit
            }
            if (xx[1] < wc[w]) {
                max = w; // rectangle - right limit
                break;
            }
        }
        // Copies the positions and their vector indices in display order, so the coordinate and
        // weight matrices come back in that order.
        double[] wx = new double[max - min + 1];
        int[] ord = new int[max - min + 1];
        for (int j = min; j < max + 1; j++) { // these are the warps within ...
            wx[j - min] = wc[j]; // ... the bounds of the rectangle
            ord[j - min] = txp.getOrderOfWarps()[j];
        }
        // The spacing between the first two warps is passed as the width of every segment.
        return identify(txp.getParallelCoordinate().getCoordinateMatrix(ord),
                txp.getWeightMatrix(ord),
                wx,
                wc[1] - wc[0], // width between warps
                xx,
                yy);
    }

    /**
     * Finds a list of the records identified by a given rectangle on a parallel coordinate.
     *
     * @param Y weft coordinates at the warps
     * @param R weights at the warps
     * @param wx coordinates of the warps
     * @param dx width between warps
     * @param xx horizontal bounds of the rectangle
     * @param yy vertical bounds of the rectangle
     */
    private boolean[] identify(double[][] Y,
            double[][] R,
            double[] wx,
            double dx,
            double[] xx,
            double[] yy) {
        // For each pair of neighbouring warps, the weft segment from (wx[w], yl0) to (wx[w+1],
        // yl1) is compared with the rectangle, with both sides multiplied by dx to avoid division.
        // x0 and x1 are dx times the segment's rise above yl0 at the two ends of the part of the
        // gap the rectangle covers. y0 and y1 are dx times the rise to the upper bound yy[0] and
        // the lower bound yy[1]. Marks accumulate over all pairs.
        int numOfRecords = Y[0].length;  //Number of records in the data table
        int numOfWarps = wx.length;
        int tri = 0;
        boolean[] id = new boolean[numOfRecords];
        for (int i = 0; i < numOfRecords; i++) {
            id[i] = false;
        }
        for (int w = 0; w < numOfWarps - 1; w++) {
            boolean flag = true;
            double[] yl0 = Y[w];  //weft coordinates at the left warp
            double[] yl1 = Y[w + 1];  //weft coordinates at the right warp
            double[] rl0 = R[w];
            double[] rl1 = R[w + 1];
            double[] x0 = new double[numOfRecords];
            double[] y0 = new double[numOfRecords];
            double[] x1 = new double[numOfRecords];
            double[] y1 = new double[numOfRecords];

            // comparison of the weft segment with the rectangle
            if (wx[w] <= xx[0] && xx[1] <= wx[w + 1]) { // the rectangle lies between the two warps
                // Both rectangle edges lie inside this gap, so the segment is evaluated at xx[0]
                // and xx[1].
                for (int i = 0; i < numOfRecords; i++) {
                    if (rl0[i] > 0 && rl1[i] > 0) {  // the weft is weighted at both warps
                        x0[i] = x1[i] = yl1[i] - yl0[i];
                        x0[i] *= xx[0] - wx[w];
                        x1[i] *= xx[1] - wx[w];
                        y0[i] = dx;
                        y1[i] = dx;
                        y0[i] *= yy[0] - yl0[i];
                        y1[i] *= yy[1] - yl0[i];
                    }
                }
            } else if (wx[w] <= xx[0] && xx[0] < wx[w + 1]) { // the left edge lies between the two warps
                // The left edge is in this gap and the right edge is beyond the right warp. The
                // segment is evaluated up to the right warp, where x1 uses dx, and a weighted
                // right end strictly inside the level bounds counts directly.
                for (int i = 0; i < numOfRecords; i++) {
                    if (wx[w + 1] < xx[1] & rl1[i] > 0
                            & yl1[i] > yy[1] & yl1[i] < yy[0]) {
                        id[i] = true; // the right end point is in the rectangle
                    }
                    if (rl0[i] > 0 && rl1[i] > 0) {
                        x0[i] = x1[i] = yl1[i] - yl0[i];
                        x0[i] *= xx[0] - wx[w];
                        x1[i] *= dx;
                        y0[i] = dx;
                        y1[i] = dx;
                        y0[i] *= yy[0] - yl0[i];
                        y1[i] *= yy[1] - yl0[i];
                    }
                }
            } else if (wx[w] < xx[1] && xx[1] <= wx[w + 1]) { // the right edge lies between the two warps
                // The right edge is in this gap, so the segment is evaluated from the left warp,
                // with x0 = 0. A weighted left end inside the bounds counts when the left edge
                // lies before that warp.
                for (int i = 0; i < numOfRecords; i++) {
                    if (wx[w] > xx[0] & rl0[i] > 0
                            & yl0[i] > yy[1] & yl0[i] < yy[0]) {
                        id[i] = true; // the left end point is in the rectangle
                    }
                    if (rl0[i] > 0 && rl1[i] > 0) {
                        x0[i] = 0;
                        x1[i] = (yl1[i] - yl0[i]) * (xx[1] - wx[w]);
                        y0[i] = dx;
                        y1[i] = dx;
                        y0[i] *= yy[0] - yl0[i];
                        y1[i] *= yy[1] - yl0[i];
                    }
                }
            } else if (xx[0] < wx[w] && wx[w + 1] < xx[1]) { // both warps lie within the rectangle
                // The whole gap is inside the rectangle. Either weighted end point inside the
                // level bounds counts, and the whole segment is also tested for crossing.
                for (int i = 0; i < numOfRecords; i++) {
                    if (rl0[i] > 0 & yl0[i] > yy[1] & yl0[i] < yy[0]
                            | rl1[i] > 0 & yl1[i] > yy[1] & yl1[i] < yy[0]) {  //Interval includes either end point
                        id[i] = true;
                    }
                    if (rl0[i] > 0 && rl1[i] > 0) {
                        x0[i] = 0;
                        x1[i] = (yl1[i] - yl0[i]) * dx;
                        y0[i] = dx;
                        y1[i] = dx;
                        y0[i] *= yy[0] - yl0[i];
                        y1[i] *= yy[1] - yl0[i];
                    }
                }
            } else { // the segment does not meet the rectangle
                flag = false;
            }
            // Only records weighted at both warps are tested. The segment meets the band from
            // yy[1] to yy[0] when one end is below the upper bound and the other above the lower
            // bound. Example: dx 1 over the whole gap, yl0 0.1, yl1 0.9 and bounds 0.6 to 0.4 give
            // x0 0 < y0 0.5 and x1 0.8 > y1 0.3, so the record is marked.
            if (flag) {
                for (int i = 0; i < numOfRecords; i++) {
                    if (rl0[i] > 0 && rl1[i] > 0) {
                        // the segment crosses the rectangle
                        id[i] = id[i]
                                | (x0[i] < y0[i] & x1[i] > y1[i])
                                | (x1[i] < y0[i] & x0[i] > y1[i]);
                    }
                }
            }
        }
        return id;
    }

    /**
     *Save a snap-shot of the TRAD frame on the clipboard.
     */
    class SnipTask extends java.lang.Thread {

        /**
         * Copies a screen region to the clipboard on its own thread; ClipboardImage captures it
         * with or without a scale.
         */
        ClipboardImage ci;

        SnipTask(Point s, Dimension d, double scale) {
            ci = new ClipboardImage(s, d, scale);
        }

        SnipTask(Point s, Dimension d) {
            ci = new ClipboardImage(s, d);
        }

        public void run() {
            // env.saving stops hover identification in WeftListener while the snip runs. The
            // cursor changes go through setToolCursor, which moves them to the event thread.
            env.saving = true;
            setToolCursor(hourglassCursor); // hourglass cursor while snipping
            ci.exec(); // snip screen region
            util.Message(env.dict.get("Saved on Clipboard")); // show message
            new java.util.Timer().schedule(new MessageHide(), 2 * DismissDelay / 3); // hide message after 2/3 of the delay period
            setToolCursor(null); // reset cursor
            env.saving = false;
        }
    }

    // timed task to hide message
    class MessageHide extends java.util.TimerTask {

        /**
         * Runs on the timer thread and clears the message shown by util.Message.
         */
        public void run() {
            util.MessageOff();
        }
    }

    /**
     * Returns the Snip menu
     */
    private JPopupMenu SnipMenu() {
        // The frame position and sizes are read when the menu is built, and a later choice snips
        // that region. The frame-box item captures the plot panel area below the top panel; the
        // next item shrinks it by 1 px on every side, so 800×600 becomes 798×598 starting 1 px in;
        // the last captures the whole frame. The Ctrl+S accelerator shown matches the dispatcher's
        // shortcut.
        JPopupMenu snipMenu = new JPopupMenu();
        JMenuItem frameBox = new JMenuItem(env.dict.get("Snip With Frame Box"), new ImageIcon(env.images.clipboardBox));
        frameBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        JMenuItem NoFrameBox = new JMenuItem(env.dict.get("Snip Without Frame Box"), new ImageIcon(env.images.clipboard));
        JMenuItem Whole = new JMenuItem(env.dict.get("Snip Whole TAD Frame"), new ImageIcon(env.images.clipboardAll));
        final int X = env.frame.getX();
        final int Y = env.frame.getY();
        final int H = env.topPanel.getHeight();
        final Dimension FRMsize = env.frame.getSize();
        final Dimension txpPanelSize = env.txpPanel.getSize();
        final double scaling = env.snipScaling;
        frameBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                new SnipTask(new Point(X, Y + H), txpPanelSize, scaling).start();
                glassPane.setVisible(true);
            }
        });
        NoFrameBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                final int adjust = 1;
                Dimension inSize = new Dimension((int) txpPanelSize.getWidth() - 2 * adjust, (int) txpPanelSize.getHeight() - 2 * adjust);
                new SnipTask(new Point(X + adjust, Y + H + adjust), inSize, scaling).start();
            }
        });
        Whole.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                new SnipTask(new Point(X, Y), FRMsize, scaling).start();
            }
        });
        snipMenu.add(frameBox);
        snipMenu.add(NoFrameBox);
        snipMenu.add(Whole);
        return snipMenu;
    }

    /**
     * Only the rectangle is painted, and because the component is not opaque the plot below shows
     * through. The fill is light blue at 0.2 alpha, blended with glassPaneCompositeAlpha from the
     * options.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        // Draw the transient rectangle
        if (rect != null) {
            g2.setPaint(Color.gray); // Color for the rectangle
            g2.setRenderingHint(  //Anti-aliasing
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke( // line width 1
                    (float) 1, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER,
                    env.getTextilePlotOptions().glassPaneCompositeAlpha));
            g2.setPaint(new Color(0.6f, 0.6f, 1f, 0.2f));
            g2.fill(rect);  //Fill the rectangle with the specified color.
        }
    }

    /**
     * Does nothing until a press has been stored. The pointer is clamped to 2 px inside the top
     * and left edges and 3 px inside the bottom and right, and min/abs keep the rectangle positive
     * for any drag direction. Example: a press at (100,80) with the pointer at (60,120) gives x
     * 60, y 80, width 40 and height 40.
     */
    private void drawRect(MouseEvent e, MouseEvent me, JPanel txpPanel,
            VisualOperation vo) {
        if (me == null) {
            return;
        }
        Point p1 = e.getPoint();
        if (p1.y < 2) {  //Meet the upper border
            p1.y = 2;
        } else if (p1.y > txpPanel.getHeight() - 3) {  //Meet the lower border
            p1.y = txpPanel.getHeight() - 3;
        }
        if (p1.x < 2) {  //Meet the left border
            p1.x = 2;
        } else if (p1.x > txpPanel.getWidth() - 3) {  //Meet the right border
            p1.x = txpPanel.getWidth() - 3;
        }
        vo.setRectangle(
                new Rectangle2D.Double(
                Math.min(me.getX(), p1.getX()),
                Math.min(me.getY(), p1.getY()),
                Math.abs(me.getX() - p1.getX()),
                Math.abs(me.getY() - p1.getY())));
        // Paints at once through update rather than waiting for a queued repaint.
        update(vo.getGraphics());
    }

    /** Bounds of a rectangle in warp coordinates */
    private class RectTxpCoord {

        /**
         * warpBounds holds the left and right edges in warp coordinates. levelBounds[0] comes from
         * the top pixel edge normally and from the bottom edge when upside down; identify and
         * showLevels treat it as the upper bound and levelBounds[1] as the lower.
         */
        public double[] warpBounds = new double[2],
                levelBounds = new double[2];

        public RectTxpCoord(Point p1, Point p2,
                TextilePlot txp, JPanel txpPanel) {
            PlotRegion pltRgn = txp.getPlotRegion();
            // Both corners are converted from txpPanel pixels to plot-region pixels before the
            // region's offsets AX, AY and scales BX, BY are applied.
            Point p3 = SwingUtilities.convertPoint(txpPanel, p2, pltRgn);
            Point p4 = SwingUtilities.convertPoint(txpPanel, p1, pltRgn);

            warpBounds[0] = pixel2warpCoordX(
                    Math.min(p4.getX(), p3.getX()), pltRgn);
            warpBounds[1] = pixel2warpCoordX(
                    Math.max(p4.getX(), p3.getX()), pltRgn);

            if(pltRgn.getUpsideDown()){
            levelBounds[0] = pixel2warpCoordY(  //Inverse level order
                    Math.max(p4.getY(), p3.getY()), pltRgn);
            levelBounds[1] = pixel2warpCoordY(  //Inverse level order
                    Math.min(p4.getY(), p3.getY()), pltRgn);
               } else{
              levelBounds[1] = pixel2warpCoordY(
                    Math.max(p4.getY(), p3.getY()), pltRgn);
            levelBounds[0] = pixel2warpCoordY(
                    Math.min(p4.getY(), p3.getY()), pltRgn);   
            }
        }

        /**
         * Inverse of warpCoord2pixelX. Example: AX 50 and BX 400 map pixel 150 to 0.25, and 0.25
         * maps back to 150.
         */
        double pixel2warpCoordX(double x, PlotRegion p) {
            return (x - p.getAX()) / p.getBX();
        }
    }

    /**
     * Vertical counterpart using the region's AY offset and BY scale; warpCoord2pixelY below
     * reverses it.
     */
    double pixel2warpCoordY(double y, PlotRegion p) {
        return (y - p.getAY()) / p.getBY();
    }

    double warpCoord2pixelX(double x, PlotRegion p) {
        return x * p.getBX() + p.getAX();
    }

    double warpCoord2pixelY(double y, PlotRegion p) {
        return y * p.getBY() + p.getAY();
    }

    /** see rectangle */
    public void setRectangle(Rectangle2D.Double r) {
        this.rect = r;
    }

    /**
     * Detaches the previous tool's listeners, attaches the new ones, and clears warp selection
     * without refreshing the labels. Tools 0, 1 and 2 map to their help pages. The cursor, focus
     * and tooltip changes are queued on the event thread.
     */
    public void changeTool(int lastToolNum, final int nthTool) {
        removeMouseListener(listeners[lastToolNum]);
        removeMouseMotionListener(listeners[lastToolNum]);
        removeKeyListener(keyListeners[lastToolNum]);
        addMouseListener(listeners[nthTool]);
        addMouseMotionListener(listeners[nthTool]);
        addKeyListener(keyListeners[nthTool]);
        clearSelectedWarps(false);
        toolBar.selectedTool = nthTool;
        if (nthTool == 0) {
            env.helpFile = "WeftsTool.htm";
        }
        if (nthTool == 1) {
            env.helpFile = "warp_tool.htm";
        }
        if (nthTool == 2) {
            env.helpFile = "Warp_move_tool.htm";
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                glassPane.setCursor(cursors[nthTool]);
                setFocusable(true);
                requestFocusInWindow();
                setToolTipText(null);  //tool Tip Text as null
            }
        });
    }
    boolean nullCursor = true;  // not used!

    //null resets the cursor of the selected tool
    public void setToolCursor(final Cursor cursor) {
        // Also called from SnipTask's thread, so the change is queued with invokeLater. null
        // restores the cursor of toolBar.selectedTool.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (cursor == null) {
                    glassPane.setCursor(cursors[toolBar.selectedTool]);
                } else {
                    glassPane.setCursor(cursor);
                }
                glassPane.setVisible(true);
            }
        });
    }

    /**
     * Joins the strings with ", ". The delete call removes only the last comma, leaving the space
     * after it, so {"a","b"} gives "a, b ". Null or empty input gives "".
     */
    public String paste(String[] sa) {
        if (sa == null) {
            return "";
        }
        if (sa.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sa.length; i++) {
            sb.append(sa[i]).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length() - 1);
        return sb.toString();
    }

    /**
     *Returns a boolean variable of whether a mouse event e is in the title region.
     */
    private boolean isInTitleRegion(MouseEvent e) {
        // Inclusive test against the title's own x range and the title region's y band.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        TitleRegion t = txp.getTitleRegion();
        if (t == null) {
            return false;
        }
        double x = e.getPoint().getX();
        double y = e.getPoint().getY();
        return x >= t.getTitleX() & x <= t.getTitleX() + t.getTitleW()
                & y >= t.getY() & y <= t.getY() + t.getHeight();
    }

    /**
     * True inside the top-left square whose side is the title region's height.
     */
    private boolean isLeftUpperCorner(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        TitleRegion t = txp.getTitleRegion();
        if (t == null) {
            return false;
        }
        double x = e.getPoint().getX();
        double y = e.getPoint().getY();
        double r = t.getHeight();
        return x <= r & y <= r;
    }

    /**
     * Tests only the vertical band of the dendrogram region and prints a message when there is no
     * plot.
     */
    private boolean isInDendrogramRegion(MouseEvent e) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            System.out.println("VO: txp is null");
            return false;
        }
        DendrogramRegion dr = txp.getDendrogramRegion();
        if (dr == null) {
            return false;
        }
        double y = e.getPoint().getY();
        return y >= dr.getY() & y <= dr.getY() + dr.getHeight();
    }

    /**
     *Returns a boolean variable of whether a mouse event <i> e </i>
     * falls into the plotRegion region.
     */
    private boolean isInPlotRegion(MouseEvent e) {
        // Tests only the vertical band of the plot region, inclusive; x is not checked.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        PlotRegion pltRgn = txp.getPlotRegion();
        if (pltRgn == null) {
            return false;
        }
        double y = e.getPoint().getY();
        return y >= pltRgn.getY() & y <= pltRgn.getY() + pltRgn.getHeight();
    }

    /**
     * Returns a boolean variable as to whether a mouse event <i> e </i>
     * falls into the missing region.
     */
    private boolean isInMissingRegion(MouseEvent e) {
        // Vertical band of the NA region only; false when there is no plot or no such region.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        MissingRegion m = txp.getMissingRegion();
        if (m == null) {
            return false;
        }
        double y = e.getPoint().getY();
        return y >= m.getY() & y <= m.getY() + m.getHeight();
    }

    /**
     *Returns a boolean variable as to whether a mouse event e
     * falls into the warp label region.
     */
    private boolean isInWarpLabelRegion(MouseEvent e) {
        // Vertical band of the warp label region only; false when the region is absent.
        TextilePlot txp = env.getTextilePlot();
        WarpLabelRegion w = txp.getWarpLabelRegion();
        if (w == null) {
            return false;
        }
        double y = e.getPoint().getY();
        return y >= w.getY() & y <= w.getY() + w.getHeight();
    }

    /**
     * Clicked at/near warp?
     * Warp click tolerance = 3 * Epsilon
     */
    private boolean onWarp(MouseEvent e) {
        // Uses the same window as onWhichWarp(MouseEvent) but only reports whether any warp falls
        // inside it.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        double px = e.getPoint().getX() - txp.getPlotRegion().getAX();
        double b = txp.getPlotRegion().getBX();
        double warpBounds[] = new double[2];
        warpBounds[0] = (px - (int) (Epsilon * 3 * env.expand)) / b;
        warpBounds[1] = (px + (int) (Epsilon * 3 * env.expand)) / b;
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (warpBounds[0] <= txp.getWarpCoordinate(i) && txp.getWarpCoordinate(i) <= warpBounds[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a warp number minimizing distance between the warp and x
     *
     * @param x is normalized horizontal coordinate
     */
    private int onWhichWarp(double x) {
        // Assumes warps evenly spaced from 0 to 1 at grid = 1/(n-1) and picks the warp whose
        // half-grid band contains x. Example: 5 warps give grid 0.25, and x 0.3 falls in 0.125 to
        // 0.375, so warp 1. It reads rect, returning -1 when rect is wider than one grid step, so
        // it needs a rectangle to exist.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return -1;
        }
        int numberOfWarps = txp.getRelation().getNumberOfMainVectors();
        double grid = 1.0 / (numberOfWarps - 1.0);
        double b = txp.getPlotRegion().getBX();
        if ((rect.getWidth() / b > grid)) {
            return -1;
        }
        double w0 = grid / 2.0;
        if (x < w0) {
            return 0;
        } else {
            for (int i = 1; i < numberOfWarps; i++) {
                if (w0 <= x && x < w0 + grid) {
                    return i;
                }
                w0 += grid;
            }
            return -1;
        }
    }

    /**
     * Returns a warp number minimizing distance between the warp and a
     * given point e, of tolerance 3*Epsilon.
     */
    private int onWhichWarp(MouseEvent e) {
        // The pointer's x minus the offset AX, widened by ±3*Epsilon*expand px truncated to int,
        // is divided by BX into warp coordinates. The first warp by display position inside that
        // window wins. Example: AX 50, BX 400, Epsilon 2, expand 1 and x 152 give bounds 0.24 to
        // 0.27, so a warp at 0.25 is hit.
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return -1;
        }
        if (txp.getPlotRegion() == null) {
            return -1;
        }
        double px = e.getPoint().getX() - txp.getPlotRegion().getAX();
        double b = txp.getPlotRegion().getBX();
        double warpBounds[] = new double[2];
        warpBounds[0] = (px - (int) (Epsilon * 3 * env.expand)) / b;
        warpBounds[1] = (px + (int) (Epsilon * 3 * env.expand)) / b;
        
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (warpBounds[0] <= txp.getWarpCoordinate(i) && txp.getWarpCoordinate(i) <= warpBounds[1]) {
                return i;
            }
        }
        return -1;
    }

    //Returns the left hand warp to designated point <i> p </i>.
    public int leftWarp(Point p) {
        // Returns -1 left of the first warp and n-1 at or right of the last; otherwise the i with
        // coordinate(i) <= px < coordinate(i+1). Example: coordinates 0, 0.5 and 1 with px 0.7
        // give 1.
        TextilePlot txp = env.getTextilePlot();
        double px = (p.getX() - txp.getPlotRegion().getAX()) / txp.getPlotRegion().getBX();
        int n = txp.getRelation().getNumberOfMainVectors();
        if (px < txp.getWarpCoordinate(0)) {
            return -1;
        }
        for (int i = 0; i < n - 1; i++) {
            if (txp.getWarpCoordinate(i) <= px & px < txp.getWarpCoordinate(i + 1)) {
                return i;
            }
        }
        return n - 1;
    }

    /**
     * Returns a Boolean variable as to whether a mouse event <i> e</i>
     * falls into the target region.
     */
    public boolean onTargetObject(MouseEvent e) {
        // True only when the target option is on, the point is left of the plot's x origin (px <
        // 0), and it is less than the weft-layer font size plus 10 px from the component's left
        // edge.
        Point p = e.getPoint();
        if (!env.getTextilePlotOptions().isTarget()) {
            return false;
        }
        TextilePlot txp = env.getTextilePlot();
        double px = (p.getX() - txp.getPlotRegion().getAX()) / txp.getPlotRegion().getBX();
        final int fntsz = txp.getPlotRegion().getWeftLayer().getFontSize();
        if (px < 0 & p.getX() < fntsz + 10) {
            return true;
        }
        return false;
    }

    /**
     * True while env.topPanel.mtask is set; handlers end the magnifier by clearing that field.
     */
    boolean isMagnifierRunning() {
        if (env.topPanel.mtask != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *The dialog editing the target object of the relation.
     */
    void changeTargetObject(MouseEvent e) {
        // The relation's TargetObject attribute holds IDREFS, one per language; the current
        // language's entry names the element whose first child text is edited. The pane has only
        // an OK option, so getValue is null when the dialog is closed another way, and the empty
        // selectInitialValue stops the pane from moving focus to that button. An empty name
        // changes nothing; otherwise the document is written, the plot rebuilt, the relation
        // time-stamped and the document marked changed.
        final String[] options = {env.dict.get("OK")};
        String targetName;
        Element relation = env.docEId.getElement(env.rel.getRelationId());
        String TargetObject = util.getIDREFS(
                relation.getAttribute("TargetObject"))[env.getLanguageNumber()];
        Element targetObject = env.docEId.getElement(TargetObject);
        final JTextField tf = new JTextField(
                targetObject.getChildNodes().item(0).getNodeValue());
        final JOptionPane OK = new JOptionPane(tf, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, options, options[0]) {

            public void selectInitialValue() {
            }
        };
        String title = env.dict.get("Target Object");
        JDialog d = OK.createDialog(
                glassPane,
                title);
        d.setDefaultCloseOperation(
                JDialog.HIDE_ON_CLOSE);
        d.setLocation(e.getXOnScreen(), e.getYOnScreen());
        d.setVisible(true);
        if (OK.getValue() == null) {
            return;
        }
        targetName = tf.getText();
        if (targetName == null || targetName.equals("")) {
            return;
        }
        util.setValue(targetObject, targetName, env.doc);
        env.getRelation().setTarget();
        env.getPlotRegion().setReuseImg(true);
        env.setTextilePlotPanel();
        env.updateRelations();
        util.Stamp(relation, false, (new Date()).getTime());
        env.docChange = true;
    }

    /**
     * Converts the release x to warp coordinates. Returns true when x lies inclusively between the
     * warps on either side of w, using w itself in place of a missing neighbour at either end.
     * Example: warps at 0, 0.25 and 0.5, with w 1 and x 0.3, give true, so the order stays.
     */
    private boolean noMove(int w, MouseEvent e) {
        double L, U;
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return true;
        }
        if (txp.getPlotRegion() == null) {
            return true;
        }
        double x = (e.getPoint().getX() -
                txp.getPlotRegion().getAX()) / txp.getPlotRegion().getBX();
        int n = w - 1;  //Left warp
        if (n < 0) {
            n = 0;
        }
        L = txp.getWarpCoordinate(n);
        n = w + 1;  //Right warp
        if (n == txp.getRelation().getNumberOfMainVectors()) {
            n = w;
        }
        U = txp.getWarpCoordinate(n);
        return x < L | U < x ? false : true;
    }

    /**
     *Returns the explanation string by searching for the explanation
     * of the DataVector.
     */
    public String getExplanationString(String dataVectorId,
            TRAD env) {
        // The data vector element's Explanation attribute holds IDREFS, one per language. The
        // current language's entry names an element whose first child text is returned after
        // util.AccomodateBackWithXML. Any missing step yields "", which warpLabelPopupMenu treats
        // as no explanation.
        String explanation,
                explanationId = null;
        String a = env.docEId.getElement(
                dataVectorId).getAttribute("Explanation");
        if (a != null && !a.equals("")) {
            explanationId = util.getIDREFS(a)[env.getLanguageNumber()];
        }
        NodeList explanationNodeList;
        explanation = "";
        if (explanationId != null) {
            explanationNodeList = env.docEId.getElement(
                    explanationId).getChildNodes();
            if (explanationNodeList != null) {
                if (explanationNodeList.item(0) != null) {
                    explanation = util.AccomodateBackWithXML(
                            explanationNodeList.item(0).getNodeValue());
                }
            }
        }
        return explanation;
    }

    // redispatches a mouse event
    private void redispatchMouseEvent(MouseEvent e) {
        // finds the deepest component of the TxpPanel at the point and
        // reroutes the event to it.
        Component component = SwingUtilities.getDeepestComponentAt(
                txpPanel,
                e.getX(),
                e.getY());
        // Rebuilds the event for the deepest txpPanel component at the pointer. The event's
        // coordinates are taken as txpPanel coordinates and converted into that component's.
        if (component != null) {
            Point myPoint = SwingUtilities.convertPoint(
                    txpPanel,
                    e.getPoint(),
                    component);
            component.dispatchEvent(new MouseEvent(
                    component,
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    myPoint.x,
                    myPoint.y,
                    e.getClickCount(),
                    e.isPopupTrigger()));
        }
    }

    /**
     * True only when every main vector has a given scale whose length equals its active levels
     * minus one, or 1 when it has at most one level; 4 active levels need length 3. With no main
     * vectors it returns true.
     */
    public boolean isGiven() {
        DataVector[] vs = env.getRelation().getMainVectors();
        for (int i = 0; i < vs.length; i++) {
            DataVector v0 = vs[i];
            int numberOfLevels = v0.getNumOfActiveLevels();
            if (numberOfLevels <= 1) {
                numberOfLevels = 1;
            } else {
                numberOfLevels--;
            }
            if (v0.getGivenScale() == null) {
                return false;
            } else if (v0.getGivenScale().length != numberOfLevels) {
                return false;
            }
        }
        return true;
    }

    /**
     * Display positions of the selected warps, in ascending order.
     */
    private int[] getSelectedWarpNumbers() {
        ArrayList<Integer> al = new ArrayList<Integer>();
        TextilePlot txp = env.getTextilePlot();
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (txp.getVisualAnalogue().getWarp(i).getSelected()) {
                al.add(Integer.valueOf(i));
            }
        }
        return al.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Display positions of the unselected warps, the complement of getSelectedWarpNumbers.
     */
    private int[] getUnselectedWarpNumbers() {
        ArrayList<Integer> al = new ArrayList<Integer>();
        TextilePlot txp = env.getTextilePlot();
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            if (!txp.getVisualAnalogue().getWarp(i).getSelected()) {
                al.add(Integer.valueOf(i));
            }
        }
        return al.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     *Refreshes the warp label region.
     */
    public void updateWarpLabelRegion(TextilePlot txp) {
        // Marks the plot image for reuse, shows the label region so it is redrawn, and erases the
        // rectangle.
        txp.getPlotRegion().setReuseImg(true);
        txp.getWarpLabelRegion().setVisible(true);
        glassPane.setRectangle(null);
        glassPane.repaint(0);
    }

    private boolean isSelectedWarp(int n) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        return txp.getVisualAnalogue().getWarp(n).isSelected();
    }

    /**
     * Leaves only warp n selected and sets the counter to 1 directly.
     */
    private void selectWarpOnly(int n) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setSelected(i == n);
        }
        numberOfSelectedWarps = 1;
    }

    public void clearSelectedWarps() {
        clearSelectedWarps(true);
    }

    /**
     * doo decides whether the label region is refreshed; the counter is reset to 0 either way.
     */
    public void clearSelectedWarps(boolean doo) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setSelected(false);
        }
        if (doo) {
            updateWarpLabelRegion(txp);
        }
        numberOfSelectedWarps = 0;
    }

    private boolean isColoringWarp(int n) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return false;
        }
        return txp.getVisualAnalogue().getWarp(n).isColoring();
    }

    /**
     * Flags as colouring each warp whose data vector equals v and clears the rest; null clears
     * them all.
     */
    void setColoringWarp(DataVector v) {
        Warp w0;
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        if (txp.getVisualAnalogue() == null) {
            return;
        }
        int nWarps = txp.getVisualAnalogue().getNumberOfWarps();
        for (int i = 0; i < nWarps; i++) {
            w0 = txp.getVisualAnalogue().getWarp(i);
            if (v == null) {
                w0.setColoring(false);
            } else {
                w0.setColoring(w0.getDataVector().equals(v));
            }
        }
    }

    /**
     * Flags only the warp at display position n, clearing the others, without refreshing the
     * labels.
     */
    private void setColoringWarp(int n) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setColoring(i == n);
        }
    }

    private void clearColoringWarps() {
        clearColoringWarps(true);
    }

    /**
     * Same doo rule as clearSelectedWarps: the flags are always cleared, but the labels refresh
     * only when doo is true.
     */
    private void clearColoringWarps(boolean doo) {
        TextilePlot txp = env.getTextilePlot();
        if (txp == null) {
            return;
        }
        for (int i = 0; i < txp.getRelation().getNumberOfMainVectors(); i++) {
            txp.getVisualAnalogue().getWarp(i).setColoring(false);
        }
        if (doo) {
            updateWarpLabelRegion(txp);
        }
    }

    public MyJDialog getLevelsDialog() {
        return LevelsDialog;
    }

    /**
     * Marks the given records as highlighted on the plot.
     */
    public void highlight(boolean[] id0, VisualOperation vo) {
        // Resets the hover dialog timer first, so the dialog waits ReshowDelay. The array is
        // stored on visual analogue 0 of the parallel coordinate for the current plot mode. With
        // one main vector the warps are rebuilt; otherwise the current warp, weft and
        // highlighted-weft images go back to the plot region with their reuse flags set. The panel
        // is redrawn last.
        idDialog.LastClosedTime = System.currentTimeMillis();
        Relation rel = env.getRelation();
        if (rel == null) {
            return;
        }
        if (rel.getNumberOfMainVectors() == 0) {
            return;
        }
        if (rel.getParallelCoordinate(txpOptions.plotMode) == null) {
            return;
        }
        PlotRegion pltRgn = env.getPlotRegion();
        BufferedImage warps = pltRgn.getImgWarp(); // warps image
        BufferedImage weft = pltRgn.getImgWeft(); // weft image
        BufferedImage HWeft = pltRgn.getImgHWeft(); // highlighted weft image
        VisualAnalogue da = rel.getParallelCoordinate(txpOptions.plotMode).
                getVisualAnalogue(0);
        da.setHighlight(id0);
        if (rel.getNumberOfMainVectors() == 1) {
            da.setWarps();
        } else {
            PlotRegion pltRgn0 = env.getPlotRegion();
            pltRgn0.setImgWarp(warps);
            pltRgn0.setImgWeft(weft);
            pltRgn0.setImgHWeft(HWeft);
            pltRgn0.setReuseWeftImg(true);
            pltRgn0.setReuseWarpImg(true);
        }
        env.setTextilePlotPanel(txpPanel, true);
    }

    /**
     * Pressing Shift starts dyeing only when the frame has focus and the plot has at least one
     * record; colouring is reset and ColorIds gets one zeroed slot per record. Releasing Shift
     * turns the tags into a DataVector whose body is each tagged record's group, with weight 1,
     * and passes it to doMIdentifiedWefts; with no tags it resets colouring instead. colorID
     * returns to 1 in both cases.
     */
    private void manualColoring(boolean shiftKeyPressed0) {
        if (shiftKeyPressed0) {
            if (!ColorIdentifying) { //On pressing Shift
                if (!env.frame.isFocused()) {
                    return;
                }
                TextilePlot txp = env.getTextilePlot();
                if (txp == null) {
                    return;
                }
                env.getWeftColoring().reset(false);
                this.setVisible(true);
                int numberOfRecords = txp.getWeightMatrix()[0].length;
                if (numberOfRecords < 1) {
                    return;
                }
                ColorIds = new int[numberOfRecords];
                ColorIdentifying = true;
            }
        } else { //After releasing Shift
            if (!ColorIdentifying) {
                return;
            }
            DataVector V = new DataVector(ColorIds.length, env);
            boolean isVAll0 = true;
            for (int i = 0; i < ColorIds.length; i++) {
                if (ColorIds[i] > 0) {
                    V.setBody(i, ColorIds[i]);
                    V.setWeight(i, 1);
                    isVAll0 = false;
                }
            }
            colorID = 1;
            ColorIdentifying = false;
            if (isVAll0) {
                glassPane.setRectangle(null);
                env.getWeftColoring().reset(true);
                return;
            }
            env.helpFile = "dyeingWefts.htm";
            env.getWeftColoring().doMIdentifiedWefts(V);
        }
    }

    /**
     * Exposes the dialog held inside idDialog.
     */
    public MyJDialog getIDDialog() {
        return idDialog.idDialog;
    }

    /**
     *Returns a custom Cursor object, using the Image specified,
     * and tries to map the image to the cursor.
     */
    public Cursor getNewCursor(String suffix, Point p, String Name0){
        // Asks the toolkit for the supported cursor size closest to twice the font size and scales
        // the image to it; p is the hotspot. When the file cannot be read, including when
        // ImageIO.read returns null and scaling then throws, the default cursor is returned.
        Dimension d = this.getToolkit().getBestCursorSize(
                (int) (env.effectiveFontSize * 2), (int) (env.effectiveFontSize * 2)
        );
        Image image = null;
        try {
            image = ImageIO.read(new File(suffix));
            image = image.getScaledInstance(d.width, d.height, Image.SCALE_SMOOTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            return normalCursor;
        } else {
            return  this.getToolkit().createCustomCursor(image,p,Name0);
        }
    }

    /**
     * The action inverts the warp's NA flags so that only records present on that warp are kept,
     * and filters with the "na" tag. wx and txp0 are fixed when the menu is built.
     */
    private JPopupMenu missingPopupMenu(final int wx, final TextilePlot txp0){
        JPopupMenu jpm0 = new JPopupMenu();
        JMenuItem jmi1 = new JMenuItem(env.dict.get("Delete NA records"));
        jmi1.addActionListener(
          new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  boolean[] id1 = txp0.getVisualAnalogue().getWarp(wx).
                                getDataVector().getIsNA();
                  for (int i = 0; i < id1.length; i++) {
                      id1[i] = !id1[i];
                  }
                  filter.VisualRecordFilter(id1,"na");
              }
          }
        );
        jpm0.add(jmi1);
        return jpm0;
    }

    /**
     * An undecorated dialog at screen point X,Y with an optional label on top and the explanation
     * rendered as HTML. HONOR_DISPLAY_PROPERTIES makes the pane's font apply to the HTML text. The
     * caller makes the dialog visible.
     */
    public JDialog WarpPopup(JLabel j, String explanation, int X, int Y) {
        JDialog c = new JDialog(env.frame);
        c.setUndecorated(true);
        c.setLocation(X, Y);
        JPanel pc = new JPanel();
        pc.setLayout(new BorderLayout());
        if (j != null) {
            j.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
            pc.add(j, BorderLayout.NORTH);
        }
        JEditorPane ep = new JEditorPane();
        ep.setPreferredSize(dvExplanationSize);
        ep.setContentType("text/html");
        ep.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        ep.setFont(new Font(env.getWarpLabelRegionFontName(),
                Font.PLAIN, (int) (env.effectiveFontSize)));

        ep.setText(util.AccomodateBackWithXML(explanation));

        ep.setEditable(false);
        JScrollPane sp = new JScrollPane(ep);
        sp.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        pc.add(sp, BorderLayout.CENTER);
        pc.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        c.add(pc);
        c.pack();
        return c;
    }

}
