/*
 * Holds the local state kept for one subscription in plain fields, with one getter and one setter
 * each. The setters do no checks and store what they are given, dates and ids included, by
 * reference, so a caller that changes a Date after setting it changes the stored value too. The
 * request fields come in two matching groups, one for posts and one for subscriptions, each with a
 * wanted flag, a time, a priority and a dispatched flag with its time. Nothing here keeps these
 * groups consistent with one another; that is left to the code that sets them.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

/**
 * Local bookkeeping around a peer's subscription to a network: its rank, what it has posted and
 * when, and the requests for its posts and for newer subscriptions.
 */
public class LocalSubscribe {
	/**
	 * The wrapped subscription record itself, beside the local fields.
	 */
	private Subscribe Subscription;
	private Date LocalDate;
	private String Creator;
	private String NetworkName;
	private boolean MarkedBad;
	/**
	 * Set independently of MarkedBad; clearing the flag does not clear the date.
	 */
	private Date MarkedBadDate;
	private boolean PushRequested;
	/**
	 * Stored as given, without a copy.
	 */
	private BBytes ReceivedFromPeer;
	private long PeerRank;
	/**
	 * Plain counters and dates; nothing here increments them or stamps the dates.
	 */
	private long LastPostNumber;
	private long NumberOfFiles;
	private Date LastNewFile;
	private long NumberOfNewPosts;
	private Date LastNewPost;
	private long NumberOfNewSubs;
	private Date LastNewSubs;
	/**
	 * Posts request state: wanted, when, how urgent, and whether and when it was dispatched.
	 */
	private boolean RequestPosts;
	private Date RequestPostsTime;
	private long RequestPostsPriority;
	private boolean RequestPostsDispatched;
	private Date RequestPostsDispatchedTime;
	/**
	 * The same five fields for subscription requests.
	 */
	private boolean RequestSubs;
	private Date RequestSubsTime;
	private long RequestSubsPriority;
	private boolean RequestSubsDispatched;
	private Date RequestSubsDispatchedTime;

	public Subscribe getSubscription() {
		// Returns the stored object itself, so changes to it show through here.
		return Subscription;
	}

	public void setSubscription(Subscribe subscription) {
		Subscription = subscription;
	}

	public Date getLocalDate() {
		return LocalDate;
	}

	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		Creator = creator;
	}

	public String getNetworkName() {
		return NetworkName;
	}

	public void setNetworkName(String networkName) {
		NetworkName = networkName;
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

	public boolean isPushRequested() {
		return PushRequested;
	}

	public void setPushRequested(boolean pushRequested) {
		PushRequested = pushRequested;
	}

	public BBytes getReceivedFromPeer() {
		return ReceivedFromPeer;
	}

	public void setReceivedFromPeer(BBytes receivedFromPeer) {
		ReceivedFromPeer = receivedFromPeer;
	}

	public long getPeerRank() {
		return PeerRank;
	}

	public void setPeerRank(long peerRank) {
		PeerRank = peerRank;
	}

	public long getLastPostNumber() {
		return LastPostNumber;
	}

	public void setLastPostNumber(long lastPostNumber) {
		LastPostNumber = lastPostNumber;
	}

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

	public long getNumberOfNewSubs() {
		return NumberOfNewSubs;
	}

	public void setNumberOfNewSubs(long numberOfNewSubs) {
		NumberOfNewSubs = numberOfNewSubs;
	}

	public Date getLastNewSubs() {
		return LastNewSubs;
	}

	public void setLastNewSubs(Date lastNewSubs) {
		LastNewSubs = lastNewSubs;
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

	public boolean isRequestSubs() {
		return RequestSubs;
	}

	public void setRequestSubs(boolean requestSubs) {
		RequestSubs = requestSubs;
	}

	public Date getRequestSubsTime() {
		return RequestSubsTime;
	}

	public void setRequestSubsTime(Date requestSubsTime) {
		RequestSubsTime = requestSubsTime;
	}

	public long getRequestSubsPriority() {
		return RequestSubsPriority;
	}

	public void setRequestSubsPriority(long requestSubsPriority) {
		RequestSubsPriority = requestSubsPriority;
	}

	public boolean isRequestSubsDispatched() {
		return RequestSubsDispatched;
	}

	public void setRequestSubsDispatched(boolean requestSubsDispatched) {
		RequestSubsDispatched = requestSubsDispatched;
	}

	public Date getRequestSubsDispatchedTime() {
		return RequestSubsDispatchedTime;
	}

	public void setRequestSubsDispatchedTime(Date requestSubsDispatchedTime) {
		RequestSubsDispatchedTime = requestSubsDispatchedTime;
	}

}
