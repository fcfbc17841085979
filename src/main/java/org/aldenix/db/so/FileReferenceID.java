/*
 * Extends FileReference with a long ID that reads 0 until setID is called.
 */
package org.aldenix.db.so;

public class FileReferenceID extends FileReference {
	private long ID;

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

}
