package TAD;
// SKELETON: to be written
public class ParallelCoordinate {
	static final int DEFAULT_ORDER=0, VRIANCE_ORDER=1;
	int status; boolean success=true;
	public ParallelCoordinate(Relation rel, TRAD env, DataVector txpDv) {}
	int getTypeOfOrder(){return 0;}
	int[] getOrderOfWarpsByVariance(){return null;}
	Dendrogram_2 getDendrogram(){return null;}
	double[] getCoordinateRange(){return null;}
	double[] getCoordinateVector(int i){return null;}
	double[][] getCoordinateMatrix(){return null;}
	double[][] getCoordinateMatrix(int[] order){return null;}
	public double[][] coordinateVectors(){return null;}
	double[][] getWeightMatrix(){return null;}
	double[][] getWeightMatrix(int[] order){return null;}
	double[][] getMarkCoordinates(){return null;}
	double[][] getLocationAndScale(){return null;}
	double[] getVariances(){return null;}
	int[] getOrderOfLevels(int i){return null;}
	boolean getUpsideDown(){return false;}
	VisualAnalogue getVisualAnalogue(int i){return null;}
	void setVisualAnalogue(){}
	public Relation getRelation(){return null;}
	void remove(){}
}
