package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

/**
 * Inclusive range FirstNumber..LastNumber of a peer's network numbers still missing.
 */
public class NetworkHoles {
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

	/**
	 * Same rule as PostHoles: an end trims the hole, a number strictly inside splits it and
	 * returns the lower part. Outside numbers return null.
	 */
	public NetworkHoles newNetworkReceived(long num) {
		if (FirstNumber == num) {
			FirstNumber++;
		} else if (LastNumber == num) {
			LastNumber--;
		} else if (FirstNumber < num && num < LastNumber) {
			NetworkHoles nh = new NetworkHoles();
			nh.setFirstNumber(FirstNumber);
			nh.setLastNumber(num - 1);
			nh.setPeerId(PeerId);
			FirstNumber = num + 1;
			return nh;
		}
		return null;
	}

	public boolean isDone() {
		return FirstNumber > LastNumber;
	}

}
