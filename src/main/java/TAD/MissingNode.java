/*
 * Stores a circle's centre and radius for a missing-value marker, with a fill flag that starts
 * true and can only be cleared by setUnfilled().
 */
package TAD;

class MissingNode{
	private double x;
	private double y;
	private double r;
	private boolean fill = true;
	
	MissingNode(double _x, double _y, double r){
		x = _x;
		y = _y;
		this.r = r;
	}

	public boolean getFill(){
		return fill;
	}
	
	public double getR(){
		return r;
	}
	
	public double getX(){
		return x;
	}
	
	public double getY(){
		return y;
	}
	
	
	public void setUnfilled(){
		fill = false;
	}
}
