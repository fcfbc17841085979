/*
 * Re-saves every post through the HSQLDB database layer, then adds an ONLYLOCAL boolean column to
 * SEARCHQUERY over a direct JDBC connection. The database layer is closed before the direct
 * connection is opened. An IOException is printed and rethrown wrapped in a SQLException; SQL
 * failures propagate unchanged.
 */
package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.SearchQuery;

public class UpgradeTo061DB {

	public static void doUpgrade(String basedir) throws SQLException {
		try {
			DataBaseCoreImplHSQLDB db = new DataBaseCoreImplHSQLDB(basedir, false);
			try {
			DataBaseQueryInterface qr = db.getDBQuery();
			// Re-save every post
			SearchQuery sq = new SearchQuery();
			// Integer.MAX_VALUE as the result limit so the search is not capped below the full set
			// of posts.
			sq.MaxResults = Integer.MAX_VALUE;
			QueryResultsInterface rst = qr.searchPosts(sq);
			try {
				for (int c = 0; c < rst.size(); c++) {
					LocalPost lp = (LocalPost)rst.get(c);
					db.saveLocalPost(lp);
				}
			} finally {
				// Result set is closed before the database, even when a save throws.
				rst.Close();
			}
			} finally {
				db.Close();
			}

			// Add ONLYLOCAL
			String dburl = basedir + File.separator + "hsqldb";
			Connection Con = DriverManager.getConnection("jdbc:hsqldb:file:" + dburl,
				// filename
				"SA",
				// login name
				"");
			try {
			Statement s = Con.createStatement();
			s.execute("SET DATABASE DEFAULT TABLE TYPE CACHED");
			s = Con.createStatement();
			s.execute("ALTER TABLE SEARCHQUERY ADD ONLYLOCAL BOOLEAN");
			} finally {
				Con.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.toString(), e);
		}
	}
}
