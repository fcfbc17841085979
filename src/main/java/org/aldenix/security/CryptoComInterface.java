package org.aldenix.security;

import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;

/**
 * @see CryptoComImpl for implementation 
 */
public interface CryptoComInterface {

	
	/**
	 * Gets a new nonce element used to challenge another node
	 * @return Object representing the challenge
	 */
	Object getChallenge();

	/**
	 * Verify the challenge (nonce) 
	 * presented by a remote node
	 * @param sent ref given by getChallenge
	 * @param in Containing the peerid signature of ref
	 * @param p the remote peer
	 * @return true if verified
	 */
	boolean verifyChallenge(Object sent, SignedDigest in, Peer p);

	/**
	 * Verify that this peer object contains keys that hash to the identity 
	 * @param p the peer to verify
	 * @return true if verified
	 */
	boolean verifyIdentity(Peer p);
	
	/**
	 * accept the challenge (nonce) from remote node and
	 * sign it with our own key into SignedDigest
	 * @param challenge the nonce received
	 * @param peerid our own peer identity
	 * @param mykeys our own keys
	 * @return SignedDigest
	 */
	SignedDigest signChallenge(Object challenge, BBytes peerid, KeySet mykeys);

	
}
