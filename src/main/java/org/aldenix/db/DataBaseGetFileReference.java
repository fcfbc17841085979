/*
 * Lets a DataBaseList or DataBaseIterator turn Long ids into FileReference records via
 * DataBaseCoreImplH2.getFileReference; a null id fails when unboxed.
 */
package org.aldenix.db;

public class DataBaseGetFileReference implements
		DataBaseGetFromID<Long, org.aldenix.db.so.FileReference> {

	private DataBaseCoreImplH2 DB;

	public DataBaseGetFileReference(DataBaseCoreImplH2 DB) {
		this.DB = DB;
	}

	@Override
	public org.aldenix.db.so.FileReference get(Long t) {
		return DB.getFileReference(t);
	}
}
