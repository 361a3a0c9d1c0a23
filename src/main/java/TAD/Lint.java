/*
 * One point of the en face view: its x and y, a width, a colour, and a running sum of the weights
 * passed in with colours.
 */
package TAD;

// enface view で　１点の情報

class Lint{
    private double width;
    private double[] coordinates;
    private double[] rgb;
    private double totalWeight;
    Lint(double x, double y, double width){
	totalWeight = 0;
	rgb = new double[3];
	coordinates = new double[2];
	coordinates[0] = x;
	coordinates[1] = y;
	this.width = width;

    }
    
    double[] getCoordinates(){
	return coordinates;
    }
    double getWidth(){
	return width;
    }
    void putWidth(double width){
	this.width = width;
    }
    double[] getRGB(){
	return rgb;
    }
    /**
     * The colour array is replaced by the one given, while w is added to the total rather than
     * replacing it.
     */
    void putRGB(double[] rgb, double w){
	this.rgb = rgb;
	totalWeight += w;
    }

    double getTotalWeight(){
	return totalWeight;
    }
}
