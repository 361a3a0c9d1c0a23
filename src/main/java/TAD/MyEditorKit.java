package TAD;

import javax.swing.text.StyledEditorKit;

/**
 * Editor kit of the read-only, fixed-font panes that list tables and results (Utility.makeOutputTextPane,
 * ShowTableRead.makeOutputTextPane). Their documents are BatchDocuments set by the callers.
 */
public class MyEditorKit extends StyledEditorKit {
	public MyEditorKit() {
	}
}
