/*
 * Starts one I2P router in a child JVM for the whole class and waits until its I2CP port accepts
 * connections. The router listens on a free local port, with reseeding, time sync, UPnP and both
 * transports off and hidden mode on. Each node gets a folder whose net.properties selects I2P mode
 * and whose i2p.properties points at that port with zero-hop tunnels. The main test starts two
 * Main nodes, has bob poll for alice's public post and checks that alice learned bob's peer
 * record. The other test shows that Main refuses to start when nothing listens; the router is
 * stopped after all tests.
 */
package org.aldenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two nodes started by Main in I2P mode, through one local I2P router with no other routers (so
 * tunnels of zero hops). The router (net.i2p:router from Maven Central) runs in its own JVM.
 */
public class I2PNodesTest {

	private static final String ROUTER = "2.7.0";

	@ClassRule
	public static TemporaryFolder Folder = new TemporaryFolder();

	private static Process Router;
	private static int I2cpPort;

	/**
	 * Binds port 0 so that the OS picks a free port, then releases it; another process could take
	 * the port before it is used.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startRouter() throws Exception {
		// Looks for the router and i2p jars in the local Maven repository, honouring
		// maven.repo.local.
		File repo = new File(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
		File router = new File(repo, "net/i2p/router/" + ROUTER + "/router-" + ROUTER + ".jar");
		File i2p = new File(repo, "net/i2p/i2p/" + ROUTER + "/i2p-" + ROUTER + ".jar");
		// Fetches the router artifact with mvn when either jar is missing; if they are still
		// absent, the assumption skips the class instead of failing it.
		if (!router.exists() || !i2p.exists()) {
			new ProcessBuilder("mvn", "-q", "-B", "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:get",
					"-Dartifact=net.i2p:router:" + ROUTER).inheritIO().start().waitFor();
		}
		Assume.assumeTrue("the I2P router can't be had from Maven", router.exists() && i2p.exists());

		I2cpPort = freePort();
		File dir = Folder.newFolder("router");
		try (PrintWriter w = new PrintWriter(new File(dir, "router.config"))) {
			w.println("i2cp.hostname=127.0.0.1");
			w.println("i2cp.port=" + I2cpPort);
			w.println("router.reseedDisable=true");
			w.println("time.disabled=true");
			w.println("i2np.upnp.enable=false");
			w.println("i2np.ntcp.enable=false");
			w.println("i2np.udp.enable=false");
			w.println("router.hiddenMode=true");
		}
		String d = dir.getPath();
		// Every i2p directory points at the router folder inside the temporary folder, and the
		// router's output goes to stdout.log there.
		Router = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx256m",
				"-cp", router.getPath() + File.pathSeparator + i2p.getPath(), "-Djava.net.preferIPv4Stack=true",
				"-Di2p.dir.base=" + d, "-Di2p.dir.config=" + d, "-Di2p.dir.router=" + d, "-Di2p.dir.pid=" + d,
				"-Di2p.dir.log=" + d, "-Di2p.dir.app=" + d, "-Drouter.configLocation=" + d + "/router.config",
				"net.i2p.router.RouterLaunch").redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
		// Tries to connect for up to 120 × 500 ms = 60 s; the first successful connection returns.
		for (int i = 0; i < 120; i++) {
			try (Socket s = new Socket("127.0.0.1", I2cpPort)) {
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		fail("The I2P router did not open I2CP");
	}

	@AfterClass
	public static void stopRouter() throws Exception {
		// Router is still null when the assumption skipped the class before the process was
		// started.
		if (Router != null) {
			Router.destroy();
			Router.waitFor();
		}
	}

	/**
	 * A node folder whose saved settings choose I2P mode with the router on the given I2CP port.
	 */
	private static File i2pNode(String name, int port) throws IOException {
		File dir = Folder.newFolder(name);
		Properties net = new Properties();
		net.setProperty(Main.NETWORKMODE, Main.NETWORK_I2P);
		net.store(new FileOutputStream(new File(dir, "net.properties")), null);
		Properties i2p = new Properties();
		i2p.setProperty("i2cp.tcp.host", "127.0.0.1");
		i2p.setProperty("i2cp.tcp.port", Integer.toString(port));
		// Zero-length tunnels, since the router has no other routers to build hops through.
		i2p.setProperty("inbound.length", "0");
		i2p.setProperty("outbound.length", "0");
		i2p.store(new FileOutputStream(new File(dir, "i2p.properties")), null);
		return dir;
	}

	@Test
	public void nodesExchangePeerRecordsAndPublicPostOverI2P() throws Exception {
		// These are static fields, so the shorter periods stay in effect for the rest of the JVM.
		Main.PROCESS_PERIOD = 500;
		Main.RE_REQUEST_TIME = 500;
		Main a = new Main(i2pNode("alice", I2cpPort));
		Main b = new Main(i2pNode("bob", I2cpPort));
		try {
			Peer alice = a.getCoreDB().getMyPeerData().getPeer().getPeer();
			BBytes bob = b.getCoreDB().getMyPeerData().getPeer().getPeer().getIdentity();
			// The location is the node's I2P destination, as the Settings tab shows it.
			assertEquals(a.getNetProperties().getProperty(Main.NETWORK_HOST), alice.getLocation());
			// An I2P destination is long; more than 300 characters tells it apart from a host:port
			// location.
			assertTrue(((String) alice.getLocation()).length() > 300);

			// Alice publishes public post number 1 and bob is given alice's peer record, then bob
			// asks for public posts once a second for up to 120 tries.
			a.getCoreUser().addLocalPublicPost(null, "Hello over I2P", null);
			b.getCoreUser().addLocalPeer(alice);
			for (int i = 0; i < 120 && b.getCoreDB().getLocalPublicPost(alice.getIdentity(), 1) == null; i++) {
				b.getCoreUser().updatePublicPosts(10);
				Thread.sleep(1000);
			}
			assertNotNull("alice's public post at bob", b.getCoreDB().getLocalPublicPost(alice.getIdentity(), 1));
			assertEquals("Hello over I2P", b.getCoreDB().getLocalPublicPost(alice.getIdentity(), 1).getPublicPost().getMessage());
			// Alice must hold bob's record even though only bob was given the other's.
			assertNotNull("bob's peer record at alice", a.getCoreDB().getPeer(bob));
		} finally {
			a.close();
			b.close();
		}
	}

	@Test
	public void startWithoutRouterSaysSo() throws Exception {
		try {
			// Nothing listens on a freshly freed port, so Main must fail with an IOException that
			// names the missing router.
			new Main(i2pNode("lonely", freePort()));
			fail("started without a router");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No I2P router"));
		}
	}
}
