package TAD;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import Entity.DatabaseAccess;

/**
 * Data vectors whose values are not inline (Utility.getDataBody -> Entity.Entity_2):
 * a file read over HTTP, a PostgreSQL table, the post-processing, and RefId binding.
 */
public class DataBodyRoutesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	Map<String, byte[]> files = new HashMap<String, byte[]>();
	Map<String, Integer> hits = new HashMap<String, Integer>();
	String savedTmpdir = System.getProperty("java.io.tmpdir");

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
		System.setProperty("java.io.tmpdir", savedTmpdir);
	}

	/** Serves the files on 127.0.0.1 and counts the requests; returns "127.0.0.1:port". */
	String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] b = files.get(path);
			x.getResponseHeaders().set("Content-Type", "text/plain");
			x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** A DandD instance as DandDinstance writes it, installed in an environment as far as Entity_2 reads it. */
	static TRAD env(String dataBody, String appendix) throws Exception {
		String xml = "<DandD Id=\"d1\"><Data/><DataBody>" + dataBody + "</DataBody><Appendix>" + appendix + "</Appendix></DandD>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		TRAD env = new TRAD();
		env.langs = new Languages(env);
		env.util = new Utility(env);
		env.doc = doc;
		env.docEId = new Id(doc, env);
		return env;
	}

	static List<String> body(TRAD env, String id) {
		String[] d = env.util.getDataBody(id);
		return d == null ? null : Arrays.asList(d);
	}

	/**
	 * True once a thread that shows a modal dialog waits in the dialog's loop: a dialog shown off the event thread
	 * and hidden before that stays hidden with its thread blocked for good.
	 */
	static boolean inModalLoop() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter"))
					return t.getKey().getState() == Thread.State.WAITING;
		return false;
	}

	/** Runs the call on another thread, answers each message dialog it shows and collects the messages. */
	static <T> T answering(Callable<T> call, List<String> shown) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		List<JOptionPane> done = new ArrayList<JOptionPane>();
		while (!task.isDone()) {
			for (Window w : Window.getWindows()) {
				JOptionPane p = w instanceof JDialog && w.isShowing() ? TRADTest.find(w, JOptionPane.class) : null;
				if (p != null && !done.contains(p) && inModalLoop()) {
					done.add(p);
					shown.add(String.valueOf(p.getMessage()));
					p.setValue(JOptionPane.OK_OPTION);
				}
			}
			Thread.sleep(50);
		}
		return task.get();
	}

	/** HTTP access: offset, lines and encoding of the Protocol, delimited and fixed-format fields, then the cache. */
	@Test
	public void fileOverHttp() throws Exception {
		files.put("/city.csv", "city,temp\n東京,12.5\n大阪,14.25\n札幌,\n那覇,23.0\n".getBytes(Charset.forName("Shift_JIS")));
		files.put("/fixed.txt", "ID  VALUE\nA001 12.5\nB002  7.0\nC003100.5\nD004 99.9\n".getBytes("US-ASCII"));
		File cache = new File(tmp.getRoot(), "cache");
		cache.mkdir();
		new File(cache, "CacheList.txt").createNewFile();
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		TRAD env = env(
			"<DataVector Id=\"city\" DataType=\"Mark\" Access=\"a1\" Protocol=\"pCsv\" PostProcessing=\"sCity\"/>"
			+ "<DataVector Id=\"temp\" DataType=\"Measurement\" Access=\"a1\" Protocol=\"pCsv\" PostProcessing=\"sTemp\"/>"
			+ "<DataVector Id=\"value\" DataType=\"Measurement\" Access=\"a1\" Protocol=\"pFixed\" PostProcessing=\"sFixed\"/>",
			"<Access Id=\"a1\" IP=\"" + serve() + "\"/>"
			+ "<Protocol Id=\"pCsv\" Encoding=\"Shift_JIS\"><HTTP Suffix=\"/city.csv\" Offset=\"1\" Lines=\"3\"/></Protocol>"
			+ "<Protocol Id=\"pFixed\" Encoding=\"US-ASCII\"><HTTP Suffix=\"/fixed.txt\" Offset=\"1\" Lines=\"3\"/></Protocol>"
			+ "<ScanFormat Id=\"sCity\">%s,%*s</ScanFormat><ScanFormat Id=\"sTemp\">%*s,%f</ScanFormat>"
			+ "<ScanFormat Id=\"sFixed\">%*4c%5f</ScanFormat>");

		assertEquals(Arrays.asList("東京", "大阪", "札幌"), body(env, "city"));
		assertEquals(Arrays.asList("12.5", "14.25", "NA"), body(env, "temp"));
		assertEquals(Arrays.asList("12.5", "7.0", "100.5"), body(env, "value"));
		assertTrue(env.util.isOutsideDataBody());
		// the second read of the same URL comes from the cache under the temp folder
		assertEquals(Arrays.asList("12.5", "7.0", "100.5"), body(env, "value"));
		assertEquals(Integer.valueOf(1), hits.get("/fixed.txt"));
	}

	/**
	 * JDBC access to PostgreSQL on localhost (CI creates role and database trad, password trad).
	 * The access and oracle routes have no driver here.
	 */
	@Test
	public void postgresqlTable() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/trad", "trad", "trad");
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS trad_test");
			s.execute("CREATE TABLE trad_test (id int PRIMARY KEY, v text)");
			s.execute("INSERT INTO trad_test VALUES (1,'3.5'), (2,NULL), (3,'8'), (4,'')");
		}
		files.put("/h.txt", "head\n1\n".getBytes("UTF-8"));
		TRAD env = env(
			"<DataVector Id=\"v\" DataType=\"Measurement\" Access=\"db\" Protocol=\"pDb\" Query=\"q\"/>"
			+ "<DataVector Id=\"w\" DataType=\"Measurement\" Access=\"db2\" Protocol=\"pDb\" Query=\"q\"/>"
			+ "<DataVector Id=\"h\" Access=\"web\" Protocol=\"pWeb\"/>"
			+ "<DataVector Id=\"o\" DataType=\"Measurement\" Access=\"db\" Protocol=\"pOdbc\" Query=\"q\"/>",
			"<Access Id=\"db\" IP=\"localhost\" UserId=\"trad\" Password=\"trad\"/>"
			+ "<Access Id=\"db2\" IP=\"localhost\" Port=\"5432\" UserId=\"trad\" Password=\"wrong\"/>"
			+ "<Access Id=\"web\" IP=\"" + serve() + "\"/>"
			+ "<Protocol Id=\"pDb\"><JDBC DatabaseName=\"trad\" DatabaseServerType=\"postgresql\"/></Protocol>"
			+ "<Protocol Id=\"pOdbc\"><ODBC DatabaseName=\"trad\" DatabaseServerType=\"postgresql\"/></Protocol>"
			+ "<Protocol Id=\"pWeb\" Encoding=\"UTF-8\"><HTTP Suffix=\"/h.txt\" Offset=\"1\"/></Protocol>"
			+ "<Text Id=\"q\">SELECT v FROM trad_test ORDER BY id</Text>");

		// an http vector with an Offset read first: the database vector takes none of its settings
		assertEquals(Arrays.asList("1"), body(env, "h"));
		assertEquals(Arrays.asList("3.5", "NA", "8", "NA"), body(env, "v"));
		assertNull("wrong password", body(env, "w"));
		assertEquals("an ODBC protocol reads through the driver of its server type", Arrays.asList("3.5", "NA", "8", "NA"), body(env, "o"));
		for (String type : new String[] {"access", "oracle"}) {
			try {
				new DatabaseAccess("localhost", "trad", "trad", type, "", "trad", "", env).execSQL("SELECT 1", 1, -1);
				fail(type);
			} catch (ClassNotFoundException e) {
			}
		}
	}

	/** A table whose first column cannot be had (404) is not kept; the next instance read is drawn. */
	@Test
	public void unreachableBodyLeavesNoTable() throws Exception {
		TRAD env = new TRAD();
		assertNull(env.init(null));
		javax.swing.SwingUtilities.invokeAndWait(env::makeFrame);
		File dad = tmp.newFile("lost.dad");
		java.nio.file.Files.write(dad.toPath(), ("<DandD Id=\"d\"><Data><Relation Id=\"r\" ShortName=\"r\" LongName=\"ln\" TargetObject=\"ln\" Columns=\"lost\"/></Data>"
			+ "<DataBody><DataVector Id=\"lost\" DataType=\"Measurement\" ShortName=\"lost\" LongName=\"ln\" Access=\"a1\" Protocol=\"p1\"/></DataBody>"
			+ "<Appendix><Name Id=\"ln\">lost</Name><Access Id=\"a1\" IP=\"" + serve() + "\"/>"
			+ "<Protocol Id=\"p1\" Encoding=\"UTF-8\"><HTTP Suffix=\"/none.txt\"/></Protocol></Appendix></DandD>").getBytes("UTF-8"));
		List<String> shown = new ArrayList<String>();
		answering(() -> {
			javax.swing.SwingUtilities.invokeAndWait(() -> env.inputFile(dad.getPath()));
			while (env.currentTask != null) Thread.sleep(100);
			return null;
		}, shown);
		assertFalse(shown.isEmpty()); // the http error
		assertNull(env.rel);
		javax.swing.SwingUtilities.invokeAndWait(() -> env.inputFile(env.libraryURL + File.separator + "Sample.dad"));
		for (int i = 0; i < 300 && (env.currentTask != null || env.getTextilePlot() == null); i++) Thread.sleep(100);
		assertEquals("sample", env.rel.getRelationId());
		assertTrue(env.getTextilePlot() != null);
	}

	/** Code inline and outside, ReadAsDataVector, Precision and ScanFormat followed by Arithmetic. */
	@Test
	public void postProcessing() throws Exception {
		files.put("/levels.txt", "low\nhigh\nNA\nlow\n".getBytes("UTF-8"));
		files.put("/nums.txt", "n=12.345\nn=7\nn=1.5\nn=NA\n".getBytes("UTF-8"));
		files.put("/chars.txt", "abc\nde\n".getBytes("UTF-8"));
		files.put("/ints.txt", "n=10\nn=-7\n".getBytes("UTF-8"));
		String ip = serve();
		StringBuilder dv = new StringBuilder(), app = new StringBuilder("<Access Id=\"a1\" IP=\"" + ip + "\"/>");
		String[][] routes = { // id, file, post-processing, precision
			{"codeIn", "levels", "c1", ""}, {"codeOut", "levels", "c2", ""}, {"chars", "chars", "r1", ""},
			{"prec", "nums", "s1", "1"}, {"arith", "nums", "s1 ar1", ""}, {"scanI", "ints", "s2", ""}, {"scanLong", "ints", "s3", ""}};
		for (String[] r : routes) {
			dv.append("<DataVector Id=\"" + r[0] + "\" Access=\"a1\" Protocol=\"p" + r[0] + "\" PostProcessing=\"" + r[2] + "\""
				+ (r[3].equals("") ? "" : " Precision=\"" + r[3] + "\"") + "/>");
			app.append("<Protocol Id=\"p" + r[0] + "\" Encoding=\"UTF-8\"><HTTP Suffix=\"/" + r[1] + ".txt\"/></Protocol>");
		}
		TRAD env = env(dv.toString(), app + "<Code Id=\"c1\">\"high\" \"low\"</Code><Code Id=\"c2\"/>"
			+ "<ReadAsDataVector Id=\"r1\"/><ScanFormat Id=\"s1\">n=%f</ScanFormat><ScanFormat Id=\"s2\">n=%i</ScanFormat><ScanFormat Id=\"s3\">n=%ld</ScanFormat><Arithmetic Id=\"ar1\">x*2</Arithmetic>");

		assertEquals(Arrays.asList("2", "1", "NA", "2"), body(env, "codeIn"));
		// outside code: the levels in order of appearance become a new Code element of the Appendix
		assertEquals(Arrays.asList("1", "2", "NA", "1"), body(env, "codeOut"));
		String code = env.docEId.getElement("codeOut").getAttribute("Code");
		assertEquals("\"low\" \"high\"", env.docEId.getNodeValue(code).trim());
		assertEquals(code, env.docEId.getElement("codeOut").getAttribute("PostProcessing"));
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), body(env, "chars"));
		assertEquals(Arrays.asList("12.3", "7.0", "1.5", "NA"), body(env, "prec"));
		assertEquals(Arrays.asList("24.69", "14.0", "3.0", "NA"), answering(() -> body(env, "arith"), new ArrayList<String>()));
		assertEquals(Arrays.asList("10", "-7"), body(env, "scanI")); // %i reads a decimal field as decimal
		assertEquals(Arrays.asList("10", "-7"), body(env, "scanLong")); // the length modifier l is no width
	}

	/** RefId binds vectors into one, recoding them to a common Code; DataType missing or not common is told. */
	@Test
	public void refIdBinding() throws Exception {
		TRAD env = env(
			"<DataVector Id=\"v1\" DataType=\"Mark\" Code=\"c1\">1 2 NA</DataVector>"
			+ "<DataVector Id=\"v2\" DataType=\"Mark\" Code=\"c2\">1 2</DataVector>"
			+ "<DataVector Id=\"v3\" DataType=\"Measurement\">3.5</DataVector>"
			+ "<DataVector Id=\"n\">5 6</DataVector>"
			+ "<DataVector Id=\"bound\" RefId=\"v1 v2\" Iterate=\"2\"/>"
			+ "<DataVector Id=\"noType\" RefId=\"n v1\"/>"
			+ "<DataVector Id=\"mixed\" RefId=\"v3 v1\"/>",
			"<Code Id=\"c1\">\"a\" \"b\"</Code><Code Id=\"c2\">\"b\" \"c\"</Code>");

		// a column after the first: DataVector reads it before anyone else, then it is read again
		DataVector dv = new DataVector("bound", new Relation(env), env);
		assertEquals(DataVector.UNORDERED_CATEGORICAL, dv.getDataType());
		assertArrayEquals(new String[] {"a", "b", "c"}, dv.getCode(0));
		assertEquals(Arrays.asList("1", "2", "NA", "2", "3", "1", "2", "NA", "2", "3"), body(env, "bound"));
		assertEquals("Mark", env.docEId.getElement("bound").getAttribute("DataType"));
		String code = env.docEId.getElement("bound").getAttribute("Code");
		assertEquals("\"a\" \"b\" \"c\"", env.docEId.getNodeValue(code).trim());

		List<String> shown = new ArrayList<String>();
		assertNull(answering(() -> body(env, "noType"), shown));
		assertEquals(Arrays.asList("DataType is missing"), shown);
		shown.clear();
		assertEquals(Arrays.asList("3.5", "1", "2", "NA"), answering(() -> body(env, "mixed"), shown));
		assertEquals(Arrays.asList("DataTypes are not common"), shown);
	}
}
