package TAD;
// SKELETON: to be written
import java.awt.*;
public class ClipboardImage { ClipboardImage(Point p, Dimension d, double s){} ClipboardImage(Point p, Dimension d){} void exec(){} }
