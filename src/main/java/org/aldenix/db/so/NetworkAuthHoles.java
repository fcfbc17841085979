package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

/**
 * Inclusive range FirstNumber..LastNumber of the authorization numbers a peer signed in a network
 * that are still missing.
 */
public class NetworkAuthHoles {
	private BBytes PeerId;

	private BBytes NetworkId;

	private long FirstNumber;

	private long LastNumber;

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
	 * returns the lower part with the same peer and network. Outside numbers return null.
	 */
	public NetworkAuthHoles newNetworkAuthReceived(long num) {
		if (FirstNumber == num) {
			FirstNumber++;
		} else if (LastNumber == num) {
			LastNumber--;
		} else if (FirstNumber < num && num < LastNumber) {
			NetworkAuthHoles nh = new NetworkAuthHoles();
			nh.setFirstNumber(FirstNumber);
			nh.setLastNumber(num - 1);
			nh.setNetworkId(NetworkId);
			nh.setPeerId(PeerId);
			FirstNumber = num + 1;
			return nh;
		}
		return null;
	}

	public boolean isDone() {
		return FirstNumber > LastNumber;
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
