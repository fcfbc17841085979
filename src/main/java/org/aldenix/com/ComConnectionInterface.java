package org.aldenix.com;

import org.aldenix.db.so.Peer;

/**
 * @brief Handles all communication with a peer and the network
 * 
 */


public interface ComConnectionInterface {
	/**
	 * ComConnectionImpl returns null here once Close has been called.
	 */
	public ComPeerInterface getComPeerInterface(Peer peer);
	public void Close();

};
