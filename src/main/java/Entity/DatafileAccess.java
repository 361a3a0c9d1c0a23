/*
 * Fetches a data file from a URL or from a local cache under the system temp directory, and copies
 * it to a temporary file without its first offset lines. The constructor runs updateCacheList,
 * which reads cache/CacheList.txt, where each line is "url timestamp path". If a fresh cached copy
 * exists, url is switched to that local path; otherwise name is set to a new .data path, and
 * getDatafile later saves the download there. convertToVector then reads the temporary file into a
 * Vector of lines.
 */
package Entity;

import TAD.TRAD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

public class DatafileAccess {

  private String url;
  private File file = null;
  private int offset;
  private String name;
  private boolean stdio = false;
  /**
   * Cache entries for other URLs are kept in the list for this many days.
   */
  private int limit = 7; // 日数
  /**
   * Timeouts in milliseconds for the URL connection.
   */
  private int readTimeout = 500;
  private int connectTimeout = 500;
  private TRAD env;

  public DatafileAccess(String url, int offset, TRAD env) {
	this.url = url;
	this.offset = offset;
	this.env = env;
	name = "";
	updateCacheList();
  }

  public DatafileAccess(String url, int offset, boolean output, TRAD env) {
	stdio = output;
	this.url = url;
	this.offset = offset;
	this.env = env;
	name = "";
	updateCacheList();
  }

  public File getDatafile(String encoding) {
	PrintStream psout = null;
	try {
	  Object obj = new Object();
	  // url points into the cache directory only when updateCacheList found an entry younger than
	  // one day.
	  if (!url.startsWith(tmpdirName + "cache")) {
		URL datasource = new URL(url);
		URLConnection urlc = datasource.openConnection();
		urlc.setConnectTimeout(connectTimeout);
		urlc.setReadTimeout(readTimeout);
		obj = urlc.getContent();
		// A non-empty name means a new cache file is due, so every downloaded line is also written
		// to it, including the skipped offset lines.
		if (name == null || name.equals("")) {
		} else {
		  psout = new PrintStream(new FileOutputStream(new File(name)));
		}
	  } else {
		InputStream is = new FileInputStream(url);
		obj = is;
	  }
	  if (obj instanceof InputStream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(
			(InputStream) obj, encoding));
		if (!createFile(obj.toString())) {
		  System.out.println("fail to create temporary File.");
		  return null;
		}
		PrintStream ps = new PrintStream(new FileOutputStream(file));
		String ln = br.readLine();
		int count = 0;
		while (ln != null) {
		  if (count >= offset) {
			ps.println(ln);
		  }
		  if (psout != null)
			psout.println(ln);
		  ln = br.readLine();
		  count++;
		}
		ps.close();
		br.close();
		if (psout != null)
		  psout.close();
		file.deleteOnExit();
	  } else if (stdio) {
		System.out.println(obj.toString());
		return null;
	  } else {
		return null;
	  }
	} catch (Exception e) {
		System.out.println("DatafileAccess:"+e);
	  new Suicide().commit(e.toString(), url, env);
	}
	if (stdio)
	  System.out.println("Success to get file");
	return file;
  }

  /**
   * Reads the file with the platform default charset. li caps the line count: "3" stops after
   * three lines, while null, "null" or "" reads every line. A non-numeric li lands in the catch
   * and returns null.
   */
  public Vector convertToVector(File f, String li) {
	int limit = -1;
	try {
	  if (li != null && !li.equals("null") && !li.equals("")) {
		limit = Integer.parseInt(li);
	  }
	  BufferedReader bin = new BufferedReader(new InputStreamReader(
		  new FileInputStream(f)));
	  Vector v = new Vector();
	  String ln = bin.readLine();
	  int count = 0;
	  while (ln != null) {
		v.addElement(ln);
		ln = bin.readLine();
		count++;
		// The check comes after a line is added, so a limit of 0 or 1 still returns one line.
		if (limit == -1 || count < limit) {
		} else {
		  break;
		}
	  }
	  bin.close();
	  return v;
	} // try
	catch (Exception e) {
	  System.out.println(e);
	  new Suicide().commit(e.toString(), f.getAbsolutePath(), env);
	  return null;
	}
  }

 private String tmpdirName = new java.io.File(System.getProperty("java.io.tmpdir")).getPath() + File.separator;
  /**
   * Writes a new list to a file named by the current time, then moves it over CacheList.txt. If
   * the list cannot be read, every exception is swallowed, name stays "" and nothing is cached.
   */
  private void updateCacheList() {
	try {
	  BufferedReader indata = new BufferedReader(new InputStreamReader(
		  new FileInputStream(tmpdirName+ "cache"
			  + File.separator + "CacheList.txt")));
	  String datestamp = String.valueOf(System.currentTimeMillis());
	  PrintStream newlist = new PrintStream(new FileOutputStream(tmpdirName
		  + "cache" + File.separator + datestamp));
	  String line = indata.readLine();
	  if (stdio) {
		System.out.println(line);
	  }
	  while (line != null) {
		StringTokenizer st = new StringTokenizer(line, " ");
		String url1 = st.nextToken();
		if (url1.equals(this.url)) {
		  String date = st.nextToken();
		  long olddate = Long.parseLong(date);
		  // A match younger than 24 hours replaces url with the cached path from the third token.
		  if (System.currentTimeMillis() - olddate < 24 * 60 * 60 * 1000) {
			this.url = st.nextToken();
			newlist.println(line);
		  } else {
			name = tmpdirName +"cache"							 + File.separator + datestamp + ".data";
			newlist.println(url + " "
				+ String.valueOf(System.currentTimeMillis()) + " " + name);
		  }
		} else {
		  String date = st.nextToken();
		  long olddate = Long.parseLong(date);
		  // Entries for other URLs older than limit days are dropped from the new list.
		  if (System.currentTimeMillis() - olddate < 24 * 60 * 60 * 1000 // 1日
			  * limit) {
			newlist.println(line);
		  }
		}
		line = indata.readLine();
	  }
	  // No usable entry was found, so a new cache path is reserved and recorded for this url.
	  if (name.equals("")) {
		name = tmpdirName + "cache" + File.separator
			+ datestamp + ".data";
		if (stdio)
		  System.out.println(name);
		if (!url.startsWith(tmpdirName + "cache")) {
		  newlist.println(url + " " + String.valueOf(System.currentTimeMillis())
			  + " " + name);
		}
	  }
	  newlist.close();
	  indata.close();
	  if (!name.equals("")) {
		java.nio.file.Files.move(java.nio.file.Paths.get(tmpdirName + "cache" + File.separator + datestamp),
			java.nio.file.Paths.get(tmpdirName + "cache" + File.separator
				+ "CacheList.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	  }
	} catch (Exception e) {
	}
  }

  private boolean createFile(String prefix) {
	try {
	  file = File.createTempFile(prefix, "");
	} catch (Exception e) {
	  return false;
	}
	return true;
  }

}
