package TAD;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RPackagesTest {

	/** "Direct Install" installs a local source package; the installed list attaches and detaches it. */
	@Test
	public void directInstallThenAttachAndDetach() throws Exception {
		RSession r = RSession.start();
		File dir = new File(r.env.WorkDir);
		File src = new File(dir, "tinypkg");
		new File(src, "R").mkdirs();
		// This is a minimal source package: a DESCRIPTION with the usual fields, a NAMESPACE
		// exporting tiny, and one R file.
		Files.writeString(new File(src, "DESCRIPTION").toPath(), "Package: tinypkg\nVersion: 0.1\nTitle: Tiny\n"
				+ "Description: A tiny test package.\nAuthor: T\nMaintainer: T <t@t.org>\nLicense: GPL-2\n");
		Files.writeString(new File(src, "NAMESPACE").toPath(), "export(tiny)\n");
		Files.writeString(new File(src, "R/tiny.R").toPath(), "tiny <- function() 42\n");
		// R must be on the PATH; exit status 0 means tinypkg_0.1.tar.gz, named from Package and
		// Version, was written in dir.
		assertEquals(0, new ProcessBuilder("R", "CMD", "build", "tinypkg").directory(dir).start().waitFor());
		File lib = new File(dir, "lib");
		lib.mkdir();
		// lib goes first in .libPaths, where R installs by default, so the package lands in the
		// test folder.
		r.enter(".libPaths(c(\"" + lib + "\", .libPaths()))");

		r.menu("Install TRAD packages"); // the chooser opens in the folder of the JRI library loaded
		// This is a one-element array so the lambda can store the chooser it finds.
		javax.swing.JFileChooser[] fc = new javax.swing.JFileChooser[1];
		r.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) fc[0] = RSession.find((Container) w, javax.swing.JFileChooser.class, null);
			return fc[0] != null;
		});
		assertEquals(new File(System.getProperty("java.library.path")), fc[0].getCurrentDirectory());
		// The chooser is closed without a choice; only its start folder is checked.
		SwingUtilities.invokeAndWait(fc[0]::cancelSelection);

		File tarball = new File(dir, "tinypkg_0.1.tar.gz");
		r.chooseLater(tarball);
		r.menu("Direct Install");
		// The folder alone does not show that the install has finished, so busy must also be
		// false.
		r.waitFor(() -> new File(lib, "tinypkg/R").exists() && !r.ri.busy);

		attach(r, "tinypkg", true);
		assertEquals(42, r.ri.ParseAndEval("tiny()").asInteger());
		attach(r, "tinypkg", false);
		assertFalse(r.exists("tiny"));
	}

	/** ticks or unticks the package's "Attached" box in the installed list and presses OK */
	void attach(RSession r, String pkg, boolean on) throws Exception {
		r.menu("Installed and Search List");
		JDialog d = null;
		// This polls up to 100 times, 10 s in all; if the dialog never shows, d stays null and the
		// next step fails.
		for (int i = 0; i < 100 && d == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && r.env.dict.get("Installed packages").equals(((JDialog) w).getTitle())) d = (JDialog) w;
		}
		JDialog dialog = d;
		SwingUtilities.invokeAndWait(() -> {
			Container row = findLabel(dialog, pkg).getParent();
			Component[] cs = row.getComponents();
			// In a package row the check box comes just before the name label, so cs[i - 1] is
			// that box; i starts at 1 so the index is never negative.
			for (int i = 1; i < cs.length; i++)
				if (cs[i] instanceof JLabel && pkg.equals(((JLabel) cs[i]).getText())) ((JCheckBox) cs[i - 1]).setSelected(on);
		});
		r.answer("OK");
		// exists("tiny") follows the attach and the detach, since it looks along the search path.
		r.waitFor(() -> r.exists("tiny") == on);
	}

	/**
	 * This is a depth-first search for the first label with the text; it returns null if there is
	 * none.
	 */
	static JLabel findLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())) return (JLabel) child;
			if (child instanceof Container) {
				JLabel l = findLabel((Container) child, text);
				if (l != null) return l;
			}
		}
		return null;
	}
}
