/*
 * Resolves a BBytes post id to the Post held by its LocalPost, returning null rather than calling
 * getPost on it when no LocalPost comes back.
 */
package org.aldenix.db;

import org.aldenix.db.so.LocalPost;
import org.aldenix.utilities.BBytes;

public class DataBaseGetPost implements
		DataBaseGetFromID<BBytes, org.aldenix.db.so.Post> {

	private DataBaseCoreImplH2 DB;

	public DataBaseGetPost(DataBaseCoreImplH2 DB) {
		this.DB = DB;
	}

	@Override
	public org.aldenix.db.so.Post get(BBytes t) {
		LocalPost lp = DB.getPost(t);
		if (lp != null) {
			return lp.getPost();
		} else {
			return null;
		}
	}

}
