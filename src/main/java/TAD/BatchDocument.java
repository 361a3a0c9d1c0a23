package TAD;
// SKELETON: to be written
import javax.swing.text.*;
public class BatchDocument extends DefaultStyledDocument {
	void appendBatchString(String s, AttributeSet a){} void appendBatchLineFeed(AttributeSet a){}
	void processBatchUpdates(int offset) throws BadLocationException {} int getOffset(){return 0;}
}
