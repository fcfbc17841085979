/*
 * Re-saves stored objects through the HSQLDB layer in five passes: posts with Template false,
 * posts with Template true, networks, then public posts twice with the second search argument
 * false and then true. Each pass opens one result set with an Integer.MAX_VALUE limit and closes
 * it in finally before the next pass opens. Any exception ends the remaining passes and is printed
 * rather than thrown, and a failure while closing the database is also only printed.
 */
package org.aldenix.db;

import java.sql.SQLException;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.SearchQuery;

public class UpgradeTo073DB {

	public static void doUpgrade(String basedir) throws SQLException {
		DataBaseCoreImplHSQLDB db = null;
		try {
			db = new DataBaseCoreImplHSQLDB(basedir, false);
			DataBaseQueryInterface qr = db.getDBQuery();
			{
				SearchQuery sq = new SearchQuery();
				sq.MaxResults = Integer.MAX_VALUE;
				sq.Template = false;
				QueryResultsInterface rst = qr.searchPosts(sq);
				try {
					for (int c = 0; c < rst.size(); c++) {
						LocalPost lp = (LocalPost)rst.get(c);
						db.saveLocalPost(lp);
					}
				} finally {
					rst.Close();
				}
			}
			{
				SearchQuery sq = new SearchQuery();
				sq.MaxResults = Integer.MAX_VALUE;
				sq.Template = true;
				QueryResultsInterface rst = qr.searchPosts(sq);
				try {
					for (int c = 0; c < rst.size(); c++) {
						LocalPost lp = (LocalPost)rst.get(c);
						db.saveLocalPost(lp);
					}
				} finally {
					rst.Close();
				}
			}
			{
				// Empty search text with the same Integer.MAX_VALUE limit as the post passes.
				QueryResultsInterface rst = qr.searchNetworks("", null, true, true, true, true, Integer.MAX_VALUE, false, 0);
				try {
					for (int c = 0; c < rst.size(); c++) {
						LocalNetwork ln = (LocalNetwork)rst.get(c);
						db.saveLocalNetwork(ln);
					}
				} finally {
					rst.Close();
				}
			}
			{
				QueryResultsInterface rst = qr.searchPublicPosts("", false, null, Integer.MAX_VALUE, false, 0, false);
				try {
					for (int c = 0; c < rst.size(); c++) {
						LocalPublicPost lpp = (LocalPublicPost)rst.get(c);
						db.saveLocalPublicPost(lpp);
					}
				} finally {
					rst.Close();
				}
			}
			{
				// Differs from the previous pass only in the second argument, true instead of
				// false.
				QueryResultsInterface rst = qr.searchPublicPosts("", true, null, Integer.MAX_VALUE, false, 0, false);
				try {
					for (int c = 0; c < rst.size(); c++) {
						LocalPublicPost lpp = (LocalPublicPost)rst.get(c);
						db.saveLocalPublicPost(lpp);
					}
				} finally {
					rst.Close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.Close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
