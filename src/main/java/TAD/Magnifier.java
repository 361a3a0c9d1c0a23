/*
 * Shows an undecorated circular dialog holding a MagnifierPanel, and keeps the panel and the
 * dialog at the same top-left point. A background thread first moves the mouse pointer to the
 * circle's centre. Then, every 10 ms, it shifts the circle one pixel on each axis, bouncing inside
 * the screen rectangle given to the constructor, until env.topPanel.mtask is null. Mouse handlers
 * share the position and the stop flag with that thread: a left press stops it so the circle can
 * be dragged, and a double click resumes it. exit clears mtask, which also ends that loop.
 */
package TAD;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

// ズームして画像を見る機能
// マウスorpadでは　ドラッグ移動、固定ができる

public class Magnifier extends JDialog {
    private Container container = getContentPane();
    private TimeUpdate timeUpdate = new TimeUpdate();
    private int timeUpdateDelay = 10;
    private int onScreenMoveDidectionUp = 1;
    private int onScreenMoveDidectionDown = -1;
    private int screenX = 100;
    private int screenY = 200;
    private int screenWidth = 1000;
    private int screenHeight = 200;
    private MagnifierPanel magnifierPanel;
    /**
     * +1 moves right or down and -1 moves left or up; both start at +1, so the first motion is
     * diagonal towards the lower right.
     */
    private int onScreenMoveDidectionX = onScreenMoveDidectionUp;
    private int onScreenMoveDidectionY = onScreenMoveDidectionUp;
    private int coordinateX;
    private int coordinateY;
    private int absoluteCoordinateX;
    private int absoluteCoordinateY;
    private int relativeCoordinateXWhenMousePressed;
    private int relativeCoordinateYWhenMousePressed;
    private boolean mousePressedNow;
    private boolean magnifierStopped;
    private TRAD env;
	
	
    public Magnifier(int screenX, int screenY, int screenWidth, int screenHeight, TRAD env){
	this.screenX = screenX;
	this.screenY = screenY;
	this.screenWidth = screenWidth;
	this.screenHeight = screenHeight;
	this.env = env;
	coordinateX = screenX;
	coordinateY = screenY;
	magnifierPanel = new MagnifierPanel(env.magnifierSize);
	setUndecorated(true);
	container.add(magnifierPanel);
	addMouseListener(new MouseFunctions());
	addMouseMotionListener(new MouseMotionFunctions());
	updateLocation(screenX, screenY);
	updateSize(env.magnifierSize);	
	timeUpdate.start();
	setVisible(true);
    }
    
    public void updateSize(int x){
	env.magnifierSize = x;
	magnifierPanel.setMagnifierSize(env.magnifierSize);
	// The window shape is a circle as wide as the dialog, so the square dialog shows only its
	// inscribed disc.
	setShape(new Ellipse2D.Double(0, 0, env.magnifierSize, env.magnifierSize));
	setSize(env.magnifierSize, env.magnifierSize);
	validate();	
    }
    public void updateLocation(int x, int y){
	magnifierPanel.setMagnifierLocation(x, y);
	setLocation(x,y);
    }
    
    private class TimeUpdate extends Thread{
	public void run(){
	    try{
		Robot robot = new Robot();
		robot.mouseMove(coordinateX + env.magnifierSize / 2, coordinateY + env.magnifierSize / 2);
	    }catch(AWTException e){
		e.printStackTrace();
		exit();
	    }
	    try{
		Thread.sleep(500);
	    }catch(InterruptedException e){
		e.printStackTrace();
		exit();
	    }
	    do{
		// Motion is skipped while stopped, or when the magnifier is not smaller than the screen
		// area in both dimensions; the loop still sleeps and keeps checking mtask.
		if(!magnifierStopped & screenWidth > env.magnifierSize & screenHeight > env.magnifierSize){
		    coordinateX = coordinateX + onScreenMoveDidectionX;
		    coordinateY = coordinateY + onScreenMoveDidectionY;
		    if(coordinateX < screenX) {onScreenMoveDidectionX = onScreenMoveDidectionUp;}
		    if(coordinateY < screenY) {onScreenMoveDidectionY = onScreenMoveDidectionUp;}
		    // Directions flip only after an edge is passed, so the circle overshoots by one pixel.
		    // With screenX 100, width 1000 and size 200, the right limit is 900, and the direction
		    // turns to -1 at 901.
		    if(coordinateX > (screenX + screenWidth - env.magnifierSize)) {onScreenMoveDidectionX = onScreenMoveDidectionDown;}
		    if(coordinateY > (screenY + screenHeight - env.magnifierSize)){onScreenMoveDidectionY = onScreenMoveDidectionDown;}
		    updateLocation(coordinateX, coordinateY);
		}
		try{
		    Thread.sleep(timeUpdateDelay);
		}catch(InterruptedException e){
		}
	    }while(env.topPanel.mtask != null);
	    exit();
	}
    }


    void exit(){
	env.progress = 0;
	env.topPanel.mtask = null;
	dispose();
    }

    private class MouseFunctions extends MouseAdapter{
	public void mousePressed(MouseEvent e){
	    if(SwingUtilities.isLeftMouseButton(e)){
		if(e.getClickCount() == 1){
		    mousePressedNow = true;
		    relativeCoordinateXWhenMousePressed = e.getX();
		    relativeCoordinateYWhenMousePressed = e.getY();
		    magnifierStopped = true;
		}
		if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2){
		    magnifierStopped = false;
		}
	    }else{//rightbattonなら
		// Any button other than the left one grows the magnifier by 100, wraps to the minimum once
		// above the maximum, and restarts motion.
		env.magnifierSize += 100;
		if(env.magnifierSize > env.maxMagnifierSize){ env.magnifierSize = env.minMagnifierSize;}
		updateSize(env.magnifierSize);
		magnifierStopped = false;
	    }
	}

	public void mouseReleased(MouseEvent e){
	    mousePressedNow = false;
	}

     	public void mouseExited(MouseEvent e){
	    int currentOnScreenCoordinateY = e.getYOnScreen();
	    int currentOnScreenCoordinateX = e.getXOnScreen();
	    // Leaving the dialog ends the magnifier only when the pointer is outside the screen
	    // rectangle.
	    if((currentOnScreenCoordinateX < screenX | currentOnScreenCoordinateX > screenX + screenWidth)
	       | (currentOnScreenCoordinateY < screenY | currentOnScreenCoordinateY > screenY + screenHeight)){
		exit();
	    }
	}
    }
    
    private class MouseMotionFunctions extends MouseMotionAdapter{
	public void mouseDragged(MouseEvent e){
	    if(mousePressedNow){
		int ms2 = env.magnifierSize / 2;
		absoluteCoordinateX = getLocationOnScreen().x + e.getX();
		absoluteCoordinateY = getLocationOnScreen().y + e.getY();
		// The new top-left keeps the pointer at the same offset inside the circle as when the
		// button was pressed.
		coordinateX = absoluteCoordinateX - relativeCoordinateXWhenMousePressed;
		coordinateY = absoluteCoordinateY - relativeCoordinateYWhenMousePressed;
		// These limits keep the circle's centre within the screen rectangle. With screenX 100 and
		// size 200, coordinateX stays between 0 and 100 + screenWidth - 100.
		if(coordinateX < screenX - ms2){coordinateX = screenX - ms2;}
		if(coordinateX > screenX + screenWidth - ms2) {coordinateX = screenX + screenWidth - ms2;}
		if(coordinateY < screenY - ms2) {coordinateY = screenY - ms2;}
		if(coordinateY > screenY + screenHeight - ms2) {coordinateY = screenY + screenHeight - ms2;}
		updateLocation(coordinateX, coordinateY);
	    } 
	}
    }
   
}
