/*
 * Computes the Manhattan distance between two rows of the stored matrix on every getDist call
 * instead of keeping a table. Each setInf call appends a pair to the row and col lists, copying
 * both lists. check matches a stored pair in either order, and getDist then returns positive
 * infinity for it. The double[][] constructor keeps the caller's array itself, so later changes to
 * it show up in the distances.
 */
package Dendrogram;

class Manhattan2 {
	private double[][] m;

	private int[] row = null;
	private int[] col = null;

	Manhattan2() {
	}

	Manhattan2( double[][] r ) {
		m = r;
	}

	Manhattan2( int[][] rr ) {
	}

	public void setDist( double[][] b ) { m = b; }

	public int length() { return m.length; }

	public void setInf( int i, int j ) {
		if ( row == null ) {
			row = new int[1];
			col = new int[1];
			row[0] = i;
			col[0] = j;
		} else {
			int[] rowNew = new int[row.length+1];
			int[] colNew = new int[row.length+1];
			double[] infNew = new double[row.length+1];
			for ( int k = 0; k < row.length; k++ ) {
				rowNew[k] = row[k];
				colNew[k] = col[k];
			}
			rowNew[row.length] = i;
			colNew[col.length] = j;
			row = rowNew;
			col = colNew;
		}
	}

	/**
	 * Linear scan that returns the index of the matching pair, or -1 when there is none.
	 */
	private int check( int i, int j ) {
		if ( row == null ) return -1;
		for ( int k = 0; k < row.length; k++ ) {
			if ( row[k] == i && col[k] == j ) return k;
			else if ( col[k] == i && row[k] == j ) return k;
		}
		return -1;
	}

	public double getDist( int i, int j ) {
		if ( check( i, j ) > -1 ) return Double.POSITIVE_INFINITY;
		double dd = 0.0;
		for ( int k = 0; k < m[0].length; k++ ) {
			dd += Math.abs( m[i][k] - m[j][k] );
		}
		return dd;
	}
}
