/*
 * Callbacks for newly received posts, public posts, networks, authorizations and peers, for
 * finished or failed downloads, and for connection changes or failures. EventDispatcher implements
 * it to relay each call to many listeners.
 */
package org.aldenix.core;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;

public interface EventInterface
{
    void newPostReceived(LocalPost post);
    void newPublicPostReceived(LocalPublicPost post);
    void newNetworkReceived(LocalNetwork network);
    void newNetworkAuthReceived(LocalNetworkAuthorization auth);
    void newPeerReceived(LocalPeer peer);
    void newFileDownloaded(FileReference filelist);
    /**
     * The failed download is identified only by an untyped Object.
     */
    void downloadFailed(Object dig);
    void connectionEvent(ConnectionUpdateInterface con);
    void connectionFailure(Peer p);
}
