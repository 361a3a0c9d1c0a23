/*
 * Sorts a sequence of double keys in ascending order while applying every swap to companion int
 * sequences, so each key keeps its associated indices. The Bdouble and Bint overloads partition
 * ranges of 10000 or more elements in place. Smaller ranges are copied into plain arrays with
 * get(i, j + 1), sorted by the array overloads and written back from i with set. Ranges starting
 * above ul are left as they are.
 */
package Dendrogram;

public class HalfwayQuickSort {

	public static int ul = 100000000;

	/**
	 * 
	 * ある条件に従って配列を並び替え その条件に使う配列r
	 * 並び替えの果てにこのクラスが生成されるときは 行の並び替え 列それぞれの並び替えについてそれぞれの値を出す 値と元もの インデックス を残す
	 * @param i indexed: start position
	 * @param j indexed: end position
	 */
	public static void quickSort(Bdouble r, Bint[] x, int i, int j) {
		if (i == j) {
			return;
		} else if (i > ul) {
			return;
		} else if (j - i < 10000) {
			System.out.println(i + " " + j);
			double[] rT = r.get(i, j + 1);
			int[][] xT = new int[2][];
			xT[0] = x[0].get(i, j + 1);
			xT[1] = x[1].get(i, j + 1);
			quickSort(rT, xT, 0, rT.length - 1);
			r.set(i, rT);
			x[0].set(i, xT[0]);
			x[1].set(i, xT[1]);
		} else {
			int p = pivot(r, i, j);
			if (p != -1) { // p==-1:全て同じ値の場合は何もせずリターン
				int k = partition(r, x, i, j, r.get(p));
				quickSort(r, x, i, k - 1);
				quickSort(r, x, k, j);
			}
		}
	}

	/**
	 * Scans right from i for the first key that differs from r[i] and returns the index of the
	 * larger of the two, or -1 when the whole range is equal. Because the pivot is the larger of
	 * two distinct keys, partition leaves at least one key on each side, so the returned k lies in
	 * i+1..j and both recursive ranges shrink.
	 */
	public static int pivot(Bdouble r, int i, int j) {
		int p, k;
		p = i + 1;

		while (p <= j && r.get(i) == r.get(p))
			p++;
		if (p > j)
			return -1;
		if (r.get(i) >= r.get(p))
			k = i;
		else
			k = p;
		return k;
	}

	/**
	 * Moves keys below p to the front and keys at or above p to the back, swapping the same
	 * positions in every x[k], and returns the first index of the upper part.
	 */
	public static int partition(Bdouble r, Bint[] x, int i, int j, double p) {
		int up, down;
		up = i;
		down = j;
		do {
			while (up <= j && r.get(up) < p)
				up++;
			while (down >= i && r.get(down) >= p)
				down--;
			if (up > down)
				break;

			r.swap(up, down);
			for (int k = 0; k < x.length; k++)
				x[k].swap(up, down);
			up++;
			down--;
		} while (true);
		return up;
	}

	public static void quickSort(double r[], int[][] x, int i, int j) {
		if (i == j) {
			return;
		} else if (i > ul) {
			return;
		} else {
			int p = pivot(r, i, j);
			if (p != -1) {
				int k = partition(r, x, i, j, r[p]);

				quickSort(r, x, i, k - 1);
				quickSort(r, x, k, j);
			}
		}

	}

	public static int pivot(double r[], int i, int j) {
		int p, k;
		p = i + 1;

		while (p <= j && r[i] == r[p])
			p++;
		if (p > j)
			return -1;
		if (r[i] >= r[p])
			k = i;
		else
			k = p;
		return k;
	}

	/**
	 * Array form of partition; only the first two rows of x are swapped along with the keys.
	 */
	public static int partition(double r[], int x[][], int i, int j, double p) {
		int up, down;
		up = i;
		down = j;
		do {
			while (up <= j && r[up] < p)
				up++;
			while (down >= i && r[down] >= p)
				down--;
			if (up > down)
				break;
			swap(r, up, down);
			swap(x[0], up, down);
			swap(x[1], up, down);
			up++;
			down--;
		} while (true);
		return up;
	}

	public static void swap(int[] tmp, int a, int b) {
		int wk;
		wk = tmp[a];
		tmp[a] = tmp[b];
		tmp[b] = wk;
	}

	public static void swap(double[] tmp, int a, int b) {
		double wk;
		wk = tmp[a];
		tmp[a] = tmp[b];
		tmp[b] = wk;
	}

	public static void swap(Bint[] w, int a, int b) {
		Bint B;
		B = w[a];
		w[a] = w[b];
		w[b] = B;
	}
}
