/*
 * Tracks an inclusive range of missing public post numbers for one peer, narrowing it as numbers
 * arrive and splitting it when a number falls strictly inside.
 */
package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

public class PublicPostHoles {
	private BBytes PeerId;

	private long FirstNumber;

	private long LastNumber;

	public BBytes getPeerId() {
		return PeerId;
	}

	public void setPeerId(BBytes peerId) {
		PeerId = peerId;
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

	public PublicPostHoles newPublicPostReceived(long num) {
		if (FirstNumber == num) {
			FirstNumber++;
		} else if (LastNumber == num) {
			LastNumber--;
		} else if (FirstNumber < num && num < LastNumber) {
			// For 5..10 receiving 7, the returned hole is 5..6 and shares this PeerId object, and
			// this one becomes 8..10.
			PublicPostHoles ph = new PublicPostHoles();
			ph.setFirstNumber(FirstNumber);
			ph.setLastNumber(num - 1);
			ph.setPeerId(PeerId);
			FirstNumber = num + 1;
			return ph;
		}
		return null;
	}

	public boolean isDone() {
		if (FirstNumber > LastNumber) {
			return true;
		}
		return false;
	}

}
