/*
 * Resolves a BBytes post id to its LocalPost through DataBaseCoreImplH2.getPost, for use as a
 * DataBaseList or DataBaseIterator getter.
 */
package org.aldenix.db;

import org.aldenix.utilities.BBytes;

public class DataBaseGetLocalPost implements
		DataBaseGetFromID<BBytes, org.aldenix.db.so.LocalPost> {

	private DataBaseCoreImplH2 DB;

	public DataBaseGetLocalPost(DataBaseCoreImplH2 DB) {
		this.DB = DB;
	}

	@Override
	public org.aldenix.db.so.LocalPost get(BBytes t) {
		return DB.getPost(t);
	}

}
