/*
 * Stacks the rows of several data vectors into one Q-row matrix and hands it, with the weight
 * matrix, to a fresh TextilePlotTransform to compute location and scale. set must run before
 * getLocationAndScale returns anything. N is the number of weight-matrix rows, which is also the
 * number of data vectors read.
 */
package TAD;

import javax.swing.JOptionPane;

class HorizontalCriterion {
	TRAD env;
	ParallelCoordinate pc;
	TextilePlotTransform textilePlotTransform;
	private double[] mev;
	private double[][] weightMatrix = null;
	private int N, M;
	private int[] q;
	private int Q, ordered[], lo=0;
	
	HorizontalCriterion(TRAD env, ParallelCoordinate pc, double[][] weightMatrix, int[] q, int Q, int[] ordered) {
		this.env = env;
		this.pc = pc;
		this.weightMatrix = weightMatrix;
		N = weightMatrix.length;
		M = weightMatrix[0].length;
		this.q=q;
		this.Q=Q;
		this.ordered=ordered;
		lo=ordered.length;
		mev = new double[N];
	}

	/**
	 * Returns 0 on success or 1 when memory runs out, after showing an error dialog; each call
	 * replaces the previous transform.
	 */
	public int set(DataVector[] dv, int[] Nr, boolean newStyle) {
		int rtn=0; // error code
		
		double[][] dataMatrices = makeDataMatrices(dv, Nr);
		
		this.textilePlotTransform = new TextilePlotTransform(pc, env);

		if (newStyle) {
			try {
				this.textilePlotTransform.locationAndScale = this.textilePlotTransform.findLocationAndScale2(dataMatrices, weightMatrix, M, N, q, Q, mev, 1, Nr);
			} catch (OutOfMemoryError e) {
				JOptionPane.showMessageDialog(env.frame, "OutOfMemory",  "Error", JOptionPane.ERROR_MESSAGE);
				rtn=1;
			}
		} else {
			try {
				// This path does not assign locationAndScale here, so the getter returns whatever
				// the transform itself stored.
				this.textilePlotTransform.findLocationAndScale(dataMatrices, weightMatrix, M, N, q, Q, 1, ordered, lo, mev, 1, Nr);
			} catch (OutOfMemoryError e) {
				JOptionPane.showMessageDialog(env.frame, "OutOfMemory",  "Error", JOptionPane.ERROR_MESSAGE);
				rtn=1;
			}
		}

		dataMatrices = new double[0][0];
		return rtn;
	}

	double[][] getLocationAndScale() {
		if (textilePlotTransform == null) return null;
		return textilePlotTransform.locationAndScale;
	}

	/**
	 * Rows are placed consecutively; with Nr {2,3}, rows 0–1 come from dv[0] and rows 2–4 from
	 * dv[1], so Q must be at least the sum of Nr.
	 */
	double[][] makeDataMatrices(DataVector[] dv, int[] Nr) {
		double[][] data = new double[Q][];
		int offset = 0;

		for (int i = 0; i < N; i++) {
			double[][] dataMatrix1 = dv[i].getDataMatrix();
			for (int j = 0; j < Nr[i]; j++) {
				data[offset + j] = dataMatrix1[j];
			}
			offset += Nr[i];
			dataMatrix1 = new double[0][0];
		}
		
		return data;
	}
}
