/*
 * Runs SQL queries against a PostgreSQL, ODBC or Oracle database chosen by the stored type string,
 * opening a new JDBC connection on each call and closing it at the end. execSQL collects the first
 * column of a run of rows into a Vector, mapping null or blank values to "NA". getLength counts a
 * query's rows by moving to the last one. Both methods build the URL the same way and rewrite the
 * type field, so "postgresql7.3" becomes "postgresql" and "access" becomes "odbc" after the first
 * call.
 */
package Entity;

import TAD.TRAD;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.Vector;

public class DatabaseAccess {

	private Connection con = null;
	private String IP, user, passwd, type, port, dbName, enc;
	private TRAD env;

	public DatabaseAccess(String IP, String user, String passwd, String type,
			String port, String dbName, String enc, TRAD env) {
		this.IP = IP;
		this.user = user;
		this.passwd = passwd;
		this.type = type;
		this.port = port;
		this.dbName = dbName;
		this.enc = enc;
		this.env = env;
	}

	public Vector execSQL(String sql, int offset, int limit) throws Exception {

		String url = "";
		if (type.equals("postgresql") || type.equals("postgresql7.3")) {
			Class.forName("org.postgresql.Driver");
			if (port != null && !port.equals(""))
				url = "//" + IP + ":" + port + "/";
			else
				url = "//" + IP + ":5432/";
			type = "postgresql";
		} else if (type.equals("access") || type.equals("odbc")) {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			type = "odbc";
		} else if (type.equals("oracle")) {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			if (port != null && !port.equals("")) {
				url = "thin:@" + IP + ":" + port + ":";
			} else {
				url = "thin:@" + IP + ":1521:";
			}
		} else {
			new Suicide().commit("Unsupproted database Type", type, env);
		}

		url = "jdbc:" + type + ":" + url + dbName;

		try {
			con = DriverManager.getConnection(url, user, passwd);
		} catch (SQLTimeoutException e) {
		} catch (SQLException e) {
			// Every chained exception's SQL state and message is printed to stderr before the
			// original is rethrown.
			SQLException ne = e;
			while (ne != null) {
				System.err.printf("%s: %s%n", ne.getSQLState(), ne.getMessage());
				ne = ne.getNextException();
			}
			throw e;
		}
		// A scrollable result set is needed for absolute() here and for last() in getLength.
		Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);

		ResultSet rs = stmt.executeQuery(sql);
		// JDBC rows are 1-based, so an offset of 1 reads the first row.
		rs.absolute(offset);
		String ele = rs.getString(1);
		// Null, empty, single space, full-width space and tab values all become "NA".
		if (ele == null) {
			ele = "NA";
		} else if (ele.equals("") || ele.equals(" ") || ele.equals("　")
				|| ele.equals("\t")) {
			ele = "NA";
		}

		Vector dtmp = new Vector();
		if (!type.equals("postgresql7.3"))
			dtmp.addElement(ele);
		else
			dtmp.addElement(ele);
		// The count starts at 2 because the offset row is already stored. With a limit of 3, two
		// more rows are added and the loop breaks at count 4, giving 3 values. A limit of -1 reads
		// to the end.
		int count = 2;
		while (rs.next()) {

			ele = rs.getString(1);

			if (ele == null) {
				ele = "NA";
			}
			if (ele != null) {
				if (ele.equals("") || ele.equals(" ") || ele.equals("　")
						|| ele.equals("\t")) {
					ele = "NA";
				}
			}

			if (!type.equals("postgresql7.3")) {
				dtmp.addElement(ele);
			} else {
				dtmp.addElement(ele);
			}
			count++;
			if (limit == -1) {
			} else if (count > limit) {
				break;
			}
		}
		// Commits before closing when auto-commit is off.
		if (!con.getAutoCommit()) con.commit();
		rs.close();
		con.close();
		return dtmp;
	}

	public String getLength(String sql) throws Exception {

		String url = "";
		if (type.equals("postgresql") || type.equals("postgresql7.3")) {
			Class.forName("org.postgresql.Driver");
			if (port != null && !port.equals(""))
				url = "//" + IP + ":" + port + "/";
			else
				url = "//" + IP + ":5432/";
			type = "postgresql";
		} else if (type.equals("access") || type.equals("odbc")) {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			type = "odbc";
		} else if (type.equals("oracle")) {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			if (port != null && !port.equals("")) {
				url = "thin:@" + IP + ":" + port + ":";
			} else {
				url = "thin:@" + IP + ":1521:";
			}
		} else {
			new Suicide().commit("Unsupported database type", type, env);
		}

		url = "jdbc:" + type + ":" + url + dbName;

		con = DriverManager.getConnection(url, user, passwd);

		Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);

		ResultSet rs = stmt.executeQuery(sql);
		if (!rs.last()) {
			new Suicide().commit("database access error", url, env);
		}
		// getRow on the last row equals the row count; five rows give "5".
		String ret = String.valueOf(rs.getRow());
		if (!con.getAutoCommit()) con.commit();
		rs.close();
		con.close();

		return ret;
	}
}
