package org.aldenix.security;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;

/**
 * Cryptographic Communication implementation
 */
public class CryptoComImpl implements CryptoComInterface {

/**
 * Gets a new random nonce used to challenge another node
 * @return Object representing the challenge (a BBytes of 32 random bytes)
 */
@Override
	public Object getChallenge()
	{
		// Each challenge is 32 fresh bytes from SecurityTools.Random, so a signature over one
		// nonce cannot be replayed against a later one.
		byte[] b = new byte[32];
		SecurityTools.Random.nextBytes(b);
		return new BBytes(b);
	}

	/**
	 * Verify the challenge (nonce) 
	 * presented by a remote node
	 * @param sent ref given by getChallenge
	 * @param in Containing the peerid signature of ref
	 * @param p the remote peer whose keys are used for verification
	 * @return true if verified
	 */
	@Override
	public boolean verifyChallenge(Object sent, SignedDigest in, Peer p)
	{
		// sent must be the BBytes returned by getChallenge, or the cast throws ClassCastException.
		// The check is against the nonce we issued, not one echoed back by the peer.
		BBytes clng = (BBytes)sent;
		return SecurityTools.verifySignedDigest(in,clng.getBytes(),p.getPeerKeys());
	}
	
	/**
	 * accept the challenge (nonce) from remote node and
	 * sign it with our own key into SignedDigest
	 * @param challenge the nonce received
	 * @param peerid our own peer identity
	 * @param mykeys our own keys
	 * @return SignedDigest
	 */
	@Override
	public SignedDigest signChallenge(Object challenge, BBytes peerid, KeySet mykeys)
	{
		BBytes bb = (BBytes)challenge;
		// The private signing key must be an RSAPrivateCrtKeyParameters, or the cast throws
		// ClassCastException.
		return SecurityTools.signDigest(bb.getBytes(),peerid,(RSAPrivateCrtKeyParameters)mykeys.getPrivateSigningKey());
	}

	@Override
	public boolean verifyIdentity(Peer p) {
		return SecurityTools.verifyIdentity(p);
	}

}
