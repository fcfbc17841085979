/*
 * Provides the RSA and AES cryptography for this program's records: key generation, stream
 * serialization of keys and signatures, SHA-512 digests of domain objects, and signing and
 * verification. Each signable record has three parts: a digest method that feeds fields into
 * SHA-512 in a fixed order, a sign method that stores a SignedDigest on the object, and a verify
 * method that recomputes the digest and checks it. A signature covers the digest followed by the
 * signer's peer identifier, which must equal the SHA-512 of the signer's public keys. Public posts
 * are sealed with a random AES key that is wrapped by the recipient's RSA encryption key.
 */
package org.aldenix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;

public class SecurityTools {
	/**
	 * Shared generator used both for RSA key generation and for the per-post AES keys in
	 * encodePublicPost.
	 */
	public static SecureRandom Random=new SecureRandom();
	/**
	 * Builds a 2048-bit RSA pair with public exponent 65537 and prime certainty 40; each call
	 * yields a fresh, independent pair.
	 */
	public static AsymmetricCipherKeyPair generateKeyPair() {
		 RSAKeyGenerationParameters parms=new RSAKeyGenerationParameters(BigInteger.valueOf(65537), Random, 2048, 40);
		 RSAKeyPairGenerator gen=new RSAKeyPairGenerator();
		 gen.init(parms);
		 return gen.generateKeyPair();
	}
	/**
	 * Generates two separate RSA pairs so that encryption and signing never share a key; the
	 * public halves are grouped in a PublicKeySet nested inside the KeySet.
	 */
	public static KeySet generateKeySet() {
		AsymmetricCipherKeyPair encpair=generateKeyPair();
		AsymmetricCipherKeyPair signpair=generateKeyPair();
		KeySet ks=new KeySet();
		ks.setPrivateEncryptionKey(encpair.getPrivate());
		ks.setPrivateSigningKey(signpair.getPrivate());
		PublicKeySet pub=new PublicKeySet();
		pub.setPublicEncryptionKey(encpair.getPublic());
		pub.setPublicSigningKey(signpair.getPublic());
		ks.setPublicKeySet(pub);
		return ks;
	}
	/**
	 * Writes the exponent and then the modulus, each as one FileUtils block; readRSAPublicKey must
	 * read them back in that order, and c tallies the bytes.
	 */
	public static void writeRSAPublicKey(RSAKeyParameters p,OutputStream fos,ByteCounter c) throws IOException {
		byte[] exp=p.getExponent().toByteArray();
		byte[] mod=p.getModulus().toByteArray();
		FileUtils.writeBytes(fos, exp, c);
		FileUtils.writeBytes(fos, mod, c);
	}
	public static RSAKeyParameters readRSAPublicKey(InputStream fis,ByteCounter c) throws IOException {
		byte[] exp=FileUtils.readBytes(fis, c);
		byte[] mod=FileUtils.readBytes(fis, c);
		// The blocks arrive as exponent then modulus, but the constructor takes the modulus first,
		// so the order is swapped here.
		return new RSAKeyParameters(false,new BigInteger(mod),new BigInteger(exp));
	}
	/**
	 * Writes all eight CRT components in a fixed order (dP, dQ, private exponent, modulus, p,
	 * public exponent, q, qInv), which readRSAPrivateKey depends on.
	 */
	public static void writeRSAPrivateKey(RSAPrivateCrtKeyParameters p,OutputStream fos,ByteCounter c) throws IOException {
		FileUtils.writeBytes(fos, p.getDP().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getDQ().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getExponent().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getModulus().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getP().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getPublicExponent().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getQ().toByteArray(),c);
		FileUtils.writeBytes(fos, p.getQInv().toByteArray(),c);
	}
	public static RSAPrivateCrtKeyParameters readRSAPrivateKey(InputStream fis,ByteCounter c) throws IOException {
		byte[] dp=FileUtils.readBytes(fis, c);
		byte[] dq=FileUtils.readBytes(fis, c);
		byte[] exp=FileUtils.readBytes(fis, c);
		byte[] mod=FileUtils.readBytes(fis, c);
		byte[] p=FileUtils.readBytes(fis, c);
		byte[] pe=FileUtils.readBytes(fis, c);
		byte[] q=FileUtils.readBytes(fis, c);
		byte[] qi=FileUtils.readBytes(fis, c);
		// Reorders the stream values into the constructor's order: modulus, public exponent,
		// private exponent, p, q, dP, dQ, qInv.
		return new RSAPrivateCrtKeyParameters(new BigInteger(mod),
				new BigInteger(pe),new BigInteger(exp),
				new BigInteger(p),new BigInteger(q),new BigInteger(dp),new BigInteger(dq),
				new BigInteger(qi));
	}
	/**
	 * The casts require both keys to be RSAKeyParameters; the encryption key is written first,
	 * then the signing key.
	 */
	public static void writePublicKeySet(PublicKeySet k,OutputStream fos,ByteCounter c) throws IOException {
		writeRSAPublicKey((RSAKeyParameters)k.getPublicEncryptionKey(), fos, c);
		writeRSAPublicKey((RSAKeyParameters)k.getPublicSigningKey(), fos, c);
	}
	public static PublicKeySet readPublicKeySet(InputStream fis,ByteCounter c) throws IOException {
		PublicKeySet p=new PublicKeySet();
		p.setPublicEncryptionKey(readRSAPublicKey(fis, c));
		p.setPublicSigningKey(readRSAPublicKey(fis, c));
		return p;
	}
	/**
	 * Layout is the digest block, a one-byte flag, the peer identifier block only when the flag is
	 * 1, and then the signature block.
	 */
	public static void writeSignedDigest(SignedDigest s,OutputStream fos,ByteCounter c) throws IOException {
		FileUtils.writeBytes(fos, s.getDigest().getBytes(), c);
		// Flag 2 marks an absent peer identifier; the flag byte is counted by hand because it
		// bypasses FileUtils.
		if (s.getPeerIdentifier()==null) {
			fos.write(2);c.add(1);
		} else {
			fos.write(1);c.add(1);
			FileUtils.writeBytes(fos, s.getPeerIdentifier().getBytes(), c);
		}
		FileUtils.writeBytes(fos, s.getSignature().getBytes(), c);
	}
	public static SignedDigest readSignedDigest(InputStream fis,ByteCounter c) throws IOException {
		SignedDigest s=new SignedDigest();
		s.setDigest(new BBytes(FileUtils.readBytes(fis, c)));
		int v=fis.read();c.add(1);
		// Only 2 means absent; any other byte read here, 1 included, is taken to mean an
		// identifier block follows.
		if (v==2) {
			s.setPeerIdentifier(null);
		} else {
			s.setPeerIdentifier(new BBytes(FileUtils.readBytes(fis, c)));
		}
		s.setSignature(new BBytes(FileUtils.readBytes(fis, c)));
		return s;
	}
	/**
	 * Stream order is private encryption key, private signing key, then the public key set;
	 * readKeySet consumes the same order.
	 */
	public static void writeKeySet(KeySet k,OutputStream fos,ByteCounter c) throws IOException {
		writeRSAPrivateKey((RSAPrivateCrtKeyParameters)k.getPrivateEncryptionKey(), fos, c);
		writeRSAPrivateKey((RSAPrivateCrtKeyParameters)k.getPrivateSigningKey(), fos, c);
		writePublicKeySet(k.getPublicKeySet(),fos,c);
	}
	public static KeySet readKeySet(InputStream fis,ByteCounter c) throws IOException {
		KeySet k=new KeySet();
		k.setPrivateEncryptionKey(readRSAPrivateKey(fis, c));
		k.setPrivateSigningKey(readRSAPrivateKey(fis, c));
		k.setPublicKeySet(readPublicKeySet(fis, c));
		return k;
	}
	/**
	 * Feeds the exponent then the modulus into the digest as two's-complement bytes, so the same
	 * key always yields the same input.
	 */
	public static void DigestRSAPublicKey(Digest dig,RSAKeyParameters pub) {
		byte[] a=null;
		a=pub.getExponent().toByteArray();
		dig.update(a,0,a.length);
		a=pub.getModulus().toByteArray();
		dig.update(a,0,a.length);
	}
	/**
	 * Produces the 64-byte SHA-512 over encryption exponent, encryption modulus, signing exponent
	 * and signing modulus; this value serves as a peer's identity and is what verifySignedDigest
	 * expects after the digest in every signature.
	 */
	public static byte[] digestPublicKey(PublicKeySet k) {
		SHA512Digest dig=new SHA512Digest();
		DigestRSAPublicKey(dig,(RSAKeyParameters)k.getPublicEncryptionKey());
		DigestRSAPublicKey(dig,(RSAKeyParameters)k.getPublicSigningKey());
		byte[] sig=new byte[dig.getDigestSize()];
		dig.doFinal(sig, 0);
		return sig;
	}
	/**
	 * Overwrites the peer's identity with the digest of its current public keys; it has to run
	 * again whenever those keys change.
	 */
	public static void genIdentity(Peer p) {
		byte[] pdig=digestPublicKey(p.getPeerKeys());
		BBytes pbb=new BBytes(pdig);
		p.setIdentity(pbb);
	}
	/**
	 * Returns true only when the stored identity equals the recomputed key digest, as judged by
	 * BBytes.equals.
	 */
	public static boolean verifyIdentity(Peer p) {
		byte[] pdig=digestPublicKey(p.getPeerKeys());
		BBytes pbb=new BBytes(pdig);
		return pbb.equals(p.getIdentity());
	}
	/**
	 * Signs the digest and peer identifier joined into one block; with a 64-byte SHA-512 digest
	 * and a 64-byte identity the block is 128 bytes, inside the 245-byte PKCS#1 limit of a
	 * 2048-bit key.
	 */
	public static SignedDigest signDigest(byte[] dig,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		SignedDigest s=new SignedDigest();
		RSAEngine eng=new RSAEngine();
		byte[] pai=peerid.getBytes();
		// The digest comes first so that verifySignedDigest can split the recovered block at the
		// digest length.
		byte[] signblock=new byte[dig.length+pai.length];
		System.arraycopy(dig, 0, signblock,0,dig.length);
		System.arraycopy(pai, 0, signblock,dig.length,pai.length);
		PKCS1Encoding enc=new PKCS1Encoding(eng);
		// Initialising PKCS#1 for encryption with a private key yields a signature that the
		// matching public key can recover.
		enc.init(true, key);
		try {
			byte[] sig=enc.processBlock(signblock, 0, signblock.length);
			s.setDigest(new BBytes(dig));
			s.setPeerIdentifier(peerid);
			s.setSignature(new BBytes(sig));
			return s;
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
			// Errors are rethrown unchecked, so callers of the sign methods get no checked
			// exception.
			throw new RuntimeException(e.getMessage());
		}
	}
	/**
	 * Passes only if the stored digest equals checkdig, the recovered block begins with checkdig,
	 * and the bytes after it equal the digest of pub, which ties the signature to that key set's
	 * identity.
	 */
	public static boolean verifySignedDigest(SignedDigest s,byte[] checkdig, PublicKeySet pub) {
		// Cheap precheck that the signature was made over the digest the caller recomputed, before
		// any RSA work.
		if (!Arrays.equals(s.getDigest().getBytes(), checkdig)) return false;
		RSAEngine eng=new RSAEngine();
		PKCS1Encoding enc= new PKCS1Encoding(eng);
		enc.init(false, (CipherParameters)pub.getPublicSigningKey());
		byte[] sig=s.getSignature().getBytes();
		try {
			// Recovers the signed block with the public signing key; any failure, such as a wrong
			// key or a short block, is caught and reported as false.
			byte[] decsig=enc.processBlock(sig, 0, sig.length);
			byte[] encdig=new byte[checkdig.length];
			System.arraycopy(decsig, 0, encdig, 0, encdig.length);
			// The remainder after the digest is the peer identifier that signDigest appended.
			byte[] encpeer=new byte[decsig.length-checkdig.length];
			System.arraycopy(decsig,  checkdig.length, encpeer, 0, encpeer.length);
			byte[] genpeer=digestPublicKey(pub);
			boolean signmatch=Arrays.equals(encdig, checkdig);
			boolean idmatch=Arrays.equals(genpeer, encpeer);
			if (signmatch && idmatch) return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns the SHA-512 of size bytes starting at offset in f, through the digesting overload
	 * below.
	 */
	public static BBytes digestFile(File f,long offset,long size) throws IOException {
		SHA512Digest d=new SHA512Digest();
		digestFile(d,f,offset,size);
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	/**
	 * Reads at most size bytes after skipping offset, in chunks of up to 1024; for size 2500 it
	 * reads 1024, 1024 and 452, then stops because size reaches 0.
	 */
	public static void digestFile(Digest d,File f,long offset,long size) throws IOException {
		FileInputStream fis=new FileInputStream(f);
		fis.skip(offset);
		byte[] buf=new byte[1024];
		// Clamps the remaining long size to an int so that Math.min works; a remaining size of
		// 5,000,000,000 becomes Integer.MAX_VALUE and the buffer length of 1024 wins.
		int isize=Integer.MAX_VALUE;
		if (size<isize) isize=(int)size;
		int len=fis.read(buf,0,Math.min(buf.length, isize));
		// Ends at end of file or once size bytes have been taken, so a file shorter than offset
		// plus size digests only what exists.
		while (len!=-1 && size>0) {
			size=size-len;
			if (len>0) d.update(buf, 0, len);
			isize=Integer.MAX_VALUE;
			if (size<isize) isize=(int)size;
			len=fis.read(buf,0,Math.min(buf.length, isize));
		}
		fis.close();
	}
	/**
	 * Adds the value as eight big-endian bytes, ByteBuffer's default order.
	 */
	public static void digestLong(Digest d,long val) {
		byte[] b=new byte[8];
		ByteBuffer buf=ByteBuffer.wrap(b);
		buf.putLong(val);
		d.update(b,0,b.length);
	}
	public static void digestDouble(Digest d,double db) {
		byte[] b=new byte[8];
		ByteBuffer buf=ByteBuffer.wrap(b);
		buf.putDouble(db);
		d.update(b,0,b.length);
	}
	/**
	 * Strings are digested as UTF-16BE, the same charset the public post codec uses.
	 */
	public static void digestString(Digest d,String str) {
		if (str!=null)  {
			byte[] strb=str.getBytes(Charset.forName("UTF-16BE"));
			d.update(strb,0,strb.length);
		} else {
			// A null string adds a single zero byte in place of any text.
			d.update((byte)0);
		}
	}
	public static void digestBBytes(Digest d,BBytes b) {
		if (b!=null) {
			byte[] bb=b.getBytes();
			d.update(bb, 0, bb.length);
		} else {
			d.update((byte)0);
		}
	}
	public static void digestBoolean(Digest d,boolean b) {
		if (b) d.update((byte)1);
		else d.update((byte)0);
	}
	/**
	 * Marker byte 2 for a null date; otherwise marker 1 followed by the eight-byte millisecond
	 * time.
	 */
	public static void digestDate(Digest d,Date dt) {
		if (dt==null) d.update((byte)2);
		else {
			d.update((byte)1);
			digestLong(d,dt.getTime());
		}
	}
	/**
	 * Covers introduction, location (cast to String), nickname, update count, date and identity; a
	 * change to any of them invalidates the location signature.
	 */
	public static BBytes digestPeerLocation(Peer p) {
		SHA512Digest d=new SHA512Digest();
		digestString(d,p.getIntroduction());
		digestString(d,(String)p.getLocation());
		digestString(d,p.getNickname());
		digestLong(d,p.getUpdateCount());
		digestDate(d,p.getRDate());
		// The identity is added raw and not through digestBBytes, so it must be non-null.
		byte[] id=p.getIdentity().getBytes();
		d.update(id, 0, id.length);
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	/**
	 * Digests the template's labels in a fixed order: 10 boolean, 10 double, 10 number, 3
	 * reference and 8 string labels, then name and description; a null template adds byte 2.
	 */
	public static void digestPostTemplate(Digest d,PostTemplate p) {
		if (p!=null) {
			for (int c=0;c<10;c++) {
				String s=p.getBool(c);
				digestString(d,s);
			}
			for (int c=0;c<10;c++) {
				String s=p.getDouble(c);
				digestString(d,s);
			}
			for (int c=0;c<10;c++) {
				String s=p.getNum(c);
				digestString(d,s);
			}
			for (int c=0;c<3;c++) {
				String s=p.getRef(c);
				digestString(d,s);
			}
			for (int c=0;c<8;c++) {
				String s=p.getString(c);
				digestString(d,s);
			}
			digestString(d,p.getTemplateName());
			digestString(d,p.getTemplateDescription());
		} else {
			d.update((byte)2);
		}
	}
	/**
	 * Marker 1 precedes the fields of a present message and byte 2 stands in for a null one; the
	 * field order is part of every existing signature, so reordering breaks verification.
	 */
	public static void digestPostMessage(Digest d,PostMessage m) {
		if (m==null) {
			d.update((byte)2);
		} else {
			d.update((byte)1);
			digestString(d,m.getComment());
			digestString(d,m.getString0());
			digestString(d,m.getString1());
			digestString(d,m.getString2());
			digestString(d,m.getString3());
			digestString(d,m.getString4());
			digestString(d,m.getString5());
			digestString(d,m.getString6());
			digestString(d,m.getString7());
			digestString(d,m.getFileName());
			digestString(d,m.getSubject());
			digestDouble(d,m.getDouble0());
			digestDouble(d,m.getDouble1());
			digestDouble(d,m.getDouble2());
			digestDouble(d,m.getDouble3());
			digestDouble(d,m.getDouble4());
			digestDouble(d,m.getDouble5());
			digestDouble(d,m.getDouble6());
			digestDouble(d,m.getDouble7());
			digestDouble(d,m.getDouble8());
			digestDouble(d,m.getDouble9());
			digestLong(d,m.getNum0());
			digestLong(d,m.getNum1());
			digestLong(d,m.getNum2());
			digestLong(d,m.getNum3());
			digestLong(d,m.getNum4());
			digestLong(d,m.getNum5());
			digestLong(d,m.getNum6());
			digestLong(d,m.getNum7());
			digestLong(d,m.getNum8());
			digestLong(d,m.getNum9());
			digestBBytes(d,m.getRef0());
			digestBBytes(d,m.getRef1());
			digestBBytes(d,m.getRef2());
			digestBBytes(d,m.getUseTemplate());
			digestBoolean(d,m.isBool0());
			digestBoolean(d,m.isBool1());
			digestBoolean(d,m.isBool2());
			digestBoolean(d,m.isBool3());
			digestBoolean(d,m.isBool4());
			digestBoolean(d,m.isBool5());
			digestBoolean(d,m.isBool6());
			digestBoolean(d,m.isBool7());
			digestBoolean(d,m.isBool8());
			digestBoolean(d,m.isBool9());
		}
	}
	/**
	 * Digests the post's fields with the peer identifier and date; the message is digested as a
	 * PostMessage or as a PostTemplate, whichever it is.
	 */
	public static BBytes digestPost(Post p,BBytes peerid) {
		SHA512Digest d=new SHA512Digest();
		digestBBytes(d,p.getFileReferenceDigest());
		digestBBytes(d,p.getNetworkId());
		digestLong(d,p.getPostNumber());
		// Each message kind uses its own digest routine; a message of any other type throws
		// instead of being silently left out of the digest.
		if ((p.getMessage()!=null) && (p.getMessage() instanceof PostMessage)) {
			PostMessage pm=(PostMessage)p.getMessage();
			digestPostMessage(d,pm);
		} else if ((p.getMessage()!=null) && (p.getMessage() instanceof PostTemplate)) {
			PostTemplate pt=(PostTemplate)p.getMessage();
			digestPostTemplate(d,pt);
		} else if (p.getMessage()!=null) {
			throw new RuntimeException("Unknown message type!");
		} else {
			// A null message adds a single zero byte.
			d.update((byte)0);
		}
		digestBoolean(d,p.isPosterHasFile());
		digestBBytes(d,peerid);
		digestDate(d,p.getRDate());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	/**
	 * The message is either the encrypted BBytes form or plain text; the encrypted flag is
	 * digested as well, so the two forms cannot be swapped under one signature.
	 */
	public static BBytes digestPublicPost(PublicPost p,BBytes peerid) {
		SHA512Digest d=new SHA512Digest();
		digestBBytes(d,p.getNetworkId());
		digestLong(d,p.getPostNumber());
		digestBoolean(d,p.isEncrypted());
		// Any message that is not BBytes is cast to String, so another type throws
		// ClassCastException.
		if (p.getMessage() instanceof BBytes) {
			BBytes mb=(BBytes)p.getMessage();
			digestBBytes(d,mb);
		} else {
			String str=(String)p.getMessage();
			digestString(d,str);
		}
		digestBBytes(d,peerid);
		digestDate(d,p.getRDate());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	/**
	 * Covers network id, date, sequence number, peer identifier and the subscribe-or-unsubscribe
	 * flag.
	 */
	public static BBytes digestSubscribe(Subscribe s,BBytes peerid) {
		SHA512Digest d=new SHA512Digest();
		digestBBytes(d,s.getNetworkID());
		digestDate(d,s.getRDate());
		digestLong(d,s.getSubNumber());
		digestBBytes(d,peerid);
		digestBoolean(d,s.isSubscribe());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	/**
	 * Signs under the given peerid, which has to be the digest of the matching public key set for
	 * verifySubscriber to succeed.
	 */
	public static void signSubscriber(Subscribe s,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		BBytes dig=digestSubscribe(s,peerid);
		s.setSignature(signDigest(dig.getBytes(),peerid,key));
	}
	/**
	 * Rebuilds the digest using the identifier stored in the signature; verifySignedDigest then
	 * requires that identifier to match pub.
	 */
	public static boolean verifySubscriber(Subscribe s,PublicKeySet pub) {
		BBytes dig=digestSubscribe(s,s.getSignature().getPeerIdentifier());
		return verifySignedDigest(s.getSignature(),dig.getBytes(),pub);
	}
	public static BBytes digestNetwork(Network n,BBytes peerid) {
		SHA512Digest d=new SHA512Digest();
		digestString(d,n.getDescription());
		digestLong(d,n.getNetworkNumber());
		digestString(d,n.getTitle());
		digestBBytes(d,peerid);
		digestDate(d,n.getRDate());
		// The public flag adds a byte only when it is set, so a null flag contributes nothing to
		// the digest.
		if (n.getPublic()!=null) digestBoolean(d,n.getPublic());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return new BBytes(sig);
	}
	public static void signNetwork(Network n,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		BBytes dig=digestNetwork(n,peerid);
		n.setSignature(signDigest(dig.getBytes(),peerid,key));
	}
	/**
	 * Same pattern as verifySubscriber; a Network with no signature throws a NullPointerException
	 * here.
	 */
	public static boolean verifyNetwork(Network n,PublicKeySet pub) {
		BBytes dig=digestNetwork(n,n.getSignature().getPeerIdentifier());
		return verifySignedDigest(n.getSignature(),dig.getBytes(),pub);
	}
	public static void signPublicPost(PublicPost p,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		BBytes dig=digestPublicPost(p,peerid);
		p.setSignature(signDigest(dig.getBytes(),peerid,key));
	}
	public static boolean verifyPublicPost(PublicPost p,PublicKeySet pub) {
		BBytes dig=digestPublicPost(p,p.getSignature().getPeerIdentifier());
		return verifySignedDigest(p.getSignature(),dig.getBytes(),pub);
	}
	public static void signPost(Post p,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		BBytes dig=digestPost(p,peerid);
		p.setSignedDigest(signDigest(dig.getBytes(),peerid,key));
	}
	public static boolean verifyPost(Post p, PublicKeySet pub) {
		BBytes dig=digestPost(p,p.getSignedDigest().getPeerIdentifier());
		return verifySignedDigest(p.getSignedDigest(),dig.getBytes(),pub);
	}
	public static boolean verifyPeerIdentity(Peer p) {
		byte[] cdig=digestPublicKey(p.getPeerKeys());
		return Arrays.equals(cdig,p.getIdentity().getBytes());
	}
	/**
	 * The digest is built inline from network id, peer id, signature number and date;
	 * verifyNetworkAuth repeats these steps and the two must stay identical.
	 */
	public static void signNetworkAuth(NetworkAuthorization a,BBytes peerid,RSAPrivateCrtKeyParameters key) {
		SHA512Digest d=new SHA512Digest();
		byte[] b=a.getNetworkId().getBytes();
		d.update(b, 0, b.length);
		b=a.getPeerId().getBytes();
		d.update(b,0,b.length);
		digestLong(d,a.getSignatureNumber());
		digestDate(d,a.getRDate());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		a.setSignature(signDigest(sig,peerid,key));
	}
	/**
	 * Recomputes exactly the digest of signNetworkAuth and checks it against pub.
	 */
	public static boolean verifyNetworkAuth(NetworkAuthorization a, PublicKeySet pub) {
		SHA512Digest d=new SHA512Digest();
		byte[] b=a.getNetworkId().getBytes();
		d.update(b, 0, b.length);
		b=a.getPeerId().getBytes();
		d.update(b,0,b.length);
		digestLong(d,a.getSignatureNumber());
		digestDate(d,a.getRDate());
		byte[] sig=new byte[d.getDigestSize()];
		d.doFinal(sig, 0);
		return verifySignedDigest(a.getSignature(),sig,pub);
	}
	/**
	 * Signs under the peer's own identity, so genIdentity must already have been run.
	 */
	public static void signPeerLocation(Peer p,RSAPrivateCrtKeyParameters key) {
		BBytes dig=digestPeerLocation(p);
		SignedDigest sg=signDigest(dig.getBytes(),p.getIdentity(),key);
		p.setLocationSignature(sg);
	}
	public static boolean verifyPeerLocation(Peer p,PublicKeySet key) {
		BBytes dig=digestPeerLocation(p);
		return verifySignedDigest(p.getLocationSignature(),dig.getBytes(),key);
	}
	/**
	 * Reverses encodePublicPost: a four-byte big-endian header length, an RSA-wrapped header, then
	 * the AES-CBC ciphertext; every failure, wrong key included, yields null.
	 */
	public static String decodePublicPost(BBytes enc,RSAPrivateCrtKeyParameters key) {
		try {
			byte[] encdata=enc.getBytes();
			ByteBuffer bbuf=ByteBuffer.wrap(encdata);
			// The first four bytes give the length of the wrapped header, 256 for a 2048-bit key.
			int headlen=bbuf.getInt();
			// Rejects absurd lengths before allocating; the thrown exception ends up as a null
			// return.
			if (headlen>4096) throw new Exception("Header is too long: "+headlen);
			byte[] head=new byte[headlen];
			System.arraycopy(encdata, 4, head, 0, headlen);
			RSAEngine eng=new RSAEngine();
			PKCS1Encoding eng2=new PKCS1Encoding(eng);
			eng2.init(false, key);
			byte[] dechead=eng2.processBlock(head, 0, head.length);
			// A valid header holds two eight-byte markers plus the key, so anything under 16 bytes
			// cannot be one.
			if (dechead.length<16) return null;
			ByteBuffer mbuf=ByteBuffer.wrap(dechead);
			long m0=mbuf.getLong();
			long m1=mbuf.getLong();
			// Both markers must match the ones encodePublicPost wrote; a mismatch shows the header
			// was not opened with the right key.
			if (m0!=0x01234567) return null;
			if (m1!=0x76543210) return null;
			
			// Everything after the markers is the AES key, 32 bytes from encodePublicPost, which
			// gives AES-256.
			byte[] skey=new byte[dechead.length-16];
			System.arraycopy(dechead, 16, skey, 0, skey.length);
			KeyParameter kp=new KeyParameter(skey);
			CBCBlockCipher aes=new CBCBlockCipher(new AESEngine());
			PaddedBufferedBlockCipher cipher=new PaddedBufferedBlockCipher(aes,new PKCS7Padding());
			// Decrypts with PKCS7 padding removed; the ciphertext begins right after the header,
			// at offset 4 plus headlen.
			cipher.init(false, kp);
			int foffset=4+headlen;
			int enclen=encdata.length-foffset;
			byte[] output=new byte[cipher.getOutputSize(enclen)];
			int len=cipher.processBytes(encdata, foffset, enclen, output, 0);
			// doFinal adds the last block and strips the padding, so len becomes the true
			// plaintext length, often shorter than the output buffer.
			len+=cipher.doFinal(output, len);
			byte[] rawdata=new byte[len];
			System.arraycopy(output, 0, rawdata, 0, rawdata.length);
			return new String(rawdata,Charset.forName("UTF-16BE"));
		} catch (Exception e) {
			
		}
		return null;
	}
	/**
	 * Encrypts the text with a fresh AES key and wraps that key with the recipient's public
	 * encryption key; the result can only be read through decodePublicPost with the matching
	 * private key, and null comes back on error.
	 */
	public static BBytes encodePublicPost(String raw,PublicKeySet pubkey) {
		try {
			byte[] strb=raw.getBytes(Charset.forName("UTF-16BE"));
			// A new random 256-bit key for every post, so posts never share a content key.
			byte[] key=new byte[32];
			Random.nextBytes(key);
			KeyParameter kp=new KeyParameter(key);
			CBCBlockCipher aes=new CBCBlockCipher(new AESEngine());
			PaddedBufferedBlockCipher cipher=new PaddedBufferedBlockCipher(aes,new PKCS7Padding());
			cipher.init(true, kp);
			byte[] output=new byte[cipher.getOutputSize(strb.length)];
			int len=cipher.processBytes(strb, 0, strb.length, output, 0);
			len+=cipher.doFinal(output, len);
			RSAEngine eng=new RSAEngine();
			// The header is 48 bytes: two eight-byte markers and the 32-byte key, well under the
			// PKCS#1 limit.
			byte[] headblk=new byte[16+key.length];
			ByteBuffer bbuf=ByteBuffer.wrap(headblk);
			bbuf.putLong(0x01234567);
			bbuf.putLong(0x76543210);
			System.arraycopy(key, 0, headblk, 16, key.length);
			PKCS1Encoding enc=new PKCS1Encoding(eng);
			enc.init(true, (CipherParameters)pubkey.getPublicEncryptionKey());
			// With a 2048-bit key the wrapped header is 256 bytes long.
			byte[] enchead=enc.processBlock(headblk, 0, headblk.length);
			// Layout is length, header and ciphertext; for the text "Hi" (4 bytes in UTF-16BE,
			// padded to 16) the result is 4 plus 256 plus 16, or 276 bytes.
			byte[] rslt=new byte[4+enchead.length+output.length];
			ByteBuffer rbuf=ByteBuffer.wrap(rslt);
			rbuf.putInt(enchead.length);
			System.arraycopy(enchead, 0, rslt, 4, enchead.length);
			System.arraycopy(output, 0, rslt, 4 + enchead.length, output.length);
			return new BBytes(rslt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
