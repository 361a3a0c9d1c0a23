package TAD;
// SKELETON: to be written
import javax.swing.event.*;
public class HyperlinkHandler implements HyperlinkListener { HyperlinkHandler(TRAD env){} public void hyperlinkUpdate(HyperlinkEvent e){} }
