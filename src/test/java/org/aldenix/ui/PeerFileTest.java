/*
 * Has one node export its own peer record to a file and checks that the text dump of that file
 * shows the nickname and hostname. A second node then loads the same file, and the test checks
 * that it now knows the first node by identity with the same nickname.
 */
package org.aldenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.aldenix.db.so.Peer;
import org.aldenix.utilities.DumbMIME;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings, Save Peer Data on one node and Load Peers on another; the peer-file reader prints it.
 */
public class PeerFileTest {

	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	@Test
	public void exportedPeerFileIsPrintedAndLoadedByAnotherNode() throws Exception {
		Main a = new Main(Folder.newFolder("alice"));
		Main b = new Main(Folder.newFolder("bob"));
		try {
			a.getNetProperties().setProperty(Main.PEER_NICKNAME, "alice");
			// The nickname is set before the peer data is saved so that the exported record
			// carries it.
			a.savePeerData();
			File f = new File(Folder.getRoot(), "alice.peers");
			a.getCoreUser().writePeerFile(f.getPath());
			Peer alice = a.getCoreDB().getMyPeerData().getPeer().getPeer();

			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Auto-flush is on so the dump reaches the buffer before the check; the finally block
			// puts System.out back even if main throws.
			System.setOut(new PrintStream(printed, true));
			try {
				DumbMIME.main(new String[] { f.getPath() });
			} finally {
				System.setOut(out);
			}
			// The captured text is passed as the failure message, so a failed match shows what was
			// printed.
			assertTrue(printed.toString(), printed.toString().contains("Nickname: alice"));
			assertTrue(printed.toString().contains("Hostname: " + alice.getLocation()));

			b.loadPeerSeeds(f);
			assertEquals("alice", b.getCoreDB().getPeer(alice.getIdentity()).getPeer().getNickname());
		} finally {
			a.close();
			b.close();
		}
	}
}
