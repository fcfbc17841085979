/*
 * Exercises the H2 store in a temporary node folder. fill writes one signed record of each kind:
 * own peer data, a second peer, a network and its authorization, a subscription, a file reference,
 * two posts, a public post, a file status and a saved search. It keeps their ids in fields, and
 * checkStored reads each record back and verifies its signature against the saved keys. The main
 * test runs checkStored before and after closing and reopening the same folder, and polls the
 * Lucene-backed searches until the background indexer commits. fill must run before checkStored or
 * savePost, since it sets the fields they read.
 */
package org.aldenix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.aldenix.core.CoreUserImpl;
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
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.security.KeySet;
import org.aldenix.utilities.BBytes;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The H2 store on a node folder, filled the way CoreUserImpl fills it, read back before and after
 * a reopen, and searched through its Lucene index.
 */
public class DataBaseCoreImplH2Test {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so every test opens an
	 * empty store.
	 */
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	/**
	 * Both generates the keys and signs and verifies records, in fill as well as in checkStored.
	 */
	private CryptoDataBaseImpl Crypto = new CryptoDataBaseImpl();
	/**
	 * One instant used as every record date within a test.
	 */
	private Date Now = new Date();
	/**
	 * These fields stay null until fill runs; checkStored and the tests read them afterwards.
	 */
	private KeySet MyKeys;
	private Peer Bob;
	private BBytes NetId, PostId, PublicPostId, FileDig;
	private File Shared;

	/**
	 * Builds a peer record for the key set and signs it with that set's private signing key only
	 * after every field is set.
	 */
	private Peer newPeer(KeySet ks, String nick, String intro, String location) {
		Peer p = new Peer();
		p.setPeerKeys(ks.getPublicKeySet());
		p.setRDate(Now);
		p.setNickname(nick);
		p.setIntroduction(intro);
		p.setLocation(location);
		Crypto.signLocation(p, ks.getPrivateSigningKey());
		return p;
	}

	/**
	 * Signs a post in network NetId as myid with MyKeys and stores it in a LocalPost created by
	 * alice. number is the post number, fileref is the digest of the file it refers to (null for
	 * none) and hasfile is the poster-has-file flag.
	 */
	private LocalPost savePost(DataBaseCoreImplH2 db, BBytes myid, Object message, long number, BBytes fileref, boolean hasfile) {
		Post p = new Post();
		p.setMessage(message);
		p.setNetworkId(NetId);
		p.setFileReferenceDigest(fileref);
		p.setPosterHasFile(hasfile);
		p.setRDate(Now);
		p.setPostNumber(number);
		// Signed after every field of the post is set.
		Crypto.signPost(p, myid, MyKeys.getPrivateSigningKey());
		LocalPost lp = new LocalPost();
		lp.setPost(p);
		lp.setCreator("alice");
		lp.setLocalDate(Now);
		lp.setPeerRank(100);
		db.saveLocalPost(lp);
		return lp;
	}

	private void fill(DataBaseCoreImplH2 db) throws Exception {
		MyKeys = Crypto.generateNewKeys();
		MyPeerDataSO me = new MyPeerDataSO();
		me.setKeySet(MyKeys);
		me.setPeer(new LocalPeer());
		me.getPeer().setPeer(newPeer(MyKeys, "alice", null, "127.0.0.1:9001"));
		me.getPeer().setLocalDate(Now);
		// A distinct fixed time, which checkStored expects back as exactly 1000 ms.
		me.getPeer().setRequestNetworksDispatchedTime(new Date(1000));
		me.getPeer().setRank(100);
		db.saveMyPeerData(me);
		// The own peer's identity, used as the signer id of every record below.
		BBytes myid = me.getPeer().getPeer().getIdentity();

		// The second peer has its own keys but is stored only as a LocalPeer, so checkStored
		// verifies it against the public keys carried in the record.
		Bob = newPeer(Crypto.generateNewKeys(), "bob", "keeps zebrafish", "127.0.0.1:9002");
		LocalPeer lbob = new LocalPeer();
		lbob.setPeer(Bob);
		lbob.setLocalDate(Now);
		lbob.setRank(10);
		db.saveLocalPeer(lbob);

		Network n = new Network();
		n.setTitle("Lighthouse keepers");
		n.setDescription("coastal lights");
		n.setRDate(Now);
		n.setPublic(false);
		n.setNetworkNumber(1);
		Crypto.signNetwork(n, myid, MyKeys.getPrivateSigningKey());
		// The network id is its signature's digest; the subscription, file, posts, file status and
		// search below all refer to it.
		NetId = n.getSignature().getDigest();
		LocalNetwork ln = new LocalNetwork();
		ln.setNetwork(n);
		ln.setLocalDate(Now);
		ln.setCreator("alice");
		ln.setAuthorization(NetworkAuthorization.CANGIVESIGNAUTH);
		ln.setAuthorized(true);
		ln.setSubscribed(true);
		ln.setPeerRank(100);
		db.saveLocalNetwork(ln);

		NetworkAuthorization na = new NetworkAuthorization();
		na.setNetworkId(NetId);
		na.setPeerId(myid);
		na.setSignAuthority(NetworkAuthorization.CANGIVESIGNAUTH);
		na.setRDate(Now);
		Crypto.signNetworkAuthorization(na, myid, MyKeys.getPrivateSigningKey());
		LocalNetworkAuthorization lna = new LocalNetworkAuthorization();
		lna.setNetworkAuthorization(na);
		lna.setLocalDate(Now);
		lna.setLastNewAuths(Now);
		db.saveLocalNetworkAuth(lna);

		Subscribe s = new Subscribe();
		s.setNetworkID(NetId);
		s.setRDate(Now);
		s.setSubscribe(true);
		s.setSubNumber(1);
		Crypto.signSubscribe(s, myid, MyKeys.getPrivateSigningKey());
		LocalSubscribe ls = new LocalSubscribe();
		ls.setSubscription(s);
		ls.setLocalDate(Now);
		// These dates are set to epoch; peersWithNewPostsAreOfferedForPosts later moves only
		// LastNewPost forward.
		ls.setLastNewFile(new Date(0));
		ls.setLastNewPost(new Date(0));
		ls.setLastNewSubs(new Date(0));
		ls.setPeerRank(100);
		db.saveLocalSubscription(ls);

		// A real file is written so that its digest and length can be computed; the same digest
		// serves as the file reference, the complete digest and the meta-file digest.
		Shared = Folder.newFile("chart.txt");
		Files.write(Shared.toPath(), "tide chart".getBytes());
		FileDig = Crypto.digestFile(Shared, 0, Shared.length());
		FileReference fr = new FileReference();
		fr.setFile(Shared);
		fr.setLocalDate(Now);
		fr.setNetworkId(NetId);
		fr.setSize(Shared.length());
		fr.setUnsignedDigest(FileDig);
		fr.setExists(true);
		db.saveFileReference(fr);

		PostMessage pm = new PostMessage();
		pm.setSubject("Kestrel sighting");
		pm.setFileName("chart.txt");
		// The message post refers to FileDig but says its poster lacks the file; PostId is the
		// digest that getPost looks it up by.
		PostId = savePost(db, myid, pm, 1, FileDig, false).getPost().getSignedDigest().getDigest();
		PostTemplate pt = new PostTemplate();
		pt.setTemplateName("Sightings");
		// A template post with no file; getPostTemplates must return this one and not the message
		// post.
		savePost(db, myid, pt, 2, null, false);

		PublicPost pp = new PublicPost();
		pp.setMessage("Harbour news tonight");
		pp.setNetworkId(NetId);
		pp.setRDate(Now);
		pp.setPostNumber(1);
		Crypto.signPublicPost(pp, myid, MyKeys.getPrivateSigningKey());
		PublicPostId = pp.getSignature().getDigest();
		LocalPublicPost lpp = new LocalPublicPost();
		lpp.setPublicPost(pp);
		lpp.setLocalDate(Now);
		lpp.setCreator("alice");
		lpp.setPeerRank(100);
		db.saveLocalPublicPost(lpp);

		FileStatus fs = new FileStatus();
		fs.setFile(Shared);
		fs.setCompleteDigest(FileDig);
		fs.setMetaFileDigest(FileDig);
		fs.setMasterPost(PostId);
		fs.setNetworkId(NetId);
		fs.setNumberParts(1);
		fs.setTotalFileSize(Shared.length());
		fs.setRequestDate(Now);
		db.saveFileStatus(fs);

		SearchQuery sq = new SearchQuery();
		// A saved search on the subject word "kestrel" within NetId, read back by getSearchQuerys.
		sq.QueryName = "kestrels";
		sq.Network = NetId;
		sq.Searchterms = new HashMap<String, String>();
		sq.Searchterms.put(DataBaseLuceneIndexer.POST_SUBJECT, "kestrel");
		db.saveSearchQuery(sq);
	}

	/**
	 * Signatures verify only when every signed field came back as it was saved.
	 */
	private void checkStored(DataBaseCoreImplH2 db) {
		MyPeerDataSO me = db.getMyPeerData();
		BBytes myid = me.getPeer().getPeer().getIdentity();
		assertTrue(Crypto.verifyLocation(me.getPeer().getPeer(), MyKeys.getPublicKeySet()));
		// The private signing key must survive storage: the RSA private exponents before and after
		// must match.
		assertEquals(((RSAPrivateCrtKeyParameters) MyKeys.getPrivateSigningKey()).getExponent(),
				((RSAPrivateCrtKeyParameters) me.getKeySet().getPrivateSigningKey()).getExponent());
		assertEquals(1000, me.getPeer().getRequestNetworksDispatchedTime().getTime());

		LocalPeer lbob = db.getPeer(Bob.getIdentity());
		// Bob's record read back must equal the saved one and still verify with the keys it
		// carries.
		assertEquals(Bob, lbob.getPeer());
		assertTrue(Crypto.verifyLocation(lbob.getPeer(), lbob.getPeer().getPeerKeys()));

		assertTrue(Crypto.verifyNetwork(db.getLocalNetwork(NetId).getNetwork(), MyKeys.getPublicKeySet()));
		NetworkAuthorization na = db.getNetworkAuth(NetId, myid).getNetworkAuthorization();
		assertTrue(Crypto.verifyNetworkAuthorization(na, MyKeys.getPublicKeySet()));
		Subscribe s = db.getSubscription(NetId, myid).getSubscription();
		assertTrue(s.isSubscribe() && Crypto.verifySubscribe(s, MyKeys.getPublicKeySet()));

		Post p = db.getPost(PostId).getPost();
		assertTrue(Crypto.verifyPost(p, MyKeys.getPublicKeySet()));
		assertEquals("Kestrel sighting", ((PostMessage) p.getMessage()).getSubject());
		assertEquals(FileDig, p.getFileReferenceDigest());
		// Exactly one reference is stored for FileDig in NetId, and it points at the written file.
		List<FileReference> frs = db.getFiles(NetId, FileDig);
		assertEquals(1, frs.size());
		assertEquals(Shared, frs.get(0).getFile());
		List<PostTemplate> templates = db.getPostTemplates(NetId);
		assertEquals(1, templates.size());
		assertEquals("Sightings", templates.get(0).getTemplateName());

		assertTrue(Crypto.verifyPublicPost(db.getLocalPublicPost(PublicPostId).getPublicPost(), MyKeys.getPublicKeySet()));
		FileStatus fs = db.getFileStatus(NetId, FileDig);
		assertEquals(PostId, fs.getMasterPost());
		assertEquals(Shared, fs.getFile());
		List<SearchQuery> queries = db.getSearchQuerys(NetId);
		assertEquals(1, queries.size());
		assertEquals("kestrels", queries.get(0).QueryName);
		assertEquals("kestrel", queries.get(0).Searchterms.get(DataBaseLuceneIndexer.POST_SUBJECT));
	}

	/**
	 * Runs one search, asserts that every result is of the expected type, and closes the result
	 * set before returning the count.
	 */
	private int hits(Function<String, QueryResultsInterface> search, String term, Class<?> type) {
		QueryResultsInterface r = search.apply(term);
		int n = r.size();
		for (int i = 0; i < n; i++) {
			assertTrue(type.isInstance(r.get(i)));
		}
		r.Close();
		return n;
	}

	@Test
	public void storeSavesReadsBackAfterReopenAndSearches() throws Exception {
		// The same path is reopened at the end, so the records must be found there again.
		String dir = Folder.getRoot().getPath();
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(dir);
		fill(db);
		checkStored(db);

		// A post loaded from the store keeps its message row when saved again.
		LocalPost loaded = db.getPost(PostId);
		db.saveLocalPost(loaded);
		// PostMessageExt carries the message row id; equal ids before and after the resave show
		// that no second row was inserted.
		assertEquals(((DataBaseCoreImplH2.PostMessageExt) loaded.getPost().getMessage()).getId(),
				((DataBaseCoreImplH2.PostMessageExt) db.getPost(PostId).getPost().getMessage()).getId());

		DataBaseQueryInterface q = db.getDBQuery();
		// One search per indexed kind, each taking only the term; the remaining arguments are
		// fixed.
		List<Function<String, QueryResultsInterface>> searches = Arrays.asList(
				t -> q.searchPeers(t, null, 10, false, 0),
				t -> q.searchNetworks(t, null, true, true, true, true, 10, false, 0),
				t -> q.searchPublicPosts(t, false, null, 10, false, 0, false),
				t -> {
					SearchQuery sq = new SearchQuery();
					sq.Generalterms = t;
					sq.Network = NetId;
					return q.searchPosts(sq);
				});
		// terms[i] and types[i] pair with searches[i]: zebrafish is in Bob's introduction,
		// lighthouse in the network title, harbour in the public post, and kestrel in the post
		// subject.
		String[] terms = { "zebrafish", "lighthouse", "harbour", "kestrel" };
		Class<?>[] types = { LocalPeer.class, LocalNetwork.class, LocalPublicPost.class, LocalPost.class };
		// The indexer commits in the background every COMMITDELAY ms.
		long end = System.currentTimeMillis() + 20 * DataBaseLuceneIndexer.COMMITDELAY;
		// The deadline is set once for all four searches, so each later search polls only for
		// whatever time remains of the 20 commit delays.
		for (int i = 0; i < searches.size(); i++) {
			while (hits(searches.get(i), terms[i], types[i]) == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// Once the search is polled, exactly one hit is required, and a word used nowhere must
			// give none.
			assertEquals(terms[i], 1, hits(searches.get(i), terms[i], types[i]));
			assertEquals(0, hits(searches.get(i), "quasar", types[i]));
		}
		// Every word of the terms is looked for in each field, and query syntax in them is text.
		assertEquals(1, hits(searches.get(1), "old lighthouse", LocalNetwork.class));
		assertEquals(1, hits(searches.get(2), "harbour/news", LocalPublicPost.class));

		// Closing and opening a new instance on the same folder shows that the records persist on
		// disk.
		db.Close();
		DataBaseCoreImplH2 again = new DataBaseCoreImplH2(dir);
		checkStored(again);
		again.Close();
	}

	/**
	 * A save that the database refuses gives its connection back, so more refusals than the pool
	 * holds leave the store answering.
	 */
	@Test(timeout = 20000)
	public void refusedSavesLeaveTheStoreAnswering() throws Exception {
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(Folder.getRoot().getPath());
		fill(db);
		// A 2000-character title that the test relies on the database refusing.
		char[] title = new char[2000];
		Arrays.fill(title, 'x');
		// Makes MAXCONS + 1 refused saves, one more than the pool holds; a connection kept by each
		// refusal would leave a later call waiting until the 20 s timeout ends the test.
		for (int i = 0; i <= ConnectionPool.MAXCONS; i++) {
			LocalNetwork ln = db.getLocalNetwork(NetId);
			ln.getNetwork().setTitle(new String(title));
			db.saveLocalNetwork(ln);
		}
		// The refused saves left the stored title unchanged.
		assertEquals("Lighthouse keepers", db.getLocalNetwork(NetId).getNetwork().getTitle());
		db.Close();
	}

	/**
	 * Posts are asked from the peers with new posts since the date, whatever their files' dates.
	 */
	@Test
	public void peersWithNewPostsAreOfferedForPosts() throws Exception {
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(Folder.getRoot().getPath());
		fill(db);
		LocalSubscribe ls = db.getSubscription(NetId, db.getMyPeerData().getPeer().getPeer().getIdentity());
		// Only the subscription's post date moves to Now; its file and subscription dates stay at
		// epoch.
		ls.setLastNewPost(Now);
		db.saveLocalSubscription(ls);
		// One second before Now is earlier than LastNewPost, so the own peer is the one peer
		// returned.
		assertEquals(1, db.getOrderedMostPostsLastDate(NetId, new Date(Now.getTime() - 1000)).size());
		db.Close();
	}

	/**
	 * Whether a peer has a file follows its newest post on it: an older post read later changes
	 * nothing.
	 */
	@Test
	public void hasFileStateFollowsTheNewestPost() throws Exception {
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(Folder.getRoot().getPath());
		fill(db);
		BBytes myid = db.getMyPeerData().getPeer().getPeer().getIdentity();
		// A digest used only by this test's records.
		BBytes file = new BBytes(new byte[] { 7, 7, 7 });
		PeerHasFile phf = new PeerHasFile();
		phf.setNetworkId(NetId);
		phf.setPeerId(myid);
		phf.setDigest(file);
		// Starting state: the peer has the file, as of message 5.
		phf.setLastMessage(5);
		phf.setPeerHasFile(true);
		db.savePeerHasFile(phf);
		CoreUserImpl user = new CoreUserImpl();
		user.setCoreDB(db);
		// Post 9 says the poster lacks the file, so the reset moves the state to false.
		savePost(db, myid, new PostMessage(), 9, file, false);
		user.resetHasFileRecords(NetId, file);
		// Post 8 says it has the file, but 8 is older than 9, so after the reset the state still
		// follows post 9 and stays false.
		savePost(db, myid, new PostMessage(), 8, file, true);
		user.resetHasFileRecords(NetId, file);
		assertFalse(db.getPeerHasFile(NetId, myid, file).isPeerHasFile());
		db.Close();
	}

	@Test
	public void peerDeletedWithItsPosts() throws Exception {
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(Folder.getRoot().getPath());
		fill(db);
		// Deleting Bob, who wrote no posts, leaves alice's post; deleting alice with the flag set
		// to true removes it.
		db.deletePeer(Bob, true);
		assertNotNull(db.getPost(PostId));
		db.deletePeer(db.getMyPeerData().getPeer().getPeer(), true);
		assertNull(db.getPost(PostId));
		db.Close();
	}

	@Test
	public void postIsFoundByTheFileItRefersTo() throws Exception {
		DataBaseCoreImplH2 db = new DataBaseCoreImplH2(Folder.getRoot().getPath());
		fill(db);
		PostMessage pm = new PostMessage();
		pm.setSubject("Corrected chart");
		// The new post points at the file only through Ref1 and has no file reference digest.
		pm.setRef1(FileDig);
		BBytes variation = savePost(db, db.getMyPeerData().getPeer().getPeer().getIdentity(), pm, 3, null, false)
				.getPost().getSignedDigest().getDigest();
		SearchQuery sq = new SearchQuery();
		sq.Network = NetId;
		sq.Refs1 = FileDig;
		// Polls every 100 ms until the indexer's commit makes the post searchable or 20 commit
		// delays pass.
		long end = System.currentTimeMillis() + 20 * DataBaseLuceneIndexer.COMMITDELAY;
		QueryResultsInterface r = db.getDBQuery().searchPosts(sq);
		while (r.size() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			r = db.getDBQuery().searchPosts(sq);
		}
		// The post that holds the file itself has no reference in Ref1 and is not listed.
		assertEquals(1, r.size());
		assertEquals(variation, ((LocalPost) r.get(0)).getPost().getSignedDigest().getDigest());
		db.Close();
	}
}
