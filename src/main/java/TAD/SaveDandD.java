/*
 * Asks whether to save the instance, then runs a save-file chooser until the user picks a .dad
 * file that is new or may be overwritten, and writes env.doc there. The chooser is built on first
 * use and reused afterwards. The chooser's directory and the name of the written file are kept in
 * env, so the next save opens where the last one ended.
 */
package TAD;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the current DandD instance (env.doc) into a .dad file chosen by the user.
 */
public class SaveDandD {
	TRAD env;
	MyJFileChooser fcDandD;
	Object[] options = { "Yes", "No" };

	SaveDandD(TRAD env) {
		this.env = env;
	}

	/**
	 * Asks the question, lets the user choose the file and writes the instance.
	 * @return 0 saved, 1 not saved, 2 cancelled
	 */
	public int save(String question) {
		String[] buttons = { env.dict.get("Yes"), env.dict.get("No"), env.dict.get("Cancel") };
		// Button 0 is Yes and 1 is No; every other result is treated as cancel.
		int ans = ConfirmDialog.show(env, env.frame, env.images.DandD,
				env.dict.get("Save DandD instance"), env.dict.get(question),
				null, new Dimension((int) (350 * env.expand), (int) (110 * env.expand)), env.bgcolor,
				3, buttons);
		if (ans == 1) return 1;
		if (ans != 0) return 2;

		if (fcDandD == null) fcDandD = makeFcDandD();
		fcDandD.setCurrentDirectory(env.filechooserDirForSaveDandD);
		if (env.DandDSaveFile != null) {
			// Preselects the name of the last saved file inside the remembered directory.
			fcDandD.setSelectedFile(new File(env.filechooserDirForSaveDandD, env.DandDSaveFile));
		}
		File f;
		if (fcDandD.showSaveDialog(env.frame) == JFileChooser.APPROVE_OPTION) {
			f = dadFile(fcDandD.getSelectedFile());
		} else {
			return 2;
		}
		// Each refusal to overwrite reopens the chooser; leaving it returns 2 without writing
		// anything.
		while (f.exists() &&
				JOptionPane.showOptionDialog(env.frame,
					env.dict.get("Overwrite?"), f.getName(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, options, options[JOptionPane.YES_OPTION]) != JOptionPane.YES_OPTION) {
			if (fcDandD.showSaveDialog(env.frame) == JFileChooser.APPROVE_OPTION) {
				f = dadFile(fcDandD.getSelectedFile());
			} else {
				return 2;
			}
		}
		// The directory is remembered only once a file has been accepted.
		env.filechooserDirForSaveDandD = fcDandD.getCurrentDirectory();
		return saveExec(f);
	}

	/**
	 * Writes env.doc into f. Returns 0 when written (and clears env.docChange), 1 otherwise.
	 */
	int saveExec(File f) {
		String err = env.util.writeDocument(env.doc, f.getPath());
		// writeDocument signals success with an empty string; any other text is the error shown to
		// the user.
		if (!err.equals("")) {
			JOptionPane.showMessageDialog(env.frame, env.dict.get("Unable to write to file") + "\n" + err, env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
			return 1;
		}
		env.DandDSaveFile = f.getName();
		env.docChange = false;
		return 0;
	}

	File dadFile(File f) {
		// The check ignores case: "a.DAD" is kept as is, while "a" becomes "a.dad".
		if (f.getName().toLowerCase().endsWith(".dad")) return f;
		return new File(f.getPath() + ".dad");
	}

	MyJFileChooser makeFcDandD() {
		MyJFileChooser jc = new MyJFileChooser(env);

		SwingUtilities.updateComponentTreeUI(jc);

		jc.setApproveButtonText(env.dict.get("Save"));
		jc.setIconImage(env.images.fileWrite);
		jc.setFileHidingEnabled(false);
		jc.setFileFilter(new FileNameExtensionFilter("DandD", "dad"));
		jc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jc.setDialogTitle(env.dict.get("DandD file"));

		return jc;
	}
}
