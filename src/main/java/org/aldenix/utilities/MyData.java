package org.aldenix.utilities;

import org.aldenix.db.so.Peer;
import org.aldenix.security.KeySet;

/**
 * A node's keys with its peer record, as DumbMIME reads them from a key file.
 */
public class MyData {
	public KeySet KeySet;
	public Peer Peer;
}
