/*
 * Shows a see-through row of four buttons (help, minimize, size toggle and close), laid out left
 * to right with GridBagLayout and acting on the frame that owns the panel. The size button's mouse
 * handler picks one of toLarge, toFullScreen or virtualToLarge, or toNormal to go back, and keeps
 * the result in largeFrame. Each of the three enlarging methods first saves the frame's current
 * bounds in bounds, and toNormal restores them. Icons are scaled from env.images, tooltips come
 * from env.dict, and the close button hands off to a TRADClose task.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ControlPanel extends JPanel{
	private MyButton smallButton,largeButton,closeButton,helpButton;
	private JPanel smallPanel, largePanel, closePanel,helpPanel;
	MouseAdapter largeAdapter;
	/**
	 * True while the frame is in one of the enlarged states. Only the size button's mouse handler
	 * changes it, so iconize leaves it as it is.
	 */
	boolean largeFrame=false;
	private JFrame frame;
	private ImageIcon fullIcon, normalIcon,closeIcon,smallIcon,helpIcon,
	closeRolloverIcon;
	private TRAD env;
	private Utility util;
	private GraphicsEnvironment genv;
	public TRADClose tradClose;
	Images images;
	/**
	 * Starts as an empty rectangle with zero width, so toNormal falls back to env.frameSize until
	 * some enlarging method has saved real bounds.
	 */
	Rectangle bounds;
	boolean shiftKeyPressed=false;

	ControlPanel(JFrame frame, TRAD env) {
		this.env = env;
		this.util = env.util;
		images=env.images;
		tradClose=new TRADClose(env);
		bounds=new Rectangle();
		createButtons();
		setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(0,2,0,2);
		c.gridx=0;add(helpPanel,c);
		c.gridx=1;add(smallPanel,c);
		c.gridx=2;add(largePanel,c);
		// Only the close panel takes its side margins from env.expand; the other three keep 2 px.
		c.gridx=3;c.insets=new Insets(0,(int)env.expand,0,(int)env.expand);add(closePanel,c);
		this.frame = frame;
		setOpaque(false);
	}
	
	private void createButtons(){
		closeIcon=images.ScaledIcon(env.images.closeL,2f);
		closeRolloverIcon=images.ScaledIcon(env.images.closeRolloverL,2f);
		smallIcon=images.ScaledIcon(env.images.small,2f);
		fullIcon=images.ScaledIcon(env.images.full,2f);
		normalIcon=images.ScaledIcon(env.images.normal,2f);
		helpIcon=images.ScaledIcon(env.images.help,2.4f);
		helpButton=new MyButton(helpIcon);
		helpButton.setToolTipText(env.dict.get("help"));
		smallButton=new MyButton(smallIcon);
		smallButton.setToolTipText(env.dict.get("iconize"));
		largeButton=new MyButton(fullIcon);
		largeButton.setToolTipText(env.dict.get("toggle size"));
		closeButton=new MyButton(closeIcon);
		closeButton.setOpaque(false);
		closeButton.setToolTipText(env.dict.get("close TRAD"));
		closeButton.setRolloverIcon(closeRolloverIcon);
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Ignores further clicks once a close is already under way, so closeTaskStart does
				// not run twice.
				if(env.closing)return;
				tradClose.closeTaskStart();
			}
		});
		helpButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				util.help(env.helpFile);
			}
		});
		smallButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				iconize();
			}
		});
		// A left click toggles the size. When the frame is enlarged it returns to normal;
		// otherwise it goes to full screen if the visual operation reports Shift held, and to the
		// screen's work area if not. Any other button only enlarges, to the bounds spanning every
		// display, and does nothing when the frame is already large or Shift is held. The Shift
		// state is read from env.getVisualOperation(), not from this class's shiftKeyPressed
		// field.
		largeAdapter=new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(SwingUtilities.isLeftMouseButton(e)){
					if(largeFrame){
						toNormal();
						largeFrame=false;
					}else{
						if(env.getVisualOperation().shiftKeyPressed){
							toFullScreen();
						}else{
							toLarge();
						}
						largeFrame=true;
					}
				}else{
					if(!largeFrame){
						if(env.getVisualOperation().shiftKeyPressed)return;
						virtualToLarge();
						largeFrame=true;
					}	
				}
			}
		};
		largeButton.addMouseListener(largeAdapter);
		helpPanel=new JPanel(new BorderLayout());
		helpPanel.add(helpButton,BorderLayout.CENTER);
		helpPanel.setOpaque(false);
		smallPanel=new JPanel(new BorderLayout());
		smallPanel.add(smallButton,BorderLayout.CENTER);
		largePanel=new JPanel(new BorderLayout());
		largePanel.add(largeButton,BorderLayout.CENTER);
		closePanel=new JPanel(new BorderLayout());
		closePanel.setOpaque(false);
		closePanel.add(closeButton,BorderLayout.CENTER);
	}
	
	public void toLarge() {
		// The frame stays hidden while its bounds change and is shown again at the end.
		frame.setVisible(false);
		bounds=frame.getBounds();
		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		Rectangle gcBounds = gc.getBounds();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Insets insets = toolkit.getScreenInsets(gc);
		int top = insets.top;
		int left = insets.left;
		int right = insets.right;
		int buttom = insets.bottom;
		// When the screen reports no insets at all, each side is set to 1, so the frame sits 1 px
		// inside every edge. For example, a 1920x1080 screen at origin 0,0 gives bounds 1,1 and
		// size 1918x1078.
		if((top==0) & (left==0 )& (right==0)& (buttom==0)){
			buttom=right=left=top=1;
		}
		frame.setBounds(new Rectangle(gcBounds.x + left, gcBounds.y + top,
				gcBounds.width - (left + right), gcBounds.height
						- (top + buttom)));
		largeButton.setAllIcon(normalIcon);
		frame.setVisible(true);
	}

	public void toFullScreen() {
		frame.setVisible(false);
		bounds=frame.getBounds();
		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		GraphicsDevice gd = gc.getDevice();
		// Without full-screen support this falls back to toLarge, which saves bounds again and
		// shows the frame. The icon and visibility calls after it then simply repeat.
		if (gd.isFullScreenSupported()) {
			// Resizing stays off while the frame is in full screen; toNormal turns it back on.
			frame.setResizable(false);
			gd.setFullScreenWindow(frame);
		} else {
			toLarge();
		}
		largeButton.setAllIcon(normalIcon);
		frame.setVisible(true);
	}
	
	public void virtualToLarge() {
		bounds=frame.getBounds();
		MultiDisplay display=new MultiDisplay();
		Rectangle rect=display.getVirtualBounds();
		int s=7;//right side offset length;
		// r is the offset s scaled by the first display's scale factor, plus 1. With scale 1.0, r
		// is 8, so the frame starts 7 px in and is 9 px narrower than the virtual area. With scale
		// 2.0, r is (int)3.5+1, which is 4.
		int r=(int)(s/display.getScales()[0])+1;
		frame.setBounds(new Rectangle(rect.x+s,rect.y+1,
				rect.width-r-1,rect.height-2));
		frame.setResizable(true);
		// Unlike the other size methods, this one does not hide the frame and show it again.
		largeButton.setAllIcon(normalIcon);
	}
	
	public void toNormal() {
		frame.setVisible(false);
		frame.setResizable(true);
		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		GraphicsDevice gd = gc.getDevice();
		if (gd.isFullScreenSupported()) {
			// Leaves full-screen mode. When the device supports full screen, this call runs even
			// if the frame was only in the work-area or virtual state.
			gd.setFullScreenWindow(null);
		}
		// A saved rectangle with zero width or height counts as nothing saved. setSize then
		// changes only the size and keeps the frame's current location.
		if(bounds!=null && bounds.width!=0 && bounds.height!=0){
			frame.setBounds(bounds);
		}else{
			frame.setSize(env.frameSize);
		}
		largeButton.setAllIcon(fullIcon);	
		frame.setVisible(true);
	}

	public void iconize() {
		frame.setExtendedState(Frame.ICONIFIED);
	}
}
