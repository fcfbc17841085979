/*
 * Fills missing tracking timestamps in HSQLDB: NULL LASTNEWPOST, LASTNEWAUTHS and LASTNEWFILE in
 * LOCALNETWORKAUTHORIZATION, and NULL LASTNEWNETWORK, LASTNEWPUBLICPOST and LASTNEWPEER in
 * LOCALPEER, are set to the moment the upgrade started. Rows that already have a value are left
 * alone, so a second run changes nothing. SQL errors are printed and rethrown, and the connection
 * is closed whenever it was opened.
 */
package org.aldenix.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class UpgradeTo062DB {

	/**
	 * Keeps the same millisecond value, e.g. a Date of 1000 ms becomes a Timestamp of 1000 ms;
	 * null maps to null.
	 */
	public static java.sql.Timestamp getSqlDate(java.util.Date date) {
		if (date != null) {
			return new java.sql.Timestamp(date.getTime());
		} else {
			return null;
		}
	}

	public static void doUpgrade(String basedir) throws SQLException {
		Connection Con = null;
		try {
			String dburl = basedir + File.separator + "hsqldb";
			Con = DriverManager.getConnection("jdbc:hsqldb:file:" + dburl,
				// filename
				"SA",
				// login name
				"");
			Statement s = Con.createStatement();
			s.execute("SET DATABASE DEFAULT TABLE TYPE CACHED");

			// Captured once so all six columns receive the identical timestamp.
			java.util.Date today = new java.util.Date();

			PreparedStatement ps = Con.prepareStatement("UPDATE LOCALNETWORKAUTHORIZATION SET LASTNEWPOST = ? WHERE LASTNEWPOST IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();

			ps = Con.prepareStatement("UPDATE LOCALNETWORKAUTHORIZATION SET LASTNEWAUTHS = ? WHERE LASTNEWAUTHS IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();

			ps = Con.prepareStatement("UPDATE LOCALNETWORKAUTHORIZATION SET LASTNEWFILE = ? WHERE LASTNEWFILE IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();

			ps = Con.prepareStatement("UPDATE LOCALPEER SET LASTNEWNETWORK = ? WHERE LASTNEWNETWORK IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();

			ps = Con.prepareStatement("UPDATE LOCALPEER SET LASTNEWPUBLICPOST = ? WHERE LASTNEWPUBLICPOST IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();

			ps = Con.prepareStatement("UPDATE LOCALPEER SET LASTNEWPEER = ? WHERE LASTNEWPEER IS NULL");
			ps.setTimestamp(1, getSqlDate(today));
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (Con != null) {
				Con.close();
			}
		}
	}
}
