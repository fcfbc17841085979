/*
 * Holds per-peer bookkeeping kept alongside a Peer object: connection and request counters with
 * their last-success times, and, for peers, networks and public posts, a count of new items, the
 * time of the last one, and a request flag with its time and priority. Networks and public posts
 * also carry a dispatched flag and a dispatched time. All state is read and written through plain
 * accessors that store values as given, so callers keep the counters and flags consistent with
 * each other. equals compares the Peer and nearly all bookkeeping fields, while hashCode is
 * constant.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

/**
 * Keeps the local stats, history and request state about a peer that are not part of the Peer object itself.
 */
public class LocalPeer {
	/**
	 * The peer this bookkeeping belongs to; equals calls its equals before anything else, so it
	 * must be set before instances are compared.
	 */
	private Peer Peer;
	
	private Date LocalDate;
	
	/**
	 * Counters are plain longs starting at 0; nothing here keeps SuccessfulConnectionAttempts at
	 * or below ConnectionAttempts, or SuccessfulRequests at or below Requests.
	 */
	private long ConnectionAttempts;
	private long SuccessfulConnectionAttempts;
	private Date LastConnectionTime;
	private long Requests;
	private long SuccessfulRequests;
	private Date LastSuccessRequest;
	
	
	/**
	 * Peer discovery state: how many new peers came from this peer and when the last one did, plus
	 * whether a peer list should be requested, when, and at what priority.
	 */
	private long NumberOfNewPeers;
	private Date LastNewPeer;
	private boolean RequestPeers;
	private Date RequestPeersTime;
	private long RequestPeersPriority;
	
	/**
	 * Networks and public posts repeat the peer pattern, adding a dispatched flag and time next to
	 * the request flag and time.
	 */
	private long NumberOfNewNetworks;
	private Date LastNewNetwork;
	private boolean RequestNetworks;
	private Date RequestNetworksTime;
	private long RequestNetworksPriority;
	private boolean RequestNetworksDispatched;
	private Date RequestNetworksDispatchedTime;
	
	private long NumberOfNewPublicPosts;
	private Date LastNewPublicPost;
	private boolean RequestPublicPosts;
	private Date RequestPublicPostsTime;
	private long RequestPublicPostsPriority;
	private boolean RequestPublicPostsDispatched;
	private Date RequestPublicPostsDispatchedTime;

	/**
	 * Last network and public post numbers recorded for this peer; both start at 0 and are part of
	 * equals.
	 */
	private long LastPublicPostNumber;
	private long LastNetworkNumber;
	
	private boolean PushRequested;
	
	/**
	 * setReceivedFromPeer stores a new BBytes built from its argument rather than the argument
	 * itself; the getter returns the stored object directly.
	 */
	private BBytes ReceivedFromPeer;
	
	/**
	 * Every new instance starts at rank 5; setRank accepts any int, and equals does not compare
	 * Rank.
	 */
	private int Rank = 5;
	
	/**
	 * Returns the same value for every instance, so instances that equals accepts always hash
	 * alike even though equals reads many mutable fields; hashed collections then depend on equals
	 * alone to tell instances apart.
	 */
	@Override
	public int hashCode()
	{
		return 1;
	}
	@Override
	public boolean equals(Object o)
	{
		// A null argument fails the instanceof test and returns false here.
		if(!(o instanceof LocalPeer)) return false;
		LocalPeer op = (LocalPeer)o;
			
		// The wrapped peers are compared first; the remaining checks run only when both wrap equal
		// peers.
		if(!this.Peer.equals(op.Peer)) return false;
		
		// Counters, flags, priorities and last numbers are compared by value; any one difference
		// returns false at once.
		if(this.ConnectionAttempts != op.ConnectionAttempts) return false;
		if(this.SuccessfulConnectionAttempts != op.SuccessfulConnectionAttempts) return false;
		
		if(this.Requests != op.Requests) return false;
		if(this.SuccessfulRequests != op.SuccessfulRequests) return false;
		
		if(this.NumberOfNewPeers != op.NumberOfNewPeers) return false;
		if(this.RequestPeers != op.RequestPeers) return false;
		if(this.RequestPeersPriority != op.RequestPeersPriority) return false;
		
		if(this.NumberOfNewNetworks != op.NumberOfNewNetworks) return false;
		if(this.RequestNetworks != op.RequestNetworks) return false;
		if(this.RequestNetworksPriority != op.RequestNetworksPriority) return false;
		if(this.RequestNetworksDispatched != op.RequestNetworksDispatched) return false;
		
		if(this.NumberOfNewPublicPosts != op.NumberOfNewPublicPosts) return false;
		if(this.RequestPublicPosts != op.RequestPublicPosts) return false;
		if(this.RequestPublicPostsPriority != op.RequestPublicPostsPriority) return false;
		if(this.RequestPublicPostsDispatched != op.RequestPublicPostsDispatched) return false;

		if(this.LastPublicPostNumber != op.LastPublicPostNumber) return false;
		if(this.LastNetworkNumber != op.LastNetworkNumber) return false;
		
		if(this.PushRequested != op.PushRequested) return false;

		// Dates and the received-from bytes are checked in two passes: this pass rejects a field
		// that is null here but set in op, and the next pass calls equals on each field set here,
		// which fails when op's side is null. Example: LastNewPeer null here and set in op fails
		// in this pass; set here and null in op fails in the next; null on both sides passes both.
		if(this.LocalDate == null && op.LocalDate != null) return false;
		if(this.LastConnectionTime == null && op.LastConnectionTime != null) return false;
		if(this.LastSuccessRequest == null && op.LastSuccessRequest != null) return false;
		if(this.LastNewPeer == null && op.LastNewPeer != null) return false;
		if(this.RequestPeersTime == null && op.RequestPeersTime != null) return false;
		if(this.LastNewNetwork == null && op.LastNewNetwork != null) return false;
		if(this.RequestNetworksTime == null && op.RequestNetworksTime != null) return false;
		if(this.RequestNetworksDispatchedTime == null && op.RequestNetworksDispatchedTime != null) return false;
		if(this.LastNewPublicPost == null && op.LastNewPublicPost != null) return false;
		if(this.RequestPublicPostsTime == null && op.RequestPublicPostsTime != null) return false;
		if(this.RequestPublicPostsDispatchedTime == null && op.RequestPublicPostsDispatchedTime != null) return false;
		if(this.ReceivedFromPeer == null && op.ReceivedFromPeer != null) return false;
		
		// Date.equals compares the millisecond instants, so two distinct Date objects holding the
		// same time match.
		if(this.LocalDate != null && !this.LocalDate.equals(op.LocalDate)) return false;
		if(this.LastConnectionTime != null && !this.LastConnectionTime.equals(op.LastConnectionTime))  return false;
		if(this.LastSuccessRequest != null && !this.LastSuccessRequest.equals(op.LastSuccessRequest))  return false;
		if(this.LastNewPeer != null && !this.LastNewPeer.equals(op.LastNewPeer))  return false;
		if(this.RequestPeersTime != null && !this.RequestPeersTime.equals(op.RequestPeersTime))  return false;
		if(this.LastNewNetwork != null && !this.LastNewNetwork.equals(op.LastNewNetwork))  return false;
		if(this.RequestNetworksTime != null && !this.RequestNetworksTime.equals(op.RequestNetworksTime))  return false;
		if(this.RequestNetworksDispatchedTime != null && !this.RequestNetworksDispatchedTime.equals(op.RequestNetworksDispatchedTime))  return false;
		if(this.LastNewPublicPost != null && !this.LastNewPublicPost.equals(op.LastNewPublicPost))  return false;
		if(this.RequestPublicPostsTime != null && !this.RequestPublicPostsTime.equals(op.RequestPublicPostsTime))  return false;
		if(this.RequestPublicPostsDispatchedTime != null && !this.RequestPublicPostsDispatchedTime.equals(op.RequestPublicPostsDispatchedTime))  return false;
		if(this.ReceivedFromPeer != null && !this.ReceivedFromPeer.equals(op.ReceivedFromPeer)) return false;
		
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
	/**
	 * A null argument clears the field; any other value is replaced by a newly built BBytes, so
	 * the caller's object is not the one stored.
	 */
	public void setReceivedFromPeer(BBytes receivedFromPeer) {
		if(receivedFromPeer != null)
			this.ReceivedFromPeer = new BBytes(receivedFromPeer);
		else
			this.ReceivedFromPeer = null;
				
	}
	public Date getLocalDate() {
		return LocalDate;
	}
	public void setLocalDate(Date localDate) {
		LocalDate = localDate;
	}
	public Peer getPeer() {
		return Peer;
	}
	public void setPeer(Peer peer) {
		Peer = peer;
	}
	public Date getLastConnectionTime() {
		return LastConnectionTime;
	}
	public void setLastConnectionTime(Date lastConnectionTime) {
		LastConnectionTime = lastConnectionTime;
	}
	public long getConnectionAttempts() {
		return ConnectionAttempts;
	}
	/**
	 * Counter setters take any long, including values below the current one or below zero.
	 */
	public void setConnectionAttempts(long connectionAttempts) {
		ConnectionAttempts = connectionAttempts;
	}
	public long getSuccessfulConnectionAttempts() {
		return SuccessfulConnectionAttempts;
	}
	public void setSuccessfulConnectionAttempts(long successfulConnectionAttempts) {
		SuccessfulConnectionAttempts = successfulConnectionAttempts;
	}
	public long getRequests() {
		return Requests;
	}
	public void setRequests(long requests) {
		Requests = requests;
	}
	public long getSuccessfulRequests() {
		return SuccessfulRequests;
	}
	public void setSuccessfulRequests(long successfulRequests) {
		SuccessfulRequests = successfulRequests;
	}
	public boolean isRequestPeers() {
		return RequestPeers;
	}
	public void setRequestPeers(boolean requestPeers) {
		RequestPeers = requestPeers;
	}
	public Date getRequestPeersTime() {
		return RequestPeersTime;
	}
	public void setRequestPeersTime(Date requestPeersTime) {
		RequestPeersTime = requestPeersTime;
	}
	public long getRequestPeersPriority() {
		return RequestPeersPriority;
	}
	/**
	 * Priorities are stored as given; this class sets no range and does not order requests by
	 * them.
	 */
	public void setRequestPeersPriority(long requestPeersPriority) {
		RequestPeersPriority = requestPeersPriority;
	}
	
	public boolean isRequestPublicPosts() {
		return RequestPublicPosts;
	}
	public void setRequestPublicPosts(boolean requestPublicPosts) {
		RequestPublicPosts = requestPublicPosts;
	}
	public Date getRequestPublicPostsTime() {
		return RequestPublicPostsTime;
	}
	public void setRequestPublicPostsTime(Date requestPublicPostsTime) {
		RequestPublicPostsTime = requestPublicPostsTime;
	}
	public long getRequestPublicPostsPriority() {
		return RequestPublicPostsPriority;
	}
	public void setRequestPublicPostsPriority(long requestPublicPostsPriority) {
		RequestPublicPostsPriority = requestPublicPostsPriority;
	}
	public boolean isRequestPublicPostsDispatched() {
		return RequestPublicPostsDispatched;
	}
	public void setRequestPublicPostsDispatched(boolean requestPublicPostsDispatched) {
		RequestPublicPostsDispatched = requestPublicPostsDispatched;
	}
	public Date getRequestPublicPostsDispatchedTime() {
		return RequestPublicPostsDispatchedTime;
	}
	public void setRequestPublicPostsDispatchedTime(Date requestPublicPostsDispatchedTime) {
		RequestPublicPostsDispatchedTime = requestPublicPostsDispatchedTime;
	}
	public Date getLastSuccessRequest() {
		return LastSuccessRequest;
	}
	public void setLastSuccessRequest(Date lastSuccessRequest) {
		LastSuccessRequest = lastSuccessRequest;
	}
	public long getNumberOfNewPeers() {
		return NumberOfNewPeers;
	}
	public void setNumberOfNewPeers(long numberOfNewPeers) {
		NumberOfNewPeers = numberOfNewPeers;
	}
	public Date getLastNewPeer() {
		return LastNewPeer;
	}
	public void setLastNewPeer(Date lastNewPeer) {
		LastNewPeer = lastNewPeer;
	}
	public long getNumberOfNewNetworks() {
		return NumberOfNewNetworks;
	}
	public void setNumberOfNewNetworks(long numberOfNewNetworks) {
		NumberOfNewNetworks = numberOfNewNetworks;
	}
	public Date getLastNewNetwork() {
		return LastNewNetwork;
	}
	public void setLastNewNetwork(Date lastNewNetwork) {
		LastNewNetwork = lastNewNetwork;
	}
	public boolean isRequestNetworks() {
		return RequestNetworks;
	}
	public void setRequestNetworks(boolean requestNetworks) {
		RequestNetworks = requestNetworks;
	}
	public Date getRequestNetworksTime() {
		return RequestNetworksTime;
	}
	public void setRequestNetworksTime(Date requestNetworksTime) {
		RequestNetworksTime = requestNetworksTime;
	}
	public long getRequestNetworksPriority() {
		return RequestNetworksPriority;
	}
	public void setRequestNetworksPriority(long requestNetworksPriority) {
		RequestNetworksPriority = requestNetworksPriority;
	}
	public boolean isRequestNetworksDispatched() {
		return RequestNetworksDispatched;
	}
	public void setRequestNetworksDispatched(boolean requestNetworksDispatched) {
		RequestNetworksDispatched = requestNetworksDispatched;
	}
	public Date getRequestNetworksDispatchedTime() {
		return RequestNetworksDispatchedTime;
	}
	public void setRequestNetworksDispatchedTime(Date requestNetworksDispatchedTime) {
		RequestNetworksDispatchedTime = requestNetworksDispatchedTime;
	}
	public long getNumberOfNewPublicPosts() {
		return NumberOfNewPublicPosts;
	}
	public void setNumberOfNewPublicPosts(long numberOfNewPublicPosts) {
		NumberOfNewPublicPosts = numberOfNewPublicPosts;
	}
	public Date getLastNewPublicPost() {
		return LastNewPublicPost;
	}
	public void setLastNewPublicPost(Date lastNewPublicPost) {
		LastNewPublicPost = lastNewPublicPost;
	}

	public long getLastPublicPostNumber() {
		return LastPublicPostNumber;
	}

	public void setLastPublicPostNumber(long lastPublicPostNumber) {
		LastPublicPostNumber = lastPublicPostNumber;
	}

	public long getLastNetworkNumber() {
		return LastNetworkNumber;
	}

	public void setLastNetworkNumber(long lastNetworkNumber) {
		LastNetworkNumber = lastNetworkNumber;
	}
	public int getRank() {
		return Rank;
	}
	public void setRank(int rank) {
		Rank = rank;
	}

}
