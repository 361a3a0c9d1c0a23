package TAD;

import java.awt.Color;

public class Warp {
    private TRAD env;
    private DataVector dataVector;
    private TextilePlotOptions txpOptions;
    private Color[][] labelColor;


	private double[] coordinates;
	private Color[] nodeColor;
       private double alpha,beta;
	private boolean upsidedown ;
	private int numberOfMissings;
	private double naFreq;
	private double[] frequency;
	private String[] rangeLabels;
	private double[]  dataRangeCoordinates;
	private double[][] variableRangeCoordinates;
  private MarkTable markTable=null;

	private boolean selected=false;
	private boolean coloring=false;


	Warp(DataVector dataVector,
		 MarkTable markTable,
		 double[] coordinates,
		 int numberOfMissings,
		 double naFreq,
		 boolean upsidedown,
		 TRAD env) {
		this.env = env;
		this.coordinates = coordinates;
		this.dataVector = dataVector; 
		this.upsidedown = upsidedown;
		this.numberOfMissings = numberOfMissings;
		this.naFreq = naFreq;
		this.markTable = markTable;
	}

	Warp(DataVector dataVector,
		 double[] frequency,
		 double[] coordinates,
		String[] rangeLabels,
		double[]  dataRangeCoordinates,
		int numberOfMissings,
		double naFreq,
		boolean upsidedown,
		double[][] variableRangeCoordinates,
		double alpha, double beta,
		TRAD env) {
        this.env = env;
        this.coordinates = coordinates;
        this.dataVector = dataVector; 
        this.upsidedown = upsidedown;
        this.numberOfMissings = numberOfMissings;
        this.naFreq = naFreq;
        this.frequency = frequency;
        this.rangeLabels = rangeLabels;
        this.dataRangeCoordinates = dataRangeCoordinates;
        this.variableRangeCoordinates = variableRangeCoordinates;
       this.alpha = alpha; this.beta=beta;
    }
    
       double getAlpha() {return alpha;}
       double getBeta() {return beta;}
	

	public Color[] getNodeColor() {
		    return nodeColor;
	}

	double[] getCoordinate() {
		return coordinates;
	}

    double getCoordinate(int i) {
        return coordinates[i];
    }
    
    double[]  getDataRangeCoordinates()	{   
		return dataRangeCoordinates;
	}
    
    int getNumberOfMissing() {
        return numberOfMissings;
    }
    
    double getNaFreq() {
        return naFreq;
    }

	public boolean getSelected() {
		return selected;
	}


	public boolean isSelected() {
		return selected;
	}

	public boolean isColoring() {
		return coloring;
	}

	boolean getUpsideDown() {
		return upsidedown;
	}

	double[][] getVariableRangeCoordinates() {
		return variableRangeCoordinates;
	}
    
    String[] getDataRangeLabels() {
        return rangeLabels;
    }
    
    void setDataRangeLabels(String[] v)	{   
		 rangeLabels = v;
	}
    
    int getDataType() {
        return dataVector.getDataType();
    }

	DataVector getDataVector()
	{
		return dataVector;
	}

    String[] getLabelsOfLevels(int k) {
        return dataVector.getCode(k);
    }
    
	int getNumberOfVariableRanges() {
		return dataVector.getNumberOfRanges();
	}

    String getOrderOfLevels(int k) {
        return dataVector.getOrderOfLevels(k);
    }    
 
	String[] getWarpLabels()
	{
		return dataVector.getLongNames();
	}
	
	String getWarpLabel()
	{
		return dataVector.getLongName();
	}

	String[] getWarpUnits()
	{
		return dataVector.getUnits();
	}

	String getWarpUnit()
	{
		if (dataVector.getUnits() == null) return null;
		return dataVector.getUnit();
	}

    String[] getWarpUfixs()
	{
		return dataVector.getUfixs();
	}

    String getWarpUfix()
	{
		if (dataVector.getUfix() == null) return null;
		return dataVector.getUfix();
	}

	String getWarpShortName() {
        return dataVector.getShortName();
    }

	String[][] getVariableRange() {
        return dataVector.getRanges();
    }

    double[] getFrequency() {
		if (markTable != null) {
			return markTable.getFrequency();
		}
		return frequency;
	}

	double getFrequency(int i) {
	    if (getFrequency() == null) return 0;
        return getFrequency()[i];
    }


	 double getMaxFrequency() {
	    if (getFrequency() == null) return 0;
	    return Utility.max(getFrequency());
	}

    public void setDefaultLabelColor(int n) {
        if (txpOptions == null) txpOptions = env.getTextilePlotOptions();
        if (n == 0) labelColor = txpOptions.warpLabelColor0;
        if (n == 1) labelColor = txpOptions.warpLabelColor1;
    }
    
	public Color getLabelColor() {
        if (txpOptions == null) txpOptions = env.getTextilePlotOptions();
        if (labelColor == null) labelColor = txpOptions.warpLabelColor0;
		if (txpOptions.isDarkBackground()) {
            if (txpOptions.bwOnly) {
                if (coloring) {
                    return labelColor[1][3];
                } else {
                    return labelColor[1][2];
                }
            } else {
                if (coloring) {
                    return labelColor[1][1];
                } else {
                    return labelColor[1][0];
                }
            }
		} else {
            if (txpOptions.bwOnly) {
                if (coloring) {
                    return labelColor[0][3];
                } else {
                    return labelColor[0][2];
                }
            } else {
                if (coloring) {
                    return labelColor[0][1];
                } else {
                    return labelColor[0][0];
                }
            }
		}
	}

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

	public void setColoring(boolean coloring) {
        this.coloring = coloring;
    }

    public void setNodeColor(Color[] nodeColor) {
        this.nodeColor = nodeColor;
    }
}
