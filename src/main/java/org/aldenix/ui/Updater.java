/*
 * Drives the periodic refresh. The constructor starts a thread whose run loop calls processLoop,
 * which runs each overdue core update and stamps its time, and then Wait, which blocks on this
 * object for the shortest period. The updateXNow methods zero a last-run time, and the period
 * setters change a period. Each of them calls notifyAll so a waiting thread wakes and applies the
 * change on its next pass. Close sets the flag that ends the loop.
 */
package org.aldenix.ui;

import org.aldenix.core.CoreUserInterface;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.TimeInterface;

/**
 * Background thread that asks the core to refresh network authorizations, networks, public posts,
 * posts, peers and subscriptions. Each task has its own period and last-run time.
 */
public class Updater implements Runnable {

	/**
	 * 60*60*8*1000 = 28,800,000 ms, which is eight hours.
	 */
	public static long DEFAULT_PERIOD = 60L*60L*8L*1000L;
	/**
	 * The priority passed to every core update call.
	 */
	public static int DEFAULT_PRIORITY = 10;
	
	private CoreUserInterface CoreUser;
	private DataBaseCoreInterface CoreDB;
	private TimeInterface Time;
	
	/**
	 * Set only by Close. run and Wait read it to decide whether to keep going.
	 */
	private boolean Closed;

	private long PeerUpdatePeriod = DEFAULT_PERIOD;
	private long PostUpdatePeriod = DEFAULT_PERIOD;
	private long NetworkUpdatePeriod = DEFAULT_PERIOD;
	private long PublicPostUpdatePeriod = DEFAULT_PERIOD;
	private long NetworkAuthUpdatePeriod = DEFAULT_PERIOD;
	private long SubscriptionUpdatePeriod = DEFAULT_PERIOD;
	
	/**
	 * A value of zero means the task has never run, so each task is due on the first pass once the
	 * clock passes its period.
	 */
	private long LastPeerUpdate = 0L;
	private long LastPostUpdate = 0L;
	private long LastNetworkUpdate = 0L;
	private long LastPublicPostUpdate = 0L;
	private long LastNetworkAuthUpdate = 0L;
	private long LastSubscriptionUpdate = 0L;

	public Updater(CoreUserInterface core, DataBaseCoreInterface db, TimeInterface time){
		CoreUser = core;
		CoreDB = db;
		Time = time;
		
		Closed = false;
		
		LastPeerUpdate = LastPostUpdate = LastNetworkUpdate = LastPublicPostUpdate = LastNetworkAuthUpdate = LastSubscriptionUpdate = 0;
		
		// The thread starts inside the constructor. All fields are assigned above it, so the new
		// thread sees them.
		Thread t = new Thread(this);
		t.start();
	}
	
	public synchronized void Close(){
		// Wakes the thread from Wait so run sees Closed and stops.
		Closed = true;
		this.notifyAll();
	}
	/*********************************************************************************************************
	 * Force updates for all elements, or for specific elements
	 * 
	 *********************************************************************************************************/
	public synchronized void updateAllNow(){
		// With zeroed times, every check in processLoop passes on the next pass.
		LastPeerUpdate = LastPostUpdate = LastNetworkUpdate = LastPublicPostUpdate = LastNetworkAuthUpdate = LastSubscriptionUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updatePeersNow(){
		LastPeerUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updatePostsNow(){
		LastPostUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updateNetworksNow(){
		LastNetworkUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updatePublicPostsNow(){
		LastPublicPostUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updateNetworkAuthsNow(){
		LastNetworkAuthUpdate = 0;
		this.notifyAll();
	}
	public synchronized void updateSubscriptionsNow(){
		LastSubscriptionUpdate = 0;
		this.notifyAll();
	}
	
	private void processLoop(){
		// All six checks compare against this single reading taken at the start of the pass.
		long curtime = Time.getTime().getTime();
		
		//Network authorizations are updated before everything else
		if(curtime > NetworkAuthUpdatePeriod+ LastNetworkAuthUpdate){
			updateNetworkAuths();
		}
		// A task is due when more than its period has passed since its last run. For example, a
		// last run at 1,000 with the default period becomes due once curtime exceeds 28,801,000.
		if(curtime> NetworkUpdatePeriod+ LastNetworkUpdate){
			updateNetworks();
		}
		if(curtime> PublicPostUpdatePeriod+ LastPublicPostUpdate){
			updatePublicPosts();
		}
		if(curtime> PostUpdatePeriod+ LastPostUpdate){
			updatePosts();
		}
		if(curtime > PeerUpdatePeriod + LastPeerUpdate){
			updatePeers();
		}
		if(curtime > SubscriptionUpdatePeriod + LastSubscriptionUpdate){
			updateSubscriptions();
		}
		
	}
	
	private void updateNetworkAuths(){
		// The core requests updates for every network I subscribe to, so networks joined later
		// are included.
		CoreUser.updateNetworkAuths(DEFAULT_PRIORITY);
		// The time is read after the core call returns, so the next period is counted from the end
		// of this update.
		LastNetworkAuthUpdate = Time.getTime().getTime();
	}
	private void updatePosts(){
		CoreUser.updatePosts(DEFAULT_PRIORITY);
		LastPostUpdate = Time.getTime().getTime();
	}
	private void updatePublicPosts(){
		CoreUser.updatePublicPosts(DEFAULT_PRIORITY);
		LastPublicPostUpdate = Time.getTime().getTime();
	}
	private void updateNetworks(){
		CoreUser.updateNetworks(DEFAULT_PRIORITY);
		LastNetworkUpdate = Time.getTime().getTime();
	}
	private void updatePeers(){
		CoreUser.updatePeers(DEFAULT_PRIORITY);
		LastPeerUpdate = Time.getTime().getTime();
	}
	private void updateSubscriptions(){
		CoreUser.updateSubscriptions(DEFAULT_PRIORITY);
		LastSubscriptionUpdate = Time.getTime().getTime();
	}
	
	/****************************************************************************
	 * Get and set period between different updates
	 * 
	 ***************************************************************************/
	public long getPeerUpdatePeriod() {
		return PeerUpdatePeriod;
	}
	public synchronized void setPeerUpdatePeriod(long peerUpdatePeriod) {
		PeerUpdatePeriod = peerUpdatePeriod;
		this.notifyAll();
	}
	public long getPostUpdatePeriod() {
		return PostUpdatePeriod;
	}
	public synchronized void setPostUpdatePeriod(long postUpdatePeriod) {
		PostUpdatePeriod = postUpdatePeriod;
		this.notifyAll();
	}
	public long getNetworkUpdatePeriod() {
		return NetworkUpdatePeriod;
	}
	public synchronized void setNetworkUpdatePeriod(long networkUpdatePeriod) {
		NetworkUpdatePeriod = networkUpdatePeriod;
		this.notifyAll();
	}
	public long getPublicPostUpdatePeriod() {
		return PublicPostUpdatePeriod;
	}
	public synchronized void setPublicPostUpdatePeriod(long publicPostUpdatePeriod) {
		PublicPostUpdatePeriod = publicPostUpdatePeriod;
		this.notifyAll();
	}
	public long getNetworkAuthUpdatePeriod() {
		return NetworkAuthUpdatePeriod;
	}
	public synchronized void setNetworkAuthUpdatePeriod(long networkAuthUpdatePeriod) {
		NetworkAuthUpdatePeriod = networkAuthUpdatePeriod;
		this.notifyAll();
	}
	public synchronized void setSubscriptionUpdatePeriod(long subscriptionUpdatePeriod) {
		SubscriptionUpdatePeriod = subscriptionUpdatePeriod;
		this.notifyAll();
	}

	/****************************************************************************
	 * Get last update times 
	 * 
	 * 1970 = slightly before never
	 * 
	 ***************************************************************************/
	public long getLastPeerUpdate() {
		return LastPeerUpdate;
	}

	public long getLastPostUpdate() {
		return LastPostUpdate;
	}

	public long getLastNetworkUpdate() {
		return LastNetworkUpdate;
	}

	public long getLastPublicPostUpdate() {
		return LastPublicPostUpdate;
	}

	public long getLastNetworkAuthUpdate() {
		return LastNetworkAuthUpdate;
	}

	/**
	 * Waits for the shortest of the six periods, not for the time until the next task is due, so a
	 * pass may find nothing to do. A notifyAll from any setter, update method or Close ends the
	 * wait early. If the shortest period is 0, wait(0) blocks until notified.
	 */
	private synchronized void Wait(){
		long minval = PeerUpdatePeriod;
		minval = Math.min(minval, PostUpdatePeriod);
		minval = Math.min(minval, NetworkUpdatePeriod);
		minval = Math.min(minval, PublicPostUpdatePeriod);
		minval = Math.min(minval, NetworkAuthUpdatePeriod);
		minval = Math.min(minval, SubscriptionUpdatePeriod);
		
		try {
			// A Close during the last pass must not leave the thread waiting out a period.
			if (!Closed) this.wait(minval);
		} catch (InterruptedException e) {
			// An interrupt is only printed, and run carries on with the next pass.
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		// Each pass checks every task and then waits. The loop ends at the first check after
		// Close.
		while(!Closed){
			processLoop();
			Wait();
		}
	}
	
}
