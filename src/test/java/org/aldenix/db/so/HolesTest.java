/*
 * Checks how records of missing sequence numbers shrink as numbers arrive. A number at either end
 * of the first..last range trims that end and returns null. A number inside splits the range: the
 * lower part is returned as a new hole and the receiver keeps the upper part. A number outside
 * changes nothing. Traced for 5..10: 5 and 10 leave 6..9, 7 returns 6..6 and leaves 8..9, and 8
 * then 9 make it done.
 */
package org.aldenix.db.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.aldenix.utilities.BBytes;
import org.junit.Test;

public class HolesTest {

	/**
	 * Fixed ids used only to check that a split copies them into the new hole.
	 */
	private static final BBytes PEER = new BBytes(new byte[] { 1, 2, 3 });
	private static final BBytes NET = new BBytes(new byte[] { 4, 5, 6 });

	@Test
	public void networkHoleTrimsAtItsEndsAndSplitsInside() {
		NetworkHoles h = new NetworkHoles();
		h.setPeerId(PEER);
		h.setFirstNumber(5);
		h.setLastNumber(10);

		assertNull(h.newNetworkReceived(5));
		assertNull(h.newNetworkReceived(10));
		assertEquals(6, h.getFirstNumber());
		assertEquals(9, h.getLastNumber());

		NetworkHoles low = h.newNetworkReceived(7);
		assertEquals(6, low.getFirstNumber());
		assertEquals(6, low.getLastNumber());
		assertEquals(PEER, low.getPeerId());
		assertEquals(8, h.getFirstNumber());
		assertEquals(9, h.getLastNumber());

		assertNull(h.newNetworkReceived(20));
		h.newNetworkReceived(8);
		assertFalse(h.isDone());
		h.newNetworkReceived(9);
		assertTrue(h.isDone());
	}

	@Test
	public void networkAuthHoleSplitKeepsPeerAndNetwork() {
		NetworkAuthHoles h = new NetworkAuthHoles();
		h.setPeerId(PEER);
		h.setNetworkId(NET);
		h.setFirstNumber(1);
		h.setLastNumber(5);

		assertNull(h.newNetworkAuthReceived(1));
		assertNull(h.newNetworkAuthReceived(5));
		NetworkAuthHoles low = h.newNetworkAuthReceived(3);
		assertEquals(2, low.getFirstNumber());
		assertEquals(2, low.getLastNumber());
		assertEquals(PEER, low.getPeerId());
		assertEquals(NET, low.getNetworkId());
		assertEquals(4, h.getFirstNumber());
		assertEquals(4, h.getLastNumber());
	}
}
