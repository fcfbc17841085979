package org.aldenix.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Random;

import org.aldenix.com.ComConnectionImpl;
import org.aldenix.com.OFSConnector;
import org.aldenix.com.OFSI2PServerSocket;
import org.aldenix.com.OFSServerSocket;
import org.aldenix.com.SimpleConnector;
import org.aldenix.com.SimpleServerSocket;
import org.aldenix.com.SocksConnector;
import org.aldenix.core.CoreComImpl;
import org.aldenix.core.CoreUserImpl;
import org.aldenix.core.CoreUserInterface;
import org.aldenix.core.EventDispatcher;
import org.aldenix.db.DataBaseCoreImplH2;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.TimeImpl;
import org.aldenix.db.so.Peer;
import org.aldenix.filehandler.FileHandler;
import org.aldenix.security.CryptoComImpl;
import org.aldenix.security.CryptoDataBaseImpl;
import org.aldenix.utilities.DumbMIME;

/**
 * Starts a node on its folder: the store, the core, the network in the saved mode, the file
 * handler, the updater and the process loop. main then opens the window.
 */
public class Main implements Runnable {

	public static final String CURRENT_VERSION = "1.0";

	public static final String NETWORKMODE = "network.mode";
	public static final String NETWORK_I2P = "i2p";
	public static final String NETWORK_SOCKS = "socks";
	public static final String NETWORK_NAKED = "naked";
	public static final String NETWORK_HOST = "network.host";
	public static final String NETWORK_PORT = "network.port";
	public static final String NETWORK_EXTERNAL_PORT = "network.externalport";
	public static final String SOCKS_HOST = "socks.host";
	public static final String SOCKS_PORT = "socks.port";
	public static final String PEER_NICKNAME = "peer.nickname";
	public static final String PEER_INTRO = "peer.intro";
	public static final String POST_UPDATE_PERIOD = "update.posts";
	public static final String SUB_UPDATE_PERIOD = "update.subscriptions";
	public static final String NETWORK_UPDATE_PERIOD = "update.groups";
	public static final String NETWORKAUTH_UPDATE_PERIOD = "update.auths";
	public static final String PUBLICPOST_UPDATE_PERIOD = "update.publicposts";
	public static final String PEER_UPDATE_PERIOD = "update.peers";
	public static final String DOWNLOAD_DEFAULT_DIR = "download.dir";
	public static final String DOWNLOAD_DEFAULT_PRIORITY = "download.priority";

	/** Time between two passes of the process loop, in ms. */
	public static long PROCESS_PERIOD = 10000L;

	/** Least time between two requests of one kind to one connected peer, in ms. */
	public static long RE_REQUEST_TIME = 60L*1000L;

	private File NodeDir;
	private Properties NetProperties;
	private Properties I2PProperties;
	private DataBaseCoreInterface CoreDB;
	private CoreUserImpl CoreUser;
	private CoreComImpl CoreCom;
	private EventDispatcher Event;
	private ComConnectionImpl Com;
	private FileHandler FileHandler;
	private Updater Updater;
	private Gui Gui;
	private boolean Closed;

	/**
	 * Starts the node kept in nodedir. Net and I2P settings are read from the two properties
	 * files there; a node with no saved settings listens on open TCP at 127.0.0.1, on a free port
	 * that is then saved.
	 */
	public Main(File nodedir) throws Exception {
		NodeDir = nodedir;
		NodeDir.mkdirs();
		NetProperties = load("net.properties");
		I2PProperties = load("i2p.properties");
		setDefault(NETWORKMODE, NETWORK_NAKED);
		setDefault(NETWORK_HOST, "127.0.0.1");
		setDefault(NETWORK_PORT, "0");
		setDefault(DOWNLOAD_DEFAULT_DIR, new File(NodeDir, "downloads").getPath());
		for (String k : new String[] {POST_UPDATE_PERIOD, SUB_UPDATE_PERIOD, NETWORK_UPDATE_PERIOD, NETWORKAUTH_UPDATE_PERIOD, PUBLICPOST_UPDATE_PERIOD, PEER_UPDATE_PERIOD}) {
			setDefault(k, Long.toString(org.aldenix.ui.Updater.DEFAULT_PERIOD / (60L*60L*1000L)));
		}

		TimeImpl time = new TimeImpl();
		CoreDB = new DataBaseCoreImplH2(NodeDir.getPath());
		CryptoDataBaseImpl cryptodb = new CryptoDataBaseImpl();
		Event = new EventDispatcher();

		CoreCom = new CoreComImpl();
		CoreCom.setCoreDB(CoreDB);
		CoreCom.setTime(time);
		CoreCom.setCrypto(cryptodb);
		CoreCom.setEventDispatcher(Event);
		CoreCom.setRandom(new Random());
		CoreCom.setMaxConnections(5);
		CoreCom.setTimeConnectedSteps(60L*60L*1000L);
		CoreCom.setNumberTimeConnectedSteps(3);
		CoreCom.setReConnectTime(60L*1000L);
		CoreCom.setReRequestTime(RE_REQUEST_TIME);
		CoreCom.setReDispatchTime(10L*60L*1000L);
		CoreCom.setMaxBatchRequests(10);

		CoreUser = new CoreUserImpl();
		CoreUser.setCoreDB(CoreDB);
		CoreUser.setCrypto(cryptodb);
		CoreUser.setTime(time);
		CoreUser.setCoreCom(CoreCom);
		CoreUser.setEventInterface(Event);
		CoreCom.setCoreUser(CoreUser);

		if (CoreDB.getMyPeerData() == null) {
			CoreUser.generateNewKeys();
		}
		savePeerData();
		CoreUser.init();

		// The network, in the saved mode.
		OFSServerSocket server;
		OFSConnector connector;
		String location;
		String mode = NetProperties.getProperty(NETWORKMODE);
		if (mode.equals(NETWORK_I2P)) {
			OFSI2PServerSocket i2p = new OFSI2PServerSocket(new File(NodeDir, "i2p.key").getPath(), I2PProperties);
			server = i2p;
			connector = i2p.getOFSConnector();
			location = i2p.getMyLocation();
			NetProperties.setProperty(NETWORK_HOST, location);
		} else {
			ServerSocket ss = new ServerSocket(Integer.parseInt(NetProperties.getProperty(NETWORK_PORT).trim()));
			// A free port chosen on the first start is kept for the next ones.
			NetProperties.setProperty(NETWORK_PORT, Integer.toString(ss.getLocalPort()));
			setDefault(NETWORK_EXTERNAL_PORT, NetProperties.getProperty(NETWORK_PORT));
			server = new SimpleServerSocket(ss);
			if (mode.equals(NETWORK_SOCKS)) {
				connector = new SocksConnector(NetProperties.getProperty(SOCKS_HOST), Integer.parseInt(NetProperties.getProperty(SOCKS_PORT).trim()));
			} else {
				connector = new SimpleConnector();
			}
			location = NetProperties.getProperty(NETWORK_HOST) + ":" + NetProperties.getProperty(NETWORK_EXTERNAL_PORT);
		}
		saveProperties();
		if (!location.equals(CoreDB.getMyPeerData().getPeer().getPeer().getLocation())) {
			CoreUser.setMyLocation(location);
		}
		File comtmp = new File(NodeDir, "comtmp");
		comtmp.mkdirs();
		Com = new ComConnectionImpl(CoreCom, CoreDB, new CryptoComImpl(), server, connector, comtmp);
		CoreCom.setCom(Com);
		CoreUser.setCom(Com);

		FileHandler = new FileHandler(new File(NodeDir, "files").getPath(), CoreDB, CoreUser, CoreCom);
		FileHandler.setTime(time);
		File downloads = new File(NetProperties.getProperty(DOWNLOAD_DEFAULT_DIR));
		downloads.mkdirs();
		FileHandler.setDefaultDownloadDir(downloads);
		FileHandler.setDefaultPriority(Long.parseLong(NetProperties.getProperty(DOWNLOAD_DEFAULT_PRIORITY, "5").trim()));
		Event.addEventListener(FileHandler);

		Updater = new Updater(CoreUser, CoreDB, time);
		Updater.setPostUpdatePeriod(period(POST_UPDATE_PERIOD));
		Updater.setSubscriptionUpdatePeriod(period(SUB_UPDATE_PERIOD));
		Updater.setNetworkUpdatePeriod(period(NETWORK_UPDATE_PERIOD));
		Updater.setNetworkAuthUpdatePeriod(period(NETWORKAUTH_UPDATE_PERIOD));
		Updater.setPublicPostUpdatePeriod(period(PUBLICPOST_UPDATE_PERIOD));
		Updater.setPeerUpdatePeriod(period(PEER_UPDATE_PERIOD));

		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The node folder is the first argument, else the folder .aldenix in the user's home.
	 */
	public static void main(String[] args) {
		File dir = new File(System.getProperty("user.home"), ".aldenix");
		if (args.length > 0) {
			dir = new File(args[0]);
		}
		try {
			Main m = new Main(dir);
			m.Gui = new Gui(m);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("The node in " + dir + " could not start: " + e);
			System.exit(1);
		}
	}

	/**
	 * The process loop: asks the core to connect to the peers it needs.
	 */
	@Override
	public void run() {
		while (!Closed) {
			try {
				CoreCom.process();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(PROCESS_PERIOD);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops what the constructor started and closes the store.
	 */
	public void close() {
		Closed = true;
		Updater.Close();
		FileHandler.Close();
		Com.Close();
		CoreDB.Close();
	}

	private Properties load(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(NodeDir, name);
		if (f.exists()) {
			FileInputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		}
		return p;
	}

	private void store(Properties p, String name) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(NodeDir, name));
		p.store(out, null);
		out.close();
	}

	private void setDefault(String key, String value) {
		String v = NetProperties.getProperty(key);
		if (v == null || v.trim().length() == 0) {
			NetProperties.setProperty(key, value);
		}
	}

	/**
	 * A period saved in hours, in ms; missing or bad values keep the Updater's default.
	 */
	private long period(String key) {
		try {
			return (long) (Double.parseDouble(NetProperties.getProperty(key)) * 60L * 60L * 1000L);
		} catch (Exception e) {
			return org.aldenix.ui.Updater.DEFAULT_PERIOD;
		}
	}

	public void saveProperties() {
		try {
			store(NetProperties, "net.properties");
			store(I2PProperties, "i2p.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the saved nickname and introduction to my signed peer record, each only if it
	 * changed, since every change re-signs and pushes the record.
	 */
	public void savePeerData() {
		Peer me = CoreDB.getMyPeerData().getPeer().getPeer();
		String nick = NetProperties.getProperty(PEER_NICKNAME);
		if (nick != null && !nick.equals(me.getNickname())) {
			CoreUser.setMyNickname(nick);
		}
		String intro = NetProperties.getProperty(PEER_INTRO);
		if (intro != null && !intro.equals(me.getIntroduction())) {
			CoreUser.setMyIntroduction(intro);
		}
	}

	/**
	 * Adds the peers of an exported peer file.
	 */
	public void loadPeerSeeds(File f) {
		try {
			for (Peer p : DumbMIME.readPeers(f)) {
				CoreUser.addLocalPeer(p);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public CoreUserInterface getCoreUser() {
		return CoreUser;
	}

	public DataBaseCoreInterface getCoreDB() {
		return CoreDB;
	}

	public Gui getGui() {
		return Gui;
	}

	public Updater getUpdater() {
		return Updater;
	}

	public FileHandler getFileHandler() {
		return FileHandler;
	}

	public EventDispatcher getEvent() {
		return Event;
	}

	public File getNodeDir() {
		return NodeDir;
	}

	public Properties getNetProperties() {
		return NetProperties;
	}

	public Properties getI2PProperties() {
		return I2PProperties;
	}
}
