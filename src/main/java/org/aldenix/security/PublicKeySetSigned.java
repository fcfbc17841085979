/*
 * Adds a SignedDigest to PublicKeySet; the inherited equals and hashCode ignore it.
 */
package org.aldenix.security;

public class PublicKeySetSigned extends PublicKeySet {
	private SignedDigest Signature;
	public SignedDigest getSignature() {
		return Signature;
	}
	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}
}
