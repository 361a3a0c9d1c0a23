/*
 * Opens a URL in a browser chosen by name from the environment's setting, or in a platform default
 * when none is set. Known names map to fixed launch commands. Any other name is run as a path to a
 * browser executable. Each launcher reports success only when starting the process throws no
 * exception; it does not wait for the process or check its result.
 */
package TAD;

import javax.swing.JOptionPane;

class HtmlBrowser {
	TRAD env;

	HtmlBrowser() {
	}

	HtmlBrowser(TRAD env) {
		this.env = env;
	}

	/**
	 * An empty or missing setting uses the default browser, and a failure there shows no dialog;
	 * the error dialog appears only for a configured browser and when env is present.
	 */
	public boolean show(String url) {
		String browser = null;
		if (env != null) {
			browser = env.htmlBrowser;
		}

		if (browser == null || browser.equals("")) {
			return defaultBrowser(url);
		}

		boolean rst = false;
		if (browser.equals("Microsoft Edge")) {
			rst = MicrosoftEdge(url);
		} else if (browser.equals("Internet Explorer")) {
			rst = InternetExplorer(url);
		} else if (browser.equals("Opera")) {
			rst = Opera(url);
		} else if (browser.equals("Google Chrome")) {
			rst = GoogleChrome(url);
		} else if (browser.equals("FireFox")) {
			rst = FireFox(url);
		} else if (browser.equals("Safari")) {
			rst = Safari(url);
		} else {
			rst = pathToBrowser(url, browser);
		}

		if (rst) {
			return true;
		} else {
			if (env != null) {
				JOptionPane.showMessageDialog(null, browser + ": "
						+ env.dict.get("not found, choose other browser"),
						env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
	}

	boolean pathToBrowser(String url, String path) {
		if (path == null) return false;
		
		try {
			// On macOS the name or path goes through "open -a"; elsewhere it is executed directly
			// with the URL as its argument.
			if (!System.getProperty("os.name").toLowerCase().startsWith("mac")) {
				Runtime.getRuntime().exec(new String[] { path, url });
			} else {
				Runtime.getRuntime().exec(
						new String[] { "open", "-a", path, url });
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Edge on Windows, Safari everywhere else, whether or not Safari is installed.
	 */
	boolean defaultBrowser(String url) {
		if (isWindows()) {
			return MicrosoftEdge(url);
		} else {
			return Safari(url);
		}
	}

	boolean InternetExplorer(String url) {
		if (! isWindows()) return false;
		
		try {
			String path = System.getenv("ProgramFiles") + "\\Internet Explorer\\IEXPLORE.EXE";
			Runtime.getRuntime().exec(new String[] { path, url });
		} catch (Exception e) {
			return false;
		}
		return true;

	}

	boolean MicrosoftEdge(String url) {
		if (! isWindows()) return false;
		
		try {
			// Uses the microsoft-edge: protocol through cmd's start, with the URL quoted inside a
			// single command string.
			Runtime.getRuntime().exec("cmd /c start microsoft-edge:" + "\"" + url + "\"");
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	boolean Safari(String url) {
		try {
			if (isWindows()) {
				// The Windows path looks under the 32-bit program directory.
				String path = System.getenv("ProgramFiles(x86)") + "\\Safari\\Safari.exe";
				Runtime.getRuntime().exec(new String[] { path, url });
			} else {
				Runtime.getRuntime().exec(new String[] { "open", "-a", "Safari", url });
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	boolean FireFox(String url) {
		try {
			if (isWindows()) {
				String path = System.getenv("ProgramFiles") + "\\Mozilla Firefox\\firefox.exe";
				Runtime.getRuntime().exec(new String[] { path, url });
			} else {
				Runtime.getRuntime().exec(new String[] { "open", "-a", "FireFox", url });
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	boolean GoogleChrome(String url) {
		try {
			if (isWindows()) {
				String path = System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe";
				Runtime.getRuntime().exec(new String[] { path, url });
			} else {
				// Uses absolute paths for both the open tool and the application bundle, unlike
				// the other non-Windows launchers.
				Runtime.getRuntime().exec(new String[] { "/usr/bin/open", "-a", "/Applications/Google Chrome.app", url });
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	boolean Opera(String url) {
		try {
			if (isWindows()) {
				// The launcher is sought under the user's home profile rather than a program
				// directory.
				String path = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH") +
								"\\AppData\\Local\\Programs\\Opera\\launcher.exe";
				Runtime.getRuntime().exec(new String[] { path, url });
			} else {
				Runtime.getRuntime().exec(new String[] { "open", "-a", "Opera", url });
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static boolean isWindows() {
		String OS = System.getProperty("os.name").toLowerCase();
		// Matches only when the lowercased OS name begins with "window".
		if (OS.indexOf("window") == 0) return true;
		return false;
	}
}
