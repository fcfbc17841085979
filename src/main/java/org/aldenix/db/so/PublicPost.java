/*
 * Holds one public post: its network id, a message of any type, an encryption flag, a post number,
 * a signature and a date. Equality covers all of these but the date, and the hash rests on the
 * signature alone.
 */
package org.aldenix.db.so;

import java.util.Arrays;
import java.util.Date;

import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class PublicPost {
	private BBytes NetworkId;

	private Object Message;

	private boolean Encrypted;

	private long PostNumber;

	private SignedDigest Signature;

	private Date RDate;

	public PublicPost() {
	}

	/**
	 * Only the signature feeds the hash, with 0 when there is none. Because equals also requires
	 * equal signatures, this stays consistent with equals as long as SignedDigest's hashCode
	 * agrees with its own equals.
	 */
	@SuppressWarnings("squid:S1206")
	@Override
	public int hashCode() {
		if (Signature == null)
			return 0;
		return Signature.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (!(o instanceof PublicPost))
			return false;

		PublicPost n = (PublicPost) o;

		if (getSignature() == null) {
			if (n.getSignature() != null)
				return false;
		} else if (!getSignature().equals(n.getSignature()))
			return false;

		Object m = this.getMessage();

		// A byte[] message is compared by content with Arrays.equals, because arrays inherit
		// identity equality; any other type uses its own equals.
		if (m == null) {
			if (n.getMessage() != null)
				return false;
		} else if (m instanceof byte[]) {
			byte[] mb = (byte[]) m;

			// This instanceof test also fails when the other message is null.
			if (!(n.getMessage() instanceof byte[]))
				return false;

			if (!Arrays.equals(mb, (byte[]) n.getMessage()))
				return false;

		} else if (!m.equals(n.getMessage()))
			return false;

		if (this.isEncrypted() != n.isEncrypted())
			return false;

		if (this.getNetworkId() == null) {
			if (n.getNetworkId() != null)
				return false;
		} else if (!this.getNetworkId().equals(n.getNetworkId()))
			return false;

		if (this.getPostNumber() != n.getPostNumber())
			return false;
		// RDate is not compared, so two posts that differ only in date are equal.
		return true;
	}

	public Object getMessage() {
		return Message;
	}

	public void setMessage(Object message) {
		Message = message;
	}

	public long getPostNumber() {
		return PostNumber;
	}

	public void setPostNumber(long postNumber) {
		PostNumber = postNumber;
	}

	public SignedDigest getSignature() {
		return Signature;
	}

	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public boolean isEncrypted() {
		return Encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		Encrypted = encrypted;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}

}
