package TAD;

import R.RInteractive;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class TopBottomPanel extends JPanel 
   {
 
  private JFrame frame;
  private MouseEvent me;
  private int cursorType=-9999;
  private TRAD env;
  int edgeW= 15, edgeH=15;
  boolean cursorLock = false;
  
 TopBottomPanel(JFrame frame, TRAD env) {
    this.env = env;
    this.frame = frame;
    
    edgeW *= env.expand;
    edgeH *= env.expand;
    
    setOpaque(false);
    addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
          // a click hides the R window
          RInteractive rInteractive = env.rInteractive;
          if (rInteractive == null) return;
          if (!rInteractive.Rframe.isVisible()) return;          
          rInteractive.Rframe.setVisible(false);
      }


      public void mouseEntered(MouseEvent e) {
	      if (!env.frame.isResizable())  return; 
        changeCursor(e);
      }

      public void mouseExited(MouseEvent e) {
	      if (!env.frame.isResizable())  return; 
        if (!cursorLock) {
          Cursor defaultCursor =null;
          frame.setCursor(defaultCursor);
        }
      }

      public void mousePressed(MouseEvent e) {
	      if (!env.frame.isResizable())  return; 
        me = e;
        changeCursor(e);
      }


      public void mouseReleased(MouseEvent e) {
	      if (!env.frame.isResizable())  return; 
        cursorLock = false;
        changeCursor(e);
      }

    });
    
    
    addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
	      if (!env.frame.isResizable())  return; 

        cursorLock = true;

	      if (cursorType == -9999) {
	        if(me==null) return;
          Point frLoc=frame.getLocation();
          int newx = frLoc.x-me.getX()+e.getX();
          int newy = frLoc.y-me.getY()+e.getY();
          if (okToMove(newx,newy))
            frame.setLocation(newx,newy);
	        return;
        }
        else if (cursorType==Cursor.N_RESIZE_CURSOR | 
	               cursorType == Cursor.S_RESIZE_CURSOR) {
          resizeHeight(e);
          return;
        }
        else if (cursorType==Cursor.E_RESIZE_CURSOR | 
          cursorType == Cursor.W_RESIZE_CURSOR) {
            resizeWidth(e);
            return;
        }
        else 
	        resizeBoth(e);
      }
      public void mouseMoved(MouseEvent e) {
          if (isInside(e)) {
            Cursor cursor = frame.getCursor();
            if (isResizeCursor(cursor))
              env.frame.setCursor(null);
          }
      }
    });
   }

   boolean isInside(MouseEvent e) {
      int x = e.getXOnScreen()-frame.getX();
      int y = e.getYOnScreen()-frame.getY();
      boolean ok =  (x>edgeW & x<frame.getWidth()-edgeW &
                    y>edgeH & y<frame.getHeight()-edgeH)  ;
      return ok;           
    }

    boolean isResizeCursor(Cursor cursor) {
      int c = cursor.getType();
      return ( c==Cursor.SE_RESIZE_CURSOR) |
        c==Cursor.SW_RESIZE_CURSOR |
        c==Cursor.E_RESIZE_CURSOR |
        c==Cursor.NW_RESIZE_CURSOR |
        c==Cursor.NE_RESIZE_CURSOR |
        c==Cursor.W_RESIZE_CURSOR |
        c==Cursor.N_RESIZE_CURSOR |
        c==Cursor.S_RESIZE_CURSOR;

    }
      
    void changeCursor(MouseEvent e) {

      if (cursorLock) return;

      int x = e.getXOnScreen()-frame.getX();
      int y = e.getYOnScreen()-frame.getY();

       // change cursor looking at mouse position, -9999 means move
 	    cursorType = -9999;
      
      if (x > frame.getWidth()- edgeW ) {
        if (y > frame.getHeight()- edgeH ) {
          cursorType = Cursor.SE_RESIZE_CURSOR;
        } else if (y< edgeH) {
          cursorType = Cursor.NE_RESIZE_CURSOR;
        } else {
  	      cursorType = Cursor.E_RESIZE_CURSOR;
	      }
      }
      else  if (x < edgeW ) {
        if (y > frame.getHeight()- edgeH ) {
          cursorType = Cursor.SW_RESIZE_CURSOR;
        } else if (y< edgeH) {
          cursorType = Cursor.NW_RESIZE_CURSOR;
        } else {
  	      cursorType = Cursor.W_RESIZE_CURSOR;
	      }
      } else if (y > frame.getHeight()- edgeH ) {
        cursorType = Cursor.S_RESIZE_CURSOR;
      } else if (y< edgeH) {
        cursorType = Cursor.N_RESIZE_CURSOR;
      } else {
  	      cursorType = -9999;
      }
          
      
      if (cursorType != -9999)
		      frame.setCursor(Cursor.getPredefinedCursor(cursorType));
	    else  {
        Cursor defaultCursor =null;
            frame.setCursor(defaultCursor);
      }
      

   }

      

   

  boolean okToMove(int x, int y) {
    return ok(x,y,frame.getWidth(),frame.getHeight());
  }

  boolean ok(int x, int y, int width, int height) {
      if (x == frame.getX() &
          y == frame.getY() &
          width == frame.getWidth() &
          height == frame.getHeight())
            return false;
      return true;            
  }

  
  
  void resizeBoth(MouseEvent e) 
  {
    int maxWidth = (int) env.frameSize.getWidth();
        
      int x = e.getX();
      int y = e.getY();
      int width = getWidth();
      int height = getHeight();

      int fx;
      int fy;
      int fwidth;
      int fheight;

      if (cursorType == Cursor.NE_RESIZE_CURSOR) {
          int dx = x-width;

          // move only north
          fx = frame.getX();
          fy = frame.getY()+y;
          fwidth = frame.getWidth()+dx;
          fheight = frame.getHeight()-y;

          frame.setBounds(fx, fy, fwidth, fheight);
      } 
      else if (cursorType ==Cursor.NW_RESIZE_CURSOR) {
          // move north and west
          fx  = frame.getX()+x;
          fy  = frame.getY()+y;
          fwidth  = frame.getWidth()-x;
          fheight = frame.getHeight()-y;

          frame.setBounds(fx, fy, fwidth, fheight);

      } 
      else if (cursorType == Cursor.SW_RESIZE_CURSOR) {
          int dy = y-height;  

          fx  = frame.getX()+x;
          fy  = frame.getY();
          fwidth = frame.getWidth()-x;
            
          fheight = frame.getHeight()+dy;

          frame.setBounds(fx, fy, fwidth, fheight);
      }      
      else if (cursorType == Cursor.SE_RESIZE_CURSOR) {
          int dx = x-width;
          int dy = y-height;
 
          fx = frame.getX();
          fy = frame.getY();
          fwidth=frame.getWidth()+dx;
          fheight=frame.getHeight()+dy;

          frame.setSize(fwidth,fheight);
      }       

}


   void resizeHeight(MouseEvent e){
     int fx,fy,width,height;
	 if (cursorType == Cursor.N_RESIZE_CURSOR) {
          
		fx = frame.getX();
		fy = frame.getY()+e.getY();
          width = frame.getWidth();
          height = frame.getHeight()-e.getY();
          if (!ok(fx,fy,width,height))  return;
          frame.setBounds(fx,fy,width,height);
	 } else {
          fx = frame.getX();
          fy = frame.getY();
          width = frame.getWidth();
       
          height = frame.getHeight()+e.getY()-getHeight();
          
          if (!ok(fx,fy,width,height))  return;
          frame.setSize(width,height);
	 }
   }

 void resizeWidth(MouseEvent e){
    int maxWidth = (int) env.frameSize.getWidth();
    if (cursorType == Cursor.W_RESIZE_CURSOR) {
        // left side -> move
        int fx = e.getXOnScreen(); 
        int fy = frame.getY();
        int width = frame.getWidth()+(frame.getX()-e.getXOnScreen());
        int height = frame.getHeight();
        frame.setBounds(fx,fy,width,height);
    } else {
        // right side, resize
		        int fx = frame.getX();
		        int fy = frame.getY();
		        int width = e.getXOnScreen()-frame.getX();
            int height = frame.getHeight();
            frame.setSize(width,height);
    }
  }
  

} // end of class
