/*
 * Holds a wider local record for one NetworkAuthorization: every field of
 * LocalNetworkAuthorization plus post tracking (count, last post date, last post number, and a
 * request flag with time, priority and dispatch state), a marked-bad flag and date, a file count
 * and date, and a long PeerRank that starts at 10. The two classes share no type, so an instance
 * of one never equals an instance of the other. Equality covers all twenty-eight fields and pairs
 * with a constant hash code.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

public class LocalNetworkAuthorizationV0 {
	private Date LocalDate;
	/**
	 * MarkedBad and MarkedBadDate are set separately, so setting the flag does not stamp the date.
	 */
	private boolean MarkedBad;
	private Date MarkedBadDate;
	private long NumberOfNewPosts;
	private Date LastNewPost;
	/**
	 * The post-request group mirrors the auth-request group below it: a flag, a time, a priority,
	 * a dispatched flag and a dispatched time. Each is written by its own setter, and no order
	 * between them is enforced.
	 */
	private boolean RequestPosts;
	private Date RequestPostsTime;
	private long RequestPostsPriority;
	private boolean RequestPostsDispatched;
	private Date RequestPostsDispatchedTime;
	private long LastPostNumber;
	private long NumberOfNewAuths;
	private Date LastNewAuths;
	private boolean RequestAuths;
	private Date RequestAuthsTime;
	private long RequestAuthsPriority;
	private boolean RequestAuthsDispatched;
	private Date RequestAuthsDispatchedTime;
	private long LastNetworkAuthNumber;
	private long NumberOfFiles;
	private Date LastNewFile;
	/**
	 * PeerRank is the only field with a non-default starting value. For example, two freshly built
	 * instances are equal with PeerRank 10 each. Calling setPeerRank(0) on one of them makes
	 * equals return false, even though 0 is the Java default.
	 */
	private long PeerRank = 10;
	private NetworkAuthorization NetworkAuthorization;
	private boolean PushRequested;
	private BBytes ReceivedFromPeer;
	private String NetworkTitle;
	private String PeerNickSig;
	private String SignerNickSig;

	@Override
	public int hashCode() {
		// The constant 1 keeps hashCode consistent with equals however the fields change. The cost
		// is that every instance falls into a single hash bucket.
		return 1;
	}

	// Null-safe equality of two field values
	private boolean checkvals(Object value, Object other) {
		// Both null gives true, and null against non-null gives false. Otherwise the first
		// argument's equals decides, so for Date and String a non-null value against null gives
		// false.
		if (value == null && other != null)
			return false;
		if (value != null && !value.equals(other))
			return false;
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// Null and any other type, LocalNetworkAuthorization included, fail this test and return
		// false at once.
		if (!(o instanceof LocalNetworkAuthorizationV0))
			return false;
		LocalNetworkAuthorizationV0 l = (LocalNetworkAuthorizationV0) o;
		// The six booleans are checked first, then the remaining fields mostly in alphabetical
		// order, each returning false at its first mismatch. Because every field takes part, a new
		// field needs its own comparison here to count toward equality.
		if (l.MarkedBad != MarkedBad)
			return false;
		if (l.PushRequested != PushRequested)
			return false;
		if (l.RequestAuths != RequestAuths)
			return false;
		if (l.RequestAuthsDispatched != RequestAuthsDispatched)
			return false;
		if (l.RequestPosts != RequestPosts)
			return false;
		if (l.RequestPostsDispatched != RequestPostsDispatched)
			return false;
		if (l.LastNetworkAuthNumber != LastNetworkAuthNumber)
			return false;
		if (!checkvals(l.LastNewAuths, LastNewAuths))
			return false;
		if (!checkvals(l.LastNewFile, LastNewFile))
			return false;
		if (!checkvals(l.LastNewPost, LastNewPost))
			return false;
		if (l.LastPostNumber != LastPostNumber)
			return false;
		if (!checkvals(l.LocalDate, LocalDate))
			return false;
		if (!checkvals(l.MarkedBadDate, MarkedBadDate))
			return false;
		if (!checkvals(l.NetworkAuthorization, NetworkAuthorization))
			return false;
		if (!checkvals(l.NetworkTitle, NetworkTitle))
			return false;
		if (l.NumberOfFiles != NumberOfFiles)
			return false;
		if (l.NumberOfNewAuths != NumberOfNewAuths)
			return false;
		if (l.NumberOfNewPosts != NumberOfNewPosts)
			return false;
		if (!checkvals(l.PeerNickSig, PeerNickSig))
			return false;
		if (l.PeerRank != PeerRank)
			return false;
		if (!checkvals(l.ReceivedFromPeer, ReceivedFromPeer))
			return false;
		if (!checkvals(l.RequestAuthsDispatchedTime, RequestAuthsDispatchedTime))
			return false;
		if (l.RequestAuthsPriority != RequestAuthsPriority)
			return false;
		if (!checkvals(l.RequestAuthsTime, RequestAuthsTime))
			return false;
		if (!checkvals(l.RequestPostsDispatchedTime,
				RequestPostsDispatchedTime))
			return false;
		if (l.RequestPostsPriority != RequestPostsPriority)
			return false;
		if (!checkvals(l.RequestPostsTime, RequestPostsTime))
			return false;
		if (!checkvals(l.SignerNickSig, SignerNickSig))
			return false;
		return true;
	}

	/**
	 * NumberOfFiles and LastNewFile are independent, so raising the count does not update the
	 * date.
	 */
	public long getNumberOfFiles() {
		return NumberOfFiles;
	}

	public void setNumberOfFiles(long numberOfFiles) {
		NumberOfFiles = numberOfFiles;
	}

	public Date getLastNewFile() {
		return LastNewFile;
	}

	public void setLastNewFile(Date lastNewFile) {
		LastNewFile = lastNewFile;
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

	public boolean isMarkedBad() {
		return MarkedBad;
	}

	public void setMarkedBad(boolean markedBad) {
		MarkedBad = markedBad;
	}

	public Date getMarkedBadDate() {
		return MarkedBadDate;
	}

	public void setMarkedBadDate(Date markedBadDate) {
		MarkedBadDate = markedBadDate;
	}

	public NetworkAuthorization getNetworkAuthorization() {
		return NetworkAuthorization;
	}

	public void setNetworkAuthorization(
			NetworkAuthorization networkAuthorization) {
		NetworkAuthorization = networkAuthorization;
	}

	public long getNumberOfNewPosts() {
		return NumberOfNewPosts;
	}

	public void setNumberOfNewPosts(long numberOfNewPosts) {
		NumberOfNewPosts = numberOfNewPosts;
	}

	public Date getLastNewPost() {
		return LastNewPost;
	}

	public void setLastNewPost(Date lastNewPost) {
		LastNewPost = lastNewPost;
	}

	public boolean isRequestPosts() {
		return RequestPosts;
	}

	public void setRequestPosts(boolean requestPosts) {
		RequestPosts = requestPosts;
	}

	public Date getRequestPostsTime() {
		return RequestPostsTime;
	}

	public void setRequestPostsTime(Date requestPostsTime) {
		RequestPostsTime = requestPostsTime;
	}

	public long getRequestPostsPriority() {
		return RequestPostsPriority;
	}

	public void setRequestPostsPriority(long requestPostsPriority) {
		RequestPostsPriority = requestPostsPriority;
	}

	public boolean isRequestPostsDispatched() {
		return RequestPostsDispatched;
	}

	public void setRequestPostsDispatched(boolean requestPostsDispatched) {
		RequestPostsDispatched = requestPostsDispatched;
	}

	public Date getRequestPostsDispatchedTime() {
		return RequestPostsDispatchedTime;
	}

	public void setRequestPostsDispatchedTime(Date requestPostsDispatchedTime) {
		RequestPostsDispatchedTime = requestPostsDispatchedTime;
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

	public long getLastPostNumber() {
		return LastPostNumber;
	}

	public void setLastPostNumber(long lastPostNumber) {
		LastPostNumber = lastPostNumber;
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

	public long getPeerRank() {
		return PeerRank;
	}

	/**
	 * Accepts any long, negatives included, since no range is enforced on the rank.
	 */
	public void setPeerRank(long peerRank) {
		PeerRank = peerRank;
	}
}
