package org.aldenix.com;

import java.util.Date;

import org.aldenix.core.EventInterface;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.utilities.BBytes;

/**
 * 
 * @brief Handles all communication with peer
 * 
 */


public interface ComPeerInterface
{

    /**
     * Codes returned by getLastRequestType. The values 0 to 6 must stay distinct.
     */
    int REQUEST_POSTS = 0;
    int REQUEST_PUBLIC_POSTS = 1;
    int REQUEST_NETWORKS = 2;
    int REQUEST_NETWORK_AUTHS = 3;
    int REQUEST_PEERS = 4;
    int REQUEST_FILE = 5;
    int REQUEST_SUBSCRIPTIONS = 6;

    /**
     * Connections accepted by ComConnectionImpl are built with a null peer argument.
     */
    Peer getPeer();

    boolean isOk();
    
    void Close();
    
    //Returns what type of data was last requested (one of the REQUEST_ constants)
    int getLastRequestType();

    /**
     * Posts of one author in one network. Both authorizations (ours and the connected peer's) are
     * null unless both exist. Ranges here and below run from..to inclusive, Long.MAX_VALUE for
     * open-ended.
     */
    void requestPosts(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes peerId, BBytes networkId, long from, long to);

    void requestPublicPosts(BBytes peerId, long from, long to);

    void requestNetworks(BBytes peerId, long from, long to);
    
    void requestSubscriptions(BBytes peerId,BBytes networkId, long lastNumber );

    /**
     * Authorizations signed by peerId in the network.
     */
    void requestNetworkAuths(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes peerId, BBytes networkId, long from, long to);

    void requestPeers();

    void requestsFile(BBytes networkId,BBytes digest);

    void sendPeer(Peer peer);

    void sendPost(Post post);

    void sendPublicPost(PublicPost publicPost);

    void sendNetwork(Network network);

    void sendNetworkAuth(NetworkAuthorization netAuth);

    void sendSubscription(Subscribe sub);

    void addEventInterface(EventInterface listener);

    boolean isBusy();
    
    void requestReady();
    
    Date getLastRequestTime();

}
