package org.aldenix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.aldenix.core.CoreComImpl;
import org.aldenix.core.CoreUserImpl;
import org.aldenix.core.EventDispatcher;
import org.aldenix.db.DataBaseCoreImplH2;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.TimeImpl;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.filehandler.FileHandler;
import org.aldenix.security.CryptoComImpl;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.security.KeySet;
import org.aldenix.security.SecurityTools;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;
import org.aldenix.utilities.Version;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two nodes on 127.0.0.1, wired as ui/Main wires them, exchanging their data over ComPeerImpl.
 */
public class ComPeerImplTest {

	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	private Node A, B;

	/**
	 * One node: its own folder, H2 store and keys, the cores, a listener on a free port, the file
	 * handler and the process loop. Short request and reconnect times keep the test quick.
	 */
	private class Node {
		DataBaseCoreImplH2 DB;
		CoreComImpl Com = new CoreComImpl();
		CoreUserImpl User = new CoreUserImpl();
		FileHandler Files;
		ComConnectionImpl Con;
		Map<BBytes, ComPeerInterface> Connections = new HashMap<BBytes, ComPeerInterface>();
		int Port;
		volatile boolean Run = true;

		Node(String nick) throws Exception {
			File dir = Folder.newFolder(nick);
			TimeImpl time = new TimeImpl();
			DB = new DataBaseCoreImplH2(dir.getPath());
			CryptoDataBaseImpl crypto = new CryptoDataBaseImpl();
			EventDispatcher events = new EventDispatcher();
			Com.setCoreDB(DB);
			Com.setTime(time);
			Com.setCrypto(crypto);
			Com.setEventDispatcher(events);
			Com.setRandom(new Random());
			Com.setConnections(Connections);
			Com.setMaxConnections(5);
			Com.setTimeConnectedSteps(60L * 60L * 1000L);
			Com.setNumberTimeConnectedSteps(3);
			Com.setReConnectTime(1000);
			Com.setReRequestTime(500);
			Com.setReDispatchTime(5000);
			Com.setMaxBatchRequests(10);
			User.setCoreDB(DB);
			User.setCrypto(crypto);
			User.setTime(time);
			User.setCoreCom(Com);
			User.setEventInterface(events);
			Com.setCoreUser(User);
			User.generateNewKeys();
			User.setMyNickname(nick);
			User.init();
			ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Port = ss.getLocalPort();
			User.setMyLocation("127.0.0.1:" + Port);
			File tmp = new File(dir, "comtmp");
			tmp.mkdirs();
			Con = new ComConnectionImpl(Com, DB, new CryptoComImpl(), new SimpleServerSocket(ss), new SimpleConnector(), tmp);
			Com.setCom(Con);
			Files = new FileHandler(new File(dir, "files").getPath(), DB, User, Com);
			Files.setTime(time);
			Files.setDefaultDownloadDir(Folder.newFolder(nick + "-downloads"));
			Files.setDefaultPriority(5);
			events.addEventListener(Files);
			Thread t = new Thread(() -> {
				while (Run) {
					Com.process();
					sleep(300);
				}
			});
			t.setDaemon(true);
			t.start();
		}

		Peer peer() {
			return DB.getMyPeerData().getPeer().getPeer();
		}

		/**
		 * What the Updater asks for on its periods.
		 */
		void update() {
			User.updateNetworks(10);
			User.updatePublicPosts(10);
			User.updateNetworkAuths(10);
			User.updateSubscriptions(10);
			User.updatePosts(10);
		}

		void close() {
			Run = false;
			Files.Close();
			Con.Close();
			DB.Close();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits up to a minute for a non-null, non-false value, letting both nodes ask for updates
	 * each second.
	 */
	private void waitFor(String what, Callable<Object> c) throws Exception {
		for (int i = 0; i < 60; i++) {
			Object o = c.call();
			if (o != null && !Boolean.FALSE.equals(o)) {
				return;
			}
			A.update();
			B.update();
			sleep(1000);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	@After
	public void close() {
		if (A != null) A.close();
		if (B != null) B.close();
	}

	@Test
	public void peersExchangeGroupsPostsAndFiles() throws Exception {
		A = new Node("alice");
		B = new Node("bob");
		BBytes net = A.User.addLocalNetwork("Group", "A group of alice", false).getNetwork().getSignature().getDigest();
		A.User.addLocalPublicPost(null, "Hello all", null);
		PostMessage pm = new PostMessage();
		pm.setSubject("Hello group");
		A.User.addLocalPost(net, pm, null);
		File source = Folder.newFile("shared.bin");
		byte[] data = new byte[(int) (FileHandler.PIECE_SIZE * 3 / 2)];
		new Random(1).nextBytes(data);
		Files.write(source.toPath(), data);
		pm = new PostMessage();
		pm.setSubject("A file");
		assertTrue(A.Files.insertFile(net, source, pm));
		waitFor("alice's file posts", () -> A.DB.getFileStatus(source) != null && A.DB.getFileStatus(source).getNumberPartsPresent() == 2);
		BBytes alice = A.peer().getIdentity();
		BBytes bob = B.peer().getIdentity();

		B.User.addLocalPeer(A.peer());
		waitFor("alice's group", () -> B.DB.getLocalNetwork(net));
		waitFor("alice's public post", () -> B.DB.getLocalPublicPost(alice, 1));
		assertEquals("Hello all", B.DB.getLocalPublicPost(alice, 1).getPublicPost().getMessage());
		assertTrue(A.Connections.containsKey(bob) && B.Connections.containsKey(alice));
		ConnectionUpdateInterface c = (ConnectionUpdateInterface) A.Connections.get(bob);
		assertTrue(c.getBytesReceived() > 0 && c.getBytesSent() > 0);

		// A private message: encrypted for bob, read by him alone.
		A.User.addLocalPublicPost(null, "Only for bob", bob);
		waitFor("alice's private message", () -> B.DB.getLocalPublicPost(alice, 2));
		assertTrue(B.DB.getLocalPublicPost(alice, 2).getPublicPost().isEncrypted());
		assertEquals("Only for bob", B.DB.getLocalPublicPost(alice, 2).getDecodedMessage());

		// Only a member gets the group's authorizations: alice's own comes with bob's.
		A.User.signPeer(net, A.DB.getPeer(bob), 0);
		waitFor("bob's authorization", () -> B.DB.getNetworkAuth(net, bob));
		assertNotNull(B.DB.getNetworkAuth(net, alice));
		B.User.subscribe(net);
		waitFor("alice's group post", () -> B.DB.getPost(net, alice, 1));
		assertEquals("Hello group", ((PostMessage) B.DB.getPost(net, alice, 1).getPost().getMessage()).getSubject());

		// Bob downloads once the file's piece posts show in his search index, as in the post list.
		FileStatus fs = A.DB.getFileStatus(source);
		// A re-download of the file asks for its metafile by this length.
		assertEquals(((PostMessage) A.DB.getPost(fs.getMasterPost()).getPost().getMessage()).getNum3(), fs.getMetaFileSize());
		SearchQuery sq = new SearchQuery();
		sq.Network = net;
		sq.Refs0 = fs.getMasterPost();
		waitFor("the file's posts", () -> {
			QueryResultsInterface qr = B.DB.getDBQuery().searchPosts(sq);
			int n = qr.size();
			qr.Close();
			return n == 2;
		});
		B.Files.downloadFile(B.DB.getPost(fs.getMasterPost()), false);
		File target = new File(B.Files.getDefaultDownloadDir(), "shared.bin");
		waitFor("the file", () -> target.length() == data.length && SecurityTools.digestFile(target, 0, target.length()).equals(fs.getCompleteDigest()));

		// Alice marked bad: her own posts stay at her node; at bob's they go, and the cascade ends
		// though she signed her own authorization.
		A.User.setBadPeer(net, alice);
		assertNotNull(A.DB.getPost(net, alice, 1));
		B.User.setBadPeer(net, alice);
		assertNull(B.DB.getPost(net, alice, 1));
	}

	/**
	 * A sender that closes before all the bytes it announced are sent ends the receive with an
	 * error.
	 */
	@Test(timeout = 10000, expected = IOException.class)
	public void fileCutShortEndsTheReceive() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		FileUtils.writeLong(10, sent, new ByteCounter());
		sent.write(new byte[5]);
		FileUtils.readFile(new ByteArrayInputStream(sent.toByteArray()), Folder.newFile("part"), new ByteCounter());
	}

	/**
	 * A raw client that says it is someone: refused when it cannot sign the challenge with its
	 * record's keys, and when the record's keys do not hash to its identity.
	 */
	@Test
	public void handshakeRefusesForgedPeers() throws Exception {
		A = new Node("alice");
		CryptoDataBaseImpl crypto = new CryptoDataBaseImpl();
		KeySet ks = crypto.generateNewKeys();
		Peer p = new Peer();
		p.setPeerKeys(ks.getPublicKeySet());
		p.setNickname("mallory");
		p.setLocation("127.0.0.1:1");
		crypto.signLocation(p, ks.getPrivateSigningKey());
		ByteCounter c = new ByteCounter();

		try (Socket s = new Socket("127.0.0.1", A.Port)) {
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			FileUtils.readPeer(in, c, new Version());
			BBytes ch = FileUtils.readBBytes(in, c);
			FileUtils.writePeer(out, p, c);
			FileUtils.writeBBytes(out, (BBytes) new CryptoComImpl().getChallenge(), c);
			SecurityTools.readSignedDigest(in, c);
			// The record is sound, but the challenge is signed with alice's keys.
			SecurityTools.writeSignedDigest(new CryptoComImpl().signChallenge(ch, p.getIdentity(), A.DB.getMyPeerData().getKeySet()), out, c);
			assertEquals("false", 1, in.read());
		}

		byte[] other = new byte[64];
		new Random().nextBytes(other);
		p.setIdentity(new BBytes(other));
		try (Socket s = new Socket("127.0.0.1", A.Port)) {
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			FileUtils.readPeer(in, c, new Version());
			FileUtils.readBBytes(in, c);
			FileUtils.writePeer(s.getOutputStream(), p, c);
			FileUtils.writeBBytes(s.getOutputStream(), (BBytes) new CryptoComImpl().getChallenge(), c);
			assertEquals("closed before signing", -1, in.read());
		}
		sleep(500);
		assertTrue(A.Connections.isEmpty());
		assertNull(A.DB.getPeer(p.getIdentity()));
	}
}
