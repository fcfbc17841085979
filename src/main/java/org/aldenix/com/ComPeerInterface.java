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
     * The peer, network and post ids are BBytes here, but peerId is a long.
     */
    void requestPosts(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes networkId, BBytes postId, long peerId, long numSent);

    void requestPublicPosts(BBytes networkId, long from, long count);

    void requestNetworks(BBytes networkId, long from, long count);
    
    void requestSubscriptions(BBytes networkId,BBytes postId, long from );

    /**
     * Range arguments come as from then count, the reverse of the CoreComInterface lookups.
     */
    void requestNetworkAuths(NetworkAuthorization localNet, NetworkAuthorization remoteNet, BBytes networkId, BBytes peerId, long from, long count);

    void requestPeers();

    void requestsFile(BBytes fileId,BBytes peerId);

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
