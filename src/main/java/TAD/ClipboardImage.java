package TAD;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts a snap-shot of a region of the screen on the system clipboard.
 */
class ClipboardImage implements Transferable {
	private Point screenPoint;
	private Dimension size;
	private double scale=1.0;
	private Image image;

	/**
	 * @param screenPoint upper left corner of the region on the screen
	 * @param size size of the region
	 * @param scale scaling of the image
	 */
	ClipboardImage(Point screenPoint, Dimension size, double scale) {
		this.screenPoint=screenPoint;
		this.size=size;
		this.scale=scale;
	}

	ClipboardImage(Point screenPoint, Dimension size) {
		this(screenPoint,size,1.0);
	}

	void exec() {
		BufferedImage shot;
		try {
			Robot robot=new Robot();
			robot.waitForIdle(); // the popup menu of the snip is hidden first
			shot=robot.createScreenCapture(new Rectangle(screenPoint,size));
		} catch (AWTException e) {
			e.printStackTrace();
			return;
		}
		int w=(int)Math.round(size.width*scale), h=(int)Math.round(size.height*scale);
		if (scale==1.0 || w<1 || h<1) {
			image=shot;
		} else {
			BufferedImage scaled=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			Graphics2D g=scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(shot,0,0,w,h,null);
			g.dispose();
			image=scaled;
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(this,null);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{DataFlavor.imageFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		return image;
	}
}
