/*
 * Mutable record for a network, holding a title, description, number, signature, a date and a
 * nullable public flag. Equality compares the signature, title, description and number. The hash
 * uses only the signature, so equal objects always hash alike. The date and the public flag take
 * part in neither.
 */
package org.aldenix.db.so;

import java.util.Date;

import org.aldenix.security.SignedDigest;

public class Network {

	private String Title;
	private String Description;
	private long NetworkNumber;
	private SignedDigest Signature;
	private Date RDate;
	/**
	 * Null for a network of an older version, which is not public.
	 */
	private Boolean Public;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public SignedDigest getSignature() {
		return Signature;
	}

	public void setSignature(SignedDigest signature) {
		Signature = signature;
	}

	public long getNetworkNumber() {
		return NetworkNumber;
	}

	public void setNetworkNumber(long networkNumber) {
		NetworkNumber = networkNumber;
	}
	
	/**
	 * Builds a label from the title and the first ten characters of the signature digest's string
	 * form, so a title "Main" gives "Main (" plus those ten characters plus ")". A null title
	 * appears as "null". A null signature or digest, or a digest string shorter than ten
	 * characters, throws.
	 */
	public String getTitleSig(){
		StringBuilder sb=new StringBuilder();
		sb.append(getTitle());
		sb.append(" (");
		sb.append(getSignature().getDigest().toString().substring(0,10));
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public int hashCode(){
		// A null signature hashes to 0, matching equals, which treats two null signatures as
		// equal.
		if(getSignature()==null){
			return 0;
		}
		return getSignature().hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(!(o instanceof Network)){
			return false;
		}
		Network n=(Network)o;
		// Every nullable field follows the same pattern: both null counts as a match, otherwise
		// the receiver's value decides through its own equals.
		if(getSignature()==null){
			if(n.getSignature()!=null){
				return false;
			}
		}else if(!getSignature().equals(n.getSignature())){
			return false;
		}
		if(getTitle()==null){
			if(n.getTitle()!=null){
				return false;
			}
		}else if(!getTitle().equals(n.getTitle())){
			return false;
		}
		if(getDescription()==null){
			if(n.getDescription()!=null){
				return false;
			}
		}else if(!getDescription().equals(n.getDescription())){
			return false;
		}
		if(getNetworkNumber()!=n.getNetworkNumber()){
			return false;
		}
		return true;
	}

	public Date getRDate() {
		return RDate;
	}

	public void setRDate(Date rDate) {
		RDate = rDate;
	}

	public Boolean getPublic() {
		return Public;
	}

	public void setPublic(Boolean public1) {
		Public = public1;
	}
}
