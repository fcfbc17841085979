/*
 * Holds a key set and a local peer record together in one mutable object, with plain accessors and
 * no checks.
 */
package org.aldenix.db.so;

import org.aldenix.security.KeySet;

public class MyPeerDataSO {

	private KeySet KeySet;
	private LocalPeer Peer;
	public KeySet getKeySet() {
		return KeySet;
	}
	public void setKeySet(KeySet keySet) {
		KeySet = keySet;
	}
	public LocalPeer getPeer() {
		return Peer;
	}
	public void setPeer(LocalPeer peer) {
		Peer = peer;
	}
}
