/*
 * Rewrites peers, networks, public posts and posts, in that order, by loading each and saving it
 * back through the HSQLDB layer. Networks, public posts and posts are listed by key and fetched
 * one at a time. The first exception stops the remaining steps and is printed, not rethrown; the
 * database is closed in every case.
 */
package org.aldenix.db;

import java.util.List;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.utilities.BBytes;

public class UpgradeTo064DB {

	public static void doUpgrade(String basedir) {
		DataBaseCoreImplHSQLDB db = null;
		try {
			db = new DataBaseCoreImplHSQLDB(basedir, false);

			List<LocalPeer> prs = db.getLocalPeers();
			for (LocalPeer p : prs) {
				db.saveLocalPeer(p);
			}

			List<BBytes> r = db.getAllNetworksForUpgrade();
			for (BBytes b : r) {
				LocalNetwork ln = db.getLocalNetwork(b);
				db.saveLocalNetwork(ln);
			}

			r = db.getAllPublicPostsForUpgrade();
			for (BBytes b : r) {
				LocalPublicPost lp = db.getLocalPublicPost(b);
				db.saveLocalPublicPost(lp);
			}

			r = db.getAllPostsForUpgrade();
			for (BBytes b : r) {
				LocalPost lp = db.getPost(b);
				db.saveLocalPost(lp);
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
