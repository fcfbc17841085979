/*
 * Mutable record for a post in a network, holding a message, an optional file reference digest
 * with a flag for whether the poster has the file, a post number, a signed digest and a date.
 * Equality compares the post number, signed digest, message, network id and file reference. The
 * file flag and the date are ignored. The hash mixes the post number with the signer's peer
 * identifier.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class Post {
	
	private BBytes NetworkId;
	private Object Message;
	private BBytes FileReferenceDigest;
	private boolean PosterHasFile;
	private long PostNumber;
	private SignedDigest SignedDigest;
	private Date RDate;
	
	public Object getMessage() {
		return Message;
	}
	public void setMessage(Object message) {
		Message = message;
	}
	public BBytes getFileReferenceDigest() {
		return FileReferenceDigest;
	}
	public void setFileReferenceDigest(BBytes fileReferenceDigest) {
		FileReferenceDigest = fileReferenceDigest;
	}
	public SignedDigest getSignedDigest() {
		return SignedDigest;
	}
	public void setSignedDigest(SignedDigest signedDigest) {
		SignedDigest = signedDigest;
	}
	public boolean isPosterHasFile() {
		return PosterHasFile;
	}
	public void setPosterHasFile(boolean posterHasFile) {
		PosterHasFile = posterHasFile;
	}
	public long getPostNumber() {
		return PostNumber;
	}
	public void setPostNumber(long postNumber) {
		PostNumber = postNumber;
	}
	
	@Override
	public boolean equals(Object o){
		// The instanceof test also rejects null, so no separate null check is needed.
		if(!(o instanceof Post))
			return false;
		
		Post op = (Post)o;
		if(op.getPostNumber()!=this.getPostNumber()) return false;
		// The signed digest is compared without a null check, so a null signed digest in the
		// argument throws.
		if(!op.getSignedDigest().equals(this.getSignedDigest())) return false;
		if(this.getMessage()==null){
			if(op.getMessage()!=null){  
				return false;
			}
		}else if(!(this.getMessage().equals(op.getMessage()))) return false;
			
		if(this.getNetworkId()==null){
			if(op.getNetworkId()!=null){
				return false;
			}
		}else if(!(this.getNetworkId().equals(op.getNetworkId()))) return false;
		if(this.getFileReferenceDigest()==null){
			if(op.getFileReferenceDigest()!=null){
				return false;
			}
		}else if(!(this.getFileReferenceDigest().equals(op.getFileReferenceDigest()))) return false;
		return true;
	}
	
	@Override
	public int hashCode(){
		// The int hash is widened to long and XORed with the post number, then cast back, so only
		// the low 32 bits of the post number count. For example, post 5 with a peer hash of 3
		// gives 6. A null signed digest or a null peer identifier throws.
		return (int)(this.getPostNumber()^this.getSignedDigest().getPeerIdentifier().hashCode());
	}
	public BBytes getNetworkId() {
		return NetworkId;
	}
	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}
}
