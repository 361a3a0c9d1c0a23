package TAD;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Get input stream from an HTTP connection
 */
class Http {
  TRAD env;
	
  Http(TRAD env) {
    this.env = env;
  }
	
  /**
   * Get input stream from a URL
   *
   * @param url
   *            a URL string from which an input stream is
   *            made.
   * @return Input stream
   */
  public InputStream getInputStream(String url) {
    InputStream is = null;
    URL urlObject = null;
    try {
      urlObject = new URL(url);// String to URL class
      env.setBottomPanel(env.dict.get("Checking validity of URL typed"), Color.RED);
      HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
      is = connection.getInputStream();
      env.setBottomPanel(env.dict.get("URL Validated"),Color.WHITE);
    } catch (FileNotFoundException fe) {
      JOptionPane.showMessageDialog(env.frame, fe.toString(), env.dict.get("Error"), JOptionPane.ERROR_MESSAGE);
      return null;
    } catch (MalformedURLException MUE) {
      JOptionPane.showMessageDialog(env.frame, MUE.toString(),env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
      return null;
    } catch (IOException IOE) {
      IOE.printStackTrace();
      JOptionPane.showMessageDialog(env.frame,env.dict.get("Open error") +
                                    " " + url,env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return is;
  }
}
