/*
 * Starts a node in an empty temporary folder and checks that it creates its store and key set,
 * listens on its configured port and shows the main window. The test then drives the Settings tab
 * from outside the event thread. It closes the window and the node, starts a new node on the same
 * folder, and checks that the identity, port and saved nickname come back.
 */
package org.aldenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void startCreatesStoreAndKeysListensOpensWindowAndRestartKeepsIdentity() throws Exception {
		File node = dir.getRoot();
		BBytes id;
		String port;
		// The temporary folder starts empty, so this constructor must create the database and keys
		// itself.
		Main m = new Main(node);
		try {
			Peer me = m.getCoreDB().getMyPeerData().getPeer().getPeer();
			id = me.getIdentity();
			assertNotNull(id);
			assertNotNull(m.getCoreDB().getMyPeerData().getKeySet());
			assertTrue(new File(node, "h2.h2.db").exists());
			port = m.getNetProperties().getProperty(Main.NETWORK_PORT);
			assertEquals("127.0.0.1:" + port, me.getLocation());
			// Connecting and closing at once shows that the node is listening; if nothing accepts
			// on the port, the constructor throws and the test fails.
			new Socket("127.0.0.1", Integer.parseInt(port)).close();

			new Gui(m);
			// An empty task run with invokeAndWait returns only after every event queued before it
			// has run.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			// If no frame has this title, f stays null and the visibility check fails with a
			// NullPointerException.
			JFrame f = null;
			for (Frame w : Frame.getFrames()) {
				if ("AldeNix".equals(w.getTitle())) {
					f = (JFrame) w;
				}
			}
			assertTrue(f.isVisible());
			JTabbedPane tabs = (JTabbedPane) f.getContentPane().getComponent(0);
			assertEquals(10, tabs.getTabCount());
			assertEquals("Programs", tabs.getToolTipTextAt(9));
			// A change on the Settings tab that is not confirmed stays out of the settings.
			Container settings = (Container) tabs.getComponentAt(0);
			((JTextField) settings.getComponent(1)).setText("mallory");
			// The click goes through invokeLater because a modal dialog opened by it would block
			// invokeAndWait until the dialog closed.
			EventQueue.invokeLater(() -> button(settings, "Save Changes").doClick());
			JButton no = null;
			// Polls up to 100 times at 100 ms, about ten seconds in all; if no dialog shows, no
			// stays null and the click below throws.
			for (int i = 0; no == null && i < 100; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						no = button(w, "No");
					}
				}
			}
			EventQueue.invokeAndWait(no::doClick);
			// A second flush lets events queued by the No click finish before the property is
			// read.
			EventQueue.invokeAndWait(() -> {});
			assertNull(m.getNetProperties().getProperty(Main.PEER_NICKNAME));
			// The Settings tab saves a nickname, used at the next start.
			m.getNetProperties().setProperty(Main.PEER_NICKNAME, "alice");
			m.saveProperties();
		} finally {
			// Frames are disposed before close so that no window outlives the node.
			for (Frame f : Frame.getFrames()) {
				f.dispose();
			}
			m.close();
		}

		Main again = new Main(node);
		try {
			assertEquals(id, again.getCoreDB().getMyPeerData().getPeer().getPeer().getIdentity());
			assertEquals(port, again.getNetProperties().getProperty(Main.NETWORK_PORT));
			assertEquals("alice", again.getCoreDB().getMyPeerData().getPeer().getPeer().getNickname());
		} finally {
			again.close();
		}
	}

	/**
	 * Searches depth-first through nested containers and returns the first button with the exact
	 * text in component order, or null if there is none.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText())) {
				return (JButton) k;
			}
			JButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
