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
     * location is an untyped Object, as in setMyLocation and addLocalPost.
     */
    LocalPost addLocalFile(BBytes peerId, File file, long from, long count,
            Object location);

    LocalNetwork addLocalNetwork(String title, String description,
            boolean isPublic);

    void setMyLocation(Object loc);

    void setMyNickname(String nick);

    void setMyIntroduction(String intro);

    void generateNewKeys();

    LocalNetworkAuthorization signPeer(BBytes peerId, LocalPeer peer,
            int rank);

	void unsubscribe(BBytes networkId);

	LocalPost addLocalPost(BBytes networkId,Object obj, BBytes postId);
    

    void unsetBadPeer(BBytes s, BBytes networkId);
    void deleteFile(File f);

    void addPostTemplate(BBytes networkId, PostTemplate template);

	MyPeerDataSO getMyPeerData();

	/**
	 * Peer rank is an int here and in signPeer, but the per-network rank below is a long.
	 */
	void updatePeerRank(BBytes peerId, int rank);
	
	void updatePeerNetworkRank(BBytes peerId, BBytes networkId,long rank);

	void subscribe(BBytes peerId);

    void writePeerFile(String s);

	LocalPublicPost addLocalPublicPost(BBytes networkId, Object loc,
			BBytes rndSeed);

    /**
     * setBadPeer has two overloads: one takes an id with a network id, the other a LocalPeer
     * record.
     */
    void setBadPeer(BBytes priv, BBytes myNetworkId);

    void setBadPeer(LocalPeer peer);

    void setDownloadPriority(File file,long l);

    void updatePeers(long from);

    void updateNetworks(long from);

    void updatePublicPosts(long from);

    void updateNetworkAuths(long from);

    void updatePosts(long from);

    void updateSubscriptions(long from);

    void downloadFile(BBytes key, BBytes r, File fWithin, long s, long l, boolean b,
            long c);

    void resetHasFileRecords(BBytes pegId, BBytes myRoot);


	
}
