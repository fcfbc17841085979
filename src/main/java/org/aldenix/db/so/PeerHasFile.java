package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

/**
 * Whether a peer has the file of a digest in a network, as stated by its post numbered
 * LastMessage.
 */
public class PeerHasFile {
	private BBytes PeerId;

	private BBytes NetworkId;

	private BBytes Digest;

	private long LastMessage;

	private boolean PeerHasFile;

	public BBytes getPeerId() {
		return PeerId;
	}

	public void setPeerId(BBytes peerId) {
		PeerId = peerId;
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public BBytes getDigest() {
		return Digest;
	}

	public void setDigest(BBytes digest) {
		Digest = digest;
	}

	public long getLastMessage() {
		return LastMessage;
	}

	public void setLastMessage(long lastMessage) {
		LastMessage = lastMessage;
	}

	public boolean isPeerHasFile() {
		return PeerHasFile;
	}

	public void setPeerHasFile(boolean peerHasFile) {
		PeerHasFile = peerHasFile;
	}

}
