/*
 * Gives empty bodies for each EventInterface callback it defines, so a listener can extend it and
 * override only the events it handles.
 */
package org.aldenix.ui;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;

/**
 * Every method here does nothing, so an instance registered as-is reacts to no event.
 */
public class EventListener implements EventInterface {
	@Override
	public void newPostReceived(LocalPost post) {}
	@Override
	public void newPublicPostReceived(LocalPublicPost post) {}
	@Override
	public void newNetworkReceived(LocalNetwork network) {}
	@Override
	public void newNetworkAuthReceived(LocalNetworkAuthorization auth) {}
	@Override
	public void newPeerReceived(LocalPeer peer) {}
	@Override
	public void newFileDownloaded(FileReference filelist) {}
	@Override
	public void downloadFailed(Object dig) {}

	@Override
	public void connectionEvent(ConnectionUpdateInterface con) {}

	@Override
	public void connectionFailure(Peer p) {}

}
