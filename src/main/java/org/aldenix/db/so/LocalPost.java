package org.aldenix.db.so;

import java.io.File;
import java.util.Date;

import org.aldenix.utilities.BBytes;

/**
 * 
 * A Post together with its local state: where it came from, the peer's rank, the local file and the reading state.
 * 
 *
 */
public class LocalPost {
	private Date LocalDate;	
	private Post Post;	
	private String Creator;
	
	private boolean PushRequested;	//Flags that this post should be pushed immediately.
	private BBytes ReceivedFromPeer;
	
	private long PeerRank;	//copy of peers rank when it was received.
	
	
	private File LocalFile;	//Location if this has been downloaded locally.
	
	private boolean Opened;	//Signals if this instance has been opened.
	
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
	 * Keeps a new BBytes built from the argument rather than the caller's reference. Null clears
	 * the field.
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
	public Post getPost() {
		return Post;
	}
	public void setPost(Post post) {
		Post = post;
	}
	/**
	 * Equality rests on Post alone. Local date, creator, push flag, source bytes, rank, file and
	 * opened state are ignored, so a set holds one entry per Post. An instance without a Post
	 * equals nothing, itself included.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this.Post == null) return false;
		if(o == null) return false;
		if(!(o instanceof LocalPost)) return false;
		LocalPost op = (LocalPost)o;
		if(op.Post == null) return false;
		
		return this.Post.equals(op.Post);		
	}
	/**
	 * Agrees with equals: the same Post gives the same hash. A missing Post hashes to 0.
	 */
	@Override
	public int hashCode()
	{
		if(this.Post == null) return 0;
		return this.Post.hashCode();
	}
	public String getCreator() {
		return Creator;
	}
	public void setCreator(String creator) {
		Creator = creator;
	}
	public long getPeerRank() {
		return PeerRank;
	}
	public void setPeerRank(long peerRank) {
		PeerRank = peerRank;
	}
	public File getLocalFile() {
		return LocalFile;
	}
	public void setLocalFile(File localFile) {
		LocalFile = localFile;
	}
	public boolean isOpened() {
		return Opened;
	}
	public void setOpened(boolean opened) {
		Opened = opened;
	}
}
