/*
 * Adds a numeric ID to the local subscription fields.
 */
package org.aldenix.db.so;

public class LocalSubscribeID extends LocalSubscribe {
	private long ID;

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

}
