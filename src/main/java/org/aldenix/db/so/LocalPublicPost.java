/*
 * Wraps a PublicPost that is received or may be sent, together with local state: the arrival date,
 * a push flag, the bytes of the peer it came from, creator, recipient, network title, the peer's
 * rank, a decoded message object and an opened flag. Access is through plain accessors that store
 * values as given; equals compares most fields and hashCode is constant.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.utilities.BBytes;

/**
 * A wrapper for the PublicPost object that we are received or may send to a client.
 * 
 *
 */
public class LocalPublicPost {
	private Date LocalDate;
	
	private PublicPost PublicPost;
	private boolean PrivateMessage;
	/**
	 * Any object; equals calls its equals, so two messages match only as that object's class
	 * defines.
	 */
	private Object DecodedMessage;
	
	private boolean PushRequsted;	//Flags that this post should be pushed to our peers.
	private BBytes ReceivedFromPeer;
	
	private String Creator;
	private String ToPeer;
	private String NetworkTitle;
	
	private int PeerRank;
	
	private boolean Opened;	//Signals if this instance has been opened.
	
	public boolean isPushRequsted() {
		return PushRequsted;
	}
	public void setPushRequsted(boolean pushRequsted) {
		PushRequsted = pushRequsted;
	}
	public BBytes getReceivedFromPeer() {
		return ReceivedFromPeer;
	}
	/**
	 * A null argument clears the field; otherwise a newly built BBytes is stored instead of the
	 * caller's object.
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
	public PublicPost getPublicPost() {
		return PublicPost;
	}
	public void setPublicPost(PublicPost publicPost) {
		PublicPost = publicPost;
	}
	public Object getDecodedMessage() {
		return DecodedMessage;
	}
	public void setDecodedMessage(Object decodedMessage) {
		DecodedMessage = decodedMessage;
	}
	public String getCreator() {
		return Creator;
	}
	public void setCreator(String creator) {
		Creator = creator;
	}
	public String getNetworkTitle() {
		return NetworkTitle;
	}
	public void setNetworkTitle(String networkTitle) {
		NetworkTitle = networkTitle;
	}
	public boolean isPrivateMessage() {
		return PrivateMessage;
	}
	public void setPrivateMessage(boolean privateMessage) {
		PrivateMessage = privateMessage;
	}
	public String getToPeer() {
		return ToPeer;
	}
	public void setToPeer(String toPeer) {
		ToPeer = toPeer;
	}
	/**
	 * Constant for every instance, so instances that equals accepts always share a hash code even
	 * as their fields change.
	 */
	@Override
	public int hashCode()
	{
		return 1;
	}
	@Override
	public boolean equals(Object obj)
	{
		// A null argument fails instanceof and returns false.
		if(!(obj instanceof LocalPublicPost)) return false;
		LocalPublicPost lp = (LocalPublicPost)obj;
		if(lp.PrivateMessage != this.PrivateMessage) return false;
		if(lp.PushRequsted != this.PushRequsted) return false;

		// Each reference field is compared null-safely from op's side: null in op and set here
		// fails the first check, and set in op is compared with equals against this side, which
		// fails when this side is null. Example: ToPeer null in both passes; set only here fails;
		// set only in op fails.
		if(lp.Creator == null && this.Creator != null) return false;
		if(lp.Creator != null && !lp.Creator.equals(this.Creator)) return false;
		
		if(lp.DecodedMessage == null && this.DecodedMessage != null) return false;
		if(lp.DecodedMessage != null && !lp.DecodedMessage.equals(this.DecodedMessage)) return false;
		
		if(lp.LocalDate == null && this.LocalDate != null) return false;
		if(lp.LocalDate != null && !lp.LocalDate.equals(this.LocalDate)) return false;
		
		if(lp.NetworkTitle == null && this.NetworkTitle != null) return false;
		if(lp.NetworkTitle != null && !lp.NetworkTitle.equals(this.NetworkTitle)) return false;
		
		if(lp.PublicPost == null && this.PublicPost != null) return false;
		if(lp.PublicPost != null && !lp.PublicPost.equals(this.PublicPost)) return false;
		
		if(lp.ReceivedFromPeer == null && this.ReceivedFromPeer != null) return false;
		if(lp.ReceivedFromPeer != null && !lp.ReceivedFromPeer.equals(this.ReceivedFromPeer)) return false;
		
		if(lp.ToPeer == null && this.ToPeer != null) return false;
		if(lp.ToPeer != null && !lp.ToPeer.equals(this.ToPeer)) return false;
		
		return true;
	}

	public int getPeerRank() {
		return PeerRank;
	}

	/**
	 * PeerRank and Opened are left out of equals, so changing them does not affect equality.
	 */
	public void setPeerRank(int peerRank) {
		PeerRank = peerRank;
	}
	public boolean isOpened() {
		return Opened;
	}
	public void setOpened(boolean opened) {
		Opened = opened;
	}
}
