/*
 * Declares the storage operations of the core store: saving, reading and deleting subscriptions,
 * peers, networks, network authorizations, posts, public posts, file references, file status, hole
 * records and search queries, plus Close and the search object from getDBQuery. Records are keyed
 * by BBytes identifiers, by long numbers or by a local File. Reads return one object or a List,
 * and writes take the whole object.
 */
package org.aldenix.db;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

public interface DataBaseCoreInterface {
	/**
	 * The query object that getDBQuery returns declares a separate Close of its own.
	 */
	public void Close();

	public DataBaseQueryInterface getDBQuery();

	public void saveLocalSubscription(LocalSubscribe Subscription);

	public List<LocalSubscribe> getOrderedSubsRequestedNotDispatched();

	/**
	 * Several subscription and peer list reads take a Date LastDate as well as an optional network
	 * id, and the implementation applies it.
	 */
	public List<LocalSubscribe> getOrderedMostSubsLastDate(BBytes NetworkId,
			Date LastDate);

	public List<LocalSubscribe> getPeerPossibleNetworkSubscriptions(
			BBytes PeerId);

	public List<LocalSubscribe> getPeerNetworkSubscriptions(BBytes PeerId);

	public List<LocalSubscribe> getAllNetworkSubscriptions(BBytes NetworkId);

	public List<LocalSubscribe> getOrderedMostFilesMostPostsLastDate(
			BBytes NetworkId, Date LastDate);

	public List<LocalSubscribe> getOrderedMostPostsLastDate(BBytes NetworkId,
			Date LastDate);

	public List<LocalSubscribe> getOrderedPostsRequestedAndDispatched();

	public List<LocalSubscribe> getNextSubscribePush(BBytes NetworkId);

	public List<LocalSubscribe> getOrderedPostsRequestedNotDispatched();

	public void savePeerHasFile(PeerHasFile peerHasFile);

	/**
	 * A PeerHasFile is looked up by three BBytes values, network, peer and file; getPeersHaveFile
	 * leaves out the peer and lists the rows for one file in one network.
	 */
	public PeerHasFile getPeerHasFile(BBytes NetworkId, BBytes PeerId,
			BBytes FileId);

	public List<PeerHasFile> getPeersHaveFile(BBytes NetworkId, BBytes FileId);

	public List<LocalPeer> getOrderedMostNetworksLastDate(Date LastDate);

	public List<LocalPeer> getOrderedMostPublicPostsLastDate(Date LastDate);

	public List<LocalPeer> getOrderedMostPeersLastDate(Date LastDate);

	public void saveMyPeerData(MyPeerDataSO myPeerData);

	/**
	 * This getter takes no key, unlike the other reads here.
	 */
	public MyPeerDataSO getMyPeerData();

	/**
	 * FileReference reads go by the long FileID, by network plus file BBytes, by file BBytes
	 * alone, or by a local java.io.File. DataBaseGetFileReference resolves Long ids through the
	 * long form on DataBaseCoreImplH2.
	 */
	public FileReference getFileReference(long FileID);

	public List<FileReference> getFiles(BBytes NetworkId, BBytes FileId);
	
	public List<FileReference> getFilesRequested(BBytes FileId);

	public List<FileReference> getFilesForFile(File f);

	public List<FileReference> getOrderedFilesRequestedNotDispatched();

	public List<FileReference> getOrderedFilesRequestedAndDispatched();

	/**
	 * Finds a reference by network, file digest and local file together with an offset and a length.
	 */
	public FileReference getFile(BBytes NetworkId, BBytes FileId,
			File PlainFile, long Offset, long Length);

	public void saveFileReference(FileReference fileReference);

	/**
	 * The two getPost overloads look a post up by network, peer and post number, or by its own
	 * BBytes id. DataBaseGetLocalPost and DataBaseGetPost call the BBytes form on
	 * DataBaseCoreImplH2.
	 */
	public LocalPost getPost(BBytes NetworkId, BBytes PeerId, long PostNumber);

	public LocalPost getPost(BBytes PostId);

	/**
	 * A template is stored as a post of its network whose message is the PostTemplate.
	 */
	public List<PostTemplate> getPostTemplates(BBytes NetworkId);

	public List<LocalPeer> getOrderedPublicPostsRequestedAndDispatched();

	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedAndDispatched();

	public List<LocalPeer> getOrderedNetworksRequestedAndDispatched();

	/**
	 * Of the getNext...Push reads, the network authorization and post forms take a network id and
	 * the other three take no argument.
	 */
	public List<LocalPeer> getNextPeerPush();

	public List<LocalNetwork> getNextNetworkPush();

	public List<LocalPublicPost> getNextPublicPostPush();

	public List<LocalNetworkAuthorization> getNextNetworkAuthPush(BBytes NetworkId);

	public List<LocalPost> getNextPostPush(BBytes NetworkId);

	public LocalPeer getPeer(BBytes PeerID);

	public List<LocalPeer> getLocalPeers();

	public List<Peer> getPeers();

	public void saveLocalPeer(LocalPeer peer);

	public void deletePeer(Peer peer, boolean PostsToo);

	/**
	 * Both delete calls take a Date LastUsed cutoff rather than an object.
	 */
	public void deleteReferencelessPosts(Date LastUsed);

	public void deletePublicPosts(Date LastUsed);

	public LocalPeer getHighestPriorityNeteworkRequest();

	/**
	 * Hole records come in four kinds: network, public post, network authorization and post. Each
	 * kind has its own save, delete and list read. Network and public post holes are read by peer
	 * id alone, and network authorization and post holes by network and peer.
	 */
	public List<NetworkHoles> getPeerNetworkHoles(BBytes PeerId);

	public void saveNetworkHoles(NetworkHoles networkHoles);

	public void deleteNetworkHoles(NetworkHoles networkHoles);

	public LocalPeer getHighestPriorityPublicPostRequest();

	public List<PublicPostHoles> getPublicPostHoles(BBytes PeerId);

	public void savePublicPostHoles(PublicPostHoles PPH);

	public void deletePublicPostHoles(PublicPostHoles PPH);

	/**
	 * Overloaded lookup: by peer id plus post number here, or by post id alone further down.
	 */
	public LocalPublicPost getLocalPublicPost(BBytes PeerId, long PostNumber);

	public LocalPeer getHighestPriorityPeerRequest();

	/**
	 * Network authorizations are read singly by network and peer, or as lists by network, by peer,
	 * or by network and signer. NetworkAuthQueryResultsH2 calls this two-id form with the local
	 * peer's identity.
	 */
	public LocalNetworkAuthorization getNetworkAuth(BBytes NetworkID,
		BBytes Peer);
	
	public LocalSubscribe getSubscription(BBytes NetworkID,
			BBytes PeerID); 
	/**
	 * DataBaseGetLocalSubscription resolves Long ids through this long overload on
	 * DataBaseCoreImplH2.
	 */
	public LocalSubscribe getSubscription(long id);

	public List<LocalNetworkAuthorization> getNetworkAuths(BBytes NetworkID);

	public List<LocalNetworkAuthorization> getPeerNetworkAuths(BBytes PeerId);

	public List<LocalNetworkAuthorization> getNetworkAuthsSignedBy(
			BBytes NetworkId, BBytes Signee);

	public void saveLocalNetworkAuth(LocalNetworkAuthorization NetworkAuth);

	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedNotDispatched();

	public void saveNetworkAuthHoles(NetworkAuthHoles networkAuthHoles);

	public void deleteNetworkAuthHoles(NetworkAuthHoles networkAuthHoles);

	public List<NetworkAuthHoles> getPeerNetworkAuthHoles(BBytes NetworkId,
			BBytes PeerId);

	public void savePostHoles(PostHoles postHoles);

	public void deletePostHoles(PostHoles postHoles);

	public List<PostHoles> getPostHoles(BBytes NetworkId, BBytes PeerId);


	/**
	 * These reads take an inclusive FromNumber to ToNumber range of a peer's record numbers, as
	 * longs.
	 */
	public List<Network> getNetworks(BBytes PeerId,long FromNumber,long ToNumber);

	public List<PublicPost> getPublicPosts(BBytes PeerId,long FromNumber,long ToNumber);

	/**
	 * Authorizations and posts take a network id next to the peer id and the number range;
	 * networks and public posts take only the peer id.
	 */
	public List<NetworkAuthorization> getNetworkAuthorizations(BBytes PeerId, BBytes NetworkId,long FromNumber,long ToNumber);

	
	
	public List<Post> getPosts(BBytes PeerId, BBytes NetworkId, long FromNumber,long ToNumber);

	public void saveLocalPost(LocalPost post);

	public List<LocalPost> getPostsReferencingFile(BBytes NetworkId,
			BBytes FileID);

	public void deletePost(LocalPost post);

	public void saveLocalNetwork(LocalNetwork network);

	/**
	 * getLocalNetwork returns a full record, while getLocalNetworksFromPeer returns only BBytes
	 * ids.
	 */
	public LocalNetwork getLocalNetwork(BBytes NetworkID);

	public List<BBytes> getLocalNetworksFromPeer(BBytes PeerId);

	public void saveLocalPublicPost(LocalPublicPost publicPost);

	public LocalPublicPost getLocalPublicPost(BBytes postId);

	public List<BBytes> getLocalPublicPostsFromPeer(BBytes PeerId);

	public void saveFileStatus(FileStatus status);

	public List<FileStatus> getFileStatusList();

	/**
	 * FileStatus is read by local File or by network plus file id, and it is deleted by passing
	 * the object.
	 */
	public FileStatus getFileStatus(File file);

	public FileStatus getFileStatus(BBytes NetworkId, BBytes FileId);

	public void deleteFileStatus(FileStatus fs);

	public void saveSearchQuery(SearchQuery query);

	public void deleteSearchQuery(SearchQuery query);

	/**
	 * Search queries are saved and deleted as whole objects and listed per network.
	 */
	public List<SearchQuery> getSearchQuerys(BBytes NetworkId);

	/**
	 * These four return bare BBytes id lists, not records.
	 */
	public List<BBytes> getAllNetworksForUpgrade();

	public List<BBytes> getAllPublicPostsForUpgrade();

	public List<BBytes> getAllPostsForUpgrade();

	public List<BBytes> getAllPublicNetworks();
}
