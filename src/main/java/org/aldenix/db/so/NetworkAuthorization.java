/*
 * Mutable record of one peer's authorization within one network, stored with a signature number, a
 * signed digest, an authority level and a date. Equality compares the peer id, network id,
 * signature number, authority level and signature, and ignores the date. The hash comes from the
 * signature alone. Since equal objects must have equal signatures, they hash alike.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class NetworkAuthorization {
	
	/**
	 * Authority levels meant for SignAuthority, in increasing order: unable to sign, able to sign,
	 * and able to grant signing authority to others. The setter accepts any int.
	 */
	public static int NOSIGN=0;
	public static int CANSIGN=1;
	public static int CANGIVESIGNAUTH=2;
	
	private BBytes PeerId;
	private BBytes NetworkId;
	private long SignatureNumber;
	private SignedDigest Signature;
	private int SignAuthority;
	private Date RDate;
	
	@Override
	public int hashCode(){
		// Both objects having a null signature is a match in equals, so hashing that case to 0
		// keeps the two methods consistent.
		if(getSignature()==null){
			return 0;
		}
		return getSignature().hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(!(o instanceof NetworkAuthorization)){
			return false;
		}
		NetworkAuthorization na=(NetworkAuthorization)o;
		if(getPeerId()==null){
			if(na.getPeerId()!=null){
				return false;
			}
		}else if(!getPeerId().equals(na.getPeerId())){
			return false;
		}
		if(getNetworkId()==null){
			if(na.getNetworkId() !=null){
				return false;
			}
		}else if(!getNetworkId().equals(na.getNetworkId())){
			return false;
		}
		// The primitive fields are compared directly, and the object fields are compared with the
		// null-safe pattern used above and below.
		if(getSignatureNumber()!= na.getSignatureNumber()){
			return false;
		}
		if(getSignAuthority()!= na.getSignAuthority()){
			return false;
		}
		if(getSignature()==null){
			if(na.getSignature()!= null){
				return false;
			}
		}else if(!getSignature().equals(na.getSignature())){
			return false;
		}
		return true;
	}
	
	public SignedDigest getSignature() {
		return Signature;
	}
	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}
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
	public long getSignatureNumber() {
		return SignatureNumber;
	}
	public void setSignatureNumber(long signatureNumber) {
		SignatureNumber = signatureNumber;
	}

	public int getSignAuthority() {
		return SignAuthority;
	}

	public void setSignAuthority(int signAuthority) {
		SignAuthority = signAuthority;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}
}
