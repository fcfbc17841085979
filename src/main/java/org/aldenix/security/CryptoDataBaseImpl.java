package org.aldenix.security;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.utilities.BBytes;

/**
 * Implementation of the CryptoDataBaseInterface
 * 
 * @see org.aldenix.security.CryptoDataBaseInterface for details
 */
public class CryptoDataBaseImpl implements CryptoDataBaseInterface {

    /**
     * Receives the reason for any file digest failure.
     */
    public static final Logger Log = Logger.getLogger(CryptoDataBaseImpl.class.getName());

	/**
	 * Generates a new keyset using defaults currently
	 * @return the private and public keys all together
	 */
	@Override
	public KeySet generateNewKeys()
	{
		return SecurityTools.generateKeySet();
	}
	
	/**
	 * Compares if two digests are equal
	 * @param id0 the digest to compare
	 * @param id1 the other digest
	 * @return is equalivalent
	 */
	@Override
	public boolean digEquals(BBytes id0,BBytes id1)
	{
		// id0 must not be null, or this throws NullPointerException.
		return id0.equals(id1);
	}
	
	/**
	 * Sign a peer location, the privkey should be the private signing key hidden in the KeySet
	 * @param p - the peer to sign
	 * @param privkey - the private signing key
	 */
	@Override
	public void signLocation(Peer p,Object privkey)
	{
		// The identity is generated before the location is signed. Swapping these calls would sign
		// the peer before its identity is set.
		SecurityTools.genIdentity(p);
		SecurityTools.signPeerLocation(p,(RSAPrivateCrtKeyParameters)privkey);
	}
	/**
	 * Verify the peer identity
	 * @param p - the peer to verify
	 * @return true if verified
	 */
	@Override
	public boolean verifyIdentity(Peer p)
	{
		return SecurityTools.verifyIdentity(p);
	}
	/**
	 * Verify the location signature
	 * @param p - the peer location
	 * @param pub - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifyLocation(Peer p,Object pub)
	{
		// pub must be a PublicKeySet. Any other type throws ClassCastException rather than
		// returning false.
		return SecurityTools.verifyPeerLocation(p,(PublicKeySet)pub);
	}
	
	
	/**
	 * Sign a post, the privkey should be the private signing key hidden in the KeySet
	 * @param p - the post to be signed
	 * @param peerid - the post's peer identifier
	 * @param privkey - the private signing key
	 */
	@Override
	public Post signPost(Post p, BBytes peerid, Object privkey)
	{
		// The post is signed in place. The returned Post is the same object as p.
		SecurityTools.signPost(p,peerid,(RSAPrivateCrtKeyParameters)privkey);
		return p;
	}
	/**
	 * Verify the post
	 * @param p - the post to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifyPost(Post p, Object pubkey)
	{
		// A wrong key type throws ClassCastException instead of failing verification.
		return SecurityTools.verifyPost(p,(PublicKeySet)pubkey);
	}
	
	/**
	 * Sign a PublicPost
	 * @param p - the message to be signed
	 * @param peerid - the message's peer identifier
	 * @param privkey - the private key
	 */
	@Override
	public PublicPost signPublicPost(PublicPost p, BBytes peerid, Object privkey)
	{
		// Signed in place, as signPost is. The same object is returned.
		SecurityTools.signPublicPost(p,peerid,(RSAPrivateCrtKeyParameters)privkey);
		return p;
	}
	/**
	 * Verify the public post
	 * @param p - the post to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifyPublicPost(PublicPost p, Object pubkey)
	{
		return SecurityTools.verifyPublicPost(p,(PublicKeySet)pubkey);
	}
	
	/**
	 * Sign a network, the privkey should be the private signing key hidden in the KeySet
	 * @param n - the network to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private signing key
	 */
	@Override
	public Network signNetwork(Network n, BBytes peerid, Object privkey)
	{
		// Signed in place. privkey must be an RSAPrivateCrtKeyParameters.
		SecurityTools.signNetwork(n,peerid,(RSAPrivateCrtKeyParameters)privkey);
		return n;
	}
	/**
	 * Verify the network
	 * @param n - the network to verify
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifyNetwork(Network n, Object pubkey)
	{
		return SecurityTools.verifyNetwork(n,(PublicKeySet)pubkey);
	}
	
	/**
	 * Sign a network authorization
	 * @param n - the network Auth to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private key
	 */
	@Override
	public NetworkAuthorization signNetworkAuthorization(NetworkAuthorization n, BBytes peerid, Object privkey)
	{
		SecurityTools.signNetworkAuth(n,peerid,(RSAPrivateCrtKeyParameters)privkey);
		return n;
	}
	/**
	 * Verify the network authorization
	 * @param n - the network authorization
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifyNetworkAuthorization(NetworkAuthorization n, Object pubkey)
	{
		return SecurityTools.verifyNetworkAuth(n,(PublicKeySet)pubkey);
	}
	
	/**
	 * Sign a subscribe record
	 * @param s - the subscribe record to be signed
	 * @param peerid - the network owner's peer identifier
	 * @param privkey - the private key
	 */
	@Override
	public Subscribe signSubscribe(Subscribe s, BBytes peerid, Object privkey)
	{
		SecurityTools.signSubscriber(s,peerid,(RSAPrivateCrtKeyParameters)privkey);
		return s;
	}
	/**
	 * Verify the subscribe record
	 * @param s - the subscribe record
	 * @param pubkey - the public key set
	 * @return true if verified
	 */
	@Override
	public boolean verifySubscribe(Subscribe s, Object pubkey)
	{
		return SecurityTools.verifySubscriber(s,(PublicKeySet)pubkey);
	}
	
	/**
	 * Digest a file
	 * @param f file to digest
	 * @return digest, or null if the file could not be read
	 */
	@Override
	public BBytes digestFile(File f)
	{
		try {
			// The whole file is offset 0 through f.length(). For a missing file File.length()
			// gives 0, so a zero-length range is requested.
			return SecurityTools.digestFile(f,0,f.length());
		} catch (IOException e) {
			// Failure is printed to stderr and logged, and then null is returned. Callers must
			// check for null.
			e.printStackTrace();
			Log.severe("Could not digest file: "+f+": "+e.getMessage());
		}
		return null;
	}
	/**
	 * Digest a portion of a file
	 * @param f - The file to be digested
	 * @param offset - Starting offset
	 * @param size - How long to digest
	 * @return digest, or null if the file could not be read
	 */
	@Override
	public BBytes digestFile(File f, long offset, long size)
	{
		try {
			// offset and size are passed on without any range check.
			return SecurityTools.digestFile(f,offset,size);
		} catch (IOException e) {
			e.printStackTrace();
			Log.severe("Could not digest file: "+f+": "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Encrypt a public message
	 * @param rawmessage Expects the public message as a String
	 */
	@Override
	public Object encodePublicPost(Object rawmessage, Object pubkey)
	{
		// rawmessage must be a String and pubkey a PublicKeySet, or the casts throw
		// ClassCastException.
		String msg = (String)rawmessage;
		return SecurityTools.encodePublicPost(msg, (PublicKeySet)pubkey);
	}
	/**
	 * Decrypt a public message
	 * @param encmessage expects a BBytes encrypted message
	 */
	@Override
	public Object decodePublicPost(Object encmessage, Object privkey)
	{
		// encmessage must be a BBytes and privkey an RSAPrivateCrtKeyParameters, or the casts
		// throw.
		BBytes bmsg = (BBytes)encmessage;
		return SecurityTools.decodePublicPost(bmsg, (RSAPrivateCrtKeyParameters)privkey);
	}
	
	
}
