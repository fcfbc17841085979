/*
 * Holds one subscription record: a network id, a subscribe or unsubscribe flag, a sequence number,
 * a signature and a date, all behind getters and setters. equals compares all five values,
 * treating two nulls as equal, and hashCode uses only the signature.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class Subscribe {
	
	private BBytes NetworkID;
	private boolean Subscribe;
	private long SubNumber;
	private SignedDigest Signature;
	
	private Date RDate;
	
	/**
	 * Hashes only the Signature, with 0 for null. Objects that are equal must have matching
	 * signatures, so they hash alike provided SignedDigest's own hashCode agrees with its equals.
	 */
	@Override
	public int hashCode() {
		if (this.Signature==null) return 0;
		return this.Signature.hashCode();
	}
	
	/**
	 * Every one of the five fields must match. The reference fields count as equal when both are
	 * null, and otherwise they are compared with their own equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof Subscribe) {
			Subscribe s = (Subscribe)o;
			
			if (this.NetworkID == null) {if (s.getNetworkID() != null) return false;}
			else if (!this.NetworkID.equals(s.getNetworkID())) return false;
			
			if (this.RDate == null) {if (s.getRDate() != null) return false;}
			else if (!this.RDate.equals(s.getRDate())) return false;
			
			if (this.Signature == null) {if (s.getSignature() != null) return false;}
			else if (!this.Signature.equals(s.getSignature())) return false;
			
			if (Subscribe != s.isSubscribe()) return false;
			if (SubNumber != s.getSubNumber()) return false;
			return true;
		}
		return false;
			
	}


	public BBytes getNetworkID() {
		return NetworkID;
	}

	public void setNetworkID(BBytes networkID) {
		NetworkID = networkID;
	}

	public boolean isSubscribe() {
		return Subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		Subscribe = subscribe;
	}

	public long getSubNumber() {
		return SubNumber;
	}

	public void setSubNumber(long subNumber) {
		SubNumber = subNumber;
	}

	public SignedDigest getSignature() {
		return Signature;
	}

	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}
}
