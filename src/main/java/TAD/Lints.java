/*
 * Holds a set of en face view points as parallel arrays indexed by point: coordinates as [x, y]
 * pairs, widths, colours and weights.
 */
package TAD;

//EnFaceView画像構成のため、点の集合情報

class Lints{
    private double[] widths;
    private double[][] coordinates;
    private double[][] rgbs;
    private double[] totalWeights;
    private int numberOfLints;
    /**
     * Only the first n entries of x and y are copied into a new n-by-2 array. w is kept as passed,
     * and colours and weights stay null with this constructor and the next.
     */
    Lints(double[] x, double[] y, double[] w, int n){
	coordinates = new double[n][2];
	for(int i = 0; i < n; i++){
	    coordinates[i][0] = x[i];
	    coordinates[i][1] = y[i];
	}
	widths = w;
	numberOfLints = n;
    }
    Lints(int[] x, int[] y, double[] w, int n){
	coordinates = new double[n][2];
	for(int i = 0; i < n; i++){
	    coordinates[i][0] = (double)x[i];
	    coordinates[i][1] = (double)y[i];
	}
	widths = w;
	numberOfLints = n;
    }
    
    Lints(double[][] co, double[] w, int n, double[][] r, double[] t){
	coordinates = co;
	widths =w;
	numberOfLints = n;
	rgbs = r;
	totalWeights = t;
    }


    double[][] getCoordinates(){
	return coordinates;
    }
    double[] getCoordinates(int n){
	return coordinates[n];
    }
    double[] getWidths(){
	return widths;
    }
    double getWidths(int n){
	return widths[n];
    }

    double[][] getRGBs(){
	return rgbs;
    }

    double[] getTotalWeights(){
	return totalWeights;
    }       

    int getNumberOfLints(){
	return numberOfLints;
    }

}
