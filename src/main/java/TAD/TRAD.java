package TAD;

import java.awt.*;
import java.io.*;
import java.nio.file.Path;
import java.util.*;
import javax.swing.*;
import org.w3c.dom.*;

public class TRAD {
	public static String historyFile;
	public String DandDSaveFile, Home, HomeR, Rprofile, WorkDir, TRADerror, menuFontName, titleRegionFontName, weftLayerFontName,
		warpLayerFontName, warpLabelRegionFontName, rFontName, htmlBrowser, helpFiles, colorSchemeName, libraryURL, DTD, helpFile, currentRelationId;
	public int RScrollBufferSize, rlogsize, RbackupPeriod, tabSize, tabNum, basicFontSize, initialplotLevel, maxlines, maxlinesDt, NumLevelsPref,
		maxLabelLength, rfontsize, maxwarps, maxTotalNumberOfLints, maxNumLabelsToShow, maxColorLegend, colorSaturation, bWhite,
		effectiveFontSize, DefaultTool, magnifierSize, minMagnifierSize, maxMagnifierSize, debug, progress;
	public boolean RautoLoad, OSscale, warpLabelOnTop, Union, docChange, relationChange, closing, saving, stopMotion, killRequest, interactive;
	public String Reditor;
	public double expand, WarpLabelMaxRatio, epsilon, snipScaling;
	public Dimension frameSize, InputDialogSize, ReditorSize, RframeSize, RhistorySize, RobjectSize, normaliseCheckPanelSize;
	public Point frameLocation;
	public String[] DefaultNAStrings, fontNames, SheetNames, relations, relationShortNames, relationLongNames;
	public int[] SheetNumLines;
	public ArrayList<String> textEditorCmd, htmlEditorCmd;
	public File filechooserDirForOpen, filechooserDirForSaveDandD, filechooserDirForSaveCSV, filechooserDirForImg;
	public Dictionary dict;
	public Utility util;
	public Images images;
	public Languages langs;
	public Conf conf;
	public JFrame frame;
	public TopPanel topPanel;
	public JPanel txpPanel;
	public R.RInteractive rInteractive;
	public R.RBackground rBackground;
	public DataTables dataTables;
	public EditDataVectors editDataVectors;
	public DandDEditor danddEd;
	public TimeUtility timeUtil;
	public InputSpecification iSpec;
	public TextilePlotOptions txpOptions;
	public DataTableTask dataTableTask;
	public JDialog dg0, dg1, dg2;
	public Color bgcolor, bgcolor2, fgcolor, bordercolor, blue2;
	public Font buttonFont, buttonFont2, italicButtonFont, menuFont, menuPlainFont, fixedFont;
	public Object[] options;
	public Locale locale;
	public Path tmpDir;
	public TextFile txtFile;
	public Document doc;
	public Id docEId;
	public Element Data, DataBody, Appendix, Introductionlist;
	public Relation rel;
	public Thread currentTask;
	InputSpecification2 input2Dialog;

	public TextilePlotOptions getTextilePlotOptions() { return txpOptions; }
	public Relation getRelation() { return rel; }
	public ParallelCoordinate getParallelCoordinate() { return null; }
	public VisualAnalogue getVisualAnalogue() { return null; }
	public TextilePlot getTextilePlot() { return null; }
	public PlotRegion getPlotRegion() { return null; }
	public WeftColoring getWeftColoring() { return null; }
	public VisualOperation getVisualOperation() { return null; }
	public JPanel getTextilePlotPanel() { return txpPanel; }
	public Element getCurrentRelationElement() { return null; }
	public int getLanguageNumber() { return 0; }
	public String[] getLanguages() { return null; }
	public String[] getLongNames() { return null; }
	public String[] getTargetObjects() { return null; }
	public String getIDLongName() { return null; }
	public String getIDShortName() { return null; }
	public InputSpecification2 getInputSpec2() { return input2Dialog; }
	public SaveDandD getSaveDandD() { return null; }
	public String getTRADhome() { return null; }
	public String getTRADicons() { return null; }
	public String getHelpDir() { return null; }
	public String getMenuFontName() { return menuFontName; }
	public String getTitleRegionFontName() { return titleRegionFontName; }
	public String getWeftLayerFontName() { return weftLayerFontName; }
	public String getWarpLayerFontName() { return warpLayerFontName; }
	public String getWarpLabelRegionFontName() { return warpLabelRegionFontName; }
	public String getFontName(String elementName) { return null; }
	public boolean isMac() { return false; }
	public boolean isWindows() { return false; }
	public void updateRelationTaskStart() {}
	public void updateRelationTaskStart(boolean b) {}
	public void updateRelationTaskStart(String relId, boolean b) {}
	public void InitInstance(Document d, boolean newFlag) {}
	public String setRelations() { return ""; }
	public String setRelations(boolean a, boolean b) { return ""; }
	public void UpdateRelation(boolean a, boolean b, boolean c) {}
	public void updateRelations() {}
	public void updateRelationAndNames(NodeList relList) {}
	public void VisualAnalogueTaskStart(int[] order) {}
	public void stopCurrentTask() {}
	public void setTextilePlotPanel() {}
	public void setTextilePlotPanel(JPanel p, boolean b) {}
	public void ProcessTbl(String a, boolean b, boolean c, String path, String[][] table, String[] lineNums) {}
	public void inputFile(String path) {}
	public void stop2reload() {}
	public void setReloadButton() {}
	public void setBottomPanel(String s, Color c) {}
}
