/*
 * Draws a dendrogram in a Swing panel, its horizontal extent taken from the margins and label
 * widths of a TextilePlot. paintComponent builds an affine map from normalized position and height
 * to pixels, narrows it by the zoom window in wax, wbx, way and wby, and reads the greatest merge
 * height from dist/maxMerge. It then recursively draws each tree from the SingleEndLinkage as two
 * vertical legs joined by a horizontal bar. paintOriginal draws a Linkage.Node tree, giving each
 * subtree a width in proportion to its leaf count and labelling the leaves. The get methods read
 * single merges from the binary files dist/merge<index>.
 */
package Dendrogram;

import TAD.TextilePlot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

import javax.swing.JPanel;

public class DendrogramPanel extends JPanel {

	private Linkage.Node nd;
	private int n;
	private SingleEndLinkage sel;
	/**
	 * ax, bx, ay, by map a normalized position x and height h to the pixel point (ax + bx*x, ay +
	 * by*h); wax, wbx, way, wby hold the visible window as a start and a width in normalized
	 * units.
	 */
	private double ax, bx, ay, by, wax, wbx, way, wby;
	private int fontSize = 12;
	private int from, to; // 2つのポジションの最小値と最大値

	private TextilePlot txp;

	private boolean all = true;

	// ----- コンストラクタ -------------------------------------
	public DendrogramPanel(TextilePlot plot, SingleEndLinkage s) {
		// The window starts at the full range before the linkage is stored; paintComponent later
		// replaces n with the order length minus one.
		txp = plot;
		setWindowSize();
		sel = s;
		n = sel.getLength();
	}

	// -----------------------------------------------------

	// ツリーを描く
	private void drawTree2(Graphics2D g, int treeNo, double maxM) {
		// Negative indices mark leaves. Recursion below only descends into non-negative children,
		// so this branch is reached only when a whole tree passed in is a single leaf, drawn as
		// one line from the top edge down to the baseline ay.
		if (treeNo < 0) {
			// 葉の場合 = 再帰の終点
			String str;
			str = Integer.toString(-treeNo);
			g.draw(new Line2D.Double(ax + bx * (sel.getPosi(treeNo) / n), 0, ax
					+ bx * (sel.getPosi(treeNo) / n), ay));
			// 垂線を1本引くだけ
			return;
		}

		double yaxis; // 横線の高さ
		int leftp; // 左側のidxP
		int rightp; // 右側のidxP
		double axLeft; // 左横座標
		double ayLeft; // 左縦軸座標
		double axRight; // 右横座標
		double ayRight; // 右縦軸座標
		// Heights are divided by maxM, so a merge at height maxM lands at ay + by and height 0
		// lands at the baseline ay.
		yaxis = ay + by * sel.getHeight(treeNo) / maxM;

		leftp = sel.getLeft(treeNo);
		rightp = sel.getRight(treeNo);
		axLeft = ax + bx * (sel.getLeftPosi(treeNo)) / n;
		ayLeft = ay + by * (sel.getLeftHeight(treeNo)) / maxM;
		axRight = ax + bx * (sel.getRightPosi(treeNo)) / n;
		ayRight = ay + by * (sel.getRightHeight(treeNo)) / maxM;

		g.setFont(new Font("", Font.PLAIN, fontSize));
		g.setPaint(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Each leg rises from its child's height to this node's bar, and the bar joins the two
		// legs into a bracket.
		g.draw(new Line2D.Double(axLeft, ayLeft, axLeft, yaxis));
		g.draw(new Line2D.Double(axRight, ayRight, axRight, yaxis));
		g.draw(new Line2D.Double(axLeft, yaxis, axRight, yaxis));

		if (leftp < 0) {
			Integer.toString(-leftp);
		} else {
			drawTree2(g, leftp, maxM);
		}
		if (rightp < 0) {
			Integer.toString(-rightp);
		} else {
			drawTree2(g, rightp, maxM);
		}
	}

	private void drawTree(Graphics2D g, int treeNo, double maxM) {
		if (treeNo < 0) {
			// 葉の場合 = 再帰の終点
			String str;
			str = Integer.toString(-treeNo);
			// Unlike drawTree2, x is scaled over the position range from..to: with from 2 and to
			// 6, position 4 lands at ax + bx/2.
			g.draw(new Line2D.Double((int) (ax + bx * (sel.getPosi(treeNo) - from)
					/ (to - from)), 0, (int) (ax + bx
					* (sel.getPosi(treeNo) - from) / (to - from)), ay));
			// 垂線を1本引くだけ
			return;
		}

		double yaxis; // 横線の高さ
		int leftp; // 左側のidxP
		int rightp; // 右側のidxP
		double axLeft; // 左横座標
		double ayLeft; // 左縦軸座標
		double axRight; // 右横座標
		double ayRight; // 右縦軸座標
		yaxis = ay + by * sel.getHeight(treeNo) / maxM;

		leftp = sel.getLeft(treeNo);
		rightp = sel.getRight(treeNo);
		axLeft = ax + bx * (sel.getLeftPosi(treeNo) - from) / (to - from);
		ayLeft = ay + by * (sel.getLeftHeight(treeNo)) / maxM;
		axRight = ax + bx * (sel.getRightPosi(treeNo) - from) / (to - from);
		ayRight = ay + by * (sel.getRightHeight(treeNo)) / maxM;

		g.setFont(new Font("", Font.PLAIN, fontSize));
		g.setPaint(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.draw(new Line2D.Double(axLeft, ayLeft, axLeft, yaxis));
		g.draw(new Line2D.Double(axRight, ayRight, axRight, yaxis));
		g.draw(new Line2D.Double(axLeft, yaxis, axRight, yaxis));

		if (leftp < 0) {
			Integer.toString(-leftp);
		} else {
			drawTree(g, leftp, maxM);
		}
		if (rightp < 0) {
			Integer.toString(-rightp);
		} else {
			drawTree(g, rightp, maxM);
		}
	}

	/**
	 * Shows the whole range: start 0 and width 1 on both axes.
	 */
	public void setWindowSize() {
		wax = 0.0;
		wbx = 1.0;
		way = 0.0;
		wby = 1.0;
	}

	// ----- ウィンドウサイズを決定する
	public void setWindowSize(double widthAx, double widthBx, double heightAy,
			double heightBy) {
		wax = widthAx;
		wbx = widthBx;
		way = heightAy;
		wby = heightBy;
	}

	// ----- ウィンドウサイズを決定する (上下方向は変化なし)
	public void setWindowSize(double widthAx, double widthBx) {
		// Only the horizontal window changes; way and wby keep their earlier values.
		wax = widthAx;
		wbx = widthBx;
	}

	// ----- ダイアグラム描く -----------------------------------
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		Dimension size = getSize();
		// ----- 背景を白色で塗り潰す
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, size.width, size.height);
		// ----- 前景色を青色で設定
		g2.setColor(Color.blue);

		double top = (txp.getPlotBottomMargin() - way) / wby;
		double btm = (txp.getPlotTopMargin() - way) / wby;

		by = -getHeight() + 5;
		// Before the window is applied, height 0 sits five pixels above the bottom edge and height
		// 1 at the top edge.
		ay = getHeight() - 5;

		// The left edge is the widest of the negated plot left margin, the warp layer width plus
		// the weft label width, and the warp label region's left width; bx is what remains after
		// the matching right-side allowance.
		ax = Math.max(Math.max(-txp.getPlotLeftMargin(), txp.getPlotRegion()
				.getWarpLayer().getLeftWidth())
				+ txp.getPlotRegion().getWeftLabelWidth(), txp.getWarpLabelRegion().getLeftWidth());
		bx = getSize().width
				- Math.max(txp.getWarpLabelRegion().getRightWidth(), Math.max(txp
						.getPlotRegion().getWarpLayer().getRightWidth(), -txp.getPlotRightMargin())) - ax;

		// Rescales so the window [wax, wax+wbx] fills the span: with ax 10, bx 200, wax 0.25 and
		// wbx 0.5, bx becomes 400 and ax becomes -90, so 0.25 maps to 10 and 0.75 to 210. The
		// vertical axis is handled the same way.
		ax -= wax * bx / wbx;
		bx /= wbx;
		ay -= way * by / wby;
		by /= wby;

		n = sel.getOrder().length() - 1;
		Bint trees = sel.getTrees();

		double mx = 0.0;
		Bdouble maxMerge = new Bdouble("dist/maxMerge");
		// maxM is the first value in dist/maxMerge and divides every height.
		double maxM = maxMerge.get(0);
		maxMerge.close();
		OValue[] value = null;

		Bint order = new Bint("dist/order");
		// from and to are indices into dist/order, turned here into the positions looked for in
		// the orderNames files.
		int posiFROM = order.get(from);
		int posiTO = order.get(to);
		order.close();
		if (!all) {
			// 指定されたpositionのみ書く
			try {
				BufferedReader in = new BufferedReader(new FileReader(new File(
						"dist/orderNames")));
				String str = in.readLine();
				int idx = 0;

				// Each line of dist/orderNames names a file of positions, and its line index idx
				// matches the tree index in trees. Lines are skipped until one contains posiFROM;
				// that tree and each following one are drawn, stopping after the tree whose file
				// contains posiTO or at end of file.
				while (str != null) {
					Bint t = new Bint(str);
					t.count();
					if (t.isInclude(posiFROM) >= 0) {

						while (true) {
							if (str == null)
								break;
							drawTree(g2, trees.get(idx), maxM);
							if (t.isInclude(posiTO) >= 0)
								return;
							str = in.readLine();
							if (str == null)
								return;
							t = new Bint(str);
							idx++;
						}
					}
					idx++;
					str = in.readLine();

				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 全部描く
			try {
				// Draws each tree with drawTree2, which scales x by n instead of the from..to
				// range.
				for (int i = 0; i < trees.length(); i++) {
					drawTree2(g2, trees.get(i), maxM);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each dist/merge<index> file holds, in order, the int left child, the int right child, a
	 * double height and a double x; each getter reads from the start up to its field. On a read
	 * failure the stack trace is printed and 0 is returned.
	 */
	public int getLeft(int mergeIdx) {
		DataInputStream in;
		int leftP = 0;
		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			leftP = in.readInt(); // 整数として取得
		} catch (Exception e) {
			e.printStackTrace();
		}
		return leftP;
	}

	public int getRight(int mergeIdx) {
		DataInputStream in;
		int leftP = 0;
		int rightP = 0;
		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			leftP = in.readInt(); // 整数として取得
			rightP = in.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rightP;
	}

	public double getX(int mergeIdx) {
		DataInputStream in;
		int leftP = 0;
		int rightP = 0;
		double xx;

		xx = 0.0;

		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			leftP = in.readInt(); // 整数として取得
			rightP = in.readInt();

			// Skips the height to reach the fourth field.
			in.readDouble();
			xx = in.readDouble();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xx;
	}

	public double getHeight(int mergeIdx) {
		DataInputStream in;
		int leftP = 0;
		int rightP = 0;
		double heightR;
		heightR = 0.0;

		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			leftP = in.readInt(); // 整数として取得
			rightP = in.readInt();
			heightR = in.readDouble();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return heightR;
	}

	public double getLeftHeight(int mergeIdx) {
		DataInputStream in;
		int nodeIdx;
		double heightL;
		heightL = 0.0;

		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			nodeIdx = in.readInt(); // 整数として取得
			// A negative child index marks a leaf, which gets height 0; otherwise the child's
			// height is read from its own merge file.
			if (nodeIdx >= 0) {
				heightL = getHeight(nodeIdx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return heightL;
	}

	public double getRightHeight(int mergeIdx) {
		DataInputStream in;
		int nodeIdx;
		double heightR;
		heightR = 0.0;

		try {
			in = new DataInputStream(new FileInputStream("dist/merge" + mergeIdx));
			nodeIdx = in.readInt(); // 整数として取得
			// This second int is the right child index; the first read only advances the stream.
			nodeIdx = in.readInt();
			if (nodeIdx >= 0) {
				heightR = getHeight(nodeIdx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return heightR;
	}

	private void drawTree(Graphics2D g, Linkage.Node node, double maxM, double st,
			double ed) {
		String str;
		double wd = ed - st;
		// The span st..ed is split between the children in proportion to their leaf counts, and
		// each child sits at the middle of its share: with st 0, ed 1, three left tips and one
		// right, xLeft is at 0.375 and xRight at 0.875.
		int totalTipN = node.getValues().length;
		int leftTipN = node.getLeft().countEnds();
		int rightTipN = node.getRight().countEnds();
		double wdLeft = wd * leftTipN / totalTipN;
		double wdRight = wd * rightTipN / totalTipN;
		double xLeft = ax + bx * (st + wdLeft / 2.0);
		double xRight = ax + bx * (st + wdLeft + wdRight / 2.0);
		double yLeft = ay + by * (node.getLeft().getHeight() / maxM);
		double yRight = ay + by * (node.getRight().getHeight() / maxM);
		double yCenter = ay + by * (node.getHeight() / maxM);
		g.setFont(new Font("", Font.PLAIN, fontSize));
		g.setPaint(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.draw(new Line2D.Double(xLeft, yLeft, xLeft, yCenter));
		g.draw(new Line2D.Double(xRight, yRight, xRight, yCenter));
		g.draw(new Line2D.Double(xLeft, yCenter, xRight, yCenter));
		if (node.getLeft().isInt() == true) {
			str = Integer.toString(node.getLeft().getValue());
			// Leaf labels are centered under the leg, two font heights below its lower end.
			g.drawString(str, (int) xLeft - g.getFontMetrics().stringWidth(str) / 2,
					(int) yLeft + 2 * fontSize);
		} else {
			drawTree(g, node.getLeft(), maxM, st, st + wdLeft);
		}
		if (node.getRight().isInt() == true) {
			str = Integer.toString(node.getRight().getValue());
			g.drawString(str, (int) xRight - g.getFontMetrics().stringWidth(str) / 2,
					(int) yRight + 2 * fontSize);
		} else {
			// The right child's share runs from the end of the left share to the parent's end ed.
			drawTree(g, node.getRight(), maxM, st + wdLeft, ed);
		}
	}

	public void paintOriginal(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Dimension size = getSize();
		// ----- 背景を白色で塗り潰す
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, size.width, size.height);
		// ----- 前景色を黒で設定
		g2.setColor(Color.BLACK);
		ax = 30; // = the width of the left margin
		bx = size.width - 50; // = the width of the drawing zone
		// Leaves three font heights for labels below and three above: with height 400 and font
		// size 12, ay is 364 and by is -328, so the root at maxM sits at y 36.
		ay = size.height - fontSize * 3;
		by = -(size.height - fontSize * 6);
		// Heights are scaled by the root's height, so the root's bar reaches the top of the
		// drawing area, and the root gets the whole width 0..1.
		double maxM = nd.getHeight();
		drawTree(g2, nd, maxM, 0, 1);
	}

}
