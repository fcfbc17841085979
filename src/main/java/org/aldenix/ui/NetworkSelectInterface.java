/*
 * Receives a chosen group and its authorization; NetworkPanel displays the title.
 */
package org.aldenix.ui;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;

public interface NetworkSelectInterface {
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth);
}
