package TAD;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated link of an HTML pane in the browser chosen in the configuration.
 */
public class HyperlinkHandler implements HyperlinkListener {
	TRAD env;

	HyperlinkHandler(TRAD env) {
		this.env = env;
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
		// a link the pane cannot resolve into a URL (no base) still has its text
		String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
		if (url == null || url.equals("")) return;
		new HtmlBrowser(env).show(url);
	}
}
