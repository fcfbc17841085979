/*
 * Wraps a byte array so it can act as a value key. The first 64 bytes are packed big-endian into
 * eight longs, zero-padded. For arrays of at most 64 bytes, the longs and the length replace the
 * array, and getBytes rebuilds it on demand. equals compares the length, then the longs, and only
 * for longer arrays the full contents; hashCode reads the first long. The Base64 and hex forms
 * both go through getBytes.
 */
package org.aldenix.utilities;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * 
 * A Byte Array Wrapper designed to implement equals and hashCode properly. 
 *
 */
public class BBytes {

	/**
	 * Kept only when Len exceeds 64 and null otherwise, so code must call getBytes instead of
	 * reading this field.
	 */
	private byte[] Bytes;
	private int Len;
	/**
	 * Holds bytes 0 to 7 big-endian, so input {1,2,3} gives 0x0102030000000000; each later field
	 * holds the next 8 bytes.
	 */
	private long Index0;
	private long Index1;
	private long Index2;
	private long Index3;
	private long Index4;
	private long Index5;
	private long Index6;
	private long Index7;

	public static BBytes B64Bytes(String str) {
		return new BBytes(
				Base64.decode(str)
		);
	}
	
	public BBytes(BBytes b) {
		byte [] sb = b.getBytes();
		byte [] nb = new byte[sb.length];
		System.arraycopy(sb, 0, nb, 0, sb.length);
		init(nb);
	}
		
	/**
	 * Stores the given array itself, not a copy, when it is longer than 64 bytes.
	 */
	public BBytes(byte [] b) {
		init(b);
	}
	
	private void init(byte[] b) {
		Len = b.length;
		Bytes = b;
		buildIndex();
		if(Len <= 64) {
			Bytes = null;
		}
	}
	
	private void buildIndex() {
        Index0 = 0;
        Index1 = 0;
        Index2 = 0;
        Index3 = 0;
        Index4 = 0;
        Index5 = 0;
        Index6 = 0;
        Index7 = 0;        
        final int longsize = Long.SIZE/ 8;
        byte [] t = new byte[longsize * 8];
        Arrays.fill(t, (byte) 0);
        System.arraycopy(Bytes, 0, t, 0, Math.min(t.length, Bytes.length));
        ByteBuffer bb = ByteBuffer.wrap(t);
        if(bb.remaining() >= longsize) {
        	Index0 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index1 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index2 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index3 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index4 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index5 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index6 = bb.getLong();
        }
        if(bb.remaining() >= longsize) {
        	Index7 = bb.getLong();
        }
	}

	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(o instanceof BBytes == false)
			return false;
		BBytes d = (BBytes) o;

		// Needed because zero padding makes {1,2} and {1,2,0} pack to identical longs.
		if(Len != d.Len)
			return false;
		
		if(getIndex0() != d.getIndex0())
			return false;
		if(getIndex1() != d.getIndex1())
			return false;
		if(getIndex2() != d.getIndex2())
			return false;
		if(getIndex3() != d.getIndex3())
			return false;
		if(getIndex4() != d.getIndex4())
			return false;
		if(getIndex5() != d.getIndex5())
			return false;
		if(getIndex6() != d.getIndex6())
			return false;
		if(getIndex7() != d.getIndex7())
			return false;
		
		if(Len > 64) {
			return java.util.Arrays.equals(getBytes(), d.getBytes());
		}
		
		return true;
	}
	
	/**
	 * The cast keeps the low 32 bits, which are bytes 4 to 7, so every array of at most 4 bytes
	 * hashes to 0.
	 */
	public int hashCode() {
		return (int) getIndex0();
	}

	/**
	 * Lower-case hex, as the search index stores ids: its analyzer lower-cases query terms.
	 */
	public String toHexString() {
		return Hex.toHexString(getBytes());
	}

	public String toString() {
		return new String(
				Base64.encode(
						getBytes()
				)
		);
	}

	/**
	 * Returns the stored array itself for long inputs, but a freshly rebuilt array of Len bytes
	 * for short ones.
	 */
	public byte[] getBytes() {
		if(Bytes != null)
			return Bytes;
		final int longsize = Long.SIZE/ 8;
		byte [] b = new byte[longsize * 8];
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.putLong(Index0);
		bb.putLong(Index1);
		bb.putLong(Index2);
		bb.putLong(Index3);
		bb.putLong(Index4);
		bb.putLong(Index5);
		bb.putLong(Index6);
		bb.putLong(Index7);
		byte[] r = new byte[Len];
		System.arraycopy(b, 0, r, 0, Math.min(Len, b.length));
		return r;
	}

	public long getIndex0() {
		return Index0;
	}

	public long getIndex1() {
		return Index1;
	}

	public long getIndex2() {
		return Index2;
	}

	public long getIndex3() {
		return Index3;
	}

	public long getIndex4() {
		return Index4;
	}

	public long getIndex5() {
		return Index5;
	}

	public long getIndex6() {
		return Index6;
	}

	public long getIndex7() {
		return Index7;
	}

}
