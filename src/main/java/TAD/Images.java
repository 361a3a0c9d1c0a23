/*
 * Loads every toolbar and button image once, at construction, from the icons directory named by
 * the environment. Each image is scaled to a width in multiples of the environment's effective
 * font size, so icons grow with the text, and a height of -1 keeps each aspect ratio. loadImage
 * returns one shared blank 200 by 200 image whenever a file cannot be read or decoded, so later
 * drawing code never gets null from it. The ScaledIcon and ScaledImage helpers apply the same
 * font-relative scaling, or a fixed pixel width, to images supplied later. The constructor must
 * set the icons directory and the blank image before loadImages runs.
 */
package TAD;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
  * Images used in TRAD are collected in this class.
 **/

public class Images {

TRAD env;
/**
 * File names are appended to this prefix without a separator, so it has to end with one.
 */
String iconsDir;

Image DandD;
Image DandDSelected;
public Image help;
Image dot;
ImageIcon dotIcon;
Image TRAD;
Image TRADmac;
Image TRADwin;
public Image born;
Image expand;
Image check;
Image stopOff;
Image stopOn;
Image reloadOff;
Image reloadOn;
Image internet;
Image RButton;
Image warpWeft;
Image noWarpWeft;
Image longName;
Image longNameDark;
Image shortName;
Image shortNameDark;
Image noBird;
Image time;
public Image remove;
Image dendro;
Image TextilePlot;
Image TextilePlotDark;
Image TextilePlotBw;
Image TextilePlotR;
Image sTextilePlot;
Image sTextilePlotDark;
Image sTextilePlotBw;
Image sTextilePlotR;
Image asis;
Image asisDark;
Image asisBw;
Image asisR;
Image normalise;
Image normaliseDark;
Image normaliseBw;
Image normaliseR;
Image given;
Image givenDark;
Image givenBw;
Image givenR;
Image close;
Image closeRollover;
Image closeL;
Image closeRolloverL;
public Image small;
Image full;
Image normal;
Image magnifier;
Image size;
Image opacity;
Image brightness;
Image projection;
Image dataTable;
Image dataTables;
Image weft;
Image warp;
Image na;
Image clipboard;
Image clipboardBox;
Image clipboardAll;
Image bBrightness;
Image unit;
Image mark;
Image type;
Image info;
Image hue;
Image sat;
Image headless;
Image normaliseDefault;
Image normaliseLogical;
/**
 * A single instance is returned for every failed load, so several fields may share it.
 */
Image empty;
Image editor;
public Image fileRead;
public Image fileWrite;
Image upsidedown;
Image bw;
Image color;
public Image source;
public Image objects;

	Images(TRAD env) {
		this.env = env;
		// Must be read before loadImages, which builds every path from it.
		iconsDir = env.getTRADicons();

		//Blank 200x200 image used when an icon cannot be loaded.
		empty = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		loadImages();
	}
	
	void loadImages() {
		// TRAD and TRADwin come from the same file at different widths.
		TRAD = loadImage("TRAD.png", 2.6f);
		TRADwin = loadImage("TRAD.png", 2.0f);

		TRADmac = loadImage("TRAD.gif", 2.0f);
	
		RButton = loadImage("Rlogo.gif", 2.0f);
	
		DandDSelected = loadImage("DandDSelected.png", 0.9f);
		DandD = loadImage("DandD.png", 0.9f);
		stopOff = loadImage("Stop.gif", 2.2f);
	
		stopOn = loadImage("Stop.gif", 2.2f);
	
		reloadOff = loadImage("reload.png", 2.2f);
	
		reloadOn = loadImage("reloadOn.png", 2.2f);
	
		internet = loadImage("chick.png", 1.4f);
	
		warpWeft = loadImage("WarpWeft.gif", 2.2f);
		noWarpWeft = loadImage("noWarpWeft.gif", 2.2f);
		noBird = loadImage("nobird.gif", 2.2f);
	
		longName = loadImage("LongName.gif", 2f);
		longNameDark = loadImage("LongNameDark.gif", 2f);
		shortName = loadImage("ShortName.gif", 2f);
		shortNameDark = loadImage("ShortNameDark.gif", 2f);
	
		born = loadImage("born.gif", 1.8f);
	
		time = loadImage("Time.jpg", 1.8f);
		remove = loadImage("remove.gif", 1.8f);
		dendro = loadImage("Dendro.gif", 1.8f);
	
		TextilePlot = loadImage("textileplot.gif", 2.3f);
		TextilePlotDark = loadImage("textileplotDark.gif", 2.3f);
		TextilePlotBw = loadImage("textileplotBw.gif", 2.3f);
		TextilePlotR = loadImage("textileplotReverse.gif", 2.3f);
	
		sTextilePlot = loadImage("Pcp0.gif", 2.5f);
		sTextilePlotDark = loadImage("Pcp0Dark.gif", 2.5f);
		sTextilePlotBw = loadImage("Pcp0BW.gif", 2.5f);
		sTextilePlotR = loadImage("Pcp0R.gif", 2.5f);
	
		normalise = loadImage("Pcp.gif", 1.8f);
		normaliseDark = loadImage("PcpDark.gif", 1.8f);
		normaliseBw = loadImage("PcpBw.gif", 1.8f);
		normaliseR = loadImage("PcpR.gif", 1.8f);
	
		asis = loadImage("Pcp1.gif", 1.8f);
		asisDark = loadImage("Pcp1Dark.gif", 1.8f);
		asisBw = loadImage("Pcp1Bw.gif", 1.8f);
		asisR = loadImage("Pcp1R.gif", 1.8f);
	
		given = loadImage("Pcp2.gif", 1.8f);
		givenDark = loadImage("Pcp2Dark.gif", 1.8f);
		givenBw = loadImage("Pcp2Bw.gif", 1.8f);
		givenR = loadImage("Pcp2R.gif", 1.8f);
		
		close = loadImage("close.gif", 1.3f);
		closeRollover = loadImage("closeRollover.gif", 1.3f);
		// closeL and closeRolloverL reuse the close images at a larger width.
		closeL = loadImage("close.gif", 2.0f);
		closeRolloverL = loadImage("closeRollover.gif", 2.0f);
		small = loadImage("small.gif", 2.2f);
		full= loadImage("full.gif", 2.2f);
		normal = loadImage("normal.gif", 2.2f);
	
		help= loadImage("question.gif", 2.6f);
	
		magnifier = loadImage("magnifier.gif",2.1f);
		size = loadImage("size.gif",1.0f);
		brightness = loadImage("brightness.gif",1.4f);
		opacity= loadImage("opacity.gif",1.3f);
		projection= loadImage("projection.gif",3.0f);
		dataTable = loadImage("datatable.gif",2f);
		dataTables = loadImage("datatables.gif",1.5f);
		// The weft and warp images sit in a subdirectory, joined with the platform separator.
		weft = loadImage("toolbar" + File.separator + "weft.gif",1.2f);
		warp = loadImage("toolbar" + File.separator + "warp.gif",1.3f);
		na = loadImage("na.gif", 1.4f);
		clipboard = loadImage("clipboard.gif", 1.2f);
		clipboardBox = loadImage("clipboardBox.gif", 1.2f);
		clipboardAll = loadImage("clipboardAll.gif", 1.2f);
		hue = loadImage("Hue.gif", 1.6f);
		sat = loadImage("saturation.gif", 1.5f);
		headless = loadImage("headless.gif", 1.5f);
		bBrightness = loadImage("background.gif", 1.2f);
		unit = loadImage("unit.gif", 2f);
		mark = loadImage("mark.gif", 1.8f);
		type = loadImage("type.gif", 1.8f);
		info = loadImage("info.gif", 1.8f);
		normaliseDefault= loadImage("normalise.gif", 2f);
		normaliseLogical = loadImage("normaliseLogical.gif", 2f);
	
		editor= loadImage("editor.png", 1.8f);
	
		fileRead= loadImage("fileRead.png", 2f);
		fileWrite = loadImage("fileWrite.png", 2f);
		upsidedown = loadImage("upsidedown.png", 1.2f);
		bw = loadImage("bw.png", 1.4f);
		color = loadImage("color.png", 1.4f);

		// A factor of 0.25 makes this a small dot a quarter of the font size wide; dotIcon wraps
		// it for Swing components that take an Icon.
		dot = loadImage("default.gif", 0.25f);
		dotIcon = new ImageIcon(dot);

		expand = loadImage("expandIcon.png", 1.3f);
		check = loadImage("checkIcon.gif", 1.3f);
		source = loadImage("source.gif", 1.3f);
		objects = loadImage("objects.gif", 1.3f);
	}
	
	/**
	 * stdNtimes is the target width in multiples of the effective font size, and 0 returns the
	 * image unscaled; with a font size of 12 and 2.2, the width is (int)26.4 = 26 pixels.
	 */
	Image loadImage(String name, float stdNtimes) {
	
		InputStream is = null;
	
		try {
			is = new FileInputStream(iconsDir + name);
			BufferedImage image = ImageIO.read(is);
			// ImageIO.read returns null when no installed reader handles the file; this is treated
			// like a read failure.
			if (image == null){
					return empty;
			}
			if (stdNtimes == 0) return image;
			return image.getScaledInstance( (int)(env.effectiveFontSize * stdNtimes), -1, Image.SCALE_SMOOTH);
		} catch (IOException e) {
			e.printStackTrace();
			return empty;
		} finally {
			// The finally block closes the stream on every path, including the early returns.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
	}

/**
 * In these overloads a float argument is a multiple of the font size and an int is a width in
 * pixels; only the font-relative forms need the environment.
 */
public ImageIcon ScaledIcon(Image image, float times) {
	Image scaledImage = image.getScaledInstance( (int)(env.effectiveFontSize * times), -1, Image.SCALE_SMOOTH);
	return new ImageIcon(scaledImage);
}

public ImageIcon ScaledIcon(Image image, int width) {
	Image scaledImage = image.getScaledInstance(width, -1, Image.SCALE_SMOOTH);
	return new ImageIcon(scaledImage);
}

public Image ScaledIcon(ImageIcon image, float times) {
	return image.getImage().getScaledInstance( (int)(env.effectiveFontSize * times), -1, Image.SCALE_SMOOTH);
}

public static ImageIcon ScaledIcon(ImageIcon image, int width) {
	Image scaledImage = image.getImage().getScaledInstance(width, -1, Image.SCALE_SMOOTH);
	return new ImageIcon(scaledImage);
}

/**
 * The image is read straight from a file path through ImageIcon; loadImage's blank-image fallback
 * does not apply here.
 */
public static ImageIcon ScaledIcon(String image, int width) {
ImageIcon imageIcon = new ImageIcon(image);
	Image scaledImage = imageIcon.getImage().getScaledInstance(width, -1, Image.SCALE_SMOOTH);
	return new ImageIcon(scaledImage);
	}

/**
 * Same font-relative scaling as the float ScaledIcon, but returns the Image itself instead of
 * wrapping it in an icon.
 */
public Image ScaledImage(Image image, float times) {
	return image.getScaledInstance( (int)(env.effectiveFontSize * times), -1, Image.SCALE_SMOOTH);
}

}
