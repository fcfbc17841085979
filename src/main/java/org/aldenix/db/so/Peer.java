/*
 * Mutable record for a remote peer, holding its identity bytes, public keys, a location with its
 * signature, an update count, a nickname, an introduction and a date. Equality requires the same
 * identity, introduction, location, update count, nickname and location signature. The keys and
 * the date are not compared. The hash uses only the identity, so equal peers hash alike, but both
 * methods need a non-null identity.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.security.PublicKeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class Peer {
	
	private BBytes Identity;
	private PublicKeySet PeerKeys;
	private SignedDigest LocationSignature;
	private Object Location;
	private long UpdateCount;
	private String Nickname;
	private String Introduction;
	private Date RDate;
	
	public Object getLocation() {
		return Location;
	}

	public void setLocation(Object location) {
		Location = location;
	}

	public PublicKeySet getPeerKeys() {
		return PeerKeys;
	}

	public void setPeerKeys(PublicKeySet peerKeys) {
		PeerKeys = peerKeys;
	}

	@Override
	public boolean equals(Object o){
		
		if(o==null)return false;
		if(!(o instanceof Peer))return false;
		Peer p=(Peer)o;
		// The identity of the argument is called first and is not null-checked, so an argument
		// with a null identity throws here. When only the receiver's identity is null, this
		// returns false.
		if(!p.getIdentity().equals(this.getIdentity()))return false;
		if(getIntroduction()==null){
			if(p.getIntroduction()!=null){
				return false;
			}
		}else if(!getIntroduction().equals(p.getIntroduction())){
			return false;
		}
		if(getLocation()==null){
			if(p.getLocation()!=null){
				return false;
			}
		}else if(!getLocation().equals(p.getLocation())){
			return false;
		}
		if(getUpdateCount()!=p.getUpdateCount()){
			return false;
		}
		if(getNickname()==null){
			if(p.getNickname()!=null){
				return false;
			}
		}else if(!getNickname().equals(p.getNickname())){
			return false;
		}
		if(getLocationSignature()==null){
			if(p.getLocationSignature()!=null){
				return false;
			}
		}else if(!getLocationSignature().equals(p.getLocationSignature())){
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode(){
		// The hash comes from the identity alone. Peers that differ only in nickname or count hash
		// alike and are then told apart by equals. A null identity throws.
		return this.getIdentity().hashCode();
	}
	
	public long getUpdateCount() {
		return UpdateCount;
	}
	public void setUpdateCount(long updateCount) {
		UpdateCount = updateCount;
	}
	public String getIntroduction() {
		return Introduction;
	}
	public void setIntroduction(String introduction) {
		Introduction = introduction;
	}
	public SignedDigest getLocationSignature() {
		return LocationSignature;
	}
	public void setLocationSignature(SignedDigest locationSignature) {
		LocationSignature = locationSignature;
	}
	
	/**
	 * Builds "nickname (first ten characters of the identity's string form)". A null nickname
	 * shows as "null", and a null identity gives "nickname ()". An identity string shorter than
	 * ten characters throws.
	 */
	public String getNickSig(){
		String nic="";
		Object dig=getIdentity();
		if((dig)!=null){
			nic=(dig).toString().substring(0,10);
		}
		return new StringBuilder(String.valueOf(getNickname())).append(" (").append(nic).append(")").toString();
	}
	
	public String getNickname() {
		return Nickname;
	}
	public void setNickname(String nickname) {
		Nickname = nickname;
	}
	public BBytes getIdentity() {
		return Identity;
	}

	public void setIdentity(BBytes identity) {
		Identity = identity;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}
}
