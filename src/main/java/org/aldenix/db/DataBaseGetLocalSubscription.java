/*
 * Resolves a Long id to its LocalSubscribe through DataBaseCoreImplH2.getSubscription; the Long is
 * unboxed, so a null id fails.
 */
package org.aldenix.db;

public class DataBaseGetLocalSubscription implements
		DataBaseGetFromID<Long, org.aldenix.db.so.LocalSubscribe> {

	private DataBaseCoreImplH2 DB;

	public DataBaseGetLocalSubscription(DataBaseCoreImplH2 DB) {
		this.DB = DB;
	}

	@Override
	public org.aldenix.db.so.LocalSubscribe get(Long t) {
		return DB.getSubscription(t);
	}
}
