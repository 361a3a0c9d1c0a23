package TAD;

/**
 * Coordinates of the records of a Relation on its warps, for one plot mode.
 * Arrays are indexed [main vector][record] (or [main vector][level]) in the original order of the main vectors.
 */
public class ParallelCoordinate {
	static final int DEFAULT_ORDER=0, VRIANCE_ORDER=1;
	private TRAD env;
	private Relation rel;
	private TextilePlotOptions txpOptions;
	private DataVector txpDv;
	private DataVector[] dvs;
	private int plotMode;
	private int N, M; // number of main vectors, number of records
	private int[] Nr; // number of columns of the data matrix of each main vector
	private double[][] weightMatrix=null;
	private double[][] locationAndScale=null;
	private double[][] coordinates=null;
	private double[][] markCoordinates=null;
	private double[] coordinateRange=null;
	private double[] variances=null;
	private boolean upsideDown=false;
	private VisualAnalogue[] visualAnalogues=new VisualAnalogue[1];

	int status=0; // 0: ok, 1: nothing to plot, 2: to be plotted as is
	boolean success=true; // set false by TextilePlotTransform

	public ParallelCoordinate(Relation rel, TRAD env, DataVector txpDv) {
		this.rel=rel;
		this.env=env;
		this.txpDv=txpDv;
		txpOptions=env.getTextilePlotOptions();
		plotMode=txpOptions.plotMode;
		N=rel.getNumberOfMainVectors();
		M=rel.getNumberOfRecords();
		if (N==0 || M==0) {
			status=1;
			return;
		}
		dvs=rel.getMainVectors();
		setWeightMatrix();
		if (plotMode==TextilePlotOptions.TEXTILEPLOT || plotMode==TextilePlotOptions.sTEXTILEPLOT) {
			locationAndScale=textilePlot(plotMode==TextilePlotOptions.sTEXTILEPLOT);
			if (!success || locationAndScale==null) {
				status=2;
				return;
			}
		} else if (plotMode==TextilePlotOptions.GIVEN) {
			if (!rel.isGivenLocationAndScale()) {
				status=2;
				return;
			}
			locationAndScale=givenLocationAndScale();
		} else {
			locationAndScale=levelLocationAndScale(plotMode==TextilePlotOptions.NORMALISE);
		}
		setCoordinates();
		if (plotMode==TextilePlotOptions.TEXTILEPLOT || plotMode==TextilePlotOptions.sTEXTILEPLOT) setUpsideDown();
	}

	private void setWeightMatrix() {
		weightMatrix=new double[N][];
		Nr=new int[N];
		for (int i=0;i<N;i++) {
			weightMatrix[i]=new double[M];
			for (int k=0;k<M;k++) weightMatrix[i][k]=dvs[i].getWeight(k);
			Nr[i]=dvs[i].getNumberOfColumnsOfDataMatrix();
		}
	}

	/**
	 * Location and scale of the textile plot
	 * @param newStyle solved in the space of records (sTEXTILEPLOT)
	 */
	private double[][] textilePlot(boolean newStyle) {
		int[] q=new int[N+1];
		int nOrdered=0;
		for (int i=0;i<N;i++) {
			q[i+1]=q[i]+Nr[i];
			if (dvs[i].getDataType()==DataVector.ORDERED_CATEGORICAL && Nr[i]>1) nOrdered++;
		}
		int Q=q[N];
		// ordered levels keep their order: groups (numbered from 1) whose scales share one sign
		int[] ordered=new int[nOrdered];
		nOrdered=0;
		for (int i=0;i<N;i++)
			if (dvs[i].getDataType()==DataVector.ORDERED_CATEGORICAL && Nr[i]>1) ordered[nOrdered++]=i+1;
		HorizontalCriterion hc=new HorizontalCriterion(env,this,weightMatrix,q,Q,ordered);
		if (hc.set(dvs,Nr,newStyle)!=0) return null;
		return hc.getLocationAndScale();
	}

	private double[][] givenLocationAndScale() {
		double[][] a=new double[N][];
		for (int i=0;i<N;i++) {
			a[i]=new double[1+Nr[i]];
			a[i][0]=dvs[i].getGivenLocation();
			double[] s=dvs[i].getGivenScale();
			for (int j=0;s!=null && j<s.length && j<Nr[i];j++) a[i][j+1]=s[j];
		}
		return a;
	}

	/**
	 * Values (numbers of levels) as they are, or normalised by their mean and standard deviation
	 */
	private double[][] levelLocationAndScale(boolean normalise) {
		double[][] a=new double[N][];
		for (int i=0;i<N;i++) {
			double location=0.0, scale=1.0;
			if (normalise) {
				double[] body=dvs[i].getBody();
				double sw=0.0, s1=0.0, s2=0.0;
				for (int k=0;k<M;k++) {
					if (weightMatrix[i][k]>0) {
						sw+=weightMatrix[i][k];
						s1+=weightMatrix[i][k]*body[k];
					}
				}
				double mean=(sw>0)?s1/sw:0.0;
				for (int k=0;k<M;k++)
					if (weightMatrix[i][k]>0) s2+=weightMatrix[i][k]*(body[k]-mean)*(body[k]-mean);
				double sd=(sw>0)?Math.sqrt(s2/sw):0.0;
				if (sd>0) scale=1.0/sd;
				location=-mean*scale;
			}
			if (dvs[i].isNumeric()) {
				a[i]=new double[]{location,scale};
			} else {
				// level j (from 0) at location+(j+1)*scale
				int[] active=activeLevels(i);
				a[i]=new double[1+Nr[i]];
				if (active.length==0) continue;
				a[i][0]=location+(active[0]+1)*scale;
				for (int l=1;l<active.length && l<=Nr[i];l++) {
					if (dvs[i].getDataType()==DataVector.ORDERED_CATEGORICAL) a[i][l]=(active[l]-active[l-1])*scale;
					else a[i][l]=(active[l]-active[0])*scale;
				}
			}
		}
		return a;
	}

	private int[] activeLevels(int i) {
		double[] freq=dvs[i].getMarkTable().getFrequency();
		int n=0;
		for (int j=0;j<freq.length;j++) if (freq[j]>0) n++;
		int[] active=new int[n];
		n=0;
		for (int j=0;j<freq.length;j++) if (freq[j]>0) active[n++]=j;
		return active;
	}

	/**
	 * Coordinates of the records and of the levels, their range and variances
	 */
	private void setCoordinates() {
		coordinates=new double[N][M];
		markCoordinates=new double[N][];
		variances=new double[N];
		double min=Double.POSITIVE_INFINITY, max=Double.NEGATIVE_INFINITY;
		for (int i=0;i<N;i++) {
			double[] a=locationAndScale[i];
			double[] body=dvs[i].getBody();
			if (dvs[i].isNumeric()) {
				for (int k=0;k<M;k++) coordinates[i][k]=a[0]+a[1]*body[k];
			} else {
				// columns of the data matrix: indicators of the active levels but the first (cumulative when ordered)
				int[] active=activeLevels(i);
				int nLevels=dvs[i].getMarkTable().getLength();
				markCoordinates[i]=new double[nLevels];
				boolean cumulative=dvs[i].getDataType()==DataVector.ORDERED_CATEGORICAL;
				for (int j=0;j<nLevels;j++) {
					markCoordinates[i][j]=a[0];
					for (int l=1;l<active.length && l<a.length;l++) {
						if (cumulative ? j>=active[l] : j==active[l]) markCoordinates[i][j]+=a[l];
					}
				}
				for (int j=0;j<active.length;j++) {
					min=Math.min(min,markCoordinates[i][active[j]]);
					max=Math.max(max,markCoordinates[i][active[j]]);
				}
				for (int k=0;k<M;k++) {
					if (body[k]>0) coordinates[i][k]=markCoordinates[i][(int)body[k]-1];
					else coordinates[i][k]=a[0];
				}
			}
			double sw=0.0, s1=0.0, s2=0.0;
			for (int k=0;k<M;k++) {
				if (weightMatrix[i][k]>0) {
					min=Math.min(min,coordinates[i][k]);
					max=Math.max(max,coordinates[i][k]);
					sw+=weightMatrix[i][k];
					s1+=weightMatrix[i][k]*coordinates[i][k];
				}
			}
			double mean=(sw>0)?s1/sw:0.0;
			for (int k=0;k<M;k++)
				if (weightMatrix[i][k]>0) s2+=weightMatrix[i][k]*(coordinates[i][k]-mean)*(coordinates[i][k]-mean);
			variances[i]=(sw>0)?s2/sw:0.0;
		}
		if (min>max) {
			min=0.0;
			max=1.0;
		} else if (min==max) {
			min-=0.5;
			max+=0.5;
		}
		coordinateRange=new double[]{min,max};
	}

	/**
	 * The sign of the scales is arbitrary in the textile plot: the plot is turned upside down when
	 * the scale of txpDv, or of most numeric (else ordered) vectors, is negative.
	 */
	private void setUpsideDown() {
		int sign=0;
		for (int i=0;i<N;i++) {
			if (txpDv!=null && dvs[i]==txpDv) {
				sign=(int)Math.signum(sumOfScales(i));
				if (sign!=0) {
					upsideDown=sign<0;
					return;
				}
			}
		}
		for (int i=0;i<N;i++)
			if (dvs[i].isNumeric()) sign+=(int)Math.signum(sumOfScales(i));
		if (sign==0)
			for (int i=0;i<N;i++)
				if (dvs[i].getDataType()==DataVector.ORDERED_CATEGORICAL) sign+=(int)Math.signum(sumOfScales(i));
		upsideDown=sign<0;
	}

	private double sumOfScales(int i) {
		double s=0.0;
		for (int j=1;j<locationAndScale[i].length;j++) s+=locationAndScale[i][j];
		return s;
	}

	/**
	 * Order type chosen in the menu (TopPanel.changeOrderOfWarps): DEFAULT_ORDER, VRIANCE_ORDER, otherwise dendrogram
	 */
	int getTypeOfOrder() {
		return env.topPanel.orderOfWarps;
	}

	/**
	 * Warps in decreasing order of the variances of their coordinates
	 */
	int[] getOrderOfWarpsByVariance() {
		int[] order=new int[N];
		for (int i=0;i<N;i++) order[i]=i;
		for (int i=1;i<N;i++) {
			int o=order[i];
			int j=i;
			for (;j>0 && variances[order[j-1]]<variances[o];j--) order[j]=order[j-1];
			order[j]=o;
		}
		return order;
	}

	/**
	 * Clusters the warps by the distances between their coordinates.
	 * @return null when too complicated
	 */
	Dendrogram_2 getDendrogram() {
		// DistanceMatrix2 skips the first column
		double[][] points=new double[N][M+1];
		double[][] weights=new double[N][M+1];
		for (int i=0;i<N;i++) {
			for (int k=0;k<M;k++) {
				points[i][k+1]=coordinates[i][k];
				weights[i][k+1]=weightMatrix[i][k];
			}
		}
		return new DistanceMatrix2(points,weights,M+1,N,null).getDendrogram();
	}

	double[] getCoordinateRange() {
		return coordinateRange;
	}

	double[] getCoordinateVector(int i) {
		return coordinates[i];
	}

	double[][] getCoordinateMatrix() {
		return coordinates;
	}

	double[][] getCoordinateMatrix(int[] order) {
		return rows(coordinates,order);
	}

	public double[][] coordinateVectors() {
		return coordinates;
	}

	double[][] getWeightMatrix() {
		return weightMatrix;
	}

	double[][] getWeightMatrix(int[] order) {
		return rows(weightMatrix,order);
	}

	/** the rows of m in the given order */
	private static double[][] rows(double[][] m, int[] order) {
		double[][] r=new double[order.length][];
		for (int j=0;j<order.length;j++) r[j]=m[order[j]];
		return r;
	}

	/**
	 * @return coordinates of the levels of categorical vectors, null rows for numeric ones
	 */
	double[][] getMarkCoordinates() {
		return markCoordinates;
	}

	/**
	 * @return [vector][0]: location, [vector][1..]: scales of the columns of its data matrix
	 */
	double[][] getLocationAndScale() {
		return locationAndScale;
	}

	double[] getVariances() {
		return variances;
	}

	/**
	 * @return levels (from 0) of the i-th vector in increasing order of their coordinates
	 */
	int[] getOrderOfLevels(int i) {
		if (markCoordinates[i]==null) return null;
		double[] c=markCoordinates[i];
		int[] order=new int[c.length];
		for (int j=0;j<c.length;j++) order[j]=j;
		for (int j=1;j<c.length;j++) {
			int o=order[j];
			int l=j;
			for (;l>0 && c[order[l-1]]>c[o];l--) order[l]=order[l-1];
			order[l]=o;
		}
		return order;
	}

	boolean getUpsideDown() {
		return upsideDown;
	}

	/**
	 * @param i 0: the main VisualAnalogue
	 */
	VisualAnalogue getVisualAnalogue(int i) {
		if (visualAnalogues==null || i>=visualAnalogues.length) return null;
		return visualAnalogues[i];
	}

	/**
	 * (Re)builds the main VisualAnalogue with the warps in the order chosen in the menu, keeping its weft coloring
	 */
	void setVisualAnalogue() {
		VisualAnalogue va=getVisualAnalogue(0);
		WeftColoring wc=(va==null)?null:va.getWeftColoring();
		setVisualAnalogue(new VisualAnalogue(this,env,true,wc));
	}

	void setVisualAnalogue(VisualAnalogue va) {
		if (visualAnalogues==null) visualAnalogues=new VisualAnalogue[1];
		visualAnalogues[0]=va;
	}

	public Relation getRelation() {
		return rel;
	}

	/**
	 * To release the data for GC
	 */
	void remove() {
		visualAnalogues=null;
		coordinates=null;
		markCoordinates=null;
		weightMatrix=null;
		locationAndScale=null;
		dvs=null;
		txpDv=null;
	}
}
