/*
 * Tracks one inclusive range of missing post numbers, FirstNumber through LastNumber, for a peer
 * and a network. Each received number narrows the range from either end or splits it in two, and
 * the range is finished once it is empty.
 */
package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

public class PostHoles {
	private BBytes PeerId;

	private BBytes NetworkId;

	private long FirstNumber;

	private long LastNumber;

	public PostHoles() {
	}

	public PostHoles(long lastlastnum, long newpost) {
		this.FirstNumber = lastlastnum;
		this.LastNumber = newpost;
	}

	public long getFirstNumber() {
		return FirstNumber;
	}

	public void setFirstNumber(long firstNumber) {
		FirstNumber = firstNumber;
	}

	public long getLastNumber() {
		return LastNumber;
	}

	public void setLastNumber(long lastNumber) {
		LastNumber = lastNumber;
	}

	/**
	 * Add the new post number
	 * 
	 * @param num
	 * @return Optionally a new created posthole
	 */
	public PostHoles newPostReceived(long num) {
		if (FirstNumber == num) {
			FirstNumber++;
		} else if (LastNumber == num) {
			LastNumber--;
		} else if (FirstNumber < num && num < LastNumber) {
			// A number strictly inside splits the range: for 5..10 receiving 7, the returned hole
			// is 5..6 and this one becomes 8..10. A number outside the range changes nothing and
			// yields null.
			PostHoles ph = new PostHoles(FirstNumber, num - 1);
			ph.setNetworkId(NetworkId);
			ph.setPeerId(PeerId);
			FirstNumber = num + 1;
			return ph;
		}
		return null;
	}

	public boolean isDone() {
		// The range is empty once the ends cross, e.g. 5..5 receiving 5 leaves 6..5.
		if (FirstNumber > LastNumber) {
			return true;
		}
		return false;
	}

	public BBytes getPeerId() {
		return PeerId;
	}

	public void setPeerId(BBytes peerId) {
		if (peerId != null)
			PeerId = new BBytes(peerId);
		else
			PeerId = null;
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		if (networkId != null)
			NetworkId = new BBytes(networkId);
		else
			NetworkId = null;
	}

}
