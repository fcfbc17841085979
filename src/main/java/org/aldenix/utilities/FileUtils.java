package org.aldenix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.SecurityTools;

/**
 * Useful file utilities for writing data to an outputstream.
 * Special types:
 * Date
 * boolean
 * bytes[]
 * double
 * int
 * long
 * String
 */
public class FileUtils {

	/** Logger */
	public static final Logger Log = Logger.getLogger(FileUtils.class.getName());

	/** Maximum file size to send */
	public static long MAXFILESIZE = 2 * 1024 * 1024;

	/** Maximum number of bytes allowed in a byte[] */
	public static long MAXBYTES = 8192;

	/**
	 * VERSION is the record version byte written and required for posts, messages, networks,
	 * authorizations and subscriptions. VERSION_CUR goes on peers and decides whether the network
	 * public flag is sent.
	 */
	public static int VERSION = 0x02;
	public static int VERSION_02 = 0x02;
	public static int VERSION_10 = 0x10;

	public static int VERSION_CUR = VERSION_10;

	/**
	 * Checks to see if the Byte array is not larger than the allared size.
	 * @param b -  byte array to check
	 * @return true if valid, false if too large.
	 */
	public static boolean validateBytes(byte b[]) { if (b!=null && b.length > MAXBYTES) return false; return true; }

	/**
	 * Writes a byte array to an output stream.  Actual bytes are preceded by one byte flag whether or not it is null. Uses ByteCount to keep track of how many bytes are written.
	 * @param os - output stream
	 * @param b - byte array
	 * @param c - ByteCount counter.
	 * @throws IOException
	 */
	public static void writeBytes(OutputStream os, byte b[], ByteCounter c)throws IOException {

		// validateBytes accepts null, so a null array reaches the flag below instead of failing
		// here.
		if (!validateBytes(b)) throw new IOException("Too much data. " + b.length);

		// Flag 2 marks a null array and 1 marks data, the reverse of writeBBytes and
		// writePostMessage. Data is a big-endian 4-byte length and then the bytes. Example: an
		// 8-byte array takes 1 + 4 + 8 = 13 bytes.
		if (b == null) { os.write(2); c.add(1); } else {
			os.write(1);
			c.add(1);
			byte ob[] = new byte[b.length+4];
			ByteBuffer buf = ByteBuffer.wrap(ob);
			buf.putInt(b.length);
			buf.put(b);

			os.write(ob);
			c.add(ob.length);

		}
	}

	/**
	 * Reads a bytes array from an input stream and creates a Byte array.  Notes the first byte to see if it is null and does not read any more bits.  Maximum byte length is register in MAXBYTES
	 * @param i - input stream
	 * @param c - byte counter
	 * @return byte array read in
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream i, ByteCounter c) throws IOException {
		int f = i.read();
		c.add(1);
		if (f == 2) return null;

		byte lb[] = new byte[4];
		fillBytes(lb, i);
		c.add(lb.length);
		ByteBuffer buf = ByteBuffer.wrap(lb);

		int len = buf.getInt();

		// The length is checked before allocating, so a corrupted prefix cannot demand a negative
		// or oversized array. The limit matches what writeBytes allows.
		if (len < 0) throw new IOException("Invalid byte buffer length.");
		if (len > MAXBYTES) throw new IOException("Byte buffer too large.");

		byte ob[] = new byte[len];
		fillBytes(ob, i);
		c.add(ob.length);


		return ob;
	}

	/**
	 * Reads in a full byte array from an input stream.  If the stream does not contain enough data to fill
	 * it up, an IOException is thrown.
	 * @param b
	 * @param i
	 * @throws IOException
	 */
	public static void fillBytes(byte b[], InputStream i) throws IOException {
		//READ IN BUFFER SIZE
		int len = i.read(b);
		if (len < 0) { throw new IOException("No data recieved."); }

		int numzeros=0;
		// Two zero-length reads in a row are treated as a stalled stream and raise an IOException;
		// any positive read resets the count. A negative read inside the loop means the stream
		// ended short.
		while (len < b.length && len >= 0) {
			int il = i.read(b, len, b.length - len);

			if (il < 0) { throw new IOException("No data recieved."); }
			if (il == 0) numzeros++;
			if (il > 0) { len += il; numzeros = 0; }

			if (numzeros > 1) { throw new IOException("No data recieved."); }
		}
	}

	/**
	 * Writes a long value to an output stream.  Calls the writeBytes method to write the long value as a byte array of 8.
	 * @param v - long value to write
	 * @param os - output stream to use
	 * @param c - byte counter used to keep track of number of bytes written.
	 * @throws IOException
	 */
	public static void writeLong(long v, OutputStream os, ByteCounter c) throws IOException {
		byte b[] = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putLong(v);
		writeBytes(os, b, c);
	}

	/**
	 * Reads a long value from an input stream.  Calls the readBytes method and then turns the byte array into a long value
	 * @param is - input stream
	 * @param c - byte counter to keep track of number of bytes read.
	 * @return long
	 * @throws IOException
	 */
	public static long readLong(InputStream is, ByteCounter c) throws IOException {
		byte b[] = readBytes(is, c);
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getLong();
	}

	/**
	 * Write a date object to an output stream.  To save space, dates are converted to longs, and then written to the oustream.
	 * Calls the writeLong method to conver the date to a long and then write it to the output stream.
	 *
	 * Null dates are expected, so the first byte counted is written as a flag.
	 * @param d - date object to write
	 * @param os - output stream to use
	 * @param c - byte counter used to keep track of number of bytes written.
	 * @throws IOException
	 */
	public static void writeDate(Date d, OutputStream os, ByteCounter c)throws IOException {
		// A non-null date takes 1 flag byte plus 13 for the writeLong, 14 bytes in all.
		if (d==null) {os.write(2); c.add(1); } else { os.write(1);c.add(1); writeLong(d.getTime(), os, c);}
	}

	/**
	 * Reads a date object from an input stream.  The date is stored as a long, so this method calls readLong to parse the bytes, and then create the date object
	 *
	 * If the first byte is null, expects a date to be missing, and returns null as a date.
	 * @param is - input stream
	 * @param c - byte counter to use to keep track of number of byte read.
	 * @return Date object
	 * @throws IOException
	 */
	public static Date readDate(InputStream is, ByteCounter c) throws IOException {
		int v = is.read();
		c.add(1);

		// Only flag 2 means null; any other value is read as a date.
		if (v == 2) return null;

		long tv = readLong(is, c);
		return new Date(tv);
	}

	/**
	 * Writes a boolean value to an output stream.  Really just writes a 2 (true) or a 1 (false) to the outstream as a flag.
	 * @param b - boolean to write
	 * @param os - output stream to use
	 * @param c - byte counter to use to keep track of number of bytes written
	 * @throws IOException
	 */
	public static void writeBoolean(boolean b, OutputStream os, ByteCounter c) throws IOException {
		// A single counted byte: 2 for true, 1 for false.
		if (b) { os.write(2); c.add(1); } else {os.write(1); c.add(1); }
	}

	/**
	 * Checks the first byte read.  Just checks for a 2.  If not a 2, boolean is false.
	 * @param is - input stream to read from
	 * @param c - byte counter to use to keep track of number of bytes read.
	 * @return boolean value read in.
	 * @throws IOException
	 */
	public static boolean readBoolean(InputStream is, ByteCounter c)throws IOException {
		int v = is.read();
		c.add(1);
		// Any value other than 2 is false, including -1 at end of stream.
		if (v == 2) return true;

		return false;
	}

	/**
	 * Writes a double to an output stream.  Calls writeBytes method to create a byte array of 8 bytes length.
	 * @param v - double to write
	 * @param os - output stream to use
	 * @param c - byte counter to use to keep track of number of bytes written.
	 * @throws IOException
	 */
	public static void writeDouble(double v, OutputStream os, ByteCounter c) throws IOException {
		byte b[] = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putDouble(v);
		writeBytes(os,b,c);
	}

	/**
	 * Reads a double value from an input stream.  Calls the readBytes method and then turns into a double object.
	 * @param is - input stream
	 * @param c - byte counter
	 * @return double object read in.
	 * @throws IOException
	 */
	public static double readDouble(InputStream is, ByteCounter c) throws IOException {
		byte b[] = readBytes(is,c);
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getDouble();
	}
	
	/**
	 * Writes a int to an output stream.  Calls writeBytes method to create a byte array of 4 bytes length.
	 * @param v - int to write
	 * @param os - output stream to use
	 * @param c - byte counter to use to keep track of number of bytes written.
	 * @throws IOException
	 */
	public static void writeInt(int v, OutputStream os, ByteCounter c) throws IOException {
		byte b[] = new byte[4];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putInt(v);
		writeBytes(os,b,c);
	}

	/**
	 * Reads a int value from an input stream.  Calls the readBytes method and then turns into a int object.
	 * @param is - input stream
	 * @param c - byte counter
	 * @return int object read in.
	 * @throws IOException
	 */
	public static int readInt(InputStream is, ByteCounter c) throws IOException {
		byte b[] = readBytes(is,c);
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getInt();
	}
	
	
	/**
	 * Checks to see if the string is no too long.  If the string is null, it is considered valid.
	 * Calls validateBytes to check.
	 * @param s - string to check.
	 * @return true or false of string length.
	 */
	public static boolean validateString(String s) { if (s!= null) return validateBytes(s.getBytes(Charset.forName("UTF-16BE"))); return true; }

	/**
	 * Writes a String value to an output stream.  Calls writeBytes method to write the string as a byte array
	 * First byte value: null values are expected, so aflag byte is used to designate whether or not a property is attached to the outputstream.
	 * @param s - String to write
	 * @param os - output stream to use
	 * @param c - byte counter to use to keep track of number of bytes written.
	 * @throws IOException
	 */
	public static void writeString(String s, OutputStream os, ByteCounter c) throws IOException {
		// A non-null string carries two flags, this one and the one from writeBytes, so readString
		// must consume both. Example: "ab" is 4 bytes in UTF-16BE and takes 1 + 1 + 4 + 4 = 10
		// bytes. The size limit applies to the UTF-16BE bytes, so MAXBYTES of 8192 allows 4096
		// UTF-16 code units.
		if (s == null) { os.write(2); c.add(1); } else { os.write(1); c.add(1); writeBytes(os, s.getBytes(Charset.forName("UTF-16BE")),c); }
	}

	/**
	 * Reads a String value from an input stream.  Calls the readBytes method and translates the value to a string.
	 * First byte check will see if a null string was set.  If so, will return a null doesn't try to call readBytes.
	 * @param is - input stream
	 * @param c - byte counter
	 * @return String
	 * @throws IOException
	 */
	public static String readString(InputStream is, ByteCounter c) throws IOException {
		int v = is.read();
		c.add(1);

		if (v == 2) return null;

		byte b[] = readBytes(is, c);
		return new String(b, Charset.forName("UTF-16BE"));

	}

	/**
	 * Method to find any files with in a directory that have the filename specified.
	 * @param dir - path to be searched
	 * @param filename - regular expression to check various files
	 * @return List of files
	 */
	public static List<File> findFiles(String dir, String filename) {
		List<File> rf = new LinkedList<File>();

		File df = new File(dir);
		if (df.isDirectory()) {

			// The pattern is compiled once for the whole tree and uses regular-expression syntax,
			// not shell wildcards.
			Pattern p = Pattern.compile(filename);
			Matcher m = p.matcher("");

			findFiles(df, m, rf);
		}

		return rf;
	}

	/**
	 * Recursively check through directories to find files that match the filename provided.
	 * @param dir - directory to search.
	 * @param m - matcher to use to check file names
	 * @param rf - list to write found files to.
	 */
	private static void findFiles(File dir, Matcher m, List<File> rf) {
		if (!dir.exists() || !dir.isDirectory()) return;
		File fl[] = dir.listFiles();

		for (int cnt=0; cnt < fl.length; cnt++) {
			if (!fl[cnt].exists()) continue;

			if (fl[cnt].isDirectory()) {
				findFiles(fl[cnt], m, rf);
			} else {
				// The matcher is reused for each name. find() matches anywhere in the name, so an
				// unanchored pattern like "txt" also picks up "a.txt.bak". Only file names are
				// tested; directories are only descended into.
				m.reset(fl[cnt].getName());

				if (m.find()) {
					rf.add(fl[cnt]);
				}
			}
		}
	}

	/**
	 * Copy file from one file to another.  Offsets and number of bytes can be specified
	 * @param from - file to be copied from
	 * @param to - file to be copied to
	 * @param fromoffset - offset for file from
	 * @param tooffset - offset for file to
	 * @param size - number of bytes to copy.
	 * @throws IOException
	 */
	public static void copyFile(File from, File to, long fromoffset, long tooffset, long size) throws IOException {
		FileInputStream fis = new FileInputStream(from);
		// RandomAccessFile in "rw" mode does not truncate, so destination bytes outside the copied
		// range are kept.
		RandomAccessFile raf = new RandomAccessFile(to, "rw");
		try {

		fis.skip(fromoffset);
		raf.seek(tooffset);

		long xfered = 0;
		byte buffer[] = new byte[1024];
		while (xfered < size) {
			// Each read is capped at the smaller of the buffer size and the bytes still owed, so
			// the int cast never exceeds 1024.
			int xln = fis.read(buffer, 0, (int) Math.min(buffer.length, (size-xfered)));
			// A source that ends before size bytes are copied raises IOException.
			if (xln < 0) { throw new IOException("End of file reach prematurely."); }
			raf.write(buffer,0,xln);
			xfered += xln;
		}

		} finally {
			fis.close();
			raf.close();
		}
	}

	/**
	 * Copy file from one file to another.
	 * @param from - file to be copied from
	 * @param to - file to be copied to
	 * @param deleteoncopy - set to true to have source file deleted.
	 * @throws IOException
	 */
	public static void copyFile(File from, File to, boolean deleteoncopy) throws IOException {
		// FileOutputStream truncates the destination first. The source is deleted only after both
		// channels are closed.
		FileOutputStream fos = new FileOutputStream(to);

		FileChannel foc = fos.getChannel();
		try {

		FileInputStream fis = new FileInputStream(from);
		FileChannel fic = fis.getChannel();
		try {

		foc.transferFrom(fic, 0, from.length());

		} finally {
			fic.close();
		}
		} finally {
			foc.close();
		}

		if (deleteoncopy) from.delete();
	}

	/**
	 * Checks to see that peer information is valid.  Checks length of nickname, introduction, location.
	 * @param p - Peer information to be validated
	 * @return true if valid, false is not
	 */
	public static boolean validatePeer(Peer p) {
		if (p != null) {
			if (!validateString(p.getIntroduction())) { return false; }
			if (!validateString(p.getNickname())) { return false; }
			// getLocation is cast to String, so a location of another type throws
			// ClassCastException here and in writePeer.
			if (!validateString((String) p.getLocation())) { return false; }
		}
		return true;
	}

	/**
	 * Writes a Peer to the outputstream.
	 * Version byte written.
	 * Then all information written.
	 * @param os - outputstream to use
	 * @param p - Peer information to write.
	 * @param c - bytecounter to use to keep track of number of write.
	 * @throws IOException
	 */
	public static void writePeer(OutputStream os, Peer p, ByteCounter c) throws IOException {

		// Peers are written with VERSION_CUR, unlike the other records, which use VERSION.
		// readPeer hands this byte back through Version without checking it.
		os.write(VERSION_CUR);
		writeLong(p.getUpdateCount(), os, c);
		writeString(p.getIntroduction(), os, c);
		SecurityTools.writePublicKeySet(p.getPeerKeys(), os, c);
		writeString((String) p.getLocation(), os, c);
		writeString(p.getNickname(), os, c);
		// Identity must not be null, since its bytes are taken directly.
		writeBytes(os,p.getIdentity().getBytes(), c);
		writeDate(p.getRDate(), os, c);
		SecurityTools.writeSignedDigest(p.getLocationSignature(), os, c);
	}

	/**
	 * Read in a Peer object from an input stream
	 * @param is - input stream to use
	 * @param c - byte counter to keep track of number of byte read.
	 * @param v - Version pointer
	 * @return - new Peer object
	 * @throws IOException
	 */
	public static Peer readPeer(InputStream is, ByteCounter c, Version v) throws IOException {
		// The version byte goes to the caller unvalidated and is not added to the counter,
		// matching writePeer. Fields must be read in exactly the order writePeer wrote them.
		v.Version = is.read();

		Peer p = new Peer();
		p.setUpdateCount(readLong(is, c));
		p.setIntroduction(readString(is, c));
		p.setPeerKeys(SecurityTools.readPublicKeySet(is, c));
		p.setLocation(readString(is, c));
		p.setNickname(readString(is, c));
		p.setIdentity(new BBytes(readBytes(is, c)));
		p.setRDate(readDate(is, c));
		p.setLocationSignature(SecurityTools.readSignedDigest(is, c));

		return p;
	}


	/**
	 * Validate a PostMessage object.  Basically checks the size of all strings.
	 * @param m - message to validate
	 * @return true if valid.
	 */
	public static boolean validatePostMessage(PostMessage m) {
		if (m != null) {
			if (!validateString(m.getComment())) return false;
			if (!validateString(m.getFileName())) return false;
			if (!validateString(m.getSubject())) return false;


			// The eight indexed strings are checked through getString for indexes 0 to 7.
			for (int c=0; c < 8; c++)
				if (!validateString(m.getString(c))) return false;
		}
		return true;
	}

	/**
	 * Write the post message to an output stream.
	 * A version byte is written first.
	 * Then second byte is written to indicate null post.
	 * then all objects in the post are written.
	 * @param os - output stream to use
	 * @param m - PostMessage object to write
	 * @param c - bytecounter to keep track of number of bytes writting
	 * @throws IOException
	 */
	public static void writePostMessage(OutputStream os, PostMessage m, ByteCounter c) throws IOException {
		os.write(VERSION);

		// Here 1 marks a null message and 2 a present one, the reverse of writeBytes. The version
		// byte before it is not counted, and readPostMessage leaves it out of the count as well.
		if (m == null) { c.add(1); os.write(1); } else {
			c.add(1);
			os.write(2);
			writeBBytes(os, m.getRef0(),c);
			writeBBytes(os, m.getRef1(),c);
			writeBBytes(os, m.getRef2(),c);
			writeBBytes(os, m.getUseTemplate(),c);

			writeString(m.getComment(), os,c);
			writeString(m.getString0(), os,c);
			writeString(m.getString1(), os,c);
			writeString(m.getString2(), os,c);
			writeString(m.getString3(), os,c);
			writeString(m.getString4(), os,c);
			writeString(m.getString5(), os,c);
			writeString(m.getString6(), os,c);
			writeString(m.getString7(), os,c);
			writeString(m.getFileName(), os,c);
			writeString(m.getSubject(), os,c);

			writeDouble(m.getDouble0(), os,c);
			writeDouble(m.getDouble1(), os,c);
			writeDouble(m.getDouble2(), os,c);
			writeDouble(m.getDouble3(), os,c);
			writeDouble(m.getDouble4(), os,c);
			writeDouble(m.getDouble5(), os,c);
			writeDouble(m.getDouble6(), os,c);
			writeDouble(m.getDouble7(), os,c);
			writeDouble(m.getDouble8(), os,c);
			writeDouble(m.getDouble9(), os,c);

			writeLong(m.getNum0(), os,c);
			writeLong(m.getNum1(), os,c);
			writeLong(m.getNum2(), os,c);
			writeLong(m.getNum3(), os,c);
			writeLong(m.getNum4(), os,c);
			writeLong(m.getNum5(), os,c);
			writeLong(m.getNum6(), os,c);
			writeLong(m.getNum7(), os,c);
			writeLong(m.getNum8(), os,c);
			writeLong(m.getNum9(), os,c);

			writeBoolean(m.isBool0(),os,c);
			writeBoolean(m.isBool1(),os,c);
			writeBoolean(m.isBool2(),os,c);
			writeBoolean(m.isBool3(),os,c);
			writeBoolean(m.isBool4(),os,c);
			writeBoolean(m.isBool5(),os,c);
			writeBoolean(m.isBool6(),os,c);
			writeBoolean(m.isBool7(),os,c);
			writeBoolean(m.isBool8(),os,c);
			writeBoolean(m.isBool9(),os,c);
		}
	}

	/**
	 * Read in a PostMessage object from an input stream
	 * @param is - Input stream to use
	 * @param c - ByteCounter to count bytes read
	 * @return PostMessage object
	 * @throws IOException
	 */

	public static PostMessage readPostMessage(InputStream is, ByteCounter c) throws IOException {
		int vr = is.read();
		// Only VERSION is accepted. After it, flag 2 means a message follows, and any other value
		// yields null.
		if (vr != VERSION) throw new IOException("Unknown version.");

		int v = is.read();
		c.add(1);

		if (v==2) {
			PostMessage pm = new PostMessage();

			pm.setRef0(readBBytes(is,c));
			pm.setRef1(readBBytes(is,c));
			pm.setRef2(readBBytes(is,c));
			pm.setUseTemplate(readBBytes(is,c));

			pm.setComment(readString(is,c));
			pm.setString0(readString(is,c));
			pm.setString1(readString(is,c));
			pm.setString2(readString(is,c));
			pm.setString3(readString(is,c));
			pm.setString4(readString(is,c));
			pm.setString5(readString(is,c));
			pm.setString6(readString(is,c));
			pm.setString7(readString(is,c));

			pm.setFileName(readString(is,c));
			pm.setSubject(readString(is,c));

			pm.setDouble0(readDouble(is,c));
			pm.setDouble1(readDouble(is,c));
			pm.setDouble2(readDouble(is,c));
			pm.setDouble3(readDouble(is,c));
			pm.setDouble4(readDouble(is,c));
			pm.setDouble5(readDouble(is,c));
			pm.setDouble6(readDouble(is,c));
			pm.setDouble7(readDouble(is,c));
			pm.setDouble8(readDouble(is,c));
			pm.setDouble9(readDouble(is,c));

			pm.setNum0(readLong(is,c));
			pm.setNum1(readLong(is,c));
			pm.setNum2(readLong(is,c));
			pm.setNum3(readLong(is,c));
			pm.setNum4(readLong(is,c));
			pm.setNum5(readLong(is,c));
			pm.setNum6(readLong(is,c));
			pm.setNum7(readLong(is,c));
			pm.setNum8(readLong(is,c));
			pm.setNum9(readLong(is,c));

			pm.setBool0(readBoolean(is,c));
			pm.setBool1(readBoolean(is,c));
			pm.setBool2(readBoolean(is,c));
			pm.setBool3(readBoolean(is,c));
			pm.setBool4(readBoolean(is,c));
			pm.setBool5(readBoolean(is,c));
			pm.setBool6(readBoolean(is,c));
			pm.setBool7(readBoolean(is,c));
			pm.setBool8(readBoolean(is,c));
			pm.setBool9(readBoolean(is,c));
			return pm;
		} else { return null; }
	}

	/**
	 * Writes a BBytes value.  Flag byte 1 marks null, 2 marks that the bytes follow.
	 */
	public static void writeBBytes(OutputStream os, BBytes b, ByteCounter c) throws IOException {
		if (b==null) { os.write(1); c.add(1); } else {
			os.write(2);
			c.add(1);
			writeBytes(os, b.getBytes(), c);
		}
	}

	public static BBytes readBBytes(InputStream is, ByteCounter c) throws IOException {
		// Only flag 2 yields bytes; any other value, including -1 at end of stream, gives null.
		int v = is.read();
		c.add(1);
		if (v==2) {
			byte b[] = readBytes(is, c);
			return new BBytes(b);
		} else {
			return null;
		}
	}
	
	
	public static boolean validatePostTemplate(PostTemplate p) {
		if (p != null) {
			for (int c=0; c<  10; c++) {
				if (!validateString(p.getBool(c))) return false;
			}
			for (int c=0; c<  10; c++) {
				if (!validateString(p.getDouble(c))) return false;
			}
			for (int c=0; c<  10; c++) {
				if (!validateString(p.getNum(c))) return false;
			}
			for (int c=0; c<  3; c++) {
				if (!validateString(p.getRef(c))) return false;
			}
			for (int c=0; c<  8; c++) {
				if (!validateString(p.getString(c))) return false;
			}
			if (!validateString(p.getTemplateDescription())) return false;
			if (!validateString(p.getTemplateName())) return false;
		}
		return true;
	}

	public static boolean validatePost(Post p) {
		if (p != null) {
			// Messages of any other type pass without checks.
			if (p.getMessage() instanceof PostMessage) {
				if (!validatePostMessage((PostMessage)p.getMessage())) {return false;	};
			}
			if (p.getMessage() instanceof PostTemplate) {
				if (!validatePostTemplate((PostTemplate)p.getMessage())) {return false; };
			}
		}
		return true;
	}

	public static void writePost(OutputStream os, Post p, ByteCounter c) throws IOException {
		os.write(VERSION);
		Object m = p.getMessage();

		writeBBytes(os, p.getFileReferenceDigest(), c);

		// Message kind tag: 1 is no message, 2 is PostMessage, 3 is PostTemplate. readPost leaves
		// the message null for any tag other than 2 or 3.
		if (m == null) { os.write(1); c.add(1); } else if (m instanceof PostMessage) {
			os.write(2); c.add(1);
			writePostMessage(os, (PostMessage) m, c);
		} else if (m instanceof PostTemplate){
			os.write(3); c.add(1);
			PostTemplate pt = (PostTemplate) m;
			PostTemplate.writePostTemplate(os, pt, c);
		}

		writeLong(p.getPostNumber(),os, c);
		writeBBytes(os,p.getNetworkId(),c);
		writeBoolean(p.isPosterHasFile(), os, c);
		writeDate(p.getRDate(), os, c);
		SecurityTools.writeSignedDigest(p.getSignedDigest(), os, c);
	}

	public static Post readPost(InputStream is, ByteCounter c) throws IOException {
		int vr = is.read();
		if (vr != VERSION) throw new IOException("Uknown version.");

		Post p = new Post();
		p.setFileReferenceDigest(readBBytes(is, c));

		int v = is.read();
		c.add(1);
		if (v == 2) {
			p.setMessage(readPostMessage(is, c));
		} else if (v == 3) {
			PostTemplate pt = PostTemplate.readPostTemplate(is, c);
			p.setMessage(pt);
		}

		p.setPostNumber(readLong(is,c));
		p.setNetworkId(readBBytes(is,c));
		p.setPosterHasFile(readBoolean(is, c));
		p.setRDate(readDate(is, c));
		p.setSignedDigest(SecurityTools.readSignedDigest(is, c));

		return p;
	}

	public static boolean validateNetwork(Network n) {
		if (n!=null) {
			if (!validateString(n.getDescription())) return false;
			if (!validateString(n.getTitle())) return false;
		}
		return true;
	}

	public static void writeNetwork(OutputStream os, Network n, ByteCounter c, int version) throws IOException {
		os.write(VERSION);

		writeString(n.getDescription(),os,c);
		writeLong(n.getNetworkNumber(),os,c);
		writeString(n.getTitle(),os,c);
		writeDate(n.getRDate(),os, c);
		// The public flag is only part of the current protocol version
		if (version == VERSION_CUR) {
			// Presence byte 0 means no public flag; 1 means a writeBoolean value follows.
			if (n.getPublic()==null) { 
				os.write(0); 
			} else { 
				os.write(1); 
				writeBoolean(n.getPublic(), os, c);
			}
		} else {
			// A node on an older version cannot receive the public flag, so such a network is
			// refused rather than sent without it.
			if (n.getPublic() != null) throw new RuntimeException("THIS IS BAD!  YOU CANNOT SEND NEW NETWORKS TO OLD NODES!");
		}
		SecurityTools.writeSignedDigest(n.getSignature(), os, c);
	}

	public static Network readNetwork(InputStream is, ByteCounter c, int version) throws IOException {
		int v = is.read();
		if (v != VERSION) throw new IOException("Unknown version.");

		Network n = new Network();
		n.setDescription(readString(is,c));
		n.setNetworkNumber(readLong(is,c));
		n.setTitle(readString(is,c));
		n.setRDate(readDate(is,c));
		if (version == VERSION_CUR) {
			int in = is.read();
			if (in == 1) {
				n.setPublic(readBoolean(is,c));
			}
		}
		n.setSignature(SecurityTools.readSignedDigest(is,c));
		return n;
	}


	public static void writeNetworkAuth(OutputStream os, NetworkAuthorization na, ByteCounter c)  throws IOException {
		os.write(VERSION);
		writeBBytes(os, na.getNetworkId(),c);
		writeBBytes(os, na.getPeerId(),c);
		writeInt(na.getSignAuthority(),os,c);
		writeLong(na.getSignatureNumber(),os,c);
		writeDate(na.getRDate(),os,c);
		SecurityTools.writeSignedDigest(na.getSignature(), os, c);
	}

	public static NetworkAuthorization readNetworkAuth(InputStream is, ByteCounter c) throws IOException {
		int v = is.read();
		if (v != VERSION) throw new IOException("Unknown version.");

		NetworkAuthorization na =  new NetworkAuthorization();
		na.setNetworkId(readBBytes(is,c));
		na.setPeerId(readBBytes(is,c));
		na.setSignAuthority(readInt(is,c));
		na.setSignatureNumber(readLong(is,c));
		na.setRDate(readDate(is,c));
		na.setSignature(SecurityTools.readSignedDigest(is, c));
		return na;
	}

	public static boolean validatePublicPost(PublicPost p) {
		if (p != null) {
			if (p.getMessage() instanceof String){ if (!validateString((String)p.getMessage())) return false; }
			// BBytes payloads are checked against MAXBYTES directly, while strings are checked by
			// their UTF-16BE size.
			if (p.getMessage() instanceof BBytes){ if (!validateBytes(((BBytes)p.getMessage()).getBytes())) return false; }
		}
		return true;
	}

	public static void writePublicPost(OutputStream os, PublicPost p, ByteCounter c)throws IOException {
		os.write(VERSION);

		Object m = p.getMessage();

		// Message kind tag: 1 is null, 2 is String, 3 is BBytes. A String then adds its own null
		// flag and the writeBytes flag, so "ab" takes 1 + 1 + 1 + 4 + 4 = 11 bytes after the
		// version byte.
		if (m == null) { os.write(1); c.add(1); } else 
			if (m instanceof String) {os.write(2); c.add(1); writeString((String) m, os, c);} else
				if (m instanceof BBytes){ os.write(3); c.add(1); writeBBytes(os, (BBytes) m,c); }
				else
					throw new IOException ("Unknown message type. " + m);


		writeBoolean(p.isEncrypted(),os,c);
		writeBBytes(os, p.getNetworkId(),c);
		writeLong(p.getPostNumber(),os, c);
		writeDate(p.getRDate(),os, c);
		SecurityTools.writeSignedDigest(p.getSignature(),os,c);
	}

	public static PublicPost readPublicPost(InputStream is, ByteCounter c) throws IOException {
		int vr = is.read();
		if (vr != VERSION) throw new IOException("Unknown version.");

		PublicPost p = new PublicPost();
		int v = is.read();
		c.add(1);

		if (v == 2) { p.setMessage(readString(is,c)); } else if (v == 3) { p.setMessage(readBBytes(is,c)); }

		p.setEncrypted(readBoolean(is,c));
		p.setNetworkId(readBBytes(is,c));
		p.setPostNumber(readLong(is,c));
		p.setRDate(readDate(is,c));
		p.setSignature(SecurityTools.readSignedDigest(is,c));

		return p;
	}

	public static void writeSubscribe(OutputStream os, Subscribe s, ByteCounter c) throws IOException {
		os.write(VERSION);
		writeBBytes(os, s.getNetworkID(),c);
		writeDate(s.getRDate(),os,c);
		writeLong(s.getSubNumber(),os,c);
		writeBoolean(s.isSubscribe(),os,c);
		SecurityTools.writeSignedDigest(s.getSignature(),os,c);
	}

	public static Subscribe readSubscribe(InputStream s, ByteCounter c) throws IOException {
		int v = s.read();
		// Unlike the other readers, a version mismatch returns null instead of throwing. The byte
		// is consumed either way.
		if (v != VERSION) return null;

		Subscribe sb = new Subscribe();
		sb.setNetworkID(readBBytes(s,c));
		sb.setRDate(readDate(s,c));
		sb.setSubNumber(readLong(s,c));
		sb.setSubscribe(readBoolean(s,c));
		sb.setSignature(SecurityTools.readSignedDigest(s,c));
		return sb;
	}

	public static void sendFile(OutputStream os, File in, ByteCounter c) throws IOException {
		long numlength = in.length();
		if (numlength > MAXFILESIZE) throw new IOException("File too large to send. " + numlength);

		// The length goes out as a 13-byte writeLong, and the raw file bytes follow with no
		// further framing, which is what readFile expects.
		writeLong(numlength, os, c);
		FileInputStream fis = new FileInputStream(in);
		FileChannel fic = fis.getChannel();

		WritableByteChannel oc = Channels.newChannel(os);

		long pos=0;

		try {
		// transferTo may move fewer bytes than asked, so the loop continues from the advanced
		// position until the whole length is sent.
		while ( numlength > 0l) { 
			long num = fic.transferTo(pos, numlength, oc);
			c.add(num);
			pos += num;
			numlength -= num;
		}

		} finally {
			fic.close();
		}
	}

	public static void sendFile(OutputStream os, File in, long start, long size, ByteCounter c) throws IOException {

		// The limit applies to the requested range and is checked before the length prefix is
		// written.
		if (size > MAXFILESIZE) throw new IOException("Too much data to send from file. " + size);

		writeLong(size,os,c);

		FileInputStream fis = new FileInputStream(in);
		FileChannel fic = fis.getChannel();

		WritableByteChannel oc = Channels.newChannel(os);

		long pos=0;

		try {
		while (size > 0) {
			// Positions are relative to start, so the bytes sent run from start to start + size -
			// 1.
			long num = fic.transferTo(start+pos,size, oc);
			c.add(num);
			if (num == 0 && start + pos >= fic.size()) throw new IOException("End of file reach prematurely.");

			size -= num;
			pos += num;
		}

		} finally {
			fic.close();
		}
	}

	public static void readFile(InputStream is, File f, ByteCounter c) throws IOException {

		// The target is opened and truncated before the length is read, so a rejected or failed
		// transfer leaves it empty or partial.
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel foc = fos.getChannel();
		try {


		long len = readLong(is, c);

		// Lengths above MAXFILESIZE (2 * 1024 * 1024 = 2097152 bytes) are refused before any data
		// is copied.
		if (len > MAXFILESIZE) throw new RuntimeException("File too large.");

		long pos=0;
		ReadableByteChannel ic = Channels.newChannel(is);

		while (len > 0) {
			long nt = foc.transferFrom(ic, pos, len);
			// transferFrom also gives 0 at the end of the stream; reading one byte tells the two
			// apart, and throws when the sender closed before all the bytes came.
			if (nt == 0) nt = readOneByte(ic, foc, pos);
			c.add(nt);

			// When no bytes have arrived yet, the loop waits half a second before retrying instead
			// of spinning.
			if (nt == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for file data.");
				}
			}
			len -= nt;
			pos += nt;
		}
		} finally {
			foc.close();
		}
	}

	private static long readOneByte(ReadableByteChannel ic, FileChannel foc, long pos) throws IOException {
		ByteBuffer one = ByteBuffer.allocate(1);
		int r = ic.read(one);
		if (r < 0) throw new IOException("End of stream reached prematurely.");
		one.flip();
		return foc.write(one, pos);
	}

	public static void deleteDir(String f) {
		deleteDir(new File(f));
	}

	public static void deleteDir(File f) {
		if (!f.exists()) return;

		// Children are deleted first because File.delete does not remove a non-empty directory.
		if (f.isDirectory()) {
			File fl[] = f.listFiles();
			for (int c=0; c < fl.length; c++) {
				deleteDir(fl[c]);
			}
		}
		f.delete();
	}

	public static boolean diff(File f0, File f1) throws IOException {
		// Files of different length cannot match, so neither needs to be read. Equal files end
		// with both reads at -1, which compare equal.
		if (f0.length() != f1.length()) return false;

		FileInputStream fi0 = new FileInputStream(f0);
		FileInputStream fi1 = new FileInputStream(f1);

		boolean eq = true;
		int b0, b1;
		do {
			b0 = fi0.read();
			b1 = fi1.read();

			if (b0 != b1) eq = false;
		} while (b0 != -1 && b1 != -1 && eq);
		fi0.close();
		fi1.close();

		return eq;
	}

	public static boolean diff(File f0, long offset0, File f1, long offset1, long size) throws IOException {
		FileInputStream fi0 = new FileInputStream(f0);

		// Offsets are skipped by reading one byte at a time.
		while (offset0 > 0) { fi0.read(); offset0--; }

		FileInputStream fi1 = new FileInputStream(f1);

		while (offset1 > 0) { fi1.read(); offset1--; }

		boolean eq = true;
		int b0, b1;
		// Both streams ending together counts as equal. Because this is a do-while, at least one
		// byte pair is compared even when size is zero.
		do {
			b0 = fi0.read();
			b1 = fi1.read();
			if (b0 != b1) eq = false;
			size--;
		} while (b0 != -1 && b1 != -1 && eq && size > 0);
		fi0.close();
		fi1.close();

		return eq;
	}
}
