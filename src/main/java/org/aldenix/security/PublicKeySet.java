/*
 * Holds a node's public encryption and signing keys as Object; CryptoDataBaseImpl casts its Object
 * arguments to this class when verifying posts, networks and other records. Two sets are equal
 * when both keys match, with RSAKeyParameters compared by exponent and modulus.
 */
package org.aldenix.security;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Public keys of a node, currently RSAKeyParameters.
 * The implementation of the keys is abstracted away as Object
 * 
 * @see org.bouncycastle.crypto.params.RSAKeyParameters
 * @see org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
 */
public class PublicKeySet {
	private Object PublicEncryptionKey;
	private Object PublicSigningKey;
	
	public Object getPublicEncryptionKey() {
		return PublicEncryptionKey;
	}
	public void setPublicEncryptionKey(Object publicEncryptionKey) {
		PublicEncryptionKey = publicEncryptionKey;
	}
	public Object getPublicSigningKey() {
		return PublicSigningKey;
	}
	public void setPublicSigningKey(Object publicSigningKey) {
		PublicSigningKey = publicSigningKey;
	}

	@Override
	public int hashCode()
	{
		// A constant hash stays consistent with the value-based equals below; all instances share
		// one hash.
		return 1;
	}
	
	@Override
	public boolean equals(Object o){
	if (!(o instanceof PublicKeySet)) {
		return false;
	}
	PublicKeySet ok = (PublicKeySet)o;	
	
	// Null checks run from the argument's side: a null key in o matches only a null key here.
	if (ok.getPublicEncryptionKey() == null && this.getPublicEncryptionKey() != null)
		return false;
	
	if (ok.getPublicEncryptionKey() != null)
	{
		// When both are RSAKeyParameters, exponent and modulus decide, so distinct objects with
		// the same numbers are equal; otherwise o's key's own equals is given this side's key.
		if (ok.getPublicEncryptionKey() instanceof RSAKeyParameters && 
			this.getPublicEncryptionKey() instanceof RSAKeyParameters)
		{
			RSAKeyParameters oke = (RSAKeyParameters)ok.getPublicEncryptionKey();
			RSAKeyParameters me = (RSAKeyParameters)this.getPublicEncryptionKey();
			
			if (!oke.getExponent().equals(me.getExponent()))
				return false;
			if (!oke.getModulus().equals(me.getModulus()))
				return false;
		}
		else {
			if (!ok.getPublicEncryptionKey().equals(this.getPublicEncryptionKey()))
				return false;
		}
	}


	// The signing key follows the same rules as the encryption key.
	if (ok.getPublicSigningKey() == null && this.getPublicSigningKey() != null)
		return false;
	
	if (ok.getPublicSigningKey() != null)
	{
		if (ok.getPublicSigningKey() instanceof RSAKeyParameters && 
			this.getPublicSigningKey() instanceof RSAKeyParameters)
		{
			RSAKeyParameters oks = (RSAKeyParameters)ok.getPublicSigningKey();
			RSAKeyParameters ms  = (RSAKeyParameters)this.getPublicSigningKey();
			
			if (!oks.getExponent().equals(ms.getExponent()))
				return false;
			if (!oks.getModulus().equals(ms.getModulus()))
				return false;
		}
		else {			
			if (!ok.getPublicSigningKey().equals(this.getPublicSigningKey()))
				return false;
		}
	}
	
	return true;
	}
}
