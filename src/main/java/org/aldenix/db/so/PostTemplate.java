/*
 * Holds a group's post template as five fixed-size groups of slot labels plus a name and a
 * description, and converts it to and from a byte stream. The indexed getters and the numbered
 * accessors read the same five arrays. slots() hands those live arrays to the writer, the reader
 * and equals in one fixed order, so both the stream layout and equality follow that order. A
 * written template is a version byte followed by 43 strings: 41 slot labels, then the name, then
 * the description. The network id is kept only in memory; it is neither written nor compared.
 */
package org.aldenix.db.so;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.ByteCounter;
import org.aldenix.utilities.FileUtils;

/**
 * Template of a group's posts: each slot holds the label of the PostMessage slot of the same name,
 * null when the slot is unused. A template travels as the message of a Post.
 */
public class PostTemplate {
	private BBytes NetworkId;
	private String TemplateName;
	private String TemplateDescription;
	/**
	 * The array sizes are the slot counts (10, 10, 10, 3 and 8), and they fix how many strings the
	 * stream carries. The arrays are never replaced, which lets slots() and readPostTemplate write
	 * into them directly.
	 */
	private String Bools[] = new String[10];
	private String Doubles[] = new String[10];
	private String Nums[] = new String[10];
	private String Refs[] = new String[3];
	private String Strings[] = new String[8];

	/**
	 * Checks the bounds before indexing, so a bad index yields null rather than an
	 * ArrayIndexOutOfBoundsException; for example, slot(Refs, 3) and slot(Bools, -1) both return
	 * null.
	 */
	private static String slot(String[] s, int index) {
		if (index < 0 || index >= s.length)
			return null;
		return s[index];
	}

	/**
	 * Indexes past the slots return null, just as an unused slot does.
	 */
	public String getBool(int index) {
		return slot(Bools, index);
	}

	public String getDouble(int index) {
		return slot(Doubles, index);
	}

	public String getNum(int index) {
		return slot(Nums, index);
	}

	public String getRef(int index) {
		return slot(Refs, index);
	}

	public String getString(int index) {
		return slot(Strings, index);
	}

	/**
	 * Search keys of a slot: the field names DataBaseLuceneIndexer gives the PostMessage slots
	 * (POST_BOOL0 is "bool0").
	 */
	public static String getBoolKey(int index) {
		// Builds the key by concatenation with no range check, so getBoolKey(12) gives "bool12"
		// although the template has only 10 bool slots.
		return "bool" + index;
	}

	public static String getDoubleKey(int index) {
		return "double" + index;
	}

	public static String getNumKey(int index) {
		return "num" + index;
	}

	public static String getStringKey(int index) {
		return "string" + index;
	}

	/**
	 * Written in the order SecurityTools.digestPostTemplate digests: the Bool, Double, Num, Ref and
	 * String slots, the name, then the description. A version byte comes first, as for a
	 * PostMessage.
	 */
	public static void writePostTemplate(OutputStream os, PostTemplate p, ByteCounter c) throws IOException {
		os.write(FileUtils.VERSION);
		// Every slot is passed to writeString, whatever it holds, so a reader can count on exactly
		// 41 slot strings in the order Bools, Doubles, Nums, Refs, Strings.
		for (String[] s : p.slots())
			for (String v : s)
				FileUtils.writeString(v, os, c);
		FileUtils.writeString(p.getTemplateName(), os, c);
		FileUtils.writeString(p.getTemplateDescription(), os, c);
	}

	public static PostTemplate readPostTemplate(InputStream is, ByteCounter c) throws IOException {
		// Rejects any first byte other than FileUtils.VERSION before reading the rest, so a stream
		// written in another layout fails here rather than being misread slot by slot.
		if (is.read() != FileUtils.VERSION) throw new IOException("Unknown version.");
		PostTemplate p = new PostTemplate();
		// slots() returns this object's own arrays, so assigning s[i] fills the fields of p
		// directly; the read order must stay the same as the order writePostTemplate uses.
		// NetworkId is not in the stream and stays null for the caller to set.
		for (String[] s : p.slots())
			for (int i = 0; i < s.length; i++)
				s[i] = FileUtils.readString(is, c);
		p.setTemplateName(FileUtils.readString(is, c));
		p.setTemplateDescription(FileUtils.readString(is, c));
		return p;
	}

	/**
	 * Wraps the existing field arrays without copying them; the order Bools, Doubles, Nums, Refs,
	 * Strings is the one used for writing, reading and equals.
	 */
	private String[][] slots() {
		return new String[][] { Bools, Doubles, Nums, Refs, Strings };
	}

	/**
	 * A constant hash stays consistent with equals whatever the name, description and slots hold,
	 * since equal templates always get the same value.
	 */
	@Override
	public int hashCode() {
		return 1;
	}

	/**
	 * Equal when the name, description and every slot match; the network id takes no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PostTemplate))
			return false;
		PostTemplate p = (PostTemplate) o;
		// Arrays.deepEquals compares the five groups in order and each label with equals. Two
		// templates with the same labels in the same slots therefore match even though their
		// arrays are distinct, and a null label matches only a null label.
		return Objects.equals(TemplateName, p.TemplateName)
				&& Objects.equals(TemplateDescription, p.TemplateDescription)
				&& Arrays.deepEquals(slots(), p.slots());
	}

	public BBytes getNetworkId() {
		return NetworkId;
	}

	public void setNetworkId(BBytes networkId) {
		NetworkId = networkId;
	}

	public String getTemplateName() {
		return TemplateName;
	}

	public void setTemplateName(String templateName) {
		TemplateName = templateName;
	}

	public String getTemplateDescription() {
		return TemplateDescription;
	}

	public void setTemplateDescription(String templateDescription) {
		TemplateDescription = templateDescription;
	}

	/**
	 * The numbered accessors touch the same arrays as the indexed getters, so a value set with
	 * setBool0(v) is then seen by getBool(0) and by writePostTemplate.
	 */
	public String getBool0() {
		return Bools[0];
	}

	public void setBool0(String v) {
		Bools[0] = v;
	}

	public String getBool1() {
		return Bools[1];
	}

	public void setBool1(String v) {
		Bools[1] = v;
	}

	public String getBool2() {
		return Bools[2];
	}

	public void setBool2(String v) {
		Bools[2] = v;
	}

	public String getBool3() {
		return Bools[3];
	}

	public void setBool3(String v) {
		Bools[3] = v;
	}

	public String getBool4() {
		return Bools[4];
	}

	public void setBool4(String v) {
		Bools[4] = v;
	}

	public String getBool5() {
		return Bools[5];
	}

	public void setBool5(String v) {
		Bools[5] = v;
	}

	public String getBool6() {
		return Bools[6];
	}

	public void setBool6(String v) {
		Bools[6] = v;
	}

	public String getBool7() {
		return Bools[7];
	}

	public void setBool7(String v) {
		Bools[7] = v;
	}

	public String getBool8() {
		return Bools[8];
	}

	public void setBool8(String v) {
		Bools[8] = v;
	}

	public String getBool9() {
		return Bools[9];
	}

	public void setBool9(String v) {
		Bools[9] = v;
	}

	public String getDouble0() {
		return Doubles[0];
	}

	public void setDouble0(String v) {
		Doubles[0] = v;
	}

	public String getDouble1() {
		return Doubles[1];
	}

	public void setDouble1(String v) {
		Doubles[1] = v;
	}

	public String getDouble2() {
		return Doubles[2];
	}

	public void setDouble2(String v) {
		Doubles[2] = v;
	}

	public String getDouble3() {
		return Doubles[3];
	}

	public void setDouble3(String v) {
		Doubles[3] = v;
	}

	public String getDouble4() {
		return Doubles[4];
	}

	public void setDouble4(String v) {
		Doubles[4] = v;
	}

	public String getDouble5() {
		return Doubles[5];
	}

	public void setDouble5(String v) {
		Doubles[5] = v;
	}

	public String getDouble6() {
		return Doubles[6];
	}

	public void setDouble6(String v) {
		Doubles[6] = v;
	}

	public String getDouble7() {
		return Doubles[7];
	}

	public void setDouble7(String v) {
		Doubles[7] = v;
	}

	public String getDouble8() {
		return Doubles[8];
	}

	public void setDouble8(String v) {
		Doubles[8] = v;
	}

	public String getDouble9() {
		return Doubles[9];
	}

	public void setDouble9(String v) {
		Doubles[9] = v;
	}

	public String getNum0() {
		return Nums[0];
	}

	public void setNum0(String v) {
		Nums[0] = v;
	}

	public String getNum1() {
		return Nums[1];
	}

	public void setNum1(String v) {
		Nums[1] = v;
	}

	public String getNum2() {
		return Nums[2];
	}

	public void setNum2(String v) {
		Nums[2] = v;
	}

	public String getNum3() {
		return Nums[3];
	}

	public void setNum3(String v) {
		Nums[3] = v;
	}

	public String getNum4() {
		return Nums[4];
	}

	public void setNum4(String v) {
		Nums[4] = v;
	}

	public String getNum5() {
		return Nums[5];
	}

	public void setNum5(String v) {
		Nums[5] = v;
	}

	public String getNum6() {
		return Nums[6];
	}

	public void setNum6(String v) {
		Nums[6] = v;
	}

	public String getNum7() {
		return Nums[7];
	}

	public void setNum7(String v) {
		Nums[7] = v;
	}

	public String getNum8() {
		return Nums[8];
	}

	public void setNum8(String v) {
		Nums[8] = v;
	}

	public String getNum9() {
		return Nums[9];
	}

	public void setNum9(String v) {
		Nums[9] = v;
	}

	public String getRef0() {
		return Refs[0];
	}

	public void setRef0(String v) {
		Refs[0] = v;
	}

	public String getRef1() {
		return Refs[1];
	}

	public void setRef1(String v) {
		Refs[1] = v;
	}

	public String getRef2() {
		return Refs[2];
	}

	public void setRef2(String v) {
		Refs[2] = v;
	}

	public String getString0() {
		return Strings[0];
	}

	public void setString0(String v) {
		Strings[0] = v;
	}

	public String getString1() {
		return Strings[1];
	}

	public void setString1(String v) {
		Strings[1] = v;
	}

	public String getString2() {
		return Strings[2];
	}

	public void setString2(String v) {
		Strings[2] = v;
	}

	public String getString3() {
		return Strings[3];
	}

	public void setString3(String v) {
		Strings[3] = v;
	}

	public String getString4() {
		return Strings[4];
	}

	public void setString4(String v) {
		Strings[4] = v;
	}

	public String getString5() {
		return Strings[5];
	}

	public void setString5(String v) {
		Strings[5] = v;
	}

	public String getString6() {
		return Strings[6];
	}

	public void setString6(String v) {
		Strings[6] = v;
	}

	public String getString7() {
		return Strings[7];
	}

	public void setString7(String v) {
		Strings[7] = v;
	}

}
