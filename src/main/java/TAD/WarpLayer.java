package TAD;
// SKELETON: to be written
import java.awt.*;
import javax.swing.JPanel;
public class WarpLayer extends JPanel {
	public WarpLayer(TextilePlot tp, TRAD env, boolean isReplot) {}
	void Paint(Graphics2D g) {}
	void setRegionSize(double ax, double bx, double ay, double by) {}
	double getRadiusRatio(){return 0;}
	public double getLeftWidth(){return 0;}
	public double getRightWidth(){return 0;}
	String getFontString(){return null;}
	int getNeighbor(int x){return -1;}
	void setWarpCoordinate(int w, int x){}
}
