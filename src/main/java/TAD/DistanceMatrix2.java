/*
 * Computes pairwise distances between points into a packed upper-triangle array and arranges the
 * points into a dendrogram for Dendrogram_2. getDendrogram repeatedly takes the smallest
 * unconsumed distance through getMinimum and getMinimumIndex. It accepts a pair only when both
 * points are free ends of separate chains, so the accepted pairs link all points into one path.
 * fillOrder and isConnected walk these chains over the recorded pairs, and order ties each point
 * to the latest node of its chain. The path then gives evenly spaced leaf positions, heights are
 * scaled by the largest finite one, and each node takes its children's midpoints.
 */
package TAD;


class DistanceMatrix2 {
	private int maxNumLoop = 1000000;
	private double dist[];
	private int size;
	private int numberOfDist;

	/**
	 * Builds a test matrix of 101 points whose 5050 packed distances are square roots of uniform
	 * random numbers.
	 */
	DistanceMatrix2 () {
		double dist[] = new double [101*50];
		for (int i = 0; i < 101*50; i++) dist[i] = Math.sqrt(Math.random());
		this.dist = dist;
		this.size = 101;
		numberOfDist = size * (size - 1) / 2;
	}

	/**
	 * Entries are stored in the order (0,1), (0,2), ..., (0,n-1), (1,2) and so on. Dimension 0 is
	 * skipped, and a dimension counts only when both points have a positive weight and neither
	 * value is NaN.
	 */
	DistanceMatrix2 (double points[][], double useDetails[][], int dims, int numberOfPoint, double dims2[]) {
		int i, j;
		int idx = 0;

		dist = new double [(numberOfPoint - 1) * numberOfPoint / 2];
		for (i = 0; i < numberOfPoint - 1; i++) {
			for (j = i + 1; j < numberOfPoint; j++) {
				dist[idx] =  0.0;
				boolean needRefill = false;
				for (int dim = 1; dim < dims; dim++) {
					if (useDetails[i][dim] > 0.0 && useDetails[j][dim] > 0.0
					&& ! Double.isNaN(points[i][dim])  && ! Double.isNaN(points[j][dim]) ) {
						// With dims2, each term is w * |diff| * dims2[dim], using only point i's
						// weight w; without it, each term is (w * |diff|) squared and no root is
						// taken. For weights 1, differences 2 and 3, and dims2 values 2 and 0.5,
						// the distance is 4 + 1.5 = 5.5, or 4 + 9 = 13 without dims2.
						if (dims2 != null) {
							dist[idx] += useDetails[i][dim] * Math.abs(points[i][dim] - points[j][dim]) * dims2[dim];
							needRefill = true;
						}
						else {
							dist[idx] += useDetails[i][dim] * Math.abs(points[i][dim] - points[j][dim])
															* (useDetails[i][dim] * Math.abs(points[i][dim] - points[j][dim]));
							needRefill = true;
						}
					}		
				}
				// A pair with no usable dimension gets Double.MAX_VALUE.
				if (needRefill == false) dist[idx] = Double.MAX_VALUE;
				idx++;
			}
		}

		this.size = numberOfPoint;
		numberOfDist = size * (size - 1) / 2;
	}
	
	/**
	 * Walks from seed and then from seed2 along the first count recorded pairs, working on copies
	 * so each pair is crossed once, and stamps every point reached with count + 1. The new pair at
	 * index count is not walked, so each side marks only its own former chain.
	 */
	int[] fillOrder (int seed, int seed2, int[] idx, int[] idx2, int[] order, int count) {
		int[] wkIdx = new int[count];
		int[] wkIdx2 = new int[count];
		for (int i = 0; i < count; i++) {
			wkIdx[i] = idx[i];
			wkIdx2[i] = idx2[i];
		}
		order[seed] = order[seed2] = count + 1;
		int p = seed;
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < count; j++) {
				if (p == wkIdx[j]) {
					p = wkIdx2[j];
					wkIdx2[j] = wkIdx[j] = -1;
					order[p] = count + 1;
					break;
				}
				if (p == wkIdx2[j]) {
					p = wkIdx[j];
					wkIdx2[j] = wkIdx[j] = -1;
					order[p] = count + 1;
					break;
				}
			}
		}
		p = seed2;
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < count; j++) {
				if (p == wkIdx[j]) {
					p = wkIdx2[j];
					wkIdx2[j] = wkIdx[j] = -1;
					order[p] = count + 1;
					break;
				}
				if (p == wkIdx2[j]) {
					p = wkIdx[j];
					wkIdx2[j] = wkIdx[j] = -1;
					order[p] = count + 1;
					break;
				}
			}
		}
		wkIdx = wkIdx2 = null;
		
		return order;
	}

	Dendrogram_2 getDendrogram () {
		long time = System.currentTimeMillis();
		Dendrogram_2 dend = new Dendrogram_2();
		double seed = -1;
		int order[] = new int[size];
		int order2[] = new int[size];
		int idx[] = new int[size - 1];
		int idx2[] = new int[size - 1];
		DendrogramNode dendNode[] = new DendrogramNode[numberOfDist];

		for (int i = 0; i < size; i++) {
			order[i] = 0;
			order2[i] = 0;
		}
		dend.getDendrogramNode();
		DendrogramNode minPair;

		int i, j, k, k2;

		// Each pass accepts one pair, giving size - 1 nodes; every attempt consumes one distance,
		// and more than maxNumLoop attempts ends with null.
		for (int m = 0; m < size - 1; m++) {
		LOOP:	for (k = 0; k <= maxNumLoop; k++) {
				minPair = getMinimum(seed);
				seed = minPair.getHeight();
				i = minPair.getLeftInt();
				j = minPair.getRightInt();
				// skip pairs whose members are already merged as subtrees
				if (order2[i] != 0 || order2[j] != 0) continue;
				// Skips pairs whose points are the two ends of one chain, which would close a
				// loop.
				if (m > 0 && isConnected (i, j, idx, idx2, m)) continue;
				else {
					idx[m] = i;
					idx2[m] = j;
					// A point already in a chain is replaced by a reference to that chain's latest
					// node, stored as -order, and order2 then bars it from further pairs because
					// it now has two neighbours.
					if (order[i] > 0) {
						minPair.setLeftInt(-order[i]);
						order2[i] = 1;
						if (order[j] > 0) {
							minPair.setRightInt(-order[j]);
							order2[j] = 1;
						}
					} else if (order[j] > 0) {
						minPair.setRightInt(-order[j]);
						order2[j] = 1;
					}
				}
				order = fillOrder (i, j, idx, idx2, order, m);

				dendNode[m] = minPair;
				break LOOP;
			}
			if (k > maxNumLoop) return null;
		}

		double dmax = 0.0;
		// The accepted pairs form one path, and its first point with order2 still 0 is an end. The
		// walk lays the points out along the path, giving each node the positions k / (size - 1)
		// and (k + 1) / (size - 1), with the first recorded point on the left; for size 5 the
		// positions are 0, 0.25, 0.5, 0.75 and 1.
		for (i = 0; i < size; i++) {
			if (order2[i] == 0) { order[0] = i; break; }
		}
		for (k = 0; k < size - 1; k++) {
			for (j = 0; j < size - 1; j++) {
				if (order[k] == idx[j]) {
					order[k + 1] = idx2[j];
					dendNode[j].setLeft((double) k / (double) (size - 1));
					dendNode[j].setRight((double) (k + 1) / (double) (size - 1));
					idx2[j] = idx[j] = -1;
					break;
				}
				if (order[k] == idx2[j]) {
					order[k + 1] = idx[j];
					dendNode[j].setLeft((double) (k + 1) / (double) (size - 1));
					dendNode[j].setRight((double) k / (double) (size - 1));
					idx2[j] = idx[j] = -1;
					break;
				}
			}
		}

			// Scales heights by the last finite node height below Double.MAX_VALUE, searching back
			// from the last node, so that node's height becomes 1.
			for (k = 0; k < size - 1; k++) {
				if (!Double.isInfinite(dendNode[size - 2 - k].getHeight()) && !Double.isNaN(dendNode[size - 2 - k].getHeight()) 
				&& dendNode[size - 2 - k].getHeight() < Double.MAX_VALUE) {
				dmax = dendNode[size - 2 - k].getHeight();
					break;
				}
			}
			for (k = 0; k < size - 1; k++) {
				double sss = dendNode[k].getHeight();
				dendNode[k].setHeight (sss / dmax);
			}

		// A child reference -(n + 1) points at node n, which has a lower index and so is already
		// placed. The node's end moves to the midpoint of that child and takes the child's height,
		// while plain points keep height 0.
		for (k2 = 0; k2 < size - 1; k2++) {
			if (dendNode[k2].getLeftInt() < 0) {
				i = - dendNode[k2].getLeftInt() - 1;
				dendNode[k2].setLeft((dendNode[i].getRight() + dendNode[i].getLeft()) / 2.0);
				dendNode[k2].setLeftHeight (dendNode[i].getHeight());
			} else dendNode[k2].setLeftHeight (0.0);

			if (dendNode[k2].getRightInt() < 0) {
				i = - dendNode[k2].getRightInt() - 1;
				dendNode[k2].setRight((dendNode[i].getRight() + dendNode[i].getLeft()) / 2.0);
				dendNode[k2].setRightHeight (dendNode[i].getHeight());
			} else dendNode[k2].setRightHeight (0.0);
		}

		dend.setDendrogramNode (dendNode);
		dend.setNumber (size - 1);
		dend.setOrder (order, size);

		time = System.currentTimeMillis();
		return dend;
	}

	double[] getDist () {
		return dist;
	}

	DendrogramNode getMinimum (double a) {
		int i = 1, j = 0;
		int idx = getMinimumIndex(a);
		// convert the index in the packed upper triangle into a (row, column) pair
		double f = ((size - 1) * 2.0);
		// For size 4 and idx 3, f = 6, i = ceil((5 - sqrt(17)) / 2) = 1 and j = 1 + 3 - 4 + 1 + 1
		// = 2, which is the pair (1, 2).
		i = (int) Math.ceil((f - 1 - Math.sqrt((f - 1.0) * (f - 1.0) - 4.0 * ((idx + 1.0) * 2.0 - f))) / 2.0);
		j = i + idx - size * i + (1 + i) * i / 2 + 1;
		// Subtracting the offset added in getMinimumIndex restores the original distance as the
		// node height.
		return new DendrogramNode (j, i, dist[idx] - 10000);
	}
	/**
	 * Scans for the smallest non-NaN distance, and the first one wins ties. Infinite entries never
	 * beat the starting minimum, so turning a chosen Double.MAX_VALUE into infinity keeps that
	 * no-data pair from being picked again; MAX_VALUE plus the offset would round back to
	 * MAX_VALUE.
	 */
	private int getMinimumIndex(double a) {
		double min;
		int idx;
		int minIdx = 0;
		for (min = Double.POSITIVE_INFINITY, idx = 0; idx < numberOfDist; idx++) {
			if (Double.isNaN(dist[idx])) continue;
			if (min > dist[idx]) {
				min = dist[idx];
				minIdx = idx;
			}	
		}
		if (dist[minIdx] == Double.MAX_VALUE) dist[minIdx] = Double.POSITIVE_INFINITY;
		// the offset marks this distance as consumed for later searches
		dist[minIdx] += 10000.0;
		return minIdx;
	}

	int [] getOrder (int i[], int j[]) {
		int p = 4;
		int h[] = new int[p];
		return h;
	}
	public int getSize() {
		return size;
	}

	/**
	 * Follows the chain from p across the first m recorded pairs, crossing each pair at most once,
	 * and reports whether it reaches q; the walk stops early when it reaches an end with no
	 * further pair.
	 */
	boolean isConnected (int p, int q, int idxA[], int idx2A[], int m) {
		int[] idx = new int[m];
		int[] idx2 = new int[m];
		for (int i = 0; i < m; i++) {
			idx[i] = idxA[i];
			idx2[i] = idx2A[i];
		}
		int k;
		int js = p;
		for (k = 0; k < m; k++) {
			int i;
			for (i = 0; i < m; i++) {
				if (js == idx[i]) {
					js = idx2[i];
					idx2[i] = idx[i] = -1;
					break;
				} else if (js == idx2[i]) {
					js = idx[i];
					idx2[i] = idx[i] = -1;
					break;
				}
			}
			if (js == q) return true;
		}
		return false;
	}
}
