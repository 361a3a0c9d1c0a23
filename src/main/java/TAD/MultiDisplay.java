/*
 * Collects each screen's bounds, scale and display-mode size, then builds a matrix recording which
 * screens touch on which side. It uses that matrix to find the strip of screens reachable eastward
 * from the leftmost screen. All lookups use bds0, which combines each configuration's origin with
 * its display-mode width and height. The constructor must fill bds before bds0, because getBounds0
 * reads bds.
 */
package TAD;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

class MultiDisplay {
	GraphicsEnvironment genv;
	GraphicsDevice[] gds; 
	Rectangle[] bds;
	double[] scales;
	Rectangle[] bds0;
	int numDisp;
	
	final int NONE = -1;
	final int SELF = 0;	
	final int NORTH= 1;
	final int EAST = 2;
	final int SOUTH= 3;
	final int WEST = 4;
	
	int adjm[][];
	
	MultiDisplay(){
		genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		gds = genv.getScreenDevices();
		bds = getBounds();
		scales= getScales();
		bds0 = getBounds0();
		numDisp = bds0.length;
		
		adjm = makeAdjacentMatrix(bds0);
	}
	
	GraphicsDevice[] getDevices(){
		return gds;
	}
	GraphicsDevice getDevice(int index){
		return gds[index];
	}
	
	/**
	 * Returns the first screen whose bounds contain p, or -1 when none does.
	 */
	int getDisplayNum(Point p){
		for( int i = 0; i < bds0.length; i++ ){
			if(bds0[i].contains(p)){
				return i;
			}
		}
		return -1;
	}
	
	Rectangle[] getBounds(){
		Rectangle[] bds = new Rectangle[gds.length];
		for(int i = 0; i < gds.length; i++){
			GraphicsConfiguration gc = gds[i].getDefaultConfiguration();
	        bds[i]= gc.getBounds();
		}
		return bds;
	}
	
	/**
	 * For example, an origin of (1920,0) with a 2560x1440 mode gives a rectangle at (1920,0) sized
	 * 2560x1440.
	 */
	Rectangle[] getBounds0(){
		Rectangle[] bds0 = new Rectangle[gds.length];
		for(int i = 0; i < bds.length; i++){
			DisplayMode mode = gds[i].getDisplayMode();
			bds0[i]= new Rectangle(bds[i].x, bds[i].y, mode.getWidth(), mode.getHeight());
		}
		return bds0;
	}
	
	double [] getScales(){
		double[] scales = new double[gds.length];
		for(int i = 0; i < gds.length; i++){
			scales[i] = gds[i].getDefaultConfiguration().getDefaultTransform().getScaleX();
		}
		return scales;
	}	
	
	boolean contains(Point p){
		boolean contained = false;
		for(int i = 0; i < bds0.length; i++){
			contained |= bds0[i].contains(p);
		}
		return contained;
	}
	
	/**
	 * Starts at the screen with the smallest x, then keeps stepping to the east neighbour whose
	 * top is nearest that first screen's top. The result spans x from the first screen's left edge
	 * to the last screen's right edge, and y from the largest top to the smallest bottom: the band
	 * that every chained screen shares.
	 */
	Rectangle getVirtualBounds(){
		ArrayList list = new ArrayList();
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int cid = 0;
		for(int i = 0; i < numDisp; i++ ){
			if( bds0[i].x < bds0[cid].x ){
				cid = i;
			}
		}
		int sxMost = bds0[cid].x;
		list.add(cid);
		int	sYMost = bds0[cid].y;
		cid = getUpMostEast(adjm[cid], sYMost);
		
		while( cid >= 0 ){
			list.add(cid);
			cid = getUpMostEast(adjm[cid], sYMost);
		}
		int last = (int)list.get( list.size()-1 );
		int eXMost = (bds0[last].x + bds0[last].width);

		
		for(int i = 0; i < list.size(); i++){
			int index = (int)list.get(i);
			Rectangle b = bds0[index];
			if(b.y > maxY){
				maxY = b.y;
			}
			if(b.y+b.height < minY){
				minY = b.y+b.height;
			}
		}
		return new Rectangle(sxMost, maxY, eXMost-sxMost, minY-maxY);
	}
	
	
	/**
	 * Among the screens marked EAST in this row, keeps the one whose top y is closest to sYMost.
	 * Ties keep the earlier index, because the comparison is strict.
	 */
	int getUpMostEast( int[] adjm, int sYMost ){
		int najyo= Integer.MIN_VALUE;	//much closer one.
		int next= -1;
		for( int i = 0; i < adjm.length; i++ ){
			if( adjm[i] == EAST 					//east one, 
				&& (next < 0
					|| Math.abs(bds0[i].y - sYMost) 	
					< Math.abs(najyo - sYMost))  ){	//closer one.
				next =  i;
				najyo = bds0[i].y;
			}
		}
		return next;
	}

	int[][] makeAdjacentMatrix( Rectangle[] rects ){
		int[][] adjm = new int[numDisp][numDisp];
		for( int i = 0; i < numDisp; i++ ){
			for( int j = 0; j < numDisp; j++ ){
				if( i == j ){
					adjm[i][j] = SELF;
				}else{
					adjm[i][j] = adjacence( rects[i], rects[j] );
				}
			}
		}
		return adjm;
	}
	
	/**
	 * Tells where b lies relative to a. It gives NORTH or SOUTH when b's left or right edge falls
	 * within a's x span and the facing edges meet with a 0- or 1-pixel gap. Otherwise it gives
	 * WEST or EAST when b's top or bottom edge falls within a's y span and the edges meet in the
	 * same way, else NONE. For example, a at (0,0,1920,1080) and b at (1920,0,1920,1080) gives
	 * EAST.
	 */
	int adjacence(Rectangle a, Rectangle b){
		boolean Xcontainborder_a  = a.x <= b.x & b.x <= a.x + a.width;
		boolean Xcontainborder_a0 = a.x <= b.x + b.width & b.x + b.width <= a.x + a.width ;
		if(Xcontainborder_a  | Xcontainborder_a0   ){
			if(b.y + b.height+1 == a.y | b.y + b.height == a.y){				//B is upper side of A.
				return NORTH;
			}
			else if(a.y + a.height+1 == b.y | a.y + a.height == b.y){
				return SOUTH;
			}
		}
		
		boolean Ycontainborder_a  = a.y <= b.y & b.y <= a.y + a.height;
		boolean Ycontainborder_a0 = a.y <= b.y + b.height & b.y + b.height <= a.y + a.height ;
		if(Ycontainborder_a | Ycontainborder_a0){
			if( b.x + b.width + 1 == a.x | b.x + b.width == a.x){			//B is left side of A.
				return WEST;
			}
			else if( a.x + a.width+1 == b.x | a.x + a.width == b.x){
				return EAST;
			}
		}
		return NONE;
	}
	


}
