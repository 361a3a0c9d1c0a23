/*
 * Precomputes a symmetric matrix of Manhattan distances between the rows of a double or int
 * matrix, taking the column count from the first row; for rows (1, 2) and (4, 0) the entry is 3 +
 * 2 = 5. The diagonal keeps Java's default 0, and an empty input gives a 0 by 0 matrix. setInf and
 * setDist write both mirrored cells.
 */
package Dendrogram;

public class Manhattan {
	double[][] dist;

	public void setDist( double[][] b ) { dist = b; }

	Manhattan() {
	}

	Manhattan( double[][] r ) {
		int ln = r.length;
		dist = new double[ln][ln];
		for ( int i = 0; i < ln-1; i++ ) {
			for ( int j = i + 1; j < ln; j++ ) {
				dist[j][i] = dist[i][j] = 0.0;
				for ( int k = 0; k < r[0].length; k++ ) {
					dist[j][i] += Math.abs( r[i][k] - r[j][k] );
				}
				dist[i][j] = dist[j][i];
			}
		}
	}

	Manhattan( int[][] rr ) {
		int ln = rr.length;
		dist = new double[ln][ln];
		for ( int i = 0; i < ln-1; i++ ) {
			for ( int j = i + 1; j < ln; j++ ) {
				dist[j][i] = dist[i][j] = 0.0;
				for ( int k = 0; k < rr[0].length; k++ ) {
					dist[j][i] += Math.abs( rr[i][k] - rr[j][k] );
				}
				dist[i][j] = dist[j][i];
			}
		}
	}

	public void setInf( int i, int j ) {
		setDist( i, j, Double.POSITIVE_INFINITY );
	}
	public int length() { return dist.length; }
	public double[][] getDist() { return dist; }
	public double getDist( int i, int j ) { return dist[i][j]; }
	/**
	 * Returns the row array itself, so writes through it change only row i and not the mirrored
	 * column.
	 */
	public double[] getDist( int i ) { return dist[i]; }
	public void setDist( int i, int j, double x ) {
		double[] tmp = dist[i];
		dist[j][i] = dist[i][j] = x;
	}
}
