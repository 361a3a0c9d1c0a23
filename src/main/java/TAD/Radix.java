/*
 * Keeps references taken from the environment plus a relation set by to or from, and turns
 * colon-separated elapsed times into signed milliseconds.
 */
package TAD;

import javax.swing.JDialog;

class Radix {
	TRAD env;
	Utility util;
	JDialog dg0;
	Relation rel;
	Radix(TRAD env, Utility util) {
		this.env=env;
		this.util=util;
		this.dg0=env.dg0;
	}
	void to(Relation rel) {
		this.rel=rel;
	}
	void from(Relation rel) {
		this.rel=rel;
	}
	public static long parseElapsedTime(String time) {
		// Empty input returns Long.MIN_VALUE, the same value returned when a later part fails to
		// parse.
		if (time.equals("")) { return Long.MIN_VALUE; }
		String[] t = new String[] {};
		t = time.split(":");
		int l=t.length;
		long msec = 0;
		boolean minus = false;
		long h = Long.parseLong(t[0]);
		// startsWith catches "-0", which parses to zero but still means negative.
		if (h<0 || t[0].startsWith("-")) {
			minus = true;
			h=Math.abs(h);
		}
		try {
			if (l >= 1) {
				msec = h * 3600 * 1000;
			}
			if (l >= 2) {
				long m = Long.parseLong(t[1]);
				msec += m * 60 * 1000;
			}
			// Digits after the dot count as raw milliseconds, so "-1:02:03.5" gives
			// -(3600000+120000+3000+5) = -3723005.
			if (l == 3) {
				String s[] = t[2].split("\\.");
				long tmp = Long.parseLong(s[0]);
				msec += tmp * 1000;
				if (s.length == 2) {
					tmp = Long.parseLong(s[1]);
					msec += tmp;
				}
			}
		}catch(Exception e) {e.printStackTrace(); return Long.MIN_VALUE;}
		if (minus) { msec = -msec; }
		return msec;
	}
}
