/*
 * Holds a binary merge tree whose leaves carry int values and whose internal nodes carry two
 * children and a merge height. cutree splits the tree into subtrees by comparing the height gaps
 * between parents and children. countCutree repeats the same walk only to count the pieces, so the
 * two must keep identical conditions or cutree will overrun or underfill its array. Both start
 * from topNode, which must be set first.
 */
package Dendrogram;

import javax.swing.JWindow;

// ----- 木構造の乗っ取り型（仮）
public class Linkage {

	// ----- ノードクラス -----------------------------
	public class Node {
		Node( Node L, Node R, double h ) {
			left = L; right = R; height = h;
		}

		Node( int val ) {
			value = val; isInt = true;
		}
		private boolean isInt = false;
		private Node left;
		private Node right;
		private double height;
		private int value;
		public int getValue() { return value; }
		public Node getLeft() { return left; }
		public Node getRight() { return right; }
		public double getHeight() { return height; }
		public boolean isInt() { return isInt; }
		public void setLeft( Node n ) { left = n; }
		public void setRight( Node n ) { right = n; }
		/**
		 * Gap between this node's height and its left child's; a leaf reports 0, and a leaf child
		 * counts as height 0 because a leaf's height is never set.
		 */
		public double getLeftHeightDiff() {
			if ( !isInt ) return height - left.getHeight();
			else return 0.0;
		}
		public double getRightHeightDiff() {
			if ( !isInt ) return height - right.getHeight();
			else return 0.0;
		}
		/**
		 * Collects leaf values in left-to-right order into an array sized by countEnds.
		 */
		public int[] getValues() {
			int[] values = new int[countEnds()];
			int i = 0;
			if ( isInt ) {
				values[0] = value;
				return values;
			}
			i = getValues( left, values, i );
			i = getValues( right, values, i );
			return values;
		}

		public int getValues( Node nd, int[] values, int i ) {
			if ( nd.isInt() ) {
				values[i++] = nd.value;
				return i;
			}
			i = getValues( nd.getLeft(), values, i );
			i = getValues( nd.getRight(), values, i );
			return i;
		}
	
		public int countEnds() {
			int nm = 0;
			if ( isInt ) { nm++; return nm; }
			int nmL = countEnds( left );
			int nmR = countEnds( right );
			return nm + nmL + nmR;
		}

		public int countEnds( Node nd ) {
			int nm = 0;
			if ( nd.isInt() ) { nm++; return nm; }
			int nm2 = countEnds( nd.getLeft() );
			int nm3 = countEnds( nd.getRight() );
			return nm+nm2+nm3;
		}
	};

	// 親子間の高さの差を閾値としてツリーを部分木に切り分ける
	public Node[] cutree() {
		int nm = 0;
		Node[] nd = new Node[countCutree()];
		if ( topNode.isInt ) nd[0] = topNode;
		else {
			int i = cutree( topNode.getLeft(), nd, topNode.getLeftHeightDiff(), nm );
			i = cutree( topNode.getRight(), nd, topNode.getRightHeightDiff(), i );
		}
		return nd;
	}

	/**
	 * threshold is the gap between node and its parent. The node is split further when either
	 * non-leaf child sits farther below it than that gap; otherwise the node is emitted whole. For
	 * a root at 10 with a child at 8 (gap 2) whose own child is at 1 (gap 7), the child at 8 is
	 * split. Leaves are always emitted as single pieces.
	 */
	public int cutree( Node node, Node[] nd, double threshold, int i ) {
		if ( node.isInt() ) {
			nd[i++] = node;
			return i;
		}

		if ( (!node.getLeft().isInt() && node.getLeftHeightDiff() > threshold) ||
			 (!node.getRight().isInt() && node.getRightHeightDiff() > threshold) ) {
			i = cutree( node.getLeft(), nd, node.getLeftHeightDiff(), i );
			i = cutree( node.getRight(), nd, node.getRightHeightDiff(), i );
			return i;
		}
		nd[i++] = node;
		return i;
	}


	public int countCutree() {
		int nm = 0;
		if ( topNode.isInt ) return 1;
		else {
			int nmL = countCutree( topNode.getLeft(), topNode.getLeftHeightDiff(), nm );
			int nmR = countCutree( topNode.getRight(), topNode.getRightHeightDiff(), nmL );
			return nmR;
		}
	}

	public int countCutree( Node node, double threshold, int nm ) {
		if ( node.isInt() ) { nm++; return nm; }
		if ( (!node.getLeft().isInt() && node.getLeftHeightDiff() > threshold) ||
			 (!node.getRight().isInt() && node.getRightHeightDiff() > threshold) ) {
			nm = countCutree( node.getLeft(), node.getLeftHeightDiff(), nm );
			nm = countCutree( node.getRight(), node.getRightHeightDiff(), nm );
			return nm;
		}
		nm++;
		return nm;
	}

	public Node getTopNode() { return topNode; }

	/**
	 * True when any leaf below node holds val.
	 */
	public boolean isIncludes( Node node, int val ) {
		boolean bool = false;
		if ( node.isInt ) bool |= node.getValue() == val;
		else {
			bool |= isIncludes( node.getLeft(), val );
			bool |= isIncludes( node.getRight(), val );
		}
		return bool;
	}

	public Node[] nodes;
	public Node topNode;
	public JWindow win;
}
