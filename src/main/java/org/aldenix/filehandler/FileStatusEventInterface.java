/*
 * Callback through which FileHandler passes a FileStatus after inserts, downloads, priority
 * changes or corruption.
 */
package org.aldenix.filehandler;

import org.aldenix.db.so.FileStatus;

public interface FileStatusEventInterface
	{
	public void fireStatusEvent(FileStatus f);
	}
