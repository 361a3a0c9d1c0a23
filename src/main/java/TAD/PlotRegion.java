/*
 * Renders a textile plot as one layered Swing component. Each paint rebuilds a linear mapping from
 * data values to pixels and hands it to the warp, weft and any highlight layers. Their drawings
 * are then composited into an off-screen image that is copied to the screen. The vertical window
 * defaults to the parallel coordinate range and can be flipped. Per-layer reuse flags let the next
 * paint keep a cached layer image, and they reset after every draw.
 */
package TAD;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;

public class PlotRegion extends JLayeredPane {

		private boolean debug=false;
		private TRAD env;
		private TextilePlot txp;
		private TextilePlotOptions txpOptions;
		private WarpLayer warpLayer=null;
		private WeftLayer weftLayer=null;
		private WarpLayer warpLayerHighLight=null;
		private WeftLayer weftLayerHighLight=null;
		private double weftLabelWidth;
		private boolean upsideDown=false;
		/**
		 * Final mapping shared by every layer: pixel x = ax + bx*value and pixel y = ay +
		 * by*value, rebuilt by init on each paint.
		 */
		private double ax,bx,ay,by;
		/**
		 * Visible data window: wax and way are its origin, wbx and wby its extent; by default x
		 * spans 0 to 1 and y the whole coordinate range.
		 */
		private double wax,wbx,way,wby;
		private BufferedImage imgs=null;
		private BufferedImage imgWarp=null;
		private BufferedImage imgWeft=null;
		private BufferedImage imgTarget=null;
		private BufferedImage imgHWeft=null;
		/**
		 * When set, the next draw keeps that layer's existing image instead of repainting it.
		 */
		private boolean reuseWarpImg=false;
		private boolean reuseWeftImg=false;
		private boolean reuseHighlightWeftImg=false;
		
		public BufferedImage getImage() {
			return imgs;
		}
		public BufferedImage getImgWarp() {
			return imgWarp;
		}
		public BufferedImage getImgWeft() {
			return imgWeft;
		}
		public BufferedImage getImgHWeft() {
			return imgHWeft;
		}
		public void setImgWarp(BufferedImage image) {
			imgWarp=image;
		}
		public void setImgWeft(BufferedImage image) {
			imgWeft=image;
		}
		public void setImgHWeft(BufferedImage image) {
			imgHWeft=image;
		}
		
		PlotRegion(WarpLayer warpLayer,WeftLayer weftLayer,TextilePlot txp,TRAD env){
			if(debug){
				System.out.println("PlotRegion()");
			}
			this.env=env;
			this.txp=txp;
			txpOptions=env.getTextilePlotOptions();
			// txp must be assigned before this call because setWindowSize reads its coordinate
			// range, and unlike init it does not check for a missing parallel coordinate.
			setWindowSize();
			setOpaque(false);
			this.warpLayer=warpLayer;
			this.weftLayer=weftLayer;
			setVisible(true);
		}
		public double getAX() {
			return ax;
		}
		public double getAY() {
			return ay;
		}
		public double getBX() {
			return bx;
		}
		public double getBY() {
			return by;
		}
		public boolean getUpsideDown() {
			return upsideDown;
		}
		public WarpLayer getWarpLayer() {
			return warpLayer;
		}
		public WarpLayer getWarpLayerHighLight() {
			return warpLayerHighLight;
		}
		public double getWeftLabelWidth() {
			return weftLabelWidth;
		}
		public WeftLayer getWeftLayer() {
			return weftLayer;
		}
		public WeftLayer getWeftLayerHighLight() {
			return weftLayerHighLight;
		}
		/**
		 * Normalises the plot margins to the coordinate range, lets txp build its own scale, then
		 * composes it with the window so v maps to txp.a + txp.b*(v - wa)/wb. With range [10,30] a
		 * bottom margin of 15 gives day = (15-10)/20 = 0.25, and with the default window the value
		 * 30 lands where txp puts 1.
		 */
		public void init() {
			if(txp.getParallelCoordinate()==null){
				return;
			}
			double[] pcr;
			double dax;
			double day;
			double dby;
			pcr=txp.getParallelCoordinate().getCoordinateRange();
			dax=pcr[0];
			double txpbx=pcr[1]-pcr[0];
			day=(txp.getPlotBottomMargin()-dax)/txpbx;
			dby=(txp.getPlotTopMargin()-dax)/txpbx;
			txp.setXY(getSize(),day,dby);
			ax=txp.ax-wax*txp.bx/wbx;
			bx=txp.bx/wbx;
			ay=txp.ay-way*txp.by/wby;
			by=txp.by/wby;
			// Reflects the y window: for window [10,30], ay + by*(20+2*10) - by*10 gives the value
			// 10 the pixel that 30 had before.
			if(upsideDown){
				ay=ay+by*(wby+way*2);
				by=-by;
			}
			// All layers get the same size and mapping so their images line up pixel for pixel.
			weftLayer.setSize(getSize());
			warpLayer.setSize(getSize());
			weftLayer.setRegionSize(ax,bx,ay,by);
			warpLayer.setRegionSize(ax,bx,ay,by);
			if(warpLayerHighLight!=null){
				warpLayerHighLight.setSize(getSize());
				warpLayerHighLight.setRegionSize(ax,bx,ay,by);
			}
			if(weftLayerHighLight!=null){
				weftLayerHighLight.setSize(getSize());
				weftLayerHighLight.setRegionSize(ax,bx,ay,by);
			}
		}
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Recomputing here makes size changes, window changes and flips take effect on the
			// next paint.
			init();
			draw(getWidth(),getHeight(),g);
		}

		/**
		 * Stacking order is weft, highlighted weft, target marks, then warp on top, each drawn
		 * source-over so transparent pixels keep what lies below.
		 */
		private void draw(int w,int h,Graphics g) {
			if(txpOptions.isWarpLayer()&(imgWarp==null|reuseWarpImg==false)){
				imgWarp=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
				Graphics2D imgWarpG=imgWarp.createGraphics();
				// A warp highlight layer, when present, replaces the normal warp drawing rather
				// than being drawn over it.
				if(warpLayerHighLight==null){
					warpLayer.Paint(imgWarpG);
				}
				else{
					warpLayerHighLight.Paint(imgWarpG);
				}
			}
			if(txpOptions.isWeftLayer()&(imgWeft==null|reuseWeftImg==false)){
				imgWeft=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
				Graphics2D imgWeftG=imgWeft.createGraphics();
				weftLayer.Paint(imgWeftG);
			}
			if(txpOptions.isWeftLayer()&(imgHWeft==null|reuseHighlightWeftImg==false)){
				if(weftLayerHighLight!=null){
					imgHWeft=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
					Graphics2D imgHWeftG=imgHWeft.createGraphics();
					weftLayerHighLight.Paint(imgHWeftG,true);
				}
				else{
					// Clearing the image stops an old highlight from being composited after the
					// highlight layer is removed.
					imgHWeft=null;
				}
			}
			imgTarget=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			Graphics2D imgTargetG=imgTarget.createGraphics();
			weftLayer.paintTarget(imgTargetG);
			imgs=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			Graphics2D imgsG=imgs.createGraphics();
			imgsG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1));
			if(txpOptions.isWeftLayer()){
				imgsG.drawImage(imgWeft,0,0,null);
				if(imgHWeft!=null){
					imgsG.drawImage(imgHWeft,0,0,null);
				}
			}
			if(imgTarget!=null){
				imgsG.drawImage(imgTarget,0,0,null);
			}
			if(txpOptions.isWarpLayer()){
				imgsG.drawImage(imgWarp,0,0,null);
			}
			imgsG.dispose();
			imgsG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC,1));
			g.drawImage(imgs,0,0,null);
			// Reuse lasts one paint only; callers must set the flags again before each repaint
			// that should keep a cached image.
			reuseWarpImg=false;
			reuseWeftImg=false;
			reuseHighlightWeftImg=false;
		}
		/**
		 * Copies each overlay pixel whose packed ARGB value is not 0, so only transparent black is
		 * skipped; a transparent pixel with colour bits is still copied. overlayImage must be at
		 * least as large as srcImage.
		 */
		public static void overlay(BufferedImage srcImage,BufferedImage overlayImage){
			int w=srcImage.getWidth();
			int h=srcImage.getHeight();
			for(int j=0;j<h;j++){
				for(int i=0;i<w;i++){
					int c=overlayImage.getRGB(i,j);
					if(c!=0){
						srcImage.setRGB(i,j,c);
					}
				}
			}
		}
		public void setReuseImg(boolean flag) {
			reuseHighlightWeftImg=flag;
			reuseWeftImg=flag;
			reuseWarpImg=flag;
		}
		public boolean isReuseImg() {
			return reuseWarpImg & reuseWeftImg & reuseHighlightWeftImg;
		}
		public void setReuseWarpImg(boolean flag) {
			reuseWarpImg=flag;
		}
		public void setReuseWeftImg(boolean flag) {
			reuseWeftImg=flag;
		}
		public void setReuseHighlightWeftImg(boolean flag) {
			reuseHighlightWeftImg=flag;
		}
		public void setPaintForced() {
			// repaint(0) asks for an immediate paint, which reruns init and draw.
			revalidate();
			repaint(0);
		}
		public void setUpsideDown(boolean b) {
			upsideDown=b;
		}
		public void setWeftLabelWidth() {
			weftLabelWidth=0;
		}
		public void setWeftLayerHighlight(WeftLayer layer) {
			weftLayerHighLight=layer;
		}
		public void removeWeftLayerHighlight() {
			weftLayerHighLight=null;
		}
		public void setWindowSize() {
			wax=0;
			wbx=1;
			double[] pcr=txp.getParallelCoordinate().getCoordinateRange();
			double pcr1=pcr[1]-pcr[0];
			way=pcr[0];
			wby=pcr1;
		}
		public void setWindowSize(double wax,double wbx,double way,double wby) {
			double[] pcr=txp.getParallelCoordinate().getCoordinateRange();
			double pcr1=pcr[1]-pcr[0];
			this.wax=wax;
			this.wbx=wbx;
			this.way=way;
			this.wby=wby;
		}
		/**
		 * Changes only the horizontal window; the vertical one keeps its last values.
		 */
		public void setWindowSize(double wax,double wbx) {
			this.wax=wax;
			this.wbx=wbx;
		}
		/**
		 * Flips this region's y mapping and the plot's margins together, then repaints so init
		 * applies the new orientation.
		 */
		public void upsideDown() {
			upsideDown= ! upsideDown;
			txp.swapMargin();
			setPaintForced();
		}
		
	}
