/*
 * Re-saves every post through the HSQLDB layer, skipping entries that come back null. Any
 * exception is printed and not rethrown, and the database is closed whenever it was opened.
 */
package org.aldenix.db;

import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.SearchQuery;

public class UpgradeTo063DB {

	public static void doUpgrade(String basedir) {
		DataBaseCoreImplHSQLDB db = null;
		try {
			db = new DataBaseCoreImplHSQLDB(basedir, false);
			DataBaseQueryInterface qr = db.getDBQuery();
			SearchQuery sq = new SearchQuery();
			sq.MaxResults = Integer.MAX_VALUE;
			QueryResultsInterface rst = qr.searchPosts(sq);
			try {
				for (int c = 0; c < rst.size(); c++) {
					LocalPost lp = (LocalPost)rst.get(c);
					if (lp != null) {
						db.saveLocalPost(lp);
					}
				}
			} finally {
				// Closed before the database in the outer finally, even when a save throws.
				rst.Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.Close();
			}
		}
	}
}
