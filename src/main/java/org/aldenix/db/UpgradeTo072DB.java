/*
 * Adds a HIDEOPENED boolean column to SEARCHQUERY in the HSQLDB file. Any exception, such as the
 * column already existing, is printed and not rethrown, and the connection is closed in all cases.
 */
package org.aldenix.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class UpgradeTo072DB {

	public static void doUpgrade(String basedir) throws SQLException {
		try {
			String dburl = basedir + File.separator + "hsqldb";
			Connection Con = DriverManager.getConnection("jdbc:hsqldb:file:" + dburl,
				// filename
				"SA",
				// login name
				"");
			try {
			Statement s = Con.createStatement();
			s.execute("SET DATABASE DEFAULT TABLE TYPE CACHED");
			// Add HIDEOPENED
			s = Con.createStatement();
			// DEFAULT FALSE gives existing rows false rather than NULL.
			s.execute("ALTER TABLE SEARCHQUERY ADD HIDEOPENED BOOLEAN DEFAULT FALSE");
			} finally {
				Con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
