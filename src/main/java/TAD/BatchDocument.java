package TAD;

import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * A styled document whose text is queued by appendBatchString/appendBatchLineFeed and inserted at once by
 * processBatchUpdates, which is much faster than inserting a long table piece by piece.
 */
public class BatchDocument extends DefaultStyledDocument {
	private static final char[] EOL = { '\n' };
	private ArrayList<ElementSpec> batch = new ArrayList<ElementSpec>();
	private int offset = 0; // characters queued so far

	/** Queues the string. The attributes are copied, since callers change their set for the next line. */
	void appendBatchString(String str, AttributeSet a) {
		char[] chars = str.toCharArray();
		if (chars.length == 0) return;
		batch.add(new ElementSpec(a.copyAttributes(), ElementSpec.ContentType, chars, 0, chars.length));
		offset += chars.length;
	}

	/** Queues a line feed, which ends the paragraph. */
	void appendBatchLineFeed(AttributeSet a) {
		batch.add(new ElementSpec(a.copyAttributes(), ElementSpec.ContentType, EOL, 0, 1));
		AttributeSet paragraph = getParagraphElement(0).getAttributes();
		batch.add(new ElementSpec(null, ElementSpec.EndTagType));
		batch.add(new ElementSpec(paragraph, ElementSpec.StartTagType));
		offset++;
	}

	/** Inserts everything queued at the offset. */
	void processBatchUpdates(int offset) throws BadLocationException {
		ElementSpec[] inserts = batch.toArray(new ElementSpec[0]);
		batch.clear();
		insert(offset, inserts);
	}

	/** Number of characters queued so far, i.e. the offset of the next string. */
	int getOffset() {
		return offset;
	}
}
