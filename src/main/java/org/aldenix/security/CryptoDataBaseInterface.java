package org.aldenix.security;

import java.io.File;

import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.utilities.BBytes;

/**
 * Cryptographic Database Interface
 */
public interface CryptoDataBaseInterface {

	/**
	 * Generate a new set of keys
	 * @return the new keys
	 */
	KeySet generateNewKeys();

	/**
	 * Compares if two identifiers (BBytes) are the same
	 * @param id0
	 * @param id1
	 * @return true if equivlant
	 */
	boolean digEquals(BBytes id0, BBytes id1);
	
	/**
	 * Sign a peer location, the privkey should be the private signing key hidden in the KeySet
	 * @param p - the peer to sign
	 * @param privkey - the private signing key
	 */
	void signLocation(Peer p, Object privkey);
	
	/**
	 * Verify the peer identity
	 * @param p
	 * @return true if verified
	 */
	boolean verifyIdentity(Peer p);

	/**
	 * Verify the location signature
	 * @param p - the peer location
	 * @param pub - the public key set
	 * @return true if verified
	 */
	boolean verifyLocation(Peer p, Object pub);

	
	/**
	 * Sign a post, the privkey should be the private signing key hidden in the KeySet
	 * @param p - the post to be signed
	 * @param peerid - the post's peer identifier
	 * @param privkey - the private signing key
	 */
	Post signPost(Post p, BBytes peerid, Object privkey);
	/**
	 * Verify the post
	 * @param p - the post to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	boolean verifyPost(Post p, Object pubkey);

	
	/**
	 * Sign a PublicPost
	 * @param p - the message to be signed
	 * @param peerid - the message's peer identifier
	 * @param privkey - the private key
	 */
	PublicPost signPublicPost(PublicPost p, BBytes peerid, Object privkey);
	/**
	 * Verify the public post
	 * @param p - the post to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	boolean verifyPublicPost(PublicPost p, Object pubkey);

	
	/**
	 * Sign a network, the privkey should be the private signing key hidden in the KeySet
	 * @param n - the network to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private signing key
	 */
	Network signNetwork(Network n, BBytes peerid, Object privkey);
	/**
	 * Verify the network
	 * @param n - the network to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	boolean verifyNetwork(Network n, Object pubkey);

	
	/**
	 * Sign a network authorization
	 * @param n - the network Auth to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private key
	 */
	NetworkAuthorization signNetworkAuthorization(NetworkAuthorization n, BBytes peerid, Object privkey);
	/**
	 * Verify the network authorization
	 * @param n - the network authorization
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	boolean verifyNetworkAuthorization(NetworkAuthorization n, Object pubkey);

	
	/**
	 * Sign a subscribe record
	 * @param s - the subscribe record to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private key
	 */
	Subscribe signSubscribe(Subscribe s, BBytes peerid, Object privkey);
	/**
	 * Verify the subscribe record
	 * @param s - the subscribe record
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	boolean verifySubscribe(Subscribe s, Object pubkey);

	
	/**
	 * Digest a segment of a file
	 * @param f - The file to be digested
	 * @param offset - Starting offset
	 * @param size - How long to digest
	 * @return Digested version of file
	 */
	BBytes digestFile(File f, long offset, long size);
	
	/**
	 * Digest an entire file
	 * @param f - The file to be digested
	 * @return Digested version of file
	 */
	BBytes digestFile(File f);
	

	/**
	 * Encrypt a public message
	 * @param rawmessage Expects the public message as a String
	 */
	public Object encodePublicPost(Object rawmessage, Object pubkey);
	/*
	 * Decrypt a public message
	 * @param encmessage expects a BBytes encrypted message
	 */
	public Object decodePublicPost(Object encmessage, Object privkey);
	
}
