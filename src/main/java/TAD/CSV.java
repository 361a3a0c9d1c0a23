/*
 * Writes the current relation's main vectors to a user-chosen CSV file, and splits text lines into
 * fields. The constructor starts a thread that builds the file chooser, and save joins that thread
 * when the chooser is not yet set. save then asks for a file, confirming any overwrite, and hands
 * off to saveExec, which writes a header row and then one row per ID label. The static splitter
 * scans a line one character at a time, tracking whether it is inside quotes, and cellValue trims,
 * unquotes and unescapes each field.
 */
package TAD;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CSV {
  TRAD env;
  Dictionary dict;
  Object[] options = { "Yes", "No" };
  DataVector[] mainVectors;
  MyJFileChooser jc;
  /**
   * Worker that assigns jc; save joins it before first use so the chooser exists.
   */
  FcTask fcTask;

  CSV (TRAD env) {
    this.env = env;
    dict = env.dict;
    fcTask = new FcTask();
    // Starting the worker here lets construction return while the chooser is still being built.
    fcTask.start();
  }

  public class FcTask extends Thread {
    @Override
    public void run () {
      jc = makeFcCSV();
    }
  }

  void save (boolean with_id_labels, boolean save_long_name, Point position) {
    // Without a current relation id or relation there is nothing to export, so no dialog opens.
    if (env.currentRelationId == null) return;
    if (env.rel == null) return;

    if (jc == null) {
      try {
        // Blocks until run has assigned jc; if the wait is interrupted, the stack trace is printed
        // and jc can still be null.
        fcTask.join();

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    mainVectors = env.rel.getMainVectors();
    if (mainVectors == null) return;

    File f;
    String currentShortName;

    // The relation's ShortName attribute gives the default file name, e.g. "Sales" becomes
    // "Sales.csv".
    currentShortName = env.docEId.getElement(env.currentRelationId).getAttribute("ShortName");

    jc.setCurrentDirectory(env.filechooserDirForSaveCSV);
    jc.setLocation(position);
    jc.setSelectedFile(new File(currentShortName + ".csv"));
    
    if (jc.showOpenDialog(env.frame) == JFileChooser.APPROVE_OPTION) {
      f = jc.getSelectedFile();
    } else {
      return;
    }

    // Each time the user declines to overwrite an existing file, the chooser reopens; cancelling
    // at any point returns without writing.
    while (f.exists() &&
        JOptionPane.showOptionDialog(env.frame, 
          dict.get("Overwrite?"), f.getName(),
          JOptionPane.YES_NO_OPTION, 
          JOptionPane.QUESTION_MESSAGE, 
          null, options, options[JOptionPane.YES_OPTION]) != JOptionPane.YES_OPTION) {
      if (jc.showOpenDialog(env.frame) == JFileChooser.APPROVE_OPTION) {
        f = jc.getSelectedFile();
      } else {
        return;
      }
    }
    // The directory is remembered only after a file has been accepted.
    env.filechooserDirForSaveCSV =jc.getCurrentDirectory();
    saveExec(f, with_id_labels, save_long_name);
  }

  MyJFileChooser makeFcCSV () {
    MyJFileChooser jc = new MyJFileChooser(env);

    // Applies the current look and feel to the chooser built on the worker thread.
    SwingUtilities.updateComponentTreeUI(jc);

    jc.setApproveButtonText(dict.get("Save"));
    jc.setIconImage(env.images.fileWrite);
    jc.setFileHidingEnabled(false);
    jc.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
    jc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jc.setDialogTitle(dict.get("CSV file"));

    return jc;
  }

  void saveExec(File f, boolean with_id_labels, boolean save_long_name) {
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;
    int i, j;
    String[] idLabels;
    long l;
    double d;
    DataVector from;
    int vt, idx;
    boolean noNA, notInfP, notInfN;
    boolean time;

    boolean timeFreq = false;
    double[] freq;
    // A non-null frequency array adds a last column; freq[i] is written on the same row as
    // idLabels[i].
    freq = env.rel.getFrequency();
    if (freq != null) timeFreq = true;


    try {
      fos = new FileOutputStream(f);
      osw = new OutputStreamWriter(fos);
      bw = new BufferedWriter(osw);
      idLabels = env.rel.getIDLabels();

      // An empty first header cell keeps the header aligned with the ID label column.
      if (with_id_labels) bw.write(",");
      for (j = 0; j < mainVectors.length ; j++) {
        if (save_long_name) {
          // Long names only lose their newlines, while short names also get each quote doubled,
          // e.g. a"b is written as "a""b".
          bw.write("\"" + mainVectors[j].getLongName().replace("\n", "") + "\"");
        } else {
          bw.write("\"" + mainVectors[j].getShortName().replaceAll("\"", "\"\"") + "\"");
        }
        if (j < mainVectors.length - 1) bw.write(",");
      }
      if (timeFreq) { 
        if (save_long_name) {
          bw.write(",\"" + env.rel.getFrequencyLongName().replace("\n", "") + "\"");
        } else {
          bw.write(",\"" + env.rel.getFrequencyShortName().replaceAll("\"", "\"\"") + "\"");
        }
        
      }
      bw.newLine();

      // One row per ID label, and every vector is read at that same row index.
      for (i = 0; i < idLabels.length; i++) {

        if (with_id_labels) bw.write("\"" + idLabels[i].replaceAll("\"","\"\"") + "\",");
        for (j = 0; j < mainVectors.length; j++) {
          from = mainVectors[j];
          vt = from.getDataType();
          idx = i;

          // data types 0 and 8 hold time values
          time = (vt == 0 || vt == 8);

          if (time) {
            l = from.getBodyLong(idx);
            noNA = from.isNA(idx);
            if (!noNA) {
              bw.write(env.timeUtil.formattedTime(l, vt));
            } else {
              bw.write("");
            }
          } else {

            d = from.getBody(idx);
            noNA = !from.isNA(idx);
            notInfP = !Double.isInfinite(d);
            notInfN = !Double.isNaN(d);
  
            // A value is written only when it is not NA, not infinite and not NaN.
            if (noNA & notInfP & notInfN) {
              if (DataVector.isNumeric(vt)) {
                bw.write(Double.toString(d));
              } else {
                // Non-numeric values hold a 1-based code index, e.g. d = 2.0 writes getCode()[1]
                // quoted, or "2" when there is no code table.
                idx = (int)d;
                if (from.getCode() != null) {
                  bw.write("\"" + from.getCode()[idx - 1].replaceAll("\"", "\"\"") + "\"");
                } else {
                  bw.write(Integer.toString(idx));
                }
                
              }
            } else {
              // A missing numeric value becomes NA, and a missing non-numeric value becomes an
              // empty cell.
              if (DataVector.isNumeric(vt)) {
                bw.write("NA");
              } else {
                bw.write("");
              }
            }
          }
          if (j < mainVectors.length - 1) bw.write(",");
        }
        // The frequency is written with Double's default string form.
        if (timeFreq) bw.write("," + freq[i]);
        bw.newLine();
      }
      bw.flush();
      if (bw != null) bw.close();
      if (fos != null) fos.close();
    } catch (Exception e) {
      // Any exception while writing ends the export with an error dialog instead of propagating.
      JOptionPane.showMessageDialog(env.frame, dict.get("Unable to write to file"), dict.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  public static String[] splitLineWithSeparator (String line, String separator) {
    return splitBySeparator(line, separator);
  }

  /**
   * split content to fields by separator
   */
  private static String[] splitBySeparator(String line, String separator) {

    // Only the first character is matched as the separator. A separator string longer than one
    // character turns on music_mode, in which a run of that character counts as one split.
    char separator_char = separator.charAt(0);
    boolean music_mode = false;
    if (separator.length() >1) {
      music_mode = true;
    }


    StringBuilder cell = new StringBuilder();
    ArrayList<String> container = new ArrayList<>();

    boolean in_string = false;
    String cell_text;
    String[] result;
    char oneChar;
    for (int i = 0; i < line.length(); i++) {

      oneChar = line.charAt(i);
      // A separator inside quotes is kept as text.
      if (oneChar == separator_char) {
        if (in_string) cell.append(oneChar);
        else {
          cell_text = cellValue(cell);
          cell.setLength(0);

          container.add(cell_text);
          in_string = false;

          // consecutive separators count as one
          if (music_mode) {
            // Skips the rest of the run, and i-- offsets the loop's i++ so the next non-separator
            // character is read. E.g. "a,,,b" gives [a, b] with separator ",," but [a, , , b] with
            // ",".
            i = i +1;
            for (; i < line.length(); i++) {
              if (line.charAt(i) == separator_char) {
                ;
              } else {
                break;
              }
            }
            i--;
          }  
        }
    
      } else if (oneChar == '"') {
        
          if (in_string) {
            // Inside quotes, a doubled quote is kept as both characters and skipped so it does not
            // close the quoted section; cellValue later collapses the pair.
            if (i < line.length() -1 && line.charAt(i + 1) == '"') {
              cell.append('"');
              cell.append('"');
              i++;
            } else {
              cell.append(oneChar);
              in_string = false;
            }
          } else {
            // The opening quote stays in the cell so cellValue can tell that the field was quoted.
            cell.append(oneChar);
            in_string = true;
          }

      } else {
        cell.append(oneChar);
      }
    }
    // Adds the text after the last separator, so an empty line yields one empty field.
    cell_text = cellValue(cell);
    cell.setLength(0);
    container.add(cell_text);

    result = new String[container.size()];
    container.toArray(result);
    return result;
  }

  private static String cellValue(StringBuilder buffer) {

    if (buffer.length() == 0) return "";

    // Strips every character at or below space from both ends.
    while (buffer.length() > 0 && buffer.charAt(0) <= ' ')
      buffer.deleteCharAt(0); 
    if (buffer.length() == 0) return "";

    while (buffer.length() > 0 && buffer.charAt(buffer.length() -1) <= ' ')
      buffer.deleteCharAt(buffer.length() -1); 
    if (buffer.length() == 0) return "";


    // Only a field that starts and ends with a quote after trimming is unquoted. Other fields are
    // returned trimmed, with their commas kept.
    if (buffer.charAt(0) == '"' && buffer.charAt(buffer.length() -1) == '"') {
      // A field of just "" or a lone quote becomes an empty string.
      if (buffer.length() <= 2) return "";

      buffer.deleteCharAt(0);
      buffer.deleteCharAt(buffer.length() -1);

      for (int i = 0; i < buffer.length() ; i++) {
        // Each doubled quote inside the field becomes a single quote.
        if (buffer.charAt(i) == '"' && i < buffer.length() - 1 && buffer.charAt(i + 1) == '"') {
          buffer.replace(i, i + 2, "\"");
          i++;
        }
      }


      /**
       * 引用符で囲まれたセル内の数字に挟まれた半角カンマ（桁区切り）を取り除く。
       *  "3,245" -> 3245
       */
      {
        int p;
        char before, after;
        p = 0;
      findComma: while (p < buffer.length()) {
          // Removes a comma only when Utility.isDecimal accepts both neighbours. p is not advanced
          // after a deletion, so the character now at p is checked again, e.g. 1,234,567 becomes
          // 1234567.
          if (buffer.charAt(p) == ',' && p > 0 && p < buffer.length() - 1 ) {
          
          before = buffer.charAt(p - 1);
          after = buffer.charAt(p + 1);

          if (Utility.isDecimal(before) && Utility.isDecimal(after)) {
              buffer.deleteCharAt(p);
              continue findComma;
          } else {
              p++;
          }
        } else {
          p++;
        }
      }
      
    }

    }

    return buffer.toString();
  }
}
