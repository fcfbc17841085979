/*
 * Holds a node's private encryption and signing keys, typed as Object, together with its
 * PublicKeySet; CryptoComImpl casts the signing key to RSAPrivateCrtKeyParameters before signing a
 * challenge. Equality checks the encryption key, then the signing key, then the public set, and
 * stops at the first mismatch.
 */
package org.aldenix.security;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Node keys: the private keys together with the public key set
 */
public class KeySet {

	/**
	 * Stored as Object so the key type is not fixed here; equals gives RSAPrivateCrtKeyParameters
	 * special handling.
	 */
	private Object PrivateEncryptionKey;
	private Object PrivateSigningKey;
	
	private PublicKeySet PublicKeySet;
	
	public KeySet()
	{
	}

	
	@Override
	public int hashCode()
	{
		// A constant hash stays consistent with the value-based equals whatever key types are
		// stored, at the cost of every KeySet sharing one hash bucket.
		return 1;
	}
	
	@Override
	public boolean equals(Object obj){
		if (!(obj instanceof KeySet)) {
			return false;
		}
		KeySet ks =  (KeySet)obj;	
		
		// A null key here matches only a null key on the other side; when this side is non-null,
		// the block below decides.
		if (PrivateEncryptionKey == null && ks.getPrivateEncryptionKey() != null)
			return false;
		
		if (PrivateEncryptionKey != null)
		{
			// When both are RSA CRT keys, all eight numeric components are compared, so two
			// separately built objects holding the same key count as equal.
			if (PrivateEncryptionKey instanceof RSAPrivateCrtKeyParameters && 
				ks.getPrivateEncryptionKey() instanceof RSAPrivateCrtKeyParameters)
			{
				RSAPrivateCrtKeyParameters pek = (RSAPrivateCrtKeyParameters)ks.getPrivateEncryptionKey();
				RSAPrivateCrtKeyParameters mek = (RSAPrivateCrtKeyParameters)PrivateEncryptionKey;


				if (!pek.getDP().equals(mek.getDP()))
					return false;
				if (!pek.getDQ().equals(mek.getDQ()))
					return false;

				if (!pek.getExponent().equals(mek.getExponent()))
					return false;
				if (!pek.getModulus().equals(mek.getModulus()))
					return false;
				if (!pek.getP().equals(mek.getP()))
					return false;
				if (!pek.getPublicExponent().equals(mek.getPublicExponent()))
					return false;
				if (!pek.getQ().equals(mek.getQ()))
					return false;
				if (!pek.getQInv().equals(mek.getQInv()))
					return false;
				
				
			}
			else {
				// Mixed or non-RSA types fall back to this key's own equals, given the other
				// side's value, which may be null.
				if (!PrivateEncryptionKey.equals(ks.getPrivateEncryptionKey()))
					return false;
			}
		}


		// The signing key is checked by the same rules as the encryption key.
		if (PrivateSigningKey == null && ks.getPrivateSigningKey() != null)
			return false;
		
		if (PrivateSigningKey != null)
		{
			if (PrivateSigningKey instanceof RSAPrivateCrtKeyParameters && 
				ks.getPrivateSigningKey() instanceof RSAPrivateCrtKeyParameters)
			{
				RSAPrivateCrtKeyParameters pek = (RSAPrivateCrtKeyParameters)ks.getPrivateSigningKey();
				RSAPrivateCrtKeyParameters mek = (RSAPrivateCrtKeyParameters)PrivateSigningKey;


				if (!pek.getDP().equals(mek.getDP()))
					return false;
				if (!pek.getDQ().equals(mek.getDQ()))
					return false;

				if (!pek.getExponent().equals(mek.getExponent()))
					return false;
				if (!pek.getModulus().equals(mek.getModulus()))
					return false;
				if (!pek.getP().equals(mek.getP()))
					return false;
				if (!pek.getPublicExponent().equals(mek.getPublicExponent()))
					return false;
				if (!pek.getQ().equals(mek.getQ()))
					return false;
				if (!pek.getQInv().equals(mek.getQInv()))
					return false;
				
				
			}
			else {
				if (!PrivateSigningKey.equals(ks.getPrivateSigningKey()))
					return false;
			}
		}
		
		
		// Public keys are compared through PublicKeySet.equals.
		if (PublicKeySet == null && ks.getPublicKeySet() != null)
			return false;
		
		if (PublicKeySet != null)
		{
			if (!PublicKeySet.equals(ks.getPublicKeySet()))
				return false;
		}
		
		return true;
		}
	
	public Object getPrivateEncryptionKey() {
		return PrivateEncryptionKey;
	}
	public void setPrivateEncryptionKey(Object privateEncryptionKey) {
		PrivateEncryptionKey = privateEncryptionKey;
	}
	public Object getPrivateSigningKey() {
		return PrivateSigningKey;
	}
	public void setPrivateSigningKey(Object privateSigningKey) {
		PrivateSigningKey = privateSigningKey;
	}
	public PublicKeySet getPublicKeySet() {
		return PublicKeySet;
	}
	public void setPublicKeySet(PublicKeySet publicKeySet) {
		PublicKeySet = publicKeySet;
	}
}
