/*
 * Swaps the paragraph view of a StyledEditorKit so that each paragraph is laid out as one unbroken
 * row however long it is. The kit returns a single view factory, which maps element names to the
 * standard Swing views. Only paragraphs get a different view, whose layout ignores the offered
 * width and whose minimum size is its full line.
 */
package TAD;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * StyledEditorKit whose paragraphs are never broken into several lines (R script editor).
 */
public class NoWrapEditorKit extends StyledEditorKit {
	/**
	 * The factory keeps no state, so this one instance serves every document the kit displays.
	 */
	private final ViewFactory factory = new NoWrapViewFactory();

	public NoWrapEditorKit() {
	}

	@Override
	public ViewFactory getViewFactory() {
		return factory;
	}

	static class NoWrapViewFactory implements ViewFactory {
		public View create(Element elem) {
			String kind = elem.getName();
			// Every element not matched below, such as a run of text content, falls through to
			// LabelView.
			if (AbstractDocument.ParagraphElementName.equals(kind)) {
				return new NoWrapParagraphView(elem);
			} else if (AbstractDocument.SectionElementName.equals(kind)) {
				return new BoxView(elem, View.Y_AXIS);
			} else if (StyleConstants.ComponentElementName.equals(kind)) {
				return new ComponentView(elem);
			} else if (StyleConstants.IconElementName.equals(kind)) {
				return new IconView(elem);
			}
			return new LabelView(elem);
		}
	}

	/** A paragraph laid out as if it had unlimited width, so its line is never wrapped. */
	static class NoWrapParagraphView extends ParagraphView {
		NoWrapParagraphView(Element elem) {
			super(elem);
		}

		@Override
		public void layout(int width, int height) {
			// Laying out at Short.MAX_VALUE instead of the offered width means no row ever reaches
			// the wrap limit; the height is passed on unchanged.
			super.layout(Short.MAX_VALUE, height);
		}

		@Override
		public float getMinimumSpan(int axis) {
			// Reporting the preferred span as the minimum stops a container from sizing the
			// paragraph narrower than its unwrapped line.
			return super.getPreferredSpan(axis);
		}
	}
}
