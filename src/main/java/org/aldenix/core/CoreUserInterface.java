/*
 * Operations a user-facing layer calls on the core: create local peers, posts, files and networks;
 * sign and rank peers; manage subscriptions and bad-peer marks; and queue updates and downloads.
 */
package org.aldenix.core;

import java.io.File;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.utilities.BBytes;

/**
 * 
 * Interface for the core to act as a manager of all operations.
 *
 */
public interface CoreUserInterface {

    void init();

    void setEventInterface(EventInterface events);

    LocalPeer addLocalPeer(Peer localPeer);

    
    /**
     * message is an untyped Object, as in setMyLocation and addLocalPost.
     */
    LocalPost addLocalFile(BBytes networkId, File file, long from, long count,
            Object message);

    LocalNetwork addLocalNetwork(String title, String description,
            boolean isPublic);

    void setMyLocation(Object loc);

    void setMyNickname(String nick);

    void setMyIntroduction(String intro);

    void generateNewKeys();

    LocalNetworkAuthorization signPeer(BBytes networkId, LocalPeer peer,
            int authority);

	void unsubscribe(BBytes networkId);

	LocalPost addLocalPost(BBytes networkId,Object message, BBytes fileRef);
    

    void unsetBadPeer(BBytes networkId, BBytes peerId);
    void deleteFile(File f);

    void addPostTemplate(BBytes networkId, PostTemplate template);

	MyPeerDataSO getMyPeerData();

	/**
	 * Peer rank is an int here, but the per-network rank below is a long.
	 */
	void updatePeerRank(BBytes peerId, int rank);
	
	void updatePeerNetworkRank(BBytes networkId, BBytes peerId,long rank);

	void subscribe(BBytes networkId);

    void writePeerFile(String outputFile);

	LocalPublicPost addLocalPublicPost(BBytes networkId, Object message,
			BBytes toPeerId);

    /**
     * One overload names a network and a peer id, and the other takes only a LocalPeer;
     * unsetBadPeer exists only in the by-ids form.
     */
    void setBadPeer(BBytes networkId, BBytes peerId);

    void setBadPeer(LocalPeer peer);

    void setDownloadPriority(File file,long priority);

    /**
     * Each update method takes only a long priority, the same type that setDownloadPriority and
     * downloadFile use.
     */
    void updatePeers(long priority);

    void updateNetworks(long priority);

    void updatePublicPosts(long priority);

    void updateNetworkAuths(long priority);

    void updatePosts(long priority);

    void updateSubscriptions(long priority);

    /**
     * Besides the network and digest, takes the target File, a long offset and size, a template
     * flag and the same kind of long priority.
     */
    void downloadFile(BBytes networkId, BBytes digest, File file, long offset, long size, boolean template,
            long priority);

    void resetHasFileRecords(BBytes networkId, BBytes digest);


	
}
