/*
 * Adds a nullable RDATE DATETIME column to seven tables of the HSQLDB file database under basedir,
 * connecting as SA with an empty password. The default table type is set to CACHED first, so
 * tables created later are held on disk. Each ALTER runs as its own statement; if one fails, for
 * example because the column already exists, the rest are skipped and the SQLException propagates.
 * The connection is closed either way.
 */
package org.aldenix.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class UpgradeTo060pre3DB {

	public static void doUpgrade(String basedir) throws SQLException {
		String db = basedir + File.separator + "hsqldb";
		Connection Con = DriverManager.getConnection("jdbc:hsqldb:file:" + db,
			// filename
			"SA",
			// login name
			"");
		try {

		Statement s = Con.createStatement();
		s.execute("SET DATABASE DEFAULT TABLE TYPE CACHED");

		s = Con.createStatement();
		s.execute("ALTER TABLE FILESTATUS ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE LOCALNETWORK ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE LOCALNETWORKAUTHORIZATION ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE LOCALPEER ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE LOCALPOST ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE LOCALPUBLICPOST ADD RDATE DATETIME");
		s = Con.createStatement();
		s.execute("ALTER TABLE MYPEERDATASO ADD RDATE DATETIME");
		} finally {
			Con.close();
		}
	}
}
