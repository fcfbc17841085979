/*
 * Holds one local view of a Network as plain fields: a local date, push and subscription flags,
 * the peer it was received from, a creator string, two authorization values and a peer rank. Each
 * method only reads or writes a single field.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

public class LocalNetwork {
	private Date LocalDate;
	private Network Network;
	private boolean PushRequested;
	private BBytes ReceivedFromPeer;
	private String Creator;
	private boolean Authorized;
	private int Authorization;
	/**
	 * PeerRank and Authorization are ints that start at 0. By contrast, the long PeerRank in
	 * LocalNetworkAuthorizationV0 starts at 10.
	 */
	private int PeerRank;
	private boolean Subscribed;

	public boolean isSubscribed() {
		return Subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		Subscribed = subscribed;
	}

	public boolean isPushRequested() {
		return PushRequested;
	}

	/**
	 * PushRequested is written only through setPushRequseted, spelled as here, while reads go
	 * through isPushRequested.
	 */
	public void setPushRequseted(boolean pushRequsted) {
		PushRequested = pushRequsted;
	}

	public BBytes getReceivedFromPeer() {
		return ReceivedFromPeer;
	}

	public void setReceivedFromPeer(BBytes receivedFromPeer) {
		ReceivedFromPeer = receivedFromPeer;
	}

	public Date getLocalDate() {
		return LocalDate;
	}

	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}

	public Network getNetwork() {
		return Network;
	}

	public void setNetwork(Network network) {
		Network = network;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		Creator = creator;
	}

	public boolean isAuthorized() {
		return Authorized;
	}

	public void setAuthorized(boolean authorized) {
		Authorized = authorized;
	}

	public int getAuthorization() {
		return Authorization;
	}

	public void setAuthorization(int authorization) {
		Authorization = authorization;
	}

	public int getPeerRank() {
		return PeerRank;
	}

	public void setPeerRank(int peerRank) {
		PeerRank = peerRank;
	}

}
