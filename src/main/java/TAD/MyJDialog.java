/*
 * Builds an undecorated dialog that the user moves and resizes with the mouse, with a header and a
 * content panel that callers assemble. Callers set the left, center and right header parts, then
 * call getHeaderPanel and getContentPanel to get panels to place in the dialog. Unless it is
 * hidden, the header's right side gets a lazily built close button that hides and disposes the
 * dialog. Mouse listeners added in init choose a resize cursor near an edge. Drags then either
 * move the dialog or change its bounds through the resize methods, each gated by ok against the
 * minimum size.
 */
package TAD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

/**
 * A dialog that allows setting right, center, and left components, and is resizable and draggable in TAD.
 * The header panel consists of three separated panels, and a content panel.
 */
public class MyJDialog extends JDialog {
	public TRAD env;
	MyButton closeButton;
	/**
	 * The mouse-press event, kept so that later drag events can measure how far the pointer moved
	 * from the point where it was grabbed.
	 */
	private MouseEvent me;
	/**
	 * The Cursor resize type of the edge under the pointer, or -9999 when the pointer is in the
	 * inner area and a drag should move the dialog.
	 */
	private int cursorType=-9999;
	/**
	 * Set while dragging so that changeCursor and resetCursor leave the cursor, and so the resize
	 * mode, unchanged until the button is released.
	 */
	private boolean cursorLock=false;
	JPanel headerPanel;
	JPanel rightPanel;
	JComponent right;
	JPanel centerPanel;
	JComponent center;
	JPanel leftPanel;
	JComponent left;
	JPanel contentPanel;
	Font font;
	Color headerBgcolor;
	Color contentBgcolor;
	double closeIconScale=-1.0;
	public int edgeW;
	public int edgeH;
	int minH;
	int minW;
	/**
	 * Cached preferred header height, 0 until first read, used to restore the header after it has
	 * been collapsed.
	 */
	int pH=0;
	/**
	 * Height the header collapses to when resizing from the top; -1 turns collapsing off.
	 */
	int minHeightOfHeaderPanel=-1;

	public MyJDialog(TRAD env) {
		super(env.frame);
		this.env=env;
		init();
	}

	public MyJDialog(Window window, TRAD env) {
		super(window);
		this.env=env;
		init();
	}

	public void setMinW(int minW){
		this.minW=minW;
	}

	public void setMinH(int minH){
		this.minH=minH;
	}

	public void setMinHeightOfHeaderPanel(int minHeightOfHeaderPanel){
		this.minHeightOfHeaderPanel=minHeightOfHeaderPanel;
	}

	public void setCloseIconScale(double s) {
		this.closeIconScale=s;
	}

	public void setHeaderBackground(Color bgcolor) {
		this.headerBgcolor=bgcolor;
	}

	@Override
	public void setTitle(String text) {
		// Uses the text as a key into env.dict and puts the result in a header label instead of
		// the native title bar, which this undecorated dialog lacks.
		center=new JLabel(env.dict.get(text));
		center.setBackground(headerBgcolor);
	}

	public void setIconImage(String text) {
		left=new JLabel(text);
		left.setBackground(headerBgcolor);
	}

	@Override
	public void setIconImage(Image image) {
		// Uses 1.4 as the default second argument to env.images.ScaledIcon.
		setIconImage(image,1.4f);
	}

	public void setIconImage(Image image, float direction) {
		left=new JLabel(env.images.ScaledIcon(image,direction));
		left.setBackground(headerBgcolor);
	}

	public void setRightComponent(JComponent right) {
		this.right=right;
	}

	public void setCenterComponent(JComponent center) {
		this.center=center;
	}

	public void setLeftComponent(JComponent left) {
		this.left=left;
	}

	public void setRightPanel(JPanel rightPanel) {
		this.rightPanel=rightPanel;
	}

	public void setCenterPanel(JPanel centerPanel) {
		this.centerPanel=centerPanel;
	}

	public void setLeftPanel(JPanel leftPanel) {
		this.leftPanel=leftPanel;
	}

	public JPanel getHeaderPanel() {
		return getHeaderPanel(true);
	}

	public JPanel getHeaderPanel(boolean closeButtonVisible) {
		// A new header is built on each call, but the side panels are reused once they exist, so
		// later changes to right, center or left do not show unless the panels are set again.
		headerPanel=new JPanel();
		headerPanel.setLayout(new BorderLayout());
		headerPanel.setBackground(headerBgcolor);
		if(rightPanel==null){
			this.rightPanel=new JPanel(new GridBagLayout());
			rightPanel.setBackground(headerBgcolor);
			// Places the right component at gridx 0 and the close button after it at gridx 1, with
			// a 4-pixel gap on the button's right.
			GridBagConstraints c=new GridBagConstraints();
			if(right!=null){
				rightPanel.add(right,c);
				c.gridx=1;
			}
			c.insets=new Insets(0,0,0,4);
			if(closeButtonVisible)
				rightPanel.add(getCloseButton(),c);
		}
		headerPanel.add(rightPanel,BorderLayout.EAST);

		if(center!=null & centerPanel==null){
			centerPanel=new JPanel();
			centerPanel.setBackground(headerBgcolor);
			centerPanel.add(center);
		}
		if(centerPanel!=null)
			headerPanel.add(centerPanel,BorderLayout.CENTER);

		if(left!=null & leftPanel==null){
			leftPanel=new JPanel();
			leftPanel.setBackground(headerBgcolor);
			leftPanel.add(left);
		}
		if(leftPanel!=null)
			headerPanel.add(leftPanel,BorderLayout.WEST);
		return headerPanel;
	}

	public JPanel getHeaderPanel(JComponent right) {
		this.right=right;
		return getHeaderPanel();
	}

	public MyButton getCloseButton() {
		if(closeButton==null){
			// On first use the scale comes from the font size: a size-9 font gets 1.1 and a
			// 9-pixel icon, while a size-12 font gets 1.4 and (int)16.8 = 16 pixels. The chosen
			// scale is stored.
			if (closeIconScale < 0.0) {
				if (font.getSize() < 10) // Small font
					closeIconScale = 1.1f;
				else // Large font
					closeIconScale = 1.4f;
			}
			closeButton=new MyButton(env.images.ScaledIcon(env.images.close,(int)(font.getSize()*closeIconScale)));
			closeButton.setRolloverIcon(env.images.ScaledIcon(env.images.closeRollover,(int)(font.getSize()*closeIconScale)));
			closeButton.setToolTipText(env.dict.get("close"));
			closeButton.addActionListener(new CloseButtonActionListener());
		}
		return closeButton;
	}

	public JPanel getContentPanel(){
		return getContentPanel(0);
	}

	/**
	 * Returns a new content panel with a BorderLayout and the given border style.
	 * @param border 0 = no border, 1 = bevel with matte border, 2, 3 and 4 = line border of width 4, 2 and 1
	 * @return the new content panel
	 */
	public JPanel getContentPanel(int border){
		this.contentPanel=new JPanel();
		contentPanel.setLayout(new BorderLayout());
		if(border==1){
			contentPanel.setBorder(new CompoundBorder(
					new BevelBorder(BevelBorder.RAISED),
					new MatteBorder(0,3,3,3,env.bordercolor)));
		}else if(border==2){
			// Borders 2 to 4 take their colour from the plot options, while border 1 uses
			// env.bordercolor. Any other value leaves the panel without a border.
			contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor,4));
		}else if(border==3){
			contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor,2));
		}else if(border==4){
			contentPanel.setBorder(new LineBorder(env.getTextilePlotOptions().bordercolor,1));
		}
		return contentPanel;
	}

	/**
	 * Overrides the original method in order to set the vectorGraphics field to true when a vector
	 * graphics is detected. Note the field should be set to false after it's not used anymore.
	 */
	@Override
	public void paint(Graphics g) {
		// The flag is true only while super.paint runs, so components painted inside can tell
		// Batik SVG or EPS output from screen painting. Both flags are cleared afterwards.
		env.getTextilePlotOptions().vectorGraphics = g instanceof SVGGraphics2D | g instanceof EPSDocumentGraphics2D;
		super.paint(g);
		TextilePlotOptions tpo = env.getTextilePlotOptions();
		env.getTextilePlotOptions().vectorGraphics = false;
		tpo.bitmapGraphics = false;
	}

	void init() {
		rightPanel=null;
		centerPanel=null;
		leftPanel=null;
		font=env.menuFont;
		headerBgcolor=env.bgcolor;
		// Edge and minimum sizes scale with env.expand; with expand 1.5, the edge band is 15
		// pixels and the minimum size is 45.
		edgeW=(int)(10*env.expand);
		edgeH=(int)(10*env.expand);
		minH=(int)(30*env.expand);
		minW=(int)(30*env.expand);

		// With no native frame, the mouse listeners below are the only way to move or resize the
		// dialog.
		setUndecorated(true);
		addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {
				changeCursor(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				resetCursor();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				me=e;
				changeCursor(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Releasing the button ends the drag, so the cursor can again follow the edge
				// under the pointer.
				cursorLock=false;
				changeCursor(e);
			}
		});
		addMouseMotionListener(new MouseMotionListener(){
			@Override
			public void mouseDragged(MouseEvent e) {
				dragged(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				moved(e);
			}
		});
	}

	class CloseButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Hides the dialog and then releases its native resources.
			MyJDialog.this.setVisible(false);
			dispose();
		}
	}

	void resetCursor() {
		if(!cursorLock)
			setCursor(null);
	}

	void dragged(MouseEvent e){
		cursorLock=true;
		// In move mode, the dialog is shifted by the pointer's offset from the press point. A
		// press at (50,20) followed by a drag to (60,25) moves the dialog 10 right and 5 down.
		// Because event coordinates are relative to the moved dialog, the grabbed point stays
		// under the pointer.
		if(cursorType==-9999&me!=null)
			if(okToMove(getLocation().x+e.getX()-me.getX(), getLocation().y+e.getY()-me.getY()))
				setLocation(getLocation().x+e.getX()-me.getX(), getLocation().y+e.getY()-me.getY());
			else
				return;
		else if(cursorType==9|cursorType==8)
			resizeHeight(e);
		else if(cursorType==11|cursorType==10)
			resizeWidth(e);
		else
			resizeBoth(e);
	}

	void moved(MouseEvent e){
		// Clears a leftover resize cursor once the pointer is strictly inside the inner area.
		if(isInside(e))
			if(isResizeCursor(getCursor()))
				resetCursor();
	}

	boolean isInside(MouseEvent e){
		int x=e.getX();
		int y=e.getY();
		return x>edgeW&x<(getWidth()-edgeW)&y>edgeH&y<(getHeight()-edgeH);
	}

	boolean isResizeCursor(Cursor c){
		int i=c.getType();
		// Matches the eight edge and corner resize types of java.awt.Cursor.
		return i==5|i==7|i==11|i==4|i==6|i==10|i==9|i==8;
	}

	void changeCursor(MouseEvent e){
		if(cursorLock)
			return;
		int x=e.getX();
		int y=e.getY();
		cursorType=-9999;
		// The pointer counts as on an edge within edgeW or edgeH pixels of a side; corners take
		// priority. With a width of 300 and edgeW 10, x=295 is on the east side.
		if(x>getWidth()-edgeW){
			if(y>getHeight()-edgeH)
				cursorType=Cursor.SE_RESIZE_CURSOR;
			else if(y<edgeH)
				cursorType=Cursor.NE_RESIZE_CURSOR;
			else
				cursorType=Cursor.E_RESIZE_CURSOR;
		}else if(x<edgeW){
			if(y>getHeight()-edgeH)
				cursorType=Cursor.SW_RESIZE_CURSOR;
			else if(y<edgeH)
				cursorType=Cursor.NW_RESIZE_CURSOR;
			else
				cursorType=Cursor.W_RESIZE_CURSOR;
		}else if(y>getHeight()-edgeH)
			cursorType=Cursor.S_RESIZE_CURSOR;
		else if(y<edgeH)
			cursorType=Cursor.N_RESIZE_CURSOR;
		else cursorType=-9999;
		if(cursorType!=-9999)
			setCursor(Cursor.getPredefinedCursor(cursorType));
		else
			setCursor(null);
	}

	boolean okToMove(int x, int y){
		return ok(x,y,getWidth(),getHeight());
	}

	boolean ok(int x,int y, int w, int h){
		// Rejects bounds that would not change, which avoids needless setBounds calls, and rejects
		// sizes below minW or minH; position is not checked.
		if(x==getX()&y==getY()&w==getWidth()&h==getHeight())
			return false;
		if(w<minW|h<minH)
			return false;
		return true;
	}

	void resizeBoth(MouseEvent e){
		if(cursorType==Cursor.NE_RESIZE_CURSOR){
			int x=e.getX();
			int y=e.getY();
			int newX=getX();
			int newY=getY()+y;
			// For the NE corner, the new width equals the pointer's x, while the top edge moves by
			// y and the height shrinks by y.
			int newW=getWidth()+x-getWidth();
			int newH=getHeight()-y;
			if(!ok(newX,newY,newW,newH))
				return;
			setBounds(newX,newY,newW,newH);
		}else if(cursorType==Cursor.NW_RESIZE_CURSOR){
			int x=e.getX();
			int y=e.getY();
			int newX=getX()+x;
			int newY=getY()+y;
			int newW=getWidth()-x;
			int newH=getHeight()-y;
			if(!ok(newX,newY,newW,newH))
				return;
			setBounds(newX,newY,newW,newH);
		}else if(cursorType==Cursor.SW_RESIZE_CURSOR){
			int x=e.getX();
			int y=e.getY();
			int newX=getX()+x;
			int newY=getY();
			int newW=getWidth()-x;
			// For the SW corner, the new height equals the pointer's y, while the left edge moves
			// by x and the width shrinks by x.
			int newH=getHeight()+y-getHeight();
			if(!ok(newX,newY,newW,newH))
				return;
			setBounds(newX,newY,newW,newH);
		}else if(cursorType==Cursor.SE_RESIZE_CURSOR){
			int x=e.getX();
			int y=e.getY();
			int newX=getX();
			int newY=getY();
			int newW=getWidth()+x-getWidth();
			int newH=getHeight()+y-getHeight();
			if(!ok(newX,newY,newW,newH))
				return;
			setSize(newW,newH);
		}
	}

	void resizeHeight(MouseEvent e){
		// Caches the header's full height on first use so it can be restored after collapsing.
		if(pH==0&headerPanel!=null)
			pH=(int)headerPanel.getPreferredSize().getHeight();

		if(cursorType==Cursor.N_RESIZE_CURSOR){
			int newX=getX();
			// A pointer above the top edge has a negative y. With y at 100 and height 200, a
			// pointer y of -5 gives a new y of 95 and a height of 205.
			int newY=getY()+e.getY();
			int newW=getWidth();
			int newH=getHeight()-e.getY();
			if(!ok(newX,newY,newW,newH))
				return;
			if(minHeightOfHeaderPanel>-1){
				// One-pixel moves are ignored here, so small jitter does not flip the header
				// between its collapsed and full heights.
				if(Math.abs(e.getY())==1)
					return;
				int w=(int)headerPanel.getPreferredSize().getWidth();
				// Dragging the top edge down collapses the header to minHeightOfHeaderPanel, and
				// dragging it up restores the cached height.
				if(e.getY()>0)
					headerPanel.setPreferredSize(new Dimension(w,minHeightOfHeaderPanel));
				else
					headerPanel.setPreferredSize(new Dimension(w,pH));
			}
			setBounds(newX,newY,newW,newH);
		}else{
			int newH=getHeight()+e.getY()-getHeight();
			int newW=getWidth();
			int newX=getX();
			int newY=getY();
			if(!ok(newX,newY,newW,newH))
				return;
			setSize(newW,newH);
		}
	}

	void resizeWidth(MouseEvent e){
		if(cursorType==Cursor.W_RESIZE_CURSOR){
			int newH=getHeight();
			int newW=getWidth()-e.getX();
			int newX=getX()+e.getX();
			int newY=getY();
			if(!ok(newX,newY,newW,newH))
				return;
			setBounds(newX,newY,newW,newH);
		}else{
			int newH=getHeight();
			// For the east edge, the pointer's x becomes the new width directly.
			int newW=e.getX();
			int newX=getX();
			int newY=getY();
			if(!ok(newX,newY,newW,newH))
				return;
			setSize(newW,newH);
		}
	}

	/**
	 * Requires getHeaderPanel to have been called, since headerPanel is read without a null check.
	 * It moves the top edge down by minHeightOfHeaderPanel and shrinks the height by the same
	 * amount, so the content stays in place on screen.
	 */
	void hideHeader() {
		if (pH == 0 & headerPanel != null)
			pH = (int) headerPanel.getPreferredSize().getHeight();
		int newX = getX();
		int newY = getY() + minHeightOfHeaderPanel;
		int newW = getWidth();
		int newH = getHeight() - minHeightOfHeaderPanel;
		int w = (int) headerPanel.getPreferredSize().getWidth();
		headerPanel.setPreferredSize(new Dimension(w, minHeightOfHeaderPanel));
		setBounds(newX, newY, newW, newH);
	}
}
