/*
 * Holds the merge nodes of a dendrogram and the leaf order, and draws each node as a bracket: up
 * from the left child's height, across at the node's height, and down to the right child's height.
 * Heights run from 0 at the leaves to 1 at the top and are flipped, so a height of 1 lands at y =
 * 0.
 */
package TAD;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;


class Dendrogram_2 {
	private int numberOfNode;
	private DendrogramNode[] dendrogramNodes;
	private int[] order;

	Dendrogram_2 () {
	}

	void drawDendrogram (Graphics2D g2, double a, double b, double wByMax) {
		double xBefore, xAfter;
		double y;
		double[] x = new double[4];
		double[] wY = new double[4];
		for (int i = 0; i < numberOfNode; i++) {
			// Horizontal positions go through x * b + a, and a height h becomes wByMax * (1 - h),
			// so h = 0.5 with wByMax = 200 gives y = 100.
			xBefore = (dendrogramNodes[i].getLeft() * b + a);
			xAfter = dendrogramNodes[i].getRight() * b + a;
			y = wByMax - dendrogramNodes[i].getHeight() * wByMax;
			x[0] = xBefore;
			x[1] = xBefore;
			x[2] = xAfter;
			x[3] = xAfter;
			wY[0] = wByMax - dendrogramNodes[i].getLeftHeight() * wByMax;
			wY[1] = y;
			wY[2] = y;
			wY[3] = wByMax - dendrogramNodes[i].getRightHeight() * wByMax;
			for (int j = 0; j < 3; j++) g2.draw (new Line2D.Double(x[j], wY[j], x[j + 1], wY[j + 1]));
		}
	}
	DendrogramNode[] getDendrogramNode () {
		return dendrogramNodes;
	}
	int getNumber () {
		return numberOfNode;
	}
	int[] getOrder () {
		return order;
	}

	void setDendrogramNode (DendrogramNode[] a) {
		dendrogramNodes = a;
	}
	void setNumber (int set) {
		numberOfNode = set;
	}
	/**
	 * Copies only the first size entries, so later writes to a leave the stored order unchanged.
	 */
	void setOrder (int[] a, int size) {
		order = new int[size];
		for (int i = 0; i < size; i++) {
			order[i] = a[i];
		}
	}
	
}
