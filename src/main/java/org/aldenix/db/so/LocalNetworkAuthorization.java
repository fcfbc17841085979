/*
 * Records one NetworkAuthorization as held locally. Alongside it are a count and date of new
 * authorizations, a request flag with its time, priority and dispatch state, a push flag, the peer
 * it came from, and three strings. Beyond getters and setters, the class defines value equality
 * over all fifteen fields and a constant hash code, so equal instances always share a hash. Each
 * reference field is compared through the private null-safe helper.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

public class LocalNetworkAuthorization {
	private Date LocalDate;
	private long NumberOfNewAuths;
	private Date LastNewAuths;
	private boolean RequestAuths;
	private Date RequestAuthsTime;
	private long RequestAuthsPriority;
	private boolean RequestAuthsDispatched;
	private Date RequestAuthsDispatchedTime;
	private long LastNetworkAuthNumber;
	private NetworkAuthorization NetworkAuthorization;
	private boolean PushRequested;
	private BBytes ReceivedFromPeer;
	private String NetworkTitle;
	private String PeerNickSig;
	private String SignerNickSig;

	@Override
	public int hashCode() {
		// Every instance returns 1, which agrees with equals for any field values. Fields can
		// therefore change after an instance is used as a hash key without leaving it under a
		// stale hash. The cost is that all instances share one bucket and are told apart only by
		// equals.
		return 1;
	}

	// Null-safe equality of two field values
	private boolean checkvals(Object value, Object other) {
		// Returns true when both values are null or when value.equals(other) holds. For example,
		// (null, null) gives true and (null, a date) gives false. (a string, null) also gives
		// false, because String.equals(null) is false.
		if (value == null && other != null)
			return false;
		if (value != null && !value.equals(other))
			return false;
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof test rejects null. It accepts subclasses, so a subclass instance with the
		// same field values compares equal.
		if (!(o instanceof LocalNetworkAuthorization))
			return false;
		LocalNetworkAuthorization l = (LocalNetworkAuthorization) o;
		// Fields are checked in turn, and the first mismatch returns false. Primitives compare
		// with ==, and references go through checkvals with the other object's field as the
		// receiver. Any field added to the class must also be compared here; otherwise two
		// instances that differ only in that field count as equal.
		if (l.PushRequested != PushRequested)
			return false;
		if (l.RequestAuths != RequestAuths)
			return false;
		if (l.RequestAuthsDispatched != RequestAuthsDispatched)
			return false;
		if (l.LastNetworkAuthNumber != LastNetworkAuthNumber)
			return false;
		if (!checkvals(l.LastNewAuths, LastNewAuths))
			return false;
		if (!checkvals(l.LocalDate, LocalDate))
			return false;
		// Whether two NetworkAuthorization values match is decided by that class's own equals.
		if (!checkvals(l.NetworkAuthorization, NetworkAuthorization))
			return false;
		if (!checkvals(l.NetworkTitle, NetworkTitle))
			return false;
		if (l.NumberOfNewAuths != NumberOfNewAuths)
			return false;
		if (!checkvals(l.PeerNickSig, PeerNickSig))
			return false;
		if (!checkvals(l.ReceivedFromPeer, ReceivedFromPeer))
			return false;
		if (!checkvals(l.RequestAuthsDispatchedTime, RequestAuthsDispatchedTime))
			return false;
		if (l.RequestAuthsPriority != RequestAuthsPriority)
			return false;
		if (!checkvals(l.RequestAuthsTime, RequestAuthsTime))
			return false;
		if (!checkvals(l.SignerNickSig, SignerNickSig))
			return false;
		return true;
	}

	public boolean isPushRequested() {
		return PushRequested;
	}

	public void setPushRequested(boolean pushRequsted) {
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

	public NetworkAuthorization getNetworkAuthorization() {
		return NetworkAuthorization;
	}

	public void setNetworkAuthorization(
			NetworkAuthorization networkAuthorization) {
		NetworkAuthorization = networkAuthorization;
	}

	public long getNumberOfNewAuths() {
		return NumberOfNewAuths;
	}

	public void setNumberOfNewAuths(long numberOfNewAuths) {
		NumberOfNewAuths = numberOfNewAuths;
	}

	public Date getLastNewAuths() {
		return LastNewAuths;
	}

	public void setLastNewAuths(Date lastNewAuths) {
		LastNewAuths = lastNewAuths;
	}

	public boolean isRequestAuths() {
		return RequestAuths;
	}

	public void setRequestAuths(boolean requestAuths) {
		RequestAuths = requestAuths;
	}

	public Date getRequestAuthsTime() {
		return RequestAuthsTime;
	}

	public void setRequestAuthsTime(Date requestAuthsTime) {
		RequestAuthsTime = requestAuthsTime;
	}

	public long getRequestAuthsPriority() {
		return RequestAuthsPriority;
	}

	public void setRequestAuthsPriority(long requestAuthsPriority) {
		RequestAuthsPriority = requestAuthsPriority;
	}

	public boolean isRequestAuthsDispatched() {
		return RequestAuthsDispatched;
	}

	public void setRequestAuthsDispatched(boolean requestAuthsDispatched) {
		RequestAuthsDispatched = requestAuthsDispatched;
	}

	public Date getRequestAuthsDispatchedTime() {
		return RequestAuthsDispatchedTime;
	}

	public void setRequestAuthsDispatchedTime(Date requestAuthsDispatchedTime) {
		RequestAuthsDispatchedTime = requestAuthsDispatchedTime;
	}

	public long getLastNetworkAuthNumber() {
		return LastNetworkAuthNumber;
	}

	public void setLastNetworkAuthNumber(long lastNetworkNumber) {
		LastNetworkAuthNumber = lastNetworkNumber;
	}

	public String getNetworkTitle() {
		return NetworkTitle;
	}

	public void setNetworkTitle(String networkTitle) {
		NetworkTitle = networkTitle;
	}

	public String getPeerNickSig() {
		return PeerNickSig;
	}

	public void setPeerNickSig(String peerNickSig) {
		PeerNickSig = peerNickSig;
	}

	public String getSignerNickSig() {
		return SignerNickSig;
	}

	public void setSignerNickSig(String signerNickSig) {
		SignerNickSig = signerNickSig;
	}
}
