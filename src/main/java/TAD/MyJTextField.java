package TAD;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A customized JTextField for TAD
 *
 */
public class MyJTextField extends JTextField {
	public MyJTextField() {}

	public MyJTextField(int fieldNum) {
		super(fieldNum);
	}

	@Override
	protected Document createDefaultModel() {
		return new MultiLineDocument();
	}

	static class MultiLineDocument extends PlainDocument {
		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}
			// Replace line feeds with carriage returns so the text stays on one line
			char[] ca = str.toCharArray();
			for (int i = 0; i < ca.length; i++) {
				if (ca[i] == 10)
					ca[i] = 13;
			}
			super.insertString(offs, new String(ca), a);
		}
	}
}
