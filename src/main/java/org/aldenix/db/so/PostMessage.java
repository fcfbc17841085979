/*
 * Holds a post's content in fixed generic slots: three BBytes references plus a template
 * reference, ten booleans, ten longs, ten doubles, eight short strings, and subject, file name and
 * comment text. Each slot has its own getter and setter, and most are also reachable through an
 * indexed getter that maps a small integer to a slot. clone gives the copy its own BBytes
 * instances so those slots are not shared. equals compares every slot, and hashCode ignores the
 * fields entirely.
 */
package org.aldenix.db.so;

import org.aldenix.utilities.BBytes;

public class PostMessage {

	// Associations
	private BBytes Ref0;
	private BBytes Ref1;
	private BBytes Ref2;

	/**
	 * UseTemplate cannot be reached through getRef, only through its own accessors, yet equals and
	 * clone treat it like the Ref slots.
	 */
	private BBytes UseTemplate;

	// Booleans
	private boolean Bool0;
	/**
	 * These are getBool indices 0..9. They default to false, which is also what getBool returns
	 * for an index outside that range.
	 */
	private boolean Bool1;
	private boolean Bool2;
	private boolean Bool3;
	private boolean Bool4;
	private boolean Bool5;
	private boolean Bool6;
	private boolean Bool7;
	private boolean Bool8;
	private boolean Bool9;

	// Numerical
	private long Num0;
	/**
	 * These are getNum indices 0..9; an unset slot and an out-of-range index both read as 0.
	 */
	private long Num1;
	private long Num2;
	private long Num3;
	private long Num4;
	private long Num5;
	private long Num6;
	private long Num7;
	private long Num8;
	private long Num9;

	/**
	 * These are getDouble indices 0..9. equals compares them with !=, so 0.0 matches -0.0 and a
	 * NaN slot never matches, not even against the same object.
	 */
	private double Double0;
	private double Double1;
	private double Double2;
	private double Double3;
	private double Double4;
	private double Double5;
	private double Double6;
	private double Double7;
	private double Double8;
	private double Double9;

	// Little string fields
	private String String0;
	/**
	 * Only eight string slots exist, so getString covers indices 0..7, two fewer than the boolean,
	 * long and double groups.
	 */
	private String String1;
	private String String2;
	private String String3;
	private String String4;
	private String String5;
	private String String6;
	private String String7;

	/**
	 * Subject, FileName and Comment have no index and are read only through their named getters;
	 * equals and clone still cover them.
	 */
	private String Subject;
	private String FileName;
	
	private String Comment;

	/**
	 * Maps an index to one of the three Ref slots through a chain of equality tests and returns
	 * the stored object itself rather than a copy.
	 */
	public BBytes getRef(int index) {
		if (index == 0)
			return Ref0;
		if (index == 1)
			return Ref1;
		if (index == 2)
			return Ref2;
		// Any other index, negatives included, falls through to null, the same value an unset slot
		// has.
		return null;
	}

	/**
	 * Indices 0..9 select Bool0..Bool9 with one equality test each, so getBool(9) runs ten
	 * comparisons before it returns.
	 */
	public boolean getBool(int index) {
		if (index == 0)
			return Bool0;
		if (index == 1)
			return Bool1;
		if (index == 2)
			return Bool2;
		if (index == 3)
			return Bool3;
		if (index == 4)
			return Bool4;
		if (index == 5)
			return Bool5;
		if (index == 6)
			return Bool6;
		if (index == 7)
			return Bool7;
		if (index == 8)
			return Bool8;
		if (index == 9)
			return Bool9;
		// Here an out-of-range index cannot be told apart from a stored false.
		return false;
	}

	public long getNum(int index) {
		if (index == 0)
			return Num0;
		if (index == 1)
			return Num1;
		if (index == 2)
			return Num2;
		if (index == 3)
			return Num3;
		if (index == 4)
			return Num4;
		if (index == 5)
			return Num5;
		if (index == 6)
			return Num6;
		if (index == 7)
			return Num7;
		if (index == 8)
			return Num8;
		if (index == 9)
			return Num9;
		// Out-of-range reads give 0; for example, getNum(10) returns 0 even when Num9 is set.
		return 0l;
	}

	public double getDouble(int index) {
		if (index == 0)
			return Double0;
		if (index == 1)
			return Double1;
		if (index == 2)
			return Double2;
		if (index == 3)
			return Double3;
		if (index == 4)
			return Double4;
		if (index == 5)
			return Double5;
		if (index == 6)
			return Double6;
		if (index == 7)
			return Double7;
		if (index == 8)
			return Double8;
		if (index == 9)
			return Double9;
		// Out-of-range reads give 0.0, the same as an unset slot.
		return 0;
	}

	public String getString(int index) {
		if (index == 0)
			return String0;
		if (index == 1)
			return String1;
		if (index == 2)
			return String2;
		if (index == 3)
			return String3;
		if (index == 4)
			return String4;
		if (index == 5)
			return String5;
		if (index == 6)
			return String6;
		if (index == 7)
			return String7;
		// getString(8) and above give null, as do unset slots.
		return null;
	}

	/**
	 * Builds a fresh PostMessage through the constructor instead of Object.clone, so the class
	 * needs no Cloneable and the result is already typed as PostMessage.
	 */
	@SuppressWarnings("squid:S1182")
	@Override
	public PostMessage clone() {
		PostMessage p = new PostMessage();

		// Each non-null BBytes slot gets a new BBytes built from the original, so the copy and the
		// source hold distinct objects. A null slot stays null and is never passed to the BBytes
		// constructor.
		p.Ref0 = Ref0 == null ? null : new BBytes(Ref0);
		p.Ref1 = Ref1 == null ? null : new BBytes(Ref1);
		p.Ref2 = Ref2 == null ? null : new BBytes(Ref2);
		p.UseTemplate = UseTemplate == null ? null : new BBytes(UseTemplate);

		// The primitive slots are copied by value.
		p.Bool0 = Bool0;
		p.Bool1 = Bool1;
		p.Bool2 = Bool2;
		p.Bool3 = Bool3;
		p.Bool4 = Bool4;
		p.Bool5 = Bool5;
		p.Bool6 = Bool6;
		p.Bool7 = Bool7;
		p.Bool8 = Bool8;
		p.Bool9 = Bool9;

		p.Num0 = Num0;
		p.Num1 = Num1;
		p.Num2 = Num2;
		p.Num3 = Num3;
		p.Num4 = Num4;
		p.Num5 = Num5;
		p.Num6 = Num6;
		p.Num7 = Num7;
		p.Num8 = Num8;
		p.Num9 = Num9;

		p.Double0 = Double0;
		p.Double1 = Double1;
		p.Double2 = Double2;
		p.Double3 = Double3;
		p.Double4 = Double4;
		p.Double5 = Double5;
		p.Double6 = Double6;
		p.Double7 = Double7;
		p.Double8 = Double8;
		p.Double9 = Double9;

		// Strings are shared by reference. Java String objects cannot be changed, so neither
		// message can alter the other's text through them.
		p.String0 = String0;
		p.String1 = String1;
		p.String2 = String2;
		p.String3 = String3;
		p.String4 = String4;
		p.String5 = String5;
		p.String6 = String6;
		p.String7 = String7;

		p.Subject = Subject;
		p.FileName = FileName;
		p.Comment = Comment;

		return p;
	}

	public BBytes getRef0() {
		return Ref0;
	}

	/**
	 * Unlike clone, the Ref setters store the given object itself, so a caller who still holds it
	 * shares it with this message.
	 */
	public void setRef0(BBytes ref0) {
		Ref0 = ref0;
	}

	public BBytes getRef1() {
		return Ref1;
	}

	public void setRef1(BBytes ref1) {
		Ref1 = ref1;
	}

	public BBytes getRef2() {
		return Ref2;
	}

	public void setRef2(BBytes ref2) {
		Ref2 = ref2;
	}

	public boolean isBool0() {
		return Bool0;
	}

	public void setBool0(boolean bool0) {
		Bool0 = bool0;
	}

	public boolean isBool1() {
		return Bool1;
	}

	public void setBool1(boolean bool1) {
		Bool1 = bool1;
	}

	public boolean isBool2() {
		return Bool2;
	}

	public void setBool2(boolean bool2) {
		Bool2 = bool2;
	}

	public boolean isBool3() {
		return Bool3;
	}

	public void setBool3(boolean bool3) {
		Bool3 = bool3;
	}

	public boolean isBool4() {
		return Bool4;
	}

	public void setBool4(boolean bool4) {
		Bool4 = bool4;
	}

	public boolean isBool5() {
		return Bool5;
	}

	public void setBool5(boolean bool5) {
		Bool5 = bool5;
	}

	public boolean isBool6() {
		return Bool6;
	}

	public void setBool6(boolean bool6) {
		Bool6 = bool6;
	}

	public boolean isBool7() {
		return Bool7;
	}

	public void setBool7(boolean bool7) {
		Bool7 = bool7;
	}

	public boolean isBool8() {
		return Bool8;
	}

	public void setBool8(boolean bool8) {
		Bool8 = bool8;
	}

	public boolean isBool9() {
		return Bool9;
	}

	public void setBool9(boolean bool9) {
		Bool9 = bool9;
	}

	public long getNum0() {
		return Num0;
	}

	public void setNum0(long num0) {
		Num0 = num0;
	}

	public long getNum1() {
		return Num1;
	}

	public void setNum1(long num1) {
		Num1 = num1;
	}

	public long getNum2() {
		return Num2;
	}

	public void setNum2(long num2) {
		Num2 = num2;
	}

	public long getNum3() {
		return Num3;
	}

	public void setNum3(long num3) {
		Num3 = num3;
	}

	public long getNum4() {
		return Num4;
	}

	public void setNum4(long num4) {
		Num4 = num4;
	}

	public long getNum5() {
		return Num5;
	}

	public void setNum5(long num5) {
		Num5 = num5;
	}

	public long getNum6() {
		return Num6;
	}

	public void setNum6(long num6) {
		Num6 = num6;
	}

	public long getNum7() {
		return Num7;
	}

	public void setNum7(long num7) {
		Num7 = num7;
	}

	public long getNum8() {
		return Num8;
	}

	public void setNum8(long num8) {
		Num8 = num8;
	}

	public long getNum9() {
		return Num9;
	}

	public void setNum9(long num9) {
		Num9 = num9;
	}

	public String getString0() {
		return String0;
	}

	public void setString0(String string0) {
		String0 = string0;
	}

	public String getString1() {
		return String1;
	}

	public void setString1(String string1) {
		String1 = string1;
	}

	public String getString2() {
		return String2;
	}

	public void setString2(String string2) {
		String2 = string2;
	}

	public String getString3() {
		return String3;
	}

	public void setString3(String string3) {
		String3 = string3;
	}

	public String getString4() {
		return String4;
	}

	public void setString4(String string4) {
		String4 = string4;
	}

	public String getString5() {
		return String5;
	}

	public void setString5(String string5) {
		String5 = string5;
	}

	public String getString6() {
		return String6;
	}

	public void setString6(String string6) {
		String6 = string6;
	}

	public String getString7() {
		return String7;
	}

	public void setString7(String string7) {
		String7 = string7;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public double getDouble0() {
		return Double0;
	}

	public void setDouble0(double double0) {
		Double0 = double0;
	}

	public double getDouble1() {
		return Double1;
	}

	public void setDouble1(double double1) {
		Double1 = double1;
	}

	public double getDouble2() {
		return Double2;
	}

	public void setDouble2(double double2) {
		Double2 = double2;
	}

	public double getDouble3() {
		return Double3;
	}

	public void setDouble3(double double3) {
		Double3 = double3;
	}

	public double getDouble4() {
		return Double4;
	}

	public void setDouble4(double double4) {
		Double4 = double4;
	}

	public double getDouble5() {
		return Double5;
	}

	public void setDouble5(double double5) {
		Double5 = double5;
	}

	public double getDouble6() {
		return Double6;
	}

	public void setDouble6(double double6) {
		Double6 = double6;
	}

	public double getDouble7() {
		return Double7;
	}

	public void setDouble7(double double7) {
		Double7 = double7;
	}

	public double getDouble8() {
		return Double8;
	}

	public void setDouble8(double double8) {
		Double8 = double8;
	}

	public double getDouble9() {
		return Double9;
	}

	public void setDouble9(double double9) {
		Double9 = double9;
	}

	/**
	 * Every instance hashes to 1. Any two equal messages therefore share a hash, and a message's
	 * hash never changes when its fields are set.
	 */
	@Override
	@SuppressWarnings("squid:S1206")
	public int hashCode() {
		return 1;
	}

	@Override
	public boolean equals(Object o) {
		// Null and other types are rejected first; instanceof also accepts subclasses of
		// PostMessage.
		if (o == null)
			return false;

		if (!(o instanceof PostMessage))
			return false;

		PostMessage p = (PostMessage) o;

		// Each nullable slot is compared null-safely: two nulls match, one null against a value
		// does not, and two values go through equals.
		if (this.getComment() == null) {
			if (p.getComment() != null)
				return false;
		} else if (!this.getComment().equals(p.getComment()))
			return false;
		if (this.getRef0() == null) {
			if (p.getRef0() != null)
				return false;
		} else if (!this.getRef0().equals(p.getRef0()))
			return false;
		if (this.getRef1() == null) {
			if (p.getRef1() != null)
				return false;
		} else if (!this.getRef1().equals(p.getRef1()))
			return false;
		if (this.getRef2() == null) {
			if (p.getRef2() != null)
				return false;
		} else if (!this.getRef2().equals(p.getRef2()))
			return false;
		if (this.getUseTemplate() == null) {
			if (p.getUseTemplate() != null)
				return false;
		} else if (!this.getUseTemplate().equals(p.getUseTemplate()))
			return false;
		if (this.getString0() == null) {
			if (p.getString0() != null)
				return false;
		} else if (!this.getString0().equals(p.getString0()))
			return false;
		if (this.getString1() == null) {
			if (p.getString1() != null)
				return false;
		} else if (!this.getString1().equals(p.getString1()))
			return false;
		if (this.getString2() == null) {
			if (p.getString2() != null)
				return false;
		} else if (!this.getString2().equals(p.getString2()))
			return false;
		if (this.getString3() == null) {
			if (p.getString3() != null)
				return false;
		} else if (!this.getString3().equals(p.getString3()))
			return false;
		if (this.getString4() == null) {
			if (p.getString4() != null)
				return false;
		} else if (!this.getString4().equals(p.getString4()))
			return false;
		if (this.getString5() == null) {
			if (p.getString5() != null)
				return false;
		} else if (!this.getString5().equals(p.getString5()))
			return false;
		if (this.getString6() == null) {
			if (p.getString6() != null)
				return false;
		} else if (!this.getString6().equals(p.getString6()))
			return false;
		if (this.getString7() == null) {
			if (p.getString7() != null)
				return false;
		} else if (!this.getString7().equals(p.getString7()))
			return false;
		if (this.getFileName() == null) {
			if (p.getFileName() != null)
				return false;
		} else if (!this.getFileName().equals(p.getFileName()))
			return false;
		if (this.getSubject() == null) {
			if (p.getSubject() != null)
				return false;
		} else if (!this.getSubject().equals(p.getSubject()))
			return false;

		// Booleans and longs must match exactly under !=.
		if (this.isBool0() != p.isBool0())
			return false;
		if (this.isBool1() != p.isBool1())
			return false;
		if (this.isBool2() != p.isBool2())
			return false;
		if (this.isBool3() != p.isBool3())
			return false;
		if (this.isBool4() != p.isBool4())
			return false;
		if (this.isBool5() != p.isBool5())
			return false;
		if (this.isBool6() != p.isBool6())
			return false;
		if (this.isBool7() != p.isBool7())
			return false;
		if (this.isBool8() != p.isBool8())
			return false;
		if (this.isBool9() != p.isBool9())
			return false;
		if (this.getNum0() != p.getNum0())
			return false;
		if (this.getNum1() != p.getNum1())
			return false;
		if (this.getNum2() != p.getNum2())
			return false;
		if (this.getNum3() != p.getNum3())
			return false;
		if (this.getNum4() != p.getNum4())
			return false;
		if (this.getNum5() != p.getNum5())
			return false;
		if (this.getNum6() != p.getNum6())
			return false;
		if (this.getNum7() != p.getNum7())
			return false;
		if (this.getNum8() != p.getNum8())
			return false;
		if (this.getNum9() != p.getNum9())
			return false;
		if (this.getDouble0() != p.getDouble0())
			return false;
		if (this.getDouble1() != p.getDouble1())
			return false;
		if (this.getDouble2() != p.getDouble2())
			return false;
		if (this.getDouble3() != p.getDouble3())
			return false;
		if (this.getDouble4() != p.getDouble4())
			return false;
		if (this.getDouble5() != p.getDouble5())
			return false;
		if (this.getDouble6() != p.getDouble6())
			return false;
		if (this.getDouble7() != p.getDouble7())
			return false;
		if (this.getDouble8() != p.getDouble8())
			return false;
		if (this.getDouble9() != p.getDouble9())
			return false;

		// The result is true only when all 45 slots match; the order of the checks only affects
		// how early a mismatch returns.
		return true;
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public BBytes getUseTemplate() {
		return UseTemplate;
	}

	/**
	 * Stores the argument itself; only clone makes a separate BBytes copy of this slot.
	 */
	public void setUseTemplate(BBytes useTemplate) {
		UseTemplate = useTemplate;
	}

}
