/*
 * Persists the program's peer, network, post and file objects in an embedded db4o file and mirrors
 * their searchable text and numbers into a Lucene index kept beside it. The constructor configures
 * cascading and field indexes for each stored class, opens mainstore.dat and the index writer,
 * then starts a daemon thread that commits the index every two seconds whenever PendingIndex
 * reports uncommitted changes. Saves of peers, networks and posts first look for an existing
 * record, then call the matching index method, which replaces the old Lucene document when that
 * lookup found one. Public posts are indexed only when no stored copy exists, and other saves and
 * deletes go straight to db4o. Lucene writes hold the Indexer monitor so they cannot interleave
 * with the background commit or Close.
 */
package org.aldenix.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerExclude;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.PeerInclude;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * Implements DataBaseCoreInterface over one db4o ObjectContainer and one Lucene IndexWriter, and
 * as a Runnable supplies the body of the commit thread started by the constructor. Query methods
 * hand back db4o ObjectSet results directly as List values; the ordered request queries fall back
 * to an empty LinkedList or null when the query throws. Identifiers are BBytes values matched in
 * db4o by equality on Index0 to Index3, while Lucene documents key them by Index0 and Index1 only.
 */
public class DataBaseCoreImpl implements DataBaseCoreInterface, Runnable {

	/**
	 * Shared class logger, used here for the start-up field-type check and for peer indexing
	 * messages.
	 */
	public static final Logger Log = Logger.getLogger(DataBaseCoreImpl.class.getName());

	/**
	 * Root directory holding mainstore.dat and the INDEX_DIR subdirectory; the constructor creates
	 * it when missing and rejects a path that exists but is not a directory.
	 */
	private File BaseDir;

	/**
	 * Embedded db4o object container.
	 */
	private ObjectContainer DB;

	/**
	 * Set once Close() has been called; stops the index commit thread.
	 */
	private volatile boolean Closed;

	/**
	 * Query-side companion built from the same base directory path and the same ObjectContainer;
	 * getDBQuery returns it and Close closes it.
	 */
	private DataBaseQueryImpl DBQuery;

	/**
	 * Opens or creates the store under basedir: checks the directory, configures db4o per class,
	 * opens mainstore.dat, builds PostIdType, opens the Lucene writer in INDEX_DIR, creates
	 * DBQuery, registers a shutdown hook and starts the commit thread, in that order. Throws
	 * RuntimeException when basedir or the index path exists but is not a directory. An
	 * IOException from the index set-up propagates after the already opened db4o file has been
	 * closed again.
	 */
	public DataBaseCoreImpl(String basedir) throws IOException {
		BaseDir = new File(basedir);

		if (!BaseDir.exists()) {
			BaseDir.mkdirs();
		} else if (!BaseDir.isDirectory()) {
			throw new RuntimeException("Expecting a directory: " + basedir);
		}

		// The object store lives in a single file directly inside the base directory; the Lucene
		// index gets its own subdirectory further down.
		String file = basedir + File.separator + "mainstore.dat";

		// Every class setting below goes into this one configuration object before the container
		// is opened with it.
		EmbeddedConfiguration db4oconfig = Db4oEmbedded.newConfiguration();

		// Depth 10 makes db4o load and write object graphs up to ten references deep on activation
		// and store, so nested parts such as a LocalPost's Post, its SignedDigest and that
		// digest's BBytes come back filled in for the queries below without explicit activate
		// calls.
		db4oconfig.common().activationDepth(10);
		db4oconfig.common().updateDepth(10);

		// BBytes is the identifier type used throughout. Cascading on delete, activate and update
		// ties each BBytes to the object that owns it, and indexing its long parts Index0 to
		// Index7 lets the many equality constraints on Index0 to Index3 further down use field
		// indexes instead of scanning every stored identifier.
		db4oconfig.common().objectClass(BBytes.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(BBytes.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(BBytes.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index0")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index1")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index2")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index3")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index4")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index5")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index6")
				.indexed(true);
		db4oconfig.common().objectClass(BBytes.class).objectField("Index7")
				.indexed(true);

		// SignedDigest indexes PeerIdentifier because many queries descend through Signature or
		// SignedDigest into PeerIdentifier to find objects by their signer, and Digest because
		// getLocalNetwork descends into it to find a network by its signature digest.
		db4oconfig.common().objectClass(SignedDigest.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(SignedDigest.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(SignedDigest.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(SignedDigest.class).objectField("Digest").indexed(true);
		db4oconfig.common().objectClass(SignedDigest.class).objectField("PeerIdentifier").indexed(true);
		
		
		// The key parameter classes and the key sets that hold them only cascade, with no field
		// indexes, since no query in this class filters on them; the cascade stores, loads and
		// removes a key's numbers together with the object owning the key.
		db4oconfig.common().objectClass(RSAKeyParameters.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(RSAKeyParameters.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(RSAKeyParameters.class)
				.cascadeOnUpdate(true);

		db4oconfig.common().objectClass(RSAPrivateCrtKeyParameters.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(RSAPrivateCrtKeyParameters.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(RSAPrivateCrtKeyParameters.class)
				.cascadeOnUpdate(true);

		db4oconfig.common().objectClass(PublicKeySet.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(PublicKeySet.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(PublicKeySet.class)
				.cascadeOnUpdate(true);

		db4oconfig.common().objectClass(KeySet.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(KeySet.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(KeySet.class).cascadeOnUpdate(true);

		// Peer.Identity is indexed for getPeer, which matches LocalPeer objects through Peer and
		// then Identity, and for deletePeer, which matches posts by that identity.
		db4oconfig.common().objectClass(Peer.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(Peer.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(Peer.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(Peer.class).objectField("Identity")
				.indexed(true);

		// java.io.File objects are stored inside FileReference and FileStatus; cascading keeps
		// each one with its owner, and the byExample constraints in getFile, getFilesForFile and
		// getFileStatus compare against these stored File objects.
		db4oconfig.common().objectClass(File.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(File.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(File.class).cascadeOnUpdate(true);

		// LocalPeer wraps a Peer with local counters, times, priorities and flags. Its indexed
		// fields include those the request queries filter and order on, for example
		// RequestNetworks, RequestNetworksDispatched and RequestNetworksPriority for
		// getHighestPriorityNeteworkRequest, LastNewPeer with NumberOfNewPeers for
		// getOrderedMostPeersLastDate, and PushRequested for getNextPeerPush.
		db4oconfig.common().objectClass(LocalPeer.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("Peer").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LocalDate").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("ConnectionAttempts").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("SuccessfulConnectionAttempts").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastConnectionTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("Requests").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("SuccessfulRequests").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastSuccessRequest").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("NumberOfNewPeers").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastNewPeer").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPeers").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPeersTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPeersPriority").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("NumberOfNewNetworks").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastNewNetwork").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestNetworks").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestNetworksTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestNetworksPriority").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestNetworksDispatched").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestNetworksDispatchedTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("NumberOfNewPublicPosts").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastNewPublicPost").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPublicPosts").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPublicPostsTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPublicPostsPriority").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPublicPostsDispatched").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("RequestPublicPostsDispatchedTime").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastPublicPostNumber").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("LastNetworkNumber").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("PushRequested").indexed(true);
		db4oconfig.common().objectClass(LocalPeer.class)
				.objectField("ReceivedFromPeer").indexed(true);

		// getMyPeerData returns the first stored MyPeerDataSO, and saveMyPeerData uses the
		// presence of one to decide whether the peer document in the Lucene index has to be
		// replaced; Peer is indexed for reaching the wrapped peer.
		db4oconfig.common().objectClass(MyPeerDataSO.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(MyPeerDataSO.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(MyPeerDataSO.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(MyPeerDataSO.class)
				.objectField("Peer").indexed(true);

		// FileReference indexes the request flags, times and priority used by
		// getOrderedFilesRequestedNotDispatched and getOrderedFilesRequestedAndDispatched, plus
		// NetworkId, UnsignedDigest and File for the lookups in getFiles, getFile,
		// getFilesRequested and getFilesForFile.
		db4oconfig.common().objectClass(FileReference.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(FileReference.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(FileReference.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UserRequested").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UserRequestTime").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UserRequestPriority").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UserRequestDispatched").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UserRequestDispatchTime").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("UnsignedDigest").indexed(true);
		db4oconfig.common().objectClass(FileReference.class)
				.objectField("File").indexed(true);

		// NetworkNumber and Signature are indexed for getNetworks, which selects one signer's
		// networks whose NetworkNumber lies between two bounds.
		db4oconfig.common().objectClass(Network.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(Network.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(Network.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(Network.class)
				.objectField("NetworkNumber").indexed(true);
		db4oconfig.common().objectClass(Network.class).objectField("Signature")
				.indexed(true);

		// LocalNetwork wraps a Network; the Network link serves getLocalNetwork, which descends
		// through it to the signature digest, and PushRequested serves getNextNetworkPush.
		db4oconfig.common().objectClass(LocalNetwork.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(LocalNetwork.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(LocalNetwork.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(LocalNetwork.class)
				.objectField("Network").indexed(true);
		db4oconfig.common().objectClass(LocalNetwork.class)
				.objectField("PushRequested").indexed(true);
		
		// NetworkHoles records carry a FirstNumber and a LastNumber per PeerId;
		// getPeerNetworkHoles finds them by PeerId, and the save and delete methods manage them
		// one object at a time.
		db4oconfig.common().objectClass(NetworkHoles.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(NetworkHoles.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(NetworkHoles.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(NetworkHoles.class)
				.objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(NetworkHoles.class)
				.objectField("FirstNumber").indexed(true);
		db4oconfig.common().objectClass(NetworkHoles.class)
				.objectField("LastNumber").indexed(true);

		
		// NetworkAuthorization is selected by signer, NetworkId and a SignatureNumber range in
		// getNetworkAuthorizations, and reached through LocalNetworkAuthorization by NetworkId and
		// PeerId in the lookups further down.
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(NetworkAuthorization.class)
				.objectField("SignatureNumber").indexed(true);

		// LocalNetworkAuthorization wraps a NetworkAuthorization with local counters, times,
		// priorities and flags. The indexed fields back the filters and orderings of the post and
		// auth request queries, the push query and the most-files and most-posts rankings, such as
		// LastNewFile with NumberOfFiles in getOrderedMostFilesMostPostsLastDate.
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("NetworkAuthorization").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LocalDate").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("MarkedBad").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("MarkedBadDate").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("NumberOfNewPosts").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LastNewPost").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestPosts").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestPostsTime").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestPostsPriority").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestPostsDispatched").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestPostsDispatchedTime").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LastPostNumber").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("NumberOfNewAuths").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LastNewAuths").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestAuths").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestAuthsTime").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestAuthsPriority").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestAuthsDispatched").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("RequestAuthsDispatchedTime").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LastNetworkAuthNumber").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("NumberOfFiles").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("LastNewFile").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("PushRequested").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("ReceivedFromPeer").indexed(true);
		db4oconfig.common().objectClass(LocalNetworkAuthorization.class)
				.objectField("PeerRank").indexed(true);

		// NetworkAuthHoles add NetworkId to the hole fields, since getPeerNetworkAuthHoles selects
		// by network and peer together.
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.objectField("FirstNumber").indexed(true);
		db4oconfig.common().objectClass(NetworkAuthHoles.class)
				.objectField("LastNumber").indexed(true);

		// PublicPost is found by signer and PostNumber range in getPublicPosts; Signature and
		// PostNumber are indexed for that, and NetworkId is indexed as well.
		db4oconfig.common().objectClass(PublicPost.class).cascadeOnDelete(true);
		db4oconfig.common()
				.objectClass(PublicPost.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PublicPost.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PublicPost.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(PublicPost.class)
				.objectField("Signature").indexed(true);
		db4oconfig.common().objectClass(PublicPost.class)
				.objectField("PostNumber").indexed(true);


		// LocalPublicPost is reached through PublicPost in getLocalPublicPost, and its LocalDate
		// is the age cutoff that deletePublicPosts compares against.
		db4oconfig.common().objectClass(LocalPublicPost.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(LocalPublicPost.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(LocalPublicPost.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(LocalPublicPost.class)
				.objectField("PublicPost").indexed(true);
		db4oconfig.common().objectClass(LocalPublicPost.class)
				.objectField("LocalDate").indexed(true);

		// PublicPostHoles are queried by PeerId alone in getPublicPostHoles, unlike post and auth
		// holes, which also carry a network.
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.objectField("FirstNumber").indexed(true);
		db4oconfig.common().objectClass(PublicPostHoles.class)
				.objectField("LastNumber").indexed(true);

		// Post indexes the fields that getPosts, getPostsReferencingFile, getPost and
		// deleteReferencelessPosts constrain: NetworkId, SignedDigest, PostNumber and
		// FileReferenceDigest.
		db4oconfig.common().objectClass(Post.class).cascadeOnDelete(true);
		db4oconfig
				.common().objectClass(Post.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(Post.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(Post.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(Post.class)
				.objectField("FileReferenceDigest").indexed(true);
		db4oconfig.common().objectClass(Post.class)
				.objectField("PosterHasFile").indexed(true);
		db4oconfig.common().objectClass(Post.class)
				.objectField("PostNumber").indexed(true);
		db4oconfig.common().objectClass(Post.class)
				.objectField("SignedDigest").indexed(true);

		// LocalPost is reached through Post in getPost, getNextPostPush and the delete queries;
		// LocalDate is the age cutoff in deleteReferencelessPosts, and PushRequested serves
		// getNextPostPush.
		db4oconfig.common().objectClass(LocalPost.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.objectField("Post").indexed(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.objectField("LocalDate").indexed(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.objectField("PushRequested").indexed(true);
		db4oconfig.common().objectClass(LocalPost.class)
				.objectField("PeerRank").indexed(true);

		// PostHoles, like NetworkAuthHoles, are selected by network and peer together in
		// getPostHoles and printed per pair by dumpPostInfo.
		db4oconfig.common().objectClass(PostHoles.class)
				.cascadeOnDelete(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.cascadeOnActivate(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.objectField("FirstNumber").indexed(true);
		db4oconfig.common().objectClass(PostHoles.class)
				.objectField("LastNumber").indexed(true);

		// PostMessage gets db4o indexes on its reference, flag, number and double slots and on
		// Template; indexPost copies the same values into Lucene fields so they can also be
		// searched by term or numeric range.
		db4oconfig.common().objectClass(PostMessage.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(PostMessage.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PostMessage.class).cascadeOnUpdate(true);		
		db4oconfig.common().objectClass(PostMessage.class).objectField("Ref0").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Ref1").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Ref2").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Ref3").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool0").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool1").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool2").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool3").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool4").indexed(true);		
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool5").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool6").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool7").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool8").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Bool9").indexed(true);		
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num0").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num1").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num2").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num3").indexed(true);		
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num4").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num5").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num6").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num7").indexed(true);		
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num8").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Num9").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double0").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double1").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double2").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double3").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double4").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double5").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double6").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double7").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double8").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Double9").indexed(true);
		db4oconfig.common().objectClass(PostMessage.class).objectField("Template").indexed(true);

		// PeerHasFile records are matched on PeerId, NetworkId and Digest by getPeerHasFile and on
		// NetworkId and Digest by getPeersHaveFile.
		db4oconfig.common().objectClass(PeerHasFile.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(PeerHasFile.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PeerHasFile.class).cascadeOnUpdate(true);		
		db4oconfig.common().objectClass(PeerHasFile.class).objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(PeerHasFile.class).objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(PeerHasFile.class).objectField("Digest").indexed(true);
		db4oconfig.common().objectClass(PeerHasFile.class).objectField("LastMessage").indexed(true);		
		db4oconfig.common().objectClass(PeerHasFile.class).objectField("PeerHasFile").indexed(true);
		

		// PeerExclude and the following PeerInclude get the same cascade settings and NetworkId
		// and PeerId field indexes.
		db4oconfig.common().objectClass(PeerExclude.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(PeerExclude.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PeerExclude.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PeerExclude.class).objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(PeerExclude.class).objectField("PeerId").indexed(true);
		
		db4oconfig.common().objectClass(PeerInclude.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(PeerInclude.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PeerInclude.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PeerInclude.class).objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(PeerInclude.class).objectField("PeerId").indexed(true);
		
		// FileStatus is found by File in getFileStatus(File) and by NetworkId with MetaFileDigest
		// in getFileStatus(BBytes, BBytes); the other indexed fields cover its remaining
		// identifiers.
		db4oconfig.common().objectClass(FileStatus.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(FileStatus.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(FileStatus.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("NetworkId").indexed(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("File").indexed(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("MetaFileDigest").indexed(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("CompleteDigest").indexed(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("PeerId").indexed(true);
		db4oconfig.common().objectClass(FileStatus.class).objectField("MasterPost").indexed(true);

		// PostTemplate is listed per NetworkId by getPostTemplates and looked up by Digest in
		// getPostTemplate.
		db4oconfig.common().objectClass(PostTemplate.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(PostTemplate.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(PostTemplate.class).cascadeOnUpdate(true);
		db4oconfig.common().objectClass(PostTemplate.class).objectField("NetworkId").indexed(true);


		// SearchQuery only cascades; getSearchQuerys filters on the parts of its Network
		// identifier.
		db4oconfig.common().objectClass(SearchQuery.class).cascadeOnDelete(true);
		db4oconfig.common().objectClass(SearchQuery.class).cascadeOnActivate(true);
		db4oconfig.common().objectClass(SearchQuery.class).cascadeOnUpdate(true);

		
		
		// The file is opened only after every class setting is made, because db4o reads the
		// configuration when the container opens; changing db4oconfig afterwards would not reach
		// this container.
		DB = Db4oEmbedded.openFile(db4oconfig, file);
		
		// Logs whether Lucene's stored LongField type is indexed before its settings are copied
		// into PostIdType.
		FieldType ft = LongField.TYPE_STORED;
		Log.info("LongField: indexed? " + ft.indexed());
		// PostIdType copies the settings of LongField.TYPE_STORED into a fresh mutable FieldType,
		// then forces indexed and stored on. The ID fields of each document use it so the identity
		// or digest halves are stored with the document and can be read back from search hits,
		// while the other fields use Field.Store.NO.
		PostIdType = new FieldType();
		PostIdType.setDocValueType(ft.docValueType());
		PostIdType.setIndexOptions(ft.indexOptions());
		PostIdType.setNumericPrecisionStep(ft.numericPrecisionStep());
		PostIdType.setNumericType(ft.numericType());
		PostIdType.setOmitNorms(ft.omitNorms());
		PostIdType.setStoreTermVectorOffsets(ft.storeTermVectorOffsets());
		PostIdType.setStoreTermVectorPayloads(ft.storeTermVectorPayloads());
		PostIdType.setStoreTermVectorPositions(ft.storeTermVectorPositions());
		PostIdType.setStoreTermVectors(ft.storeTermVectors());
		PostIdType.setTokenized(ft.tokenized());
		PostIdType.setIndexed(true);
		PostIdType.setStored(true);
		// Freezing makes later setter calls fail, so this shared type cannot change after
		// documents start using it.
		PostIdType.freeze();

		
		// The index directory sits inside the base directory and is created when absent; an
		// existing non-directory at that path stops start-up before the writer is opened.
		File idxdir =new File(BaseDir.getPath() + File.separator + INDEX_DIR);
		if (!idxdir.exists()) {
			idxdir.mkdirs();
		}else{
			if (!idxdir.isDirectory()) {
				throw new RuntimeException("standard-indexer is not a dir!");
			}
		}
		
		// No uncommitted index changes exist yet, so the commit thread has nothing to do until a
		// save or delete sets the flag.
		PendingIndex = false;
		// The writer analyzes every TextField value with OFSAnalyzer under Lucene 4.4 rules;
		// StringField and numeric fields are written without analysis.
		IndexWriterConfig idxconf = new IndexWriterConfig(Version.LUCENE_44, new OFSAnalyzer(Version.LUCENE_44));
		SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
		// opened stays false until both the writer is built and its first commit succeeds; the
		// finally block uses it to undo the partial set-up when either step throws.
		boolean opened = false;
		try {
			Indexer = new IndexWriter(fsdir, idxconf);
			// An immediate commit writes a commit point even into a brand-new empty directory, so
			// an index reader opened on it afterwards finds a valid index.
			Indexer.commit();
			opened = true;
		} finally {
			// On failure the db4o file is closed, a half-open writer is rolled back, which also
			// closes it, and the directory is released; the exception then propagates out of the
			// constructor.
			if (!opened) {
				DB.close();
				if (Indexer != null) {
					Indexer.rollback();
				}
				fsdir.close();
			}
		}
		
		// Built only after the db4o container is open and the index has a commit point, since it
		// receives the same base path and the same container.
		DBQuery = new DataBaseQueryImpl(BaseDir.getPath(), DB);
		
		// Set before the thread starts, so run sees the open state on its first check.
		Closed = false;

		// The hook closes both stores on JVM exit, and IndexWriter.close commits any index changes
		// still waiting for the two-second cycle.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Close();
			}
		});
		
		// Marked daemon, so the commit loop alone does not keep the JVM alive once other threads
		// have ended.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Commit loop: wakes every 2000 ms and, when a write has set PendingIndex, commits the Lucene
	 * writer so the changes become durable and visible to newly opened readers. Up to about two
	 * seconds of index changes can therefore be uncommitted at a time. The loop ends once Closed
	 * is set; any exception, such as an interrupt or a commit on a writer that Close has already
	 * closed, is swallowed and Closed is checked again.
	 */
	public void run() {
		while (!Closed) {
			try {
				Thread.sleep(2000);
				// Reading the volatile flag outside the lock avoids locking on idle cycles. Adds
				// and deletes also hold the Indexer lock, so none can slip in between this commit
				// and the flag reset and be left uncommitted; one arriving after the reset sets
				// the flag again for the next cycle.
				if (PendingIndex) {
					synchronized (Indexer) {
						Indexer.commit();
						PendingIndex = false;	
					}					
				}
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * Shuts down both stores; the shutdown hook runs it as well. Closed is set first so the commit
	 * thread stops looping. The db4o container and DBQuery are closed before the index writer.
	 * Closing the writer inside the Indexer lock waits for any commit or add in progress, and
	 * IndexWriter.close commits the remaining changes; an IOException from that close is only
	 * printed.
	 */
	@Override
	public void Close() {
		Closed = true;
		DB.close();
		DBQuery.Close();
		try {
			synchronized (Indexer) {
				Indexer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the companion built in the constructor; it shares this object's db4o container, so
	 * it is unusable after Close.
	 */
	@Override
	public DataBaseQueryInterface getDBQuery() {
		return DBQuery;
	}

	/**
	 * Set when the index has changes that still need a commit.
	 */
	private volatile boolean PendingIndex;

	/**
	 * Name of the Lucene index subdirectory under the base directory; the constructor reads it
	 * when it builds the index path.
	 */
	public static String INDEX_DIR = "standard-indexer";
	
	/**
	 * lucene index writter.
	 */
	private IndexWriter Indexer;
	
	/**
	 * Lucene field names for public post documents. ID0 and ID1 hold the first two long parts of
	 * the post's signature digest and are stored; PEERID0 and PEERID1 hold the signer identity
	 * parts; PRIVATE and ENCRYPTED hold "1" or "0"; DATE holds the local date in epoch
	 * milliseconds.
	 */
	public static String PUBLIC_POST_DATE = "ppdate";
	public static String PUBLIC_POST_ID0 = "ppostid0";
	public static String PUBLIC_POST_ID1 = "ppostid1";
	public static String PUBLIC_POST_PEERID0 = "ppostpeer0";
	public static String PUBLIC_POST_PEERID1 = "ppostpeer1";
	public static String PUBLIC_POST_DECODED_MESSAGE = "ppdecodedmessage";
	public static String PUBLIC_POST_MESSAGE = "ppmessage";
	public static String PUBLIC_POST_PRIVATE = "ppprivate";
	public static String PUBLIC_POST_ENCRYPTED = "ppencrypt";

	
	/**
	 * Adds one Lucene document for a public post when it has text to index: the decoded message
	 * and, when the post's message is a String, that message. A post with neither produces no
	 * document. There is no update path, so saveLocalPublicPost calls this only for posts not yet
	 * stored. The caller holds no lock; the add itself is synchronized.
	 */
	private void indexPublicPost(LocalPublicPost lp) {
		boolean allnull = true;
		Document d = new Document();
		if (lp.getDecodedMessage() != null) {
			allnull = false;
			String str = (String)lp.getDecodedMessage();
			d.add(new TextField(PUBLIC_POST_DECODED_MESSAGE, str, Field.Store.NO));
		}
		Object m = lp.getPublicPost().getMessage();
		if (m != null) {
			// A non-String message contributes no text and leaves allnull unchanged, so only the
			// decoded message can make such a post indexable.
			if (m instanceof String) {
				allnull = false;
				String str = (String)m;
				d.add(new TextField(PUBLIC_POST_MESSAGE, str, Field.Store.NO));
			}
		}
		// Metadata fields are added only inside this branch, so no document is written that could
		// match solely on IDs, dates or flags.
		if (!allnull) {
			// Flags are written as the single untokenized term "1" or "0" so an exact TermQuery
			// can filter on them.
			d.add(new StringField(PUBLIC_POST_PRIVATE, lp.isPrivateMessage() ? "1" : "0", Field.Store.NO));
			d.add(new StringField(PUBLIC_POST_ENCRYPTED, lp.getPublicPost().isEncrypted() ? "1" : "0", Field.Store.NO));
			// LongField values support numeric range queries; the local date is stored as epoch
			// milliseconds so searches can select posts by the time they were received here.
			d.add(new LongField(PUBLIC_POST_DATE, lp.getLocalDate().getTime(), Field.Store.NO));
			// Only Index0 and Index1 of the signer identity go into the index; Lucene-side filters
			// by signer key on these two longs.
			d.add(new LongField(PUBLIC_POST_PEERID0, lp.getPublicPost().getSignature().getPeerIdentifier().getIndex0(), Field.Store.NO));
			d.add(new LongField(PUBLIC_POST_PEERID1, lp.getPublicPost().getSignature().getPeerIdentifier().getIndex1(), Field.Store.NO));
			// The post ID halves use PostIdType, the one stored type, so a search hit can be
			// mapped back to the post's digest and from there to the db4o object.
			d.add(new LongField(PUBLIC_POST_ID0, lp.getPublicPost().getSignature().getDigest().getIndex0(), PostIdType));
			d.add(new LongField(PUBLIC_POST_ID1, lp.getPublicPost().getSignature().getDigest().getIndex1(), PostIdType));
			
			try {
				// Holding the Indexer lock keeps the add and the PendingIndex update atomic with
				// respect to the commit thread. On an IOException the error is printed and
				// saveLocalPublicPost still stores the post in db4o, which then has no Lucene
				// document.
				synchronized (Indexer) {
					Indexer.addDocument(d);
					PendingIndex = true;	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lucene field names for network documents: title and description text, local date, signer
	 * identity halves, stored digest halves, the authorized flag and the authorization number.
	 */
	public static String NETWORK_DATE = "netdate";
	public static String NETWORK_TITLE = "nettitle";
	public static String NETWORK_DESCRIPTION = "netdesc";
	public static String NETWORK_PEERID0 = "netpeerid0";
	public static String NETWORK_PEERID1 = "netpeerid1";
	public static String NETWORK_ID0 = "netid0";
	public static String NETWORK_ID1 = "netid1";
	public static String NETWORK_AUTH = "netauth";
	public static String NETWORK_AUTH_NUM = "netauthnum";

	
	/**
	 * Builds a network document from its title and description, and skips networks that have
	 * neither. When update is true the old document with the same digest halves is deleted inside
	 * the same lock before the new one is added, so the commit thread cannot commit a state where
	 * the old copy is gone but the new one is missing.
	 */
	private void indexNetwork(LocalNetwork ln, boolean update) {
		boolean allnull = true;
		Document d = new Document();
		String titl = ln.getNetwork().getTitle();
		String desc = ln.getNetwork().getDescription();
		if (titl != null) {
			allnull = false;
			d.add(new TextField(NETWORK_TITLE, titl, Field.Store.NO));
		}
		if (desc != null) {
			allnull = false;
			d.add(new TextField(NETWORK_DESCRIPTION, desc, Field.Store.NO));
		}
		if (!allnull) {
			d.add(new LongField(NETWORK_DATE, ln.getLocalDate().getTime(), Field.Store.NO));
			d.add(new LongField(NETWORK_PEERID0, ln.getNetwork().getSignature().getPeerIdentifier().getIndex0(), Field.Store.NO));
			d.add(new LongField(NETWORK_PEERID1, ln.getNetwork().getSignature().getPeerIdentifier().getIndex1(), Field.Store.NO));
			d.add(new LongField(NETWORK_ID0, ln.getNetwork().getSignature().getDigest().getIndex0(), PostIdType));
			d.add(new LongField(NETWORK_ID1, ln.getNetwork().getSignature().getDigest().getIndex1(), PostIdType));
			// NETWORK_AUTH records isAuthorized as "1" or "0" and NETWORK_AUTH_NUM the
			// getAuthorization value, both copied at save time; a later change to either reaches
			// the index only when the network is saved again through saveLocalNetwork.
			d.add(new StringField(NETWORK_AUTH, ln.isAuthorized() ? "1" : "0", Field.Store.NO));
			d.add(new LongField(NETWORK_AUTH_NUM, ln.getAuthorization(), Field.Store.NO));
			
			// An IOException from the delete also skips the add; the error is printed and
			// saveLocalNetwork still stores the network.
			try {
				synchronized (Indexer) {
					if (update) {
						deleteNetworkFromIndex(ln);						
					}
					Indexer.addDocument(d);
					PendingIndex = true;	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Lucene field names for peer documents: local date, introduction and nickname text, rank, and
	 * the stored identity halves.
	 */
	public static String PEER_DATE="prdate";
	public static String PEER_INTRO = "intro";
	public static String PEER_NICKNAME = "nick";
	public static String PEER_RANK = "peerrank";
	public static String PEER_ID0 = "peerid0";
	public static String PEER_ID1 = "peerid1";
	
	/**
	 * Same pattern for peers: nickname and introduction become TextFields. When neither is present
	 * the method returns without touching the index at all, including the delete that update would
	 * otherwise trigger. With update true, the old document for the same identity halves is
	 * deleted under the lock before the add.
	 */
	private void indexPeer(LocalPeer lp, boolean update) {
		boolean allnull = true;
		Peer p = lp.getPeer();
		Document d = new Document();
		if (p.getIntroduction() != null) {
			allnull = false;
			d.add(new TextField(PEER_INTRO, p.getIntroduction(), Field.Store.NO));
		}
		if (p.getNickname() != null) {
			allnull = false;
			d.add(new TextField(PEER_NICKNAME, p.getNickname(), Field.Store.NO));
		}
		if (!allnull) {
			d.add(new LongField(PEER_DATE, lp.getLocalDate().getTime(), Field.Store.NO));
			// The identity halves are stored through PostIdType and are also the delete key that
			// deletePeerFromIndex matches.
			d.add(new LongField(PEER_ID0, p.getIdentity().getIndex0(), PostIdType));
			d.add(new LongField(PEER_ID1, p.getIdentity().getIndex1(), PostIdType));
			try {
				synchronized (Indexer) {
					if (update) {
						deletePeerFromIndex(lp);						
					}
					Log.info("INDEX PERE!");
					
					Indexer.addDocument(d);
					PendingIndex = true;	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Removes every document whose PEER_ID0 and PEER_ID1 terms equal the peer identity's Index0
	 * and Index1. Callers already hold the Indexer lock and set PendingIndex themselves after the
	 * following add.
	 */
	private void deletePeerFromIndex(LocalPeer lp) throws IOException {
		BytesRef bytes = new BytesRef();
		// longToPrefixCoded with shift 0 yields the full-precision term that LongField writes for
		// the exact value, which is the term an exact TermQuery has to match; the lower-precision
		// prefix terms LongField also writes for range search play no part here.
		NumericUtils.longToPrefixCoded(lp.getPeer().getIdentity().getIndex0(), 0, bytes);
		Query id0 = new TermQuery(new Term(PEER_ID0, bytes));
		BytesRef bytes1 = new BytesRef();
		NumericUtils.longToPrefixCoded(lp.getPeer().getIdentity().getIndex1(), 0, bytes1);
		Query id1 = new TermQuery(new Term(PEER_ID1, bytes1));
		
		// Both clauses are MUST, so a document is deleted only when both halves match; a document
		// that matches on Index0 alone is kept.
		BooleanQuery bq = new BooleanQuery();
		bq.add(id0, BooleanClause.Occur.MUST);
		bq.add(id1, BooleanClause.Occur.MUST);
		Indexer.deleteDocuments(bq);
	}
	
	/**
	 * Same delete for post documents, keyed by Index0 and Index1 of the digest inside the post's
	 * SignedDigest. Called with the Indexer lock held from indexPost and deletePost.
	 */
	private void deletePostFromIndex(LocalPost lp) throws IOException {
		BytesRef bytes = new BytesRef();
		NumericUtils.longToPrefixCoded(lp.getPost().getSignedDigest().getDigest().getIndex0(), 0, bytes);
		Query id0 = new TermQuery(new Term(POST_ID0, bytes));
		BytesRef bytes1 = new BytesRef();
		NumericUtils.longToPrefixCoded(lp.getPost().getSignedDigest().getDigest().getIndex1(), 0, bytes1);
		Query id1 = new TermQuery(new Term(POST_ID1, bytes1));
		
		BooleanQuery bq = new BooleanQuery();
		bq.add(id0, BooleanClause.Occur.MUST);
		bq.add(id1, BooleanClause.Occur.MUST);
		Indexer.deleteDocuments(bq);
	}

	/**
	 * Same delete for network documents, keyed by the halves of the network signature's digest;
	 * called from indexNetwork inside its lock.
	 */
	private void deleteNetworkFromIndex(LocalNetwork ln)
			throws IOException {
		BytesRef bytes = new BytesRef();
		NumericUtils.longToPrefixCoded(ln.getNetwork().getSignature().getDigest().getIndex0(), 0, bytes);
		Query id0 = new TermQuery(new Term(NETWORK_ID0, bytes));
		BytesRef bytes1 = new BytesRef();
		NumericUtils.longToPrefixCoded(ln.getNetwork().getSignature().getDigest().getIndex1(), 0, bytes1);
		Query id1 = new TermQuery(new Term(NETWORK_ID1, bytes1));
		
		BooleanQuery bq = new BooleanQuery();
		bq.add(id0, BooleanClause.Occur.MUST);
		bq.add(id1, BooleanClause.Occur.MUST);
		Indexer.deleteDocuments(bq);
	}
	
	/**
	 * Lucene field names for post documents. STRINGn, COMMENT, FILENAME and SUBJECT hold text;
	 * REF, FILEREF and USETEMPLATE pairs hold Index0 and Index1 of referenced identifiers; NUMn
	 * and DOUBLEn hold PostMessage numbers; BOOLn and TEMP hold "1" or "0"; the ID pair is stored.
	 */
	public static String POST_POSTNUM = "postnum"; 
	public static String POST_NETID0 = "pnetid0";
	public static String POST_NETID1 = "pnetid1";
	public static String POST_DATE = "pdate";
	public static String POST_ID0 = "postid0";
	public static String POST_ID1 = "postid1";
	public static String POST_PEERID0 = "postpeer0";
	public static String POST_PEERID1 = "postpeer1";		
	public static String POST_COMMENT = "comment";
	public static String POST_STRING0 = "string0";
	public static String POST_STRING1 = "string1";
	public static String POST_STRING2 = "string2";
	public static String POST_STRING3 = "string3";
	public static String POST_STRING4 = "string4";
	public static String POST_STRING5 = "string5";
	public static String POST_STRING6 = "string6";
	public static String POST_STRING7 = "string7";
	public static String POST_FILENAME = "filename";
	public static String POST_SUBJECT = "subject";
	public static String POST_FILEREF0 = "fileref0";
	public static String POST_FILEREF1 = "fileref1";
	public static String POST_REF00 = "ref00";
	public static String POST_REF01 = "ref01";
	public static String POST_REF10 = "ref10";
	public static String POST_REF11 = "ref11";
	public static String POST_REF20 = "ref20";
	public static String POST_REF21 = "ref21";
	public static String POST_USETEMPLATE0 = "usetemp0";
	public static String POST_USETEMPLATE1 = "usetemp1";
	public static String POST_NUM0 = "num0";
	public static String POST_NUM1 = "num1";
	public static String POST_NUM2 = "num2";
	public static String POST_NUM3 = "num3";
	public static String POST_NUM4 = "num4";
	public static String POST_NUM5 = "num5";
	public static String POST_NUM6 = "num6";
	public static String POST_NUM7 = "num7";
	public static String POST_NUM8 = "num8";
	public static String POST_NUM9 = "num9";
	public static String POST_DOUBLE0 = "double0";
	public static String POST_DOUBLE1 = "double1";
	public static String POST_DOUBLE2 = "double2";
	public static String POST_DOUBLE3 = "double3";
	public static String POST_DOUBLE4 = "double4";
	public static String POST_DOUBLE5 = "double5";
	public static String POST_DOUBLE6 = "double6";
	public static String POST_DOUBLE7 = "double7";
	public static String POST_DOUBLE8 = "double8";
	public static String POST_DOUBLE9 = "double9";
	public static String POST_BOOL0 = "bool0";
	public static String POST_BOOL1 = "bool1";
	public static String POST_BOOL2 = "bool2";
	public static String POST_BOOL3 = "bool3";
	public static String POST_BOOL4 = "bool4";
	public static String POST_BOOL5 = "bool5";
	public static String POST_BOOL6 = "bool6";
	public static String POST_BOOL7 = "bool7";
	public static String POST_BOOL8 = "bool8";
	public static String POST_BOOL9 = "bool9";
	public static String POST_TEMP = "temp";
	public static String POST_PEERRANK = "postrank";

	/**
	 * Frozen stored-and-indexed long type built in the constructor; used only for the ID fields of
	 * posts, public posts, networks and peers.
	 */
	private FieldType PostIdType;
	
	/**
	 * Indexes a post only if its message is a PostMessage that has at least one text field, a file
	 * reference or a reference identifier; other posts get no document. Once a post qualifies, all
	 * ten numbers, ten doubles and eleven flags are written even when zero or false, so range and
	 * term queries can test them on any indexed post. With update true the old document for the
	 * same digest halves is deleted first under the same lock.
	 */
	private void indexPost(LocalPost lp, boolean update) {
		Post p = lp.getPost();
		Object m = p.getMessage();
		if (m != null) {
			if (m instanceof org.aldenix.db.so.PostMessage) {
				PostMessage pm = (PostMessage)m;				
				// useful turns true on the first non-null text field or reference below; numbers,
				// doubles and flags by themselves never make a post indexable, because they are
				// added only after this check.
				boolean useful = false;
				Document d = new Document();
				if (pm.getComment() != null) {
					d.add(new TextField(POST_COMMENT, pm.getComment(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString0() != null) {
					d.add(new TextField(POST_STRING0, pm.getString0(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString1() != null) {
					d.add(new TextField(POST_STRING1, pm.getString1(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString2() != null) {
					d.add(new TextField(POST_STRING2, pm.getString2(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString3() != null) {
					d.add(new TextField(POST_STRING3, pm.getString3(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString4() != null) {
					d.add(new TextField(POST_STRING4, pm.getString4(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString5() != null) {
					d.add(new TextField(POST_STRING5, pm.getString5(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString6() != null) {
					d.add(new TextField(POST_STRING6, pm.getString6(), Field.Store.NO));
					useful = true;
				}
				if (pm.getString7() != null) {
					d.add(new TextField(POST_STRING7, pm.getString7(), Field.Store.NO));
					useful = true;
				}
				if (pm.getFileName() != null) {
					d.add(new TextField(POST_FILENAME, pm.getFileName(), Field.Store.NO));
					useful = true;
				}
				if (pm.getSubject() != null) {
					d.add(new TextField(POST_SUBJECT, pm.getSubject(), Field.Store.NO));
					useful = true;
				}
				// The file reference digest lives on the Post rather than the PostMessage, but
				// counts toward usefulness like the message fields and is split into two
				// LongFields.
				if (p.getFileReferenceDigest() != null) {
					useful = true;
					d.add(new LongField(POST_FILEREF0, p.getFileReferenceDigest().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_FILEREF1, p.getFileReferenceDigest().getIndex1(), Field.Store.NO));
				}
				// Each reference contributes its two leading long parts as separate fields, for
				// example REF00 and REF01 for Ref0, so a lookup of posts pointing at one
				// identifier needs a term on both.
				if (pm.getRef0() != null) {
					useful = true;
					d.add(new LongField(POST_REF00, pm.getRef0().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_REF01, pm.getRef0().getIndex1(), Field.Store.NO));
				}
				if (pm.getRef1() != null) {
					useful = true;
					d.add(new LongField(POST_REF10, pm.getRef1().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_REF11, pm.getRef1().getIndex1(), Field.Store.NO));
				}
				if (pm.getRef2() != null) {
					useful = true;
					d.add(new LongField(POST_REF20, pm.getRef2().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_REF21, pm.getRef2().getIndex1(), Field.Store.NO));
				}
				if (pm.getUseTemplate() != null) {
					useful = true;
					d.add(new LongField(POST_USETEMPLATE0, pm.getUseTemplate().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_USETEMPLATE1, pm.getUseTemplate().getIndex1(), Field.Store.NO));
				}
				
				if (useful) {
					// Peer rank, post number, author identity halves, local date and network ID
					// halves are copied from the LocalPost and its Post as they are at this save.
					d.add(new LongField(POST_PEERRANK, lp.getPeerRank(), Field.Store.NO));
					d.add(new LongField(POST_POSTNUM, lp.getPost().getPostNumber(), Field.Store.NO));
					d.add(new LongField(POST_PEERID0, lp.getPost().getSignedDigest().getPeerIdentifier().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_PEERID1, lp.getPost().getSignedDigest().getPeerIdentifier().getIndex1(), Field.Store.NO));
					d.add(new LongField(POST_DATE, lp.getLocalDate().getTime(), Field.Store.NO));
					d.add(new LongField(POST_NETID0, lp.getPost().getNetworkId().getIndex0(), Field.Store.NO));
					d.add(new LongField(POST_NETID1, lp.getPost().getNetworkId().getIndex1(), Field.Store.NO));
					
					// Numbers go in as LongField and doubles as DoubleField, both of which support
					// numeric range queries over the ten slots.
					d.add(new LongField(POST_NUM0, pm.getNum0(), Field.Store.NO));
					d.add(new LongField(POST_NUM1, pm.getNum1(), Field.Store.NO));
					d.add(new LongField(POST_NUM2, pm.getNum2(), Field.Store.NO));
					d.add(new LongField(POST_NUM3, pm.getNum3(), Field.Store.NO));
					d.add(new LongField(POST_NUM4, pm.getNum4(), Field.Store.NO));
					d.add(new LongField(POST_NUM5, pm.getNum5(), Field.Store.NO));
					d.add(new LongField(POST_NUM6, pm.getNum6(), Field.Store.NO));
					d.add(new LongField(POST_NUM7, pm.getNum7(), Field.Store.NO));
					d.add(new LongField(POST_NUM8, pm.getNum8(), Field.Store.NO));
					d.add(new LongField(POST_NUM9, pm.getNum9(), Field.Store.NO));
					
					d.add(new DoubleField(POST_DOUBLE0, pm.getDouble0(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE1, pm.getDouble1(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE2, pm.getDouble2(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE3, pm.getDouble3(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE4, pm.getDouble4(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE5, pm.getDouble5(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE6, pm.getDouble6(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE7, pm.getDouble7(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE8, pm.getDouble8(), Field.Store.NO));
					d.add(new DoubleField(POST_DOUBLE9, pm.getDouble9(), Field.Store.NO));
					
					// Booleans are written as "1" or "0" StringFields, each indexed as one
					// untokenized term.
					d.add(new StringField(POST_BOOL0, pm.isBool0() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL1, pm.isBool1() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL2, pm.isBool2() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL3, pm.isBool3() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL4, pm.isBool4() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL5, pm.isBool5() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL6, pm.isBool6() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL7, pm.isBool7() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL8, pm.isBool8() ? "1" : "0", Field.Store.NO));
					d.add(new StringField(POST_BOOL9, pm.isBool9() ? "1" : "0", Field.Store.NO));		
					d.add(new StringField(POST_TEMP, pm.isTemplate() ? "1" : "0", Field.Store.NO));

					d.add(new LongField(POST_ID0, p.getSignedDigest().getDigest().getIndex0(), PostIdType));
					d.add(new LongField(POST_ID1, p.getSignedDigest().getDigest().getIndex1(), PostIdType));
					
					try {
						// An IOException from the delete also skips the add; the error is printed
						// and saveLocalPost still stores the post in db4o.
						synchronized (Indexer) {
							if (update) {
								deletePostFromIndex(lp);						
							}
							Indexer.addDocument(d);
							PendingIndex = true;	
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	

	/**
	 * Plain store with no lookup first: db4o updates an object it already knows and inserts a new
	 * instance as a further record, even when the peer, network and digest repeat.
	 */
	@Override
	public void savePeerHasFile(PeerHasFile ph) {
		DB.store(ph);
	}

	/**
	 * Finds the record for one peer, network and file digest, matching each identifier on Index0
	 * to Index3. Returns the first match, or null when nothing matches.
	 */
	@Override
	public PeerHasFile getPeerHasFile(BBytes networkid, BBytes peerid, BBytes dig) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PeerHasFile.class);
		
		com.db4o.query.Constraint i0 = q
		.descend("PeerId").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
				.descend("PeerId").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
				.descend("PeerId").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
				.descend("PeerId").descend("Index3").constrain(peerid.getIndex3());

		com.db4o.query.Constraint n0 = q
		.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
				
		
		com.db4o.query.Constraint d0 = q
				.descend("Digest").descend("Index0").constrain(dig.getIndex0());
		com.db4o.query.Constraint d1 = q
				.descend("Digest").descend("Index1").constrain(dig.getIndex1());
		com.db4o.query.Constraint d2 = q
				.descend("Digest").descend("Index2").constrain(dig.getIndex2());
		com.db4o.query.Constraint d3 = q
				.descend("Digest").descend("Index3").constrain(dig.getIndex3());

		// All constraints were created on the same query; chaining them with and() joins the
		// twelve into one conjunction, so a record must match all three identifiers.
		d3.and(d0).and(d1).and(d2).and(n0).and(n1).and(n2).and(n3).and(i0).and(i1).and(i2).and(i3);
		ObjectSet<PeerHasFile> osa = q.execute();
		// When more than one record matches, only the first in db4o's result order is returned.
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;		
	}


	/**
	 * Lists every peer's record for one file digest in one network; the db4o ObjectSet is returned
	 * directly as the List.
	 */
	@Override
	public List<PeerHasFile> getPeersHaveFile(BBytes networkid, BBytes dig) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PeerHasFile.class);

		com.db4o.query.Constraint n0 = q
		.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		
		com.db4o.query.Constraint d0 = q
				.descend("Digest").descend("Index0").constrain(dig.getIndex0());
		com.db4o.query.Constraint d1 = q
				.descend("Digest").descend("Index1").constrain(dig.getIndex1());
		com.db4o.query.Constraint d2 = q
				.descend("Digest").descend("Index2").constrain(dig.getIndex2());
		com.db4o.query.Constraint d3 = q
				.descend("Digest").descend("Index3").constrain(dig.getIndex3());

		d3.and(d0).and(d1).and(d2).and(n0).and(n1).and(n2).and(n3);
		ObjectSet<PeerHasFile> osa = q.execute();
		return osa;	
	}

	
	
	/**
	 * Selects a network's authorizations whose LastNewFile is on or after lastupdate, ordered
	 * descending by NumberOfFiles and by NumberOfNewPosts. If building or running the query
	 * throws, an empty LinkedList is returned instead of an error.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedMostFilesMostPostsLastDate(
			BBytes networkid, Date lastupdate) {
				
		try {
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			// greater().equal() makes the bound inclusive: a LastNewFile exactly equal to
			// lastupdate still qualifies.
			com.db4o.query.Constraint dc = q.descend("LastNewFile").constrain(lastupdate).greater().equal();

			com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
			com.db4o.query.Constraint n1 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
			com.db4o.query.Constraint n2 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
			com.db4o.query.Constraint n3 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
				
			n3.and(n0).and(n1).and(n2).and(dc);
			
			q.descend("NumberOfFiles").orderDescending();
			q.descend("NumberOfNewPosts").orderDescending();

			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			return osa;
		} catch (Exception e) {
			return new LinkedList<LocalNetworkAuthorization>();
		}		
	}

	/**
	 * Like getOrderedMostFilesMostPostsLastDate, but filters on LastNewPost with an inclusive
	 * bound and orders by NumberOfNewPosts alone, descending; empty list on any exception.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedMostPostsLastDate(
			BBytes networkid, Date lastupdate) {
		try {				
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			com.db4o.query.Constraint dc = q.descend("LastNewPost").constrain(lastupdate).greater().equal();

			com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
			com.db4o.query.Constraint n1 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
			com.db4o.query.Constraint n2 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
			com.db4o.query.Constraint n3 = q
					.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
			n3.and(n0).and(n1).and(n2).and(dc);
			
			q.descend("NumberOfNewPosts").orderDescending();

			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			
	
			
			return osa;
		} catch (Exception e) {
			return new LinkedList<LocalNetworkAuthorization>();
		}		
	}
	/**
	 * Peers whose LastNewNetwork is on or after lastupdate, ordered by NumberOfNewNetworks
	 * descending; an exception yields an empty list.
	 */
	@Override
	public List<LocalPeer> getOrderedMostNetworksLastDate(Date lastupdate) {		
		try {						
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalPeer.class);
			q.descend("LastNewNetwork").constrain(lastupdate).greater().equal();
			q.descend("NumberOfNewNetworks").orderDescending();
			ObjectSet<LocalPeer> osa = q.execute();
			return osa;
		} catch (Exception e) {
			return new LinkedList<LocalPeer>();
		}		
	}

	/**
	 * Peers whose LastNewPublicPost is on or after lastupdate, ordered by NumberOfNewPublicPosts
	 * descending; an exception yields an empty list.
	 */
	@Override
	public List<LocalPeer> getOrderedMostPublicPostsLastDate(Date lastupdate) {				
		try {						
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalPeer.class);
			q.descend("LastNewPublicPost").constrain(lastupdate).greater().equal();
			q.descend("NumberOfNewPublicPosts").orderDescending();
			ObjectSet<LocalPeer> osa = q.execute();
			return osa;
		} catch (Exception e) {
			return new LinkedList<LocalPeer>();
		}		
	}

	/**
	 * Peers whose LastNewPeer is on or after lastupdate, ordered by NumberOfNewPeers descending;
	 * an exception yields an empty list.
	 */
	@Override
	public List<LocalPeer> getOrderedMostPeersLastDate(Date lastupdate) {		
		try {						
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalPeer.class);
			q.descend("LastNewPeer").constrain(lastupdate).greater().equal();
			q.descend("NumberOfNewPeers").orderDescending();
			ObjectSet<LocalPeer> osa = q.execute();
			return osa;
		} catch (Exception e) {
			return new LinkedList<LocalPeer>();
		}		
	}

	/**
	 * Stores the MyPeerDataSO record and indexes the LocalPeer it holds. The lookup runs before
	 * the store, so on a first save it finds nothing and the peer document is only added; with a
	 * prior record present, indexPeer deletes the old document by identity before adding the new
	 * one.
	 */
	@Override
	public void saveMyPeerData(final MyPeerDataSO mp) {
		MyPeerDataSO os = getMyPeerData();
		DB.store(mp);	
		indexPeer(mp.getPeer(), os != null);
	}

	/**
	 * Returns the first stored MyPeerDataSO, or null when none has been saved; with several
	 * stored, the one returned follows db4o's result order.
	 */
	@Override
	public MyPeerDataSO getMyPeerData() {
		com.db4o.query.Query q = DB.query();
		q.constrain(MyPeerDataSO.class);
		ObjectSet<MyPeerDataSO> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}

	/**
	 * All FileReference objects in one network with the given unsigned digest, matching both
	 * identifiers on four parts each; they may differ in File, Offset or Size.
	 */
	@Override
	public List<FileReference> getFiles(BBytes network, BBytes digest) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileReference.class);

		com.db4o.query.Constraint n0 = q
		.descend("NetworkId").descend("Index0").constrain(network.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkId").descend("Index1").constrain(network.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkId").descend("Index2").constrain(network.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkId").descend("Index3").constrain(network.getIndex3());
		
		
		
		com.db4o.query.Constraint d0 = q
				.descend("UnsignedDigest").descend("Index0").constrain(digest.getIndex0());
		com.db4o.query.Constraint d1 = q
				.descend("UnsignedDigest").descend("Index1").constrain(digest.getIndex1());
		com.db4o.query.Constraint d2 = q
				.descend("UnsignedDigest").descend("Index2").constrain(digest.getIndex2());
		com.db4o.query.Constraint d3 = q
				.descend("UnsignedDigest").descend("Index3").constrain(digest.getIndex3());

		d3.and(d0).and(d1).and(d2).and(n0).and(n1).and(n2).and(n3);
		ObjectSet<FileReference> osa = q.execute();
		return osa;	
	}
	


	/**
	 * Finds the reference for one file region: same network and digest, a File equal by example to
	 * f, and exact Offset and Size values. Returns the first match or null.
	 */
	@Override
	public FileReference getFile(BBytes network, BBytes digest, File f, long offset, long size) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileReference.class);

		com.db4o.query.Constraint n0 = q.descend("NetworkId").descend("Index0").constrain(network.getIndex0());
		com.db4o.query.Constraint n1 = q.descend("NetworkId").descend("Index1").constrain(network.getIndex1());
		com.db4o.query.Constraint n2 = q.descend("NetworkId").descend("Index2").constrain(network.getIndex2());
		com.db4o.query.Constraint n3 = q.descend("NetworkId").descend("Index3").constrain(network.getIndex3());
		
		com.db4o.query.Constraint d0 = q.descend("UnsignedDigest").descend("Index0").constrain(digest.getIndex0());
		com.db4o.query.Constraint d1 = q.descend("UnsignedDigest").descend("Index1").constrain(digest.getIndex1());
		com.db4o.query.Constraint d2 = q.descend("UnsignedDigest").descend("Index2").constrain(digest.getIndex2());
		com.db4o.query.Constraint d3 = q.descend("UnsignedDigest").descend("Index3").constrain(digest.getIndex3());

		// byExample compares f's field values with the stored File objects instead of requiring
		// the same stored instance, so a new File built for the same path can find the stored one.
		com.db4o.query.Constraint f0 = q.descend("File").constrain(f).byExample();

		com.db4o.query.Constraint o0 = q.descend("Offset").constrain(offset);
		com.db4o.query.Constraint s0 = q.descend("Size").constrain(size);
		s0.and(n0).and(n1).and(n2).and(n3).and(d0).and(d1).and(d2).and(d3).and(f0).and(o0);
		ObjectSet<FileReference> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;	
	}

	/**
	 * User-requested references with the given unsigned digest in any network; the network is not
	 * part of this match.
	 */
	@Override
	public List<FileReference> getFilesRequested(BBytes digest) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileReference.class);

		com.db4o.query.Constraint rs = q.descend("UserRequested").constrain(true);
		com.db4o.query.Constraint d0 = q
				.descend("UnsignedDigest").descend("Index0").constrain(digest.getIndex0());
		com.db4o.query.Constraint d1 = q
				.descend("UnsignedDigest").descend("Index1").constrain(digest.getIndex1());
		com.db4o.query.Constraint d2 = q
				.descend("UnsignedDigest").descend("Index2").constrain(digest.getIndex2());		
		com.db4o.query.Constraint d3 = q
				.descend("UnsignedDigest").descend("Index3").constrain(digest.getIndex3());

		d3.and(d0).and(d1).and(d2).and(rs);
		ObjectSet<FileReference> osa = q.execute();
		return osa;		
	}

	/**
	 * All references whose stored File matches f by example, across networks, digests and regions.
	 */
	@Override
	public List<FileReference> getFilesForFile(File f) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileReference.class);
		com.db4o.query.Constraint f0 = q.descend("File").constrain(f).byExample();
		ObjectSet<FileReference> osa = q.execute();
		return osa;		
	}
	
	/**
	 * Plain store; file references have no Lucene document.
	 */
	@Override
	public void saveFileReference(FileReference fr) {
		DB.store(fr);
	}

	/**
	 * Requested but not yet dispatched file references, ordered by UserRequestPriority descending
	 * and UserRequestTime ascending; an exception yields an empty list.
	 */
	@Override
	public List<FileReference> getOrderedFilesRequestedNotDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(FileReference.class);
			com.db4o.query.Constraint ur = q.descend("UserRequested").constrain(true);
			q.descend("UserRequestDispatched").constrain(false).and(ur);
			q.descend("UserRequestPriority").orderDescending();
			q.descend("UserRequestTime").orderAscending();
			
			ObjectSet<FileReference> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<FileReference>();
	}

	/**
	 * Looks up a post by network, author identity and post number, returning the first match or
	 * null; saveLocalPost uses this same triple to decide whether a save replaces an indexed
	 * document.
	 */
	@Override
	public LocalPost getPost(BBytes networkid, BBytes peerid, long pid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPost.class);
		
	
		com.db4o.query.Constraint i0 = q
				.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
						.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
						.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
						.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());
		
		

		com.db4o.query.Constraint n0 = q
				.descend("Post").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("Post").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("Post").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("Post").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		com.db4o.query.Constraint q0 = q
				.descend("Post").descend("PostNumber").constrain(pid);
		q0.and(i0).and(i1).and(i2).and(i3).and(n0).and(n1).and(n2).and(n3);
		ObjectSet<LocalPost> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;				
	}

	/**
	 * Peers flagged PushRequested, in db4o's result order with no sort applied.
	 */
	@Override
	public List<LocalPeer> getNextPeerPush() {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPeer.class);
		q.descend("PushRequested").constrain(true);
		ObjectSet<LocalPeer> osa = q.execute();
		return osa;		
	}

	/**
	 * Networks flagged PushRequested, unsorted.
	 */
	@Override
	public List<LocalNetwork> getNextNetworkPush() {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetwork.class);
		q.descend("PushRequested").constrain(true);
		ObjectSet<LocalNetwork> osa = q.execute();
		return osa;		
	}

	/**
	 * Public posts flagged PushRequested, unsorted.
	 */
	@Override
	public List<LocalPublicPost> getNextPublicPostPush() {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPublicPost.class);
		q.descend("PushRequested").constrain(true);
		ObjectSet<LocalPublicPost> osa = q.execute();
		return osa;		
	}

	/**
	 * Authorizations of one network flagged PushRequested, matched on the four NetworkId parts of
	 * the wrapped NetworkAuthorization.
	 */
	@Override
	public List<LocalNetworkAuthorization> getNextNetworkAuthPush(BBytes networkid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
		com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		com.db4o.query.Constraint pr = q.descend("PushRequested").constrain(true);
		pr.and(n0).and(n1).and(n2).and(n3);
		
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		return osa;		
	}

	/**
	 * Posts of one network flagged PushRequested, matched through Post.NetworkId.
	 */
	@Override
	public List<LocalPost> getNextPostPush(BBytes networkid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPost.class);
		com.db4o.query.Constraint n0 = q
				.descend("Post").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("Post").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("Post").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("Post").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		com.db4o.query.Constraint pr = q.descend("PushRequested").constrain(true);
		pr.and(n0).and(n1).and(n2).and(n3);		
		ObjectSet<LocalPost> osa = q.execute();
		return osa;		
	}

	/**
	 * Finds the LocalPeer whose Peer identity matches id on Index0 to Index3; first match or null.
	 * saveLocalPeer relies on it to choose between adding and replacing the peer document.
	 */
	@Override
	public LocalPeer getPeer(BBytes id) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPeer.class);
		com.db4o.query.Constraint p0 = q.descend("Peer").descend("Identity").descend("Index0").constrain(id.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("Peer").descend("Identity").descend("Index1").constrain(id.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("Peer").descend("Identity").descend("Index2").constrain(id.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("Peer").descend("Identity").descend("Index3").constrain(id.getIndex3());
		p3.and(p0).and(p1).and(p2);
		ObjectSet<LocalPeer> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}
	

	/**
	 * Every stored LocalPeer, unfiltered.
	 */
	@Override
	public List<LocalPeer> getLocalPeers() {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPeer.class);
		ObjectSet<LocalPeer> osa = q.execute();
		return osa;
	}

	/**
	 * Every stored Peer object, including those stored as members of other objects such as
	 * LocalPeer, since db4o keeps member objects as separately queryable objects.
	 */
	@Override
	public List<Peer> getPeers() {
		com.db4o.query.Query q = DB.query();
		q.constrain(Peer.class);
		ObjectSet<Peer> osa = q.execute();
		return osa;
	}
	
	/**
	 * Indexes, then stores, a LocalPeer. The existing record is looked up by identity before
	 * either step, so whether indexPeer replaces an old document depends only on what was stored
	 * before this call. Indexing precedes DB.store here, the reverse of saveMyPeerData.
	 */
	@Override
	public void saveLocalPeer(LocalPeer lp) {

		LocalPeer op = getPeer(lp.getPeer().getIdentity());	
		Log.info("Do peer update: " + (op != null));
		indexPeer(lp, op != null);
		DB.store(lp);
	}

	/**
	 * Next peer to ask for networks: RequestNetworks true and RequestNetworksDispatched false,
	 * ordered by RequestNetworksPriority descending and RequestNetworksTime ascending, with the
	 * first result returned. Null when nothing qualifies or the query throws.
	 */
	@Override
	public LocalPeer getHighestPriorityNeteworkRequest() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalPeer.class);
			com.db4o.query.Constraint r = q.descend("RequestNetworks").constrain(true);
			q.descend("RequestNetworksDispatched").constrain(false).and(r);
			q.descend("RequestNetworksPriority").orderDescending();
			q.descend("RequestNetworksTime").orderAscending();
			
			ObjectSet<LocalPeer> osa = q.execute();
			if (osa.size() > 0) {
				return osa.get(0);
			}
		}catch (Exception e){
		}
		return null;		
	}

	/**
	 * Network hole records for one peer, matched on PeerId's four parts.
	 */
	@Override
	public List<NetworkHoles> getPeerNetworkHoles(BBytes id) {
		com.db4o.query.Query q = DB.query();
		q.constrain(NetworkHoles.class);
		com.db4o.query.Constraint p0 = q.descend("PeerId").descend("Index0").constrain(id.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("PeerId").descend("Index1").constrain(id.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("PeerId").descend("Index2").constrain(id.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("PeerId").descend("Index3").constrain(id.getIndex3());
		p3.and(p0).and(p1).and(p2);

		ObjectSet<NetworkHoles> osa = q.execute();
		return osa;
		
	}

	/**
	 * Plain store; hole records have no Lucene document.
	 */
	@Override
	public void saveNetworkHoles(NetworkHoles nh) {
		DB.store(nh);
	}

	/**
	 * cascadeOnDelete also removes the hole record's BBytes parts.
	 */
	@Override
	public void deleteNetworkHoles(NetworkHoles nh) {
		DB.delete(nh);
	}

	/**
	 * Next peer to ask for public posts: RequestPublicPosts true and RequestPublicPostsDispatched
	 * false, ordered by priority descending and request time ascending; first result, or null when
	 * none qualifies or the query throws.
	 */
	@Override
	public LocalPeer getHighestPriorityPublicPostRequest() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalPeer.class);
			com.db4o.query.Constraint r = q.descend("RequestPublicPosts").constrain(true);
			q.descend("RequestPublicPostsDispatched").constrain(false).and(r);
			q.descend("RequestPublicPostsPriority").orderDescending();
			q.descend("RequestPublicPostsTime").orderAscending();
			
			ObjectSet<LocalPeer> osa = q.execute();
			if (osa.size() > 0) {
				return osa.get(0);
			}
		}catch (Exception e){
		}
		return null;		
	}

	/**
	 * Public post hole records for one peer, matched on PeerId's four parts.
	 */
	@Override
	public List<PublicPostHoles> getPublicPostHoles(BBytes id) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PublicPostHoles.class);

		com.db4o.query.Constraint p0 = q.descend("PeerId").descend("Index0").constrain(id.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("PeerId").descend("Index1").constrain(id.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("PeerId").descend("Index2").constrain(id.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("PeerId").descend("Index3").constrain(id.getIndex3());
		p3.and(p0).and(p1).and(p2);

		ObjectSet<PublicPostHoles> osa = q.execute();
		return osa;
	}

	@Override
	public void savePublicPostHoles(PublicPostHoles pph) {
		DB.store(pph);
	}

	@Override
	public void deletePublicPostHoles(PublicPostHoles pph) {
		DB.delete(pph);
	}

	/**
	 * A peer's public post with the given PostNumber, matched through
	 * PublicPost.Signature.PeerIdentifier; first match or null. saveLocalPublicPost uses it to
	 * skip indexing posts already stored.
	 */
	@Override
	public LocalPublicPost getLocalPublicPost(BBytes peerid, long postid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPublicPost.class);
		
		com.db4o.query.Constraint i0 = q
				.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
				.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
				.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
				.descend("PublicPost").descend("Signature").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());
		com.db4o.query.Constraint p0 = q.descend("PublicPost").descend("PostNumber").constrain(postid);
		
		p0.and(i0).and(i1).and(i2).and(i3);
		ObjectSet<LocalPublicPost> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}

	/**
	 * Peer with RequestPeers true, ordered by RequestPeersPriority descending and RequestPeersTime
	 * ascending, with no dispatched flag in the filter; first result, or null when none qualifies
	 * or the query throws.
	 */
	@Override
	public LocalPeer getHighestPriorityPeerRequest() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalPeer.class);
			com.db4o.query.Constraint r = q.descend("RequestPeers").constrain(true);
			q.descend("RequestPeersPriority").orderDescending();
			q.descend("RequestPeersTime").orderAscending();			
			ObjectSet<LocalPeer> osa = q.execute();
			if (osa.size() > 0) {
				return osa.get(0);
			}
		}catch (Exception e){
		}
		return null;
	}

	/**
	 * Authorization for one peer in one network, matched through NetworkAuthorization's NetworkId
	 * and PeerId; first match or null.
	 */
	@Override
	public LocalNetworkAuthorization getNetworkAuth(BBytes networkid,
			BBytes peerid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
				
		com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());

		com.db4o.query.Constraint i0 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index3").constrain(peerid.getIndex3());
		
		i3.and(n0).and(n1).and(n2).and(n3).and(i0).and(i1).and(i2);
		
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;		
	}

	/**
	 * All authorizations recorded for one network.
	 */
	@Override
	public List<LocalNetworkAuthorization> getNetworkAuths(BBytes networkid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
				
		com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		n3.and(n0).and(n1).and(n2);
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		return osa;		
	}	

	/**
	 * All authorizations for one PeerId, across every network.
	 */
	@Override
	public List<LocalNetworkAuthorization> getPeerNetworkAuths(BBytes peerid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
				
		com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkAuthorization").descend("PeerId").descend("Index3").constrain(peerid.getIndex3());
		
		n3.and(n0).and(n1).and(n2);
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		return osa;		
	}

	/**
	 * Authorizations in a network whose Signature.PeerIdentifier equals peerid, as opposed to
	 * getNetworkAuth, which matches the PeerId field.
	 */
	@Override
	public List<LocalNetworkAuthorization> getNetworkAuthsSignedBy(
			BBytes networkid, BBytes peerid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetworkAuthorization.class);
				
		com.db4o.query.Constraint n0 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkAuthorization").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());

		com.db4o.query.Constraint p0 = q.descend("NetworkAuthorization").descend("Signature").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("NetworkAuthorization").descend("Signature").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("NetworkAuthorization").descend("Signature").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("NetworkAuthorization").descend("Signature").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());
		
		p3.and(n0).and(n1).and(n2).and(n3).and(p0).and(p1).and(p2);
		ObjectSet<LocalNetworkAuthorization> osa = q.execute();
		return osa;		
	}

	
	/**
	 * Plain store of the authorization; it has no Lucene document.
	 */
	@Override
	public void saveLocalNetworkAuth(LocalNetworkAuthorization auth) {
		DB.store(auth);
	}

	/**
	 * Auth requests not yet dispatched: RequestAuths true and RequestAuthsDispatched false,
	 * ordered by RequestAuthsPriority descending and RequestAuthsTime ascending; empty list on
	 * exception.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedNotDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			com.db4o.query.Constraint r = q.descend("RequestAuths").constrain(true);
			q.descend("RequestAuthsDispatched").constrain(false).and(r);
			q.descend("RequestAuthsPriority").orderDescending();
			q.descend("RequestAuthsTime").orderAscending();
			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalNetworkAuthorization>();		
	}

	/**
	 * Plain store of an auth hole record.
	 */
	@Override
	public void saveNetworkAuthHoles(NetworkAuthHoles h) {
		DB.store(h);		
	}

	/**
	 * cascadeOnDelete also removes the record's BBytes parts.
	 */
	@Override
	public void deleteNetworkAuthHoles(NetworkAuthHoles h) {		
		DB.delete(h);
	}

	/**
	 * Auth hole records for one network and peer, both matched on four parts.
	 */
	@Override
	public List<NetworkAuthHoles> getPeerNetworkAuthHoles(BBytes networkid,	BBytes peerid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(NetworkAuthHoles.class);
				
		com.db4o.query.Constraint n0 = q
				.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		com.db4o.query.Constraint i0 = q
		.descend("PeerId").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
		.descend("PeerId").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
		.descend("PeerId").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
		.descend("PeerId").descend("Index3").constrain(peerid.getIndex3());
		n3.and(n0).and(n1).and(n2).and(i0).and(i1).and(i2).and(i3);
		
		ObjectSet<NetworkAuthHoles> osa = q.execute();
		return osa;		
	}

	/**
	 * Post requests not yet dispatched, kept on LocalNetworkAuthorization: RequestPosts true and
	 * RequestPostsDispatched false, ordered by RequestPostsPriority descending and
	 * RequestPostsTime ascending; empty list on exception.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedPostsRequestedNotDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			com.db4o.query.Constraint r = q.descend("RequestPosts").constrain(true);
			q.descend("RequestPostsDispatched").constrain(false).and(r);
			q.descend("RequestPostsPriority").orderDescending();
			q.descend("RequestPostsTime").orderAscending();
			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalNetworkAuthorization>();
	}

	/**
	 * Plain store of a post hole record.
	 */
	@Override
	public void savePostHoles(PostHoles ph) {
		DB.store(ph);
	}

	/**
	 * cascadeOnDelete also removes the record's BBytes parts.
	 */
	@Override
	public void deletePostHoles(PostHoles h) {
		DB.delete(h);
	}

	/**
	 * Post hole records for one network and peer; dumpPostInfo prints these beside the gaps it
	 * computes.
	 */
	@Override
	public List<PostHoles> getPostHoles(BBytes networkid, BBytes peerid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PostHoles.class);
		com.db4o.query.Constraint n0 = q
				.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		com.db4o.query.Constraint i0 = q
		.descend("PeerId").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint i1 = q
		.descend("PeerId").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint i2 = q
		.descend("PeerId").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint i3 = q
		.descend("PeerId").descend("Index3").constrain(peerid.getIndex3());
		n3.and(n0).and(n1).and(n2).and(i0).and(i1).and(i2).and(i3);

		ObjectSet<PostHoles> osa = q.execute();
		return osa;		
	}

	/**
	 * Networks signed by peerid whose NetworkNumber lies between fromnum and tonum with both ends
	 * included; for example fromnum 5 and tonum 7 returns stored numbers 5, 6 and 7. A fromnum
	 * above tonum matches nothing.
	 */
	@Override
	public List<Network> getNetworks(BBytes peerid, long fromnum, long tonum) {
		com.db4o.query.Query q = DB.query();
		q.constrain(Network.class);

		com.db4o.query.Constraint p0 = q.descend("Signature").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("Signature").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("Signature").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("Signature").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());

		com.db4o.query.Constraint g0 = q.descend("NetworkNumber").constrain(fromnum).greater().equal();
		com.db4o.query.Constraint g1 = q.descend("NetworkNumber").constrain(tonum).smaller().equal();
	                    	                                                     
		g1.and(p0).and(p1).and(p2).and(p3).and(g0);
		ObjectSet<Network> osa = q.execute();
		return osa;		
	}
	


	/**
	 * Public posts signed by peerid with PostNumber between fromnum and tonum, both ends included.
	 */
	@Override
	public List<PublicPost> getPublicPosts(BBytes peerid, long fromnum, long tonum) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PublicPost.class);

		com.db4o.query.Constraint p0 = q.descend("Signature").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("Signature").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("Signature").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("Signature").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());

		com.db4o.query.Constraint g0 = q.descend("PostNumber").constrain(fromnum).greater().equal();
		com.db4o.query.Constraint g1 = q.descend("PostNumber").constrain(tonum).smaller().equal();
	                    	                                                     
		g1.and(p0).and(p1).and(p2).and(p3).and(g0);
		ObjectSet<PublicPost> osa = q.execute();
		return osa;		
	}


	/**
	 * Authorizations signed by peerid in network netid with SignatureNumber between fromnum and
	 * tonum, both ends included.
	 */
	@Override
	public List<NetworkAuthorization> getNetworkAuthorizations(BBytes peerid,
			BBytes netid, long fromnum, long tonum) {
		com.db4o.query.Query q = DB.query();
		q.constrain(NetworkAuthorization.class);

		com.db4o.query.Constraint p0 = q.descend("Signature").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("Signature").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("Signature").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("Signature").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());
		
		com.db4o.query.Constraint n0 = q.descend("NetworkId").descend("Index0").constrain(netid.getIndex0());
		com.db4o.query.Constraint n1 = q.descend("NetworkId").descend("Index1").constrain(netid.getIndex1());
		com.db4o.query.Constraint n2 = q.descend("NetworkId").descend("Index2").constrain(netid.getIndex2());
		com.db4o.query.Constraint n3 = q.descend("NetworkId").descend("Index3").constrain(netid.getIndex3());

		com.db4o.query.Constraint g0 = q.descend("SignatureNumber").constrain(fromnum).greater().equal();
		com.db4o.query.Constraint g1 = q.descend("SignatureNumber").constrain(tonum).smaller().equal();
	                    	                                                     
		g1.and(p0).and(p1).and(p2).and(p3).and(n0).and(n1).and(n2).and(n3).and(g0);
		ObjectSet<NetworkAuthorization> osa = q.execute();
		return osa;		
	}


	/**
	 * Posts by peerid in network netid with PostNumber between fromnum and tonum inclusive;
	 * dumpPostInfo passes 0 and Long.MAX_VALUE to get all of them.
	 */
	@Override
	public List<Post> getPosts(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		com.db4o.query.Query q = DB.query();
		q.constrain(Post.class);

		com.db4o.query.Constraint p0 = q.descend("SignedDigest").descend("PeerIdentifier").descend("Index0").constrain(peerid.getIndex0());
		com.db4o.query.Constraint p1 = q.descend("SignedDigest").descend("PeerIdentifier").descend("Index1").constrain(peerid.getIndex1());
		com.db4o.query.Constraint p2 = q.descend("SignedDigest").descend("PeerIdentifier").descend("Index2").constrain(peerid.getIndex2());
		com.db4o.query.Constraint p3 = q.descend("SignedDigest").descend("PeerIdentifier").descend("Index3").constrain(peerid.getIndex3());
		
		com.db4o.query.Constraint n0 = q.descend("NetworkId").descend("Index0").constrain(netid.getIndex0());
		com.db4o.query.Constraint n1 = q.descend("NetworkId").descend("Index1").constrain(netid.getIndex1());
		com.db4o.query.Constraint n2 = q.descend("NetworkId").descend("Index2").constrain(netid.getIndex2());
		com.db4o.query.Constraint n3 = q.descend("NetworkId").descend("Index3").constrain(netid.getIndex3());

		com.db4o.query.Constraint g0 = q.descend("PostNumber").constrain(fromnum).greater().equal();
		com.db4o.query.Constraint g1 = q.descend("PostNumber").constrain(tonum).smaller().equal();
	                    	                                                     
		g1.and(p0).and(p1).and(p2).and(p3).and(n0).and(n1).and(n2).and(n3).and(g0);
		ObjectSet<Post> osa = q.execute();
		return osa;				
	}

	/**
	 * Stores a LocalPost after indexing it. The lookup by network, author and post number comes
	 * first, so a post already stored under that triple has its Lucene document replaced instead
	 * of duplicated.
	 */
	@Override
	public void saveLocalPost(LocalPost post) {
		LocalPost lp = getPost(post.getPost().getNetworkId(), post.getPost().getSignedDigest().getPeerIdentifier(), post.getPost().getPostNumber());		
		indexPost(post, lp != null);
		DB.store(post);
	}


	/**
	 * Network counterpart of saveLocalPost, with the existing-record lookup keyed by the signature
	 * digest.
	 */
	@Override
	public void saveLocalNetwork(LocalNetwork nw) {
		LocalNetwork t = getLocalNetwork(nw.getNetwork().getSignature().getDigest());	
		indexNetwork(nw, t!=null);		
		DB.store(nw);		
	}


	/**
	 * LocalNetwork whose Network.Signature.Digest matches id on four parts; first match or null.
	 */
	@Override
	public LocalNetwork getLocalNetwork(BBytes id) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetwork.class);
		
		com.db4o.query.Constraint i0 = q
				.descend("Network").descend("Signature").descend("Digest").descend("Index0").constrain(id.getIndex0());
		com.db4o.query.Constraint i1 = q
				.descend("Network").descend("Signature").descend("Digest").descend("Index1").constrain(id.getIndex1());
		com.db4o.query.Constraint i2 = q
				.descend("Network").descend("Signature").descend("Digest").descend("Index2").constrain(id.getIndex2());
		com.db4o.query.Constraint i3 = q
				.descend("Network").descend("Signature").descend("Digest").descend("Index3").constrain(id.getIndex3());
		
		i3.and(i0).and(i1).and(i2);
		ObjectSet<LocalNetwork> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}


	/**
	 * Public posts are indexed only on their first save; a repeat save of a known post updates
	 * db4o but leaves its Lucene document as it was.
	 */
	@Override
	public void saveLocalPublicPost(LocalPublicPost pp) {
		LocalPublicPost lp = getLocalPublicPost(pp.getPublicPost().getSignature().getPeerIdentifier(), pp.getPublicPost().getPostNumber());
		if (lp == null) {
			indexPublicPost(pp);	
		}
		DB.store(pp);
	}


	/**
	 * Deletes one post from db4o, cascading to its Post and parts, and removes its Lucene document
	 * by digest halves.
	 */
	private void deletePost(LocalPost p) {
		DB.delete(p);
		// deletePostFromIndex expects the caller to hold the Indexer lock, and PendingIndex is set
		// under it so the commit thread picks the delete up.
		synchronized (Indexer) {
			try {
				deletePostFromIndex(p);
				PendingIndex = true;	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes posts whose LocalDate is before olderthan and whose Post has no FileReferenceDigest,
	 * from both db4o and the index.
	 */
	@Override
	public void deleteReferencelessPosts(Date olderthan) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPost.class);
		// smaller() is strict, so a post dated exactly olderthan is kept.
		com.db4o.query.Constraint dc = q.descend("LocalDate").constrain(olderthan).smaller();
		// constrain(null) on FileReferenceDigest selects posts that carry no file reference.
		q.descend("Post").descend("FileReferenceDigest").constrain(null).and(dc);		
		
		ObjectSet<LocalPost> osa = q.execute();
		for (LocalPost lp : osa) {
			deletePost(lp);
		}
	}
	/**
	 * Deletes a Peer object; with poststoo, first deletes every LocalPost authored by that
	 * identity in any network, each together with its Lucene document.
	 */
	@Override
	public void deletePeer(Peer p, boolean poststoo) {
		if (poststoo) {
			com.db4o.query.Query q = DB.query();
			q.constrain(LocalPost.class);
			com.db4o.query.Constraint i0 = q
					.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index0").constrain(p.getIdentity().getIndex0());
			com.db4o.query.Constraint i1 = q
					.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index1").constrain(p.getIdentity().getIndex1());
			com.db4o.query.Constraint i2 = q
					.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index2").constrain(p.getIdentity().getIndex2());
			com.db4o.query.Constraint i3 = q
					.descend("Post").descend("SignedDigest").descend("PeerIdentifier").descend("Index3").constrain(p.getIdentity().getIndex3());
			i3.and(i0).and(i1).and(i2);
			
			ObjectSet<LocalPost> osa = q.execute();
		
			for (LocalPost lp : osa) {
				deletePost(lp);
			}			
		}
		// The cascading delete also removes the Peer's own parts, such as its Identity BBytes.
		DB.delete(p);
	}


	/**
	 * Deletes a public post from db4o and then its Lucene document, found by Index0 and Index1 of
	 * the signature digest with the same exact-term matching as deletePostFromIndex.
	 */
	private void deletePublicPost(LocalPublicPost p){
		DB.delete(p);
		BytesRef bytes = new BytesRef();
		NumericUtils.longToPrefixCoded(p.getPublicPost().getSignature().getDigest().getIndex0(), 0, bytes);
		Query id0 = new TermQuery(new Term(PUBLIC_POST_ID0, bytes));
		BytesRef bytes1 = new BytesRef();
		NumericUtils.longToPrefixCoded(p.getPublicPost().getSignature().getDigest().getIndex1(), 0, bytes1);
		Query id1 = new TermQuery(new Term(PUBLIC_POST_ID1, bytes1));

		BooleanQuery bq = new BooleanQuery();
		bq.add(id0, BooleanClause.Occur.MUST);
		bq.add(id1, BooleanClause.Occur.MUST);
		// This helper takes the lock itself, since deletePublicPosts calls it without holding it.
		synchronized (Indexer) {
			try {
				Indexer.deleteDocuments(bq);
				PendingIndex = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Removes every LocalPublicPost whose LocalDate is strictly before olderthan, one at a time
	 * through deletePublicPost.
	 */
	@Override
	public void deletePublicPosts(Date olderthan) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPublicPost.class);
		com.db4o.query.Constraint dc = q.descend("LocalDate").constrain(olderthan).smaller();
		
		ObjectSet<LocalPublicPost> osa = q.execute();
		for (LocalPublicPost lp : osa) {
			deletePublicPost(lp);
		}
	}


	/**
	 * Stores the file status and commits the container at once, the only save here followed by an
	 * explicit DB.commit; other stores become durable at a later commit or when the container
	 * closes.
	 */
	@Override
	public void saveFileStatus(FileStatus f) {
		DB.store(f);
		DB.commit();
	}


	/**
	 * Every stored FileStatus, unfiltered.
	 */
	@Override
	public List<FileStatus> getFileStatusList() {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileStatus.class);
		ObjectSet<FileStatus> osa = q.execute();
		return osa;
	}


	/**
	 * FileStatus whose File matches f by example; first match or null.
	 */
	@Override
	public FileStatus getFileStatus(File f) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileStatus.class);
		com.db4o.query.Constraint f0 = q.descend("File").constrain(f).byExample();
		ObjectSet<FileStatus> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}


	/**
	 * FileStatus for a network and meta file digest, both matched on four parts; first match or
	 * null.
	 */
	@Override
	public FileStatus getFileStatus(BBytes networkid, BBytes metafiledig) {
		com.db4o.query.Query q = DB.query();
		q.constrain(FileStatus.class);
		
		com.db4o.query.Constraint n0 = q.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());

		
		com.db4o.query.Constraint c0 = q.descend("MetaFileDigest").descend("Index0").constrain(metafiledig.getIndex0());
		com.db4o.query.Constraint c1 = q.descend("MetaFileDigest").descend("Index1").constrain(metafiledig.getIndex1());
		com.db4o.query.Constraint c2 = q.descend("MetaFileDigest").descend("Index2").constrain(metafiledig.getIndex2());
		com.db4o.query.Constraint c3 = q.descend("MetaFileDigest").descend("Index3").constrain(metafiledig.getIndex3());
		
		c3.and(n0).and(n1).and(n2).and(n3).and(c0).and(c1).and(c2);
		
		ObjectSet<FileStatus> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}

	/**
	 * The cascading delete removes the status together with its parts.
	 */
	@Override
	public void deleteFileStatus(FileStatus fs) {
		DB.delete(fs);
	}


	/**
	 * Plain store of a template; templates have no Lucene document.
	 */
	@Override
	public void saveTemplate(PostTemplate pt) {
		DB.store(pt);
	}


	/**
	 * All templates of one network, matched on NetworkId's four parts.
	 */
	@Override
	public List<PostTemplate> getPostTemplates(BBytes networkid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PostTemplate.class);
		com.db4o.query.Constraint c0 = q.descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint c1 = q.descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint c2 = q.descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint c3 = q.descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		c3.and(c0).and(c1).and(c2);
		ObjectSet<PostTemplate> osa = q.execute();
		return osa;
	}


	/**
	 * Template whose Digest matches dig on four parts, in any network; first match or null.
	 */
	@Override
	public PostTemplate getPostTemplate(BBytes dig) {
		com.db4o.query.Query q = DB.query();
		q.constrain(PostTemplate.class);
		com.db4o.query.Constraint c0 = q.descend("Digest").descend("Index0").constrain(dig.getIndex0());
		com.db4o.query.Constraint c1 = q.descend("Digest").descend("Index1").constrain(dig.getIndex1());
		com.db4o.query.Constraint c2 = q.descend("Digest").descend("Index2").constrain(dig.getIndex2());
		com.db4o.query.Constraint c3 = q.descend("Digest").descend("Index3").constrain(dig.getIndex3());
		
		c3.and(c0).and(c1).and(c2);
		ObjectSet<PostTemplate> osa = q.execute();
		if (osa.size() > 0) {
			return osa.get(0);
		}
		return null;
	}


	/**
	 * Plain store of a saved search query.
	 */
	@Override
	public void saveSearchQuery(SearchQuery s) {
		DB.store(s);
	}


	/**
	 * The cascading delete removes the query with its parts.
	 */
	@Override
	public void deleteSearchQuery(SearchQuery s) {
		DB.delete(s);
	}


	/**
	 * Saved search queries for a network, matched on the four parts of the Network identifier
	 * field.
	 */
	@Override
	public List<SearchQuery> getSearchQuerys(BBytes networkid) {
		com.db4o.query.Query q = DB.query();
		q.constrain(SearchQuery.class);
		com.db4o.query.Constraint c0 = q.descend("Network").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint c1 = q.descend("Network").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint c2 = q.descend("Network").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint c3 = q.descend("Network").descend("Index3").constrain(networkid.getIndex3());
		
		c3.and(c0).and(c1).and(c2);
		ObjectSet<SearchQuery> osa = q.execute();
		return osa;
	}


	/**
	 * Posts in a network whose Post.FileReferenceDigest equals dig on four parts.
	 */
	@Override
	public List<LocalPost> getPostsReferencingFile(BBytes networkid, BBytes dig) {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalPost.class);
		

		com.db4o.query.Constraint i0 = q
				.descend("Post").descend("FileReferenceDigest").descend("Index0").constrain(dig.getIndex0());
		com.db4o.query.Constraint i1 = q
						.descend("Post").descend("FileReferenceDigest").descend("Index1").constrain(dig.getIndex1());
		com.db4o.query.Constraint i2 = q
						.descend("Post").descend("FileReferenceDigest").descend("Index2").constrain(dig.getIndex2());
		com.db4o.query.Constraint i3 = q
						.descend("Post").descend("FileReferenceDigest").descend("Index3").constrain(dig.getIndex3());
		
		

		com.db4o.query.Constraint n0 = q
				.descend("Post").descend("NetworkId").descend("Index0").constrain(networkid.getIndex0());
		com.db4o.query.Constraint n1 = q
				.descend("Post").descend("NetworkId").descend("Index1").constrain(networkid.getIndex1());
		com.db4o.query.Constraint n2 = q
				.descend("Post").descend("NetworkId").descend("Index2").constrain(networkid.getIndex2());
		com.db4o.query.Constraint n3 = q
				.descend("Post").descend("NetworkId").descend("Index3").constrain(networkid.getIndex3());
		
		n3.and(i0).and(i1).and(i2).and(i3).and(n0).and(n1).and(n2);
		ObjectSet<LocalPost> osa = q.execute();
		return osa;		
	}


	/**
	 * File references requested and already dispatched, ordered by UserRequestDispatchTime
	 * ascending so the oldest dispatch comes first; empty list on exception.
	 */
	@Override
	public List<FileReference> getOrderedFilesRequestedAndDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(FileReference.class);
			com.db4o.query.Constraint r = q.descend("UserRequested").constrain(true);
			q.descend("UserRequestDispatched").constrain(true).and(r);
			q.descend("UserRequestDispatchTime").orderAscending();
			
			ObjectSet<FileReference> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<FileReference>();
	}


	/**
	 * Peers whose public post request is set and dispatched, oldest
	 * RequestPublicPostsDispatchedTime first; empty list on exception.
	 */
	@Override
	public List<LocalPeer> getOrderedPublicPostsRequestedAndDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalPeer.class);
			com.db4o.query.Constraint r = q.descend("RequestPublicPosts").constrain(true);
			q.descend("RequestPublicPostsDispatched").constrain(true).and(r);
			q.descend("RequestPublicPostsDispatchedTime").orderAscending();
			ObjectSet<LocalPeer> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalPeer>();
	}


	/**
	 * Peers whose network request is set and dispatched, oldest RequestNetworksDispatchedTime
	 * first; empty list on exception.
	 */
	@Override
	public List<LocalPeer> getOrderedNetworksRequestedAndDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalPeer.class);
			com.db4o.query.Constraint r = q.descend("RequestNetworks").constrain(true);
			q.descend("RequestNetworksDispatched").constrain(true).and(r);
			q.descend("RequestNetworksDispatchedTime").orderAscending();
			ObjectSet<LocalPeer> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalPeer>();
	}


	/**
	 * Authorizations whose post request is set and dispatched, oldest RequestPostsDispatchedTime
	 * first; empty list on exception.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedPostsRequestedAndDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			com.db4o.query.Constraint r = q.descend("RequestPosts").constrain(true);
			q.descend("RequestPostsDispatched").constrain(true).and(r);
			q.descend("RequestPostsDispatchedTime").orderAscending();
			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalNetworkAuthorization>();
	}


	/**
	 * Authorizations whose auth request is set and dispatched, oldest RequestAuthsDispatchedTime
	 * first; empty list on exception.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedAndDispatched() {
		try {
			com.db4o.query.Query q =DB.query();
			q.constrain(LocalNetworkAuthorization.class);
			com.db4o.query.Constraint r = q.descend("RequestAuths").constrain(true);
			q.descend("RequestAuthsDispatched").constrain(true).and(r);
			q.descend("RequestAuthsDispatchedTime").orderAscending();
			ObjectSet<LocalNetworkAuthorization> osa = q.execute();
			return osa;
		}catch (Exception e){
		}
		return new LinkedList<LocalNetworkAuthorization>();
	}

	/**
	 * Debug dump to standard output: for each LocalNetwork and each LocalPeer it prints the peer's
	 * post numbers in that network as smallest and largest, the numbers missing below the largest,
	 * and the PostHoles records for that pair. It runs two queries for each network and peer pair,
	 * so output and cost grow with networks times peers.
	 */
	public void dumpPostInfo() {
		com.db4o.query.Query q = DB.query();
		q.constrain(LocalNetwork.class);
		ObjectSet<LocalNetwork> netos = q.execute();

		q = DB.query();
		q.constrain(LocalPeer.class);
		ObjectSet<LocalPeer> peeros = q.execute();

		q = DB.query();
		q.constrain(LocalPost.class);
		ObjectSet<LocalPost> allposts = q.execute();
		System.out.println("********************************************************");
		System.out.println("Total all posts: " + allposts.size());
		
		
		for (LocalNetwork net : netos) {
			

			System.out.println("===========================================================");
			System.out.println("NETWORK: " + net.getNetwork().getTitleSig());
			for (LocalPeer peer : peeros) {
				// 0 to Long.MAX_VALUE covers every non-negative post number of this peer in this
				// network.
				List<Post> postlst = getPosts(peer.getPeer().getIdentity(), net.getNetwork().getSignature().getDigest(), 0, Long.MAX_VALUE);
				long[] plst = new long[postlst.size()];
				int cnt = 0;
				for (Post pst : postlst) {
					plst[cnt] = pst.getPostNumber();
					++cnt;
				}

				// Sorting lets the gap scan walk the numbers in one pass.
				Arrays.sort(plst);				
				List<Long> missing = new LinkedList<Long>();
				// pnum is the next number expected. For each stored number the loop records every
				// smaller number not yet seen, then moves past it. Example: posts 0, 2 and 5 give
				// missing 1, 3 and 4; with 2 and 2, the second 2 adds nothing because pnum is
				// already past it. Counting starts at 0, so a peer whose posts begin at 3 shows 0,
				// 1 and 2 missing.
				long pnum = 0;
				for (cnt = 0 ; cnt < plst.length ; ++cnt) {
					while (plst[cnt]>pnum) {
						missing.add(pnum);
						++pnum;
					}	
					++pnum;
				}
				System.out.println("----------------------------------------------------------");
				System.out.println("Peer:     " + peer.getPeer().getNickSig());
				// Min and max come from the two ends of the sorted array; a peer with no posts in
				// the network prints No posts instead.
				if (plst.length > 0) {
					System.out.println("Min Post: " + plst[0]);
					System.out.println("Max Post: " + plst[plst.length-1]);
					System.out.println("Missing:  ");	
					for (cnt = 0 ; cnt < missing.size() ; ++cnt) {
						System.out.print(missing.get(cnt));
						System.out.print(",");
					}
					System.out.println();										
				} else {
					System.out.println("No posts.");
				}
				System.out.println("------------------------");
				// The stored hole ranges for the same network and peer are printed right after the
				// computed gaps, one range per line.
				List<PostHoles> lph = getPostHoles(net.getNetwork().getSignature().getDigest(), peer.getPeer().getIdentity());
				for (PostHoles ph : lph) {
					System.out.println(ph.getFirstNumber() + " - " + ph.getLastNumber());
				}
				
 			}			
		}				
	}
	
	
}
