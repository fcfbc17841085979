/*
 * Signatures for the core side of connection handling, which ComConnectionImpl hands to each
 * ComPeerImpl it creates. Lookups take the requesting peer's id and return data to serve. Failed
 * and Succeeded callbacks name the ComPeerInterface and the keys of a request. Process methods
 * take the id of the peer the data came from. Push methods each take a single object.
 */
package org.aldenix.core;

import java.io.File;
import java.util.List;

import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.utilities.BBytes;

/**
 * 
 * Interface through which the communication layer reports connections,
 * request results and received data to the core, and asks it for data
 * to send.
 *
 */
public interface CoreComInterface {
    /**
     * Receives the EventDispatcher, which fans one event out to every registered listener.
     */
    void setEventDispatcher(EventDispatcher dispatcher);

    void newConnection(ComPeerInterface comPeerInterface, boolean force);

    void connectionClosed(ComPeerInterface p, boolean success);

    List<Peer> requestPeers();

    /**
     * Keyed by peer id alone, with no range, unlike the lookups below.
     */
    List<NetworkAuthorization> requestMyNewNetworkAuths(BBytes peerId);

    /**
     * These lookups serve what requestingPeer asked for, from..to inclusive, as the
     * ComPeerInterface request methods take them.
     */
    List<Network> requestNetworks(BBytes requestingPeer, BBytes peerId, long from,
            long to);

    List<PublicPost> requestPublicPosts(BBytes requestingPeer, BBytes peerId,
            long from, long to);

    List<NetworkAuthorization> requestNetworkAuths(BBytes requestingPeer, BBytes peerId,BBytes networkId,
            long from, long to);

    List<Post> requestPosts(BBytes requestingPeer, BBytes peerId, BBytes networkId,
            long from, long to);

    /**
     * Keyed by network id and digest, the same pair that ComPeerInterface.requestsFile sends.
     */
    FileReference requestFile(BBytes requestingPeer, BBytes networkId,BBytes digest);

    void process();

    void pushPeer(Peer peer);

    void nextRequest(ComPeerInterface p);

    /**
     * Lets the core register its listeners on a connection's ConnectionUpdateInterface, as
     * EventDispatcher.addConnectionListeners does.
     */
    void addConnectionListeners(ConnectionUpdateInterface c);

    void requestReady();

    boolean verifyNetworkAuthChain(NetworkAuthorization authorization);

    /**
     * The failure callbacks echo the ids of the request that failed, but not its from..to range.
     */
    void requestPostsFailed(ComPeerInterface p, BBytes peerId, BBytes networkId);

    void requestFileFailed(ComPeerInterface p, BBytes networkId, BBytes digest);

    void requestNetworksFailed(ComPeerInterface p, BBytes peerId);

    void requestNetworkAuthsFailed(ComPeerInterface p, BBytes peerId,BBytes network);

    void requestPublicPostsFailed(ComPeerInterface p, BBytes peerId);

    void pushNetwork(Network network);

    /**
     * Takes a lastNumber instead of a range, as requestSubscriptions does, and yields one
     * Subscribe rather than a list.
     */
    Subscribe requestSubscription(BBytes requestingPeer, BBytes peerId, BBytes networkId, long lastNumber);

    void pushNetworkAuth(NetworkAuthorization authorization);

    void pushPublicPost(PublicPost publicPost);

    void requestSubscriptionFailed(ComPeerInterface p, BBytes peerId, BBytes networkId);

    void pushPost(Post post);

    void pushSubscription(Subscribe subscription);

    void requestPostsSucceeded(ComPeerInterface p, BBytes peerId, BBytes networkId);

    void requestNetworksSucceeded(ComPeerInterface p, BBytes peerId);

    void requestNetworkAuthSucceeded(ComPeerInterface p, BBytes peerId, BBytes networkId);

    void requestSubscriptionSucceeded(ComPeerInterface p, BBytes peerId, BBytes networkId);

    void requestPublicPostsSucceeded(ComPeerInterface p, BBytes peerId);

    boolean processPosts(BBytes peerId, List<Post> posts);

    /**
     * Takes a file already on disk and returns a BBytes value rather than a list or void.
     */
    BBytes processFile(BBytes peerId, BBytes networkId,  File outFile);

    void processPeers(BBytes peerId, List<Peer> peers);

    void processPublicPosts(BBytes peerId, List<PublicPost> publicPosts);

    void processNetworkAuths(BBytes peerId, List<NetworkAuthorization> authorizations);

    void processNetworks(BBytes peerId, List<Network> networks);

    void processSubscription(BBytes peerId, Subscribe subscription);

};
