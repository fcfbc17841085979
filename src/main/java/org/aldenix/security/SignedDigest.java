/*
 * Carries a digest, the identifier of the signing peer and the signature bytes, as produced by
 * SecurityTools.signDigest and checked by verifySignedDigest. Equality and hashing are value-based
 * over all three fields.
 */
package org.aldenix.security;

import java.util.Objects;

import org.aldenix.utilities.BBytes;

public class SignedDigest {

	private BBytes Digest;
	private BBytes PeerIdentifier;
	private BBytes Signature;
	
	public BBytes getPeerIdentifier() {
		return PeerIdentifier;
	}
	public void setPeerIdentifier(BBytes peerIdentifier) {
		PeerIdentifier = peerIdentifier;
	}
	public BBytes getSignature() {
		return Signature;
	}
	public void setSignature(BBytes signature) {
		Signature = signature;
	}
	public BBytes getDigest() 
	{
		return Digest;
	}
	public void setDigest(BBytes digest) 
	{
		Digest = digest;
	}
	
	@Override
	public  int hashCode()
	{
		// Objects.hashCode maps null fields to 0, so a SignedDigest with all three fields null
		// hashes to 0; equal fields give equal hashes.
		return Objects.hashCode(Digest) ^ Objects.hashCode(PeerIdentifier) ^ Objects.hashCode(Signature);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (!(o instanceof SignedDigest))
			return false;
		
		SignedDigest sd = (SignedDigest)o;
		
		// Each field is compared null-safely: null equals only null, otherwise BBytes.equals
		// decides.
		if (Digest == null)
		{
			if (sd.getDigest() != null)
				return false;
		}
		else if (!Digest.equals(sd.getDigest()))
			return false;
		
		if (PeerIdentifier == null)
		{
			if (sd.getPeerIdentifier() != null)
				return false;
		}
		else if (!PeerIdentifier.equals(sd.getPeerIdentifier()))
			return false;
		
		if (Signature == null)
		{
			if (sd.getSignature() != null)
				return false;
		}
		else if (!Signature.equals(sd.getSignature()))
			return false;
		
		return true;
	}
}
