/*
 * Converts byte data and peers to and from a text block of Base64 lines framed by START and END
 * marker lines, and stores such blocks in files. Writing goes from a peer through
 * FileUtils.writePeer into a byte buffer and then bytes2MIME. Reading goes from a reader through
 * readMIME2Bytes to Base64 decoding and then FileUtils.readPeer. Because readMIME2Bytes stops
 * right after an END line, repeated calls on one reader return successive blocks; readPeers and
 * main use this to walk a file holding many peers. The key-set file puts a key set and a peer in
 * one block, which are read back in the same order.
 */
package org.aldenix.utilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.i2p.data.Base64;

import org.aldenix.db.so.Peer;
import org.aldenix.security.KeySet;
import org.aldenix.security.SecurityTools;

public class DumbMIME
{
  public static String START="START--------234~~>>OFS<<!---~~~~------";
  public static String END="END--------234~~>>OFS<<!---~~~~------";
  /**
   * Maximum number of Base64 characters per line written by bytes2MIME.
   */
  public static int LineWidth=60;

  public DumbMIME()
  {
    super();
  }

  public static String bytes2MIME(byte[] data)
  {
    StringBuilder sb=new StringBuilder();
    sb.append(START);
    sb.append("\n");
    String raw=Base64.encode(data);
    // With LineWidth 60 and 150 encoded characters, the slices are 0-60, 60-120 and 120-150;
    // Math.min stops the last slice at the string's end.
    for( int idx=0; idx<raw.length(); idx+=LineWidth ) {
      int end=Math.min(idx+LineWidth,raw.length());
      sb.append(raw.substring(idx,end));
      sb.append("\n");
    }
    sb.append(END);
    return sb.toString();
  }

  public static void writeBytes2MIME(byte[] data, PrintWriter pw)
  {
    // The blank line before the block keeps the START marker on a line of its own, even when the
    // writer's earlier output did not end a line, because readers compare whole lines to START.
    pw.println();
    pw.println(bytes2MIME(data));
  }


  public static Peer getMIME2Peer(String mime) throws IOException
  {
    ByteCounter bc=new ByteCounter();

    // Splits on any whitespace rather than on lines, so the markers are matched as whole tokens
    // and the line breaks inside the Base64 vanish. This works because neither marker contains
    // whitespace.
    String[] lines=mime.split("\\s+");

    StringBuilder sb=new StringBuilder();

    boolean end=false;
    boolean start=false;

    for(int cnt=0; cnt<lines.length && !end; cnt++) {
      // END is checked before appending and START after, so neither marker lands in the buffer.
      // Only tokens strictly between the first START and the next END are kept, and the loop stops
      // at END.
      if (lines[cnt].equals(END)) {
        end=true;
      }
      if (start && !end) {
        sb.append(lines[cnt]);
      }
      if (lines[cnt].equals(START)) {
        start=true;
      }
    }
    String s=sb.toString();
    // No text between the markers, or no markers at all, gives null without decoding.
    if (s.length()>0) {
      byte[] b=Base64.decode(sb.toString());

      if (b != null) {
        ByteArrayInputStream bis=new ByteArrayInputStream(b);
        return FileUtils.readPeer(bis,bc,new Version());
      }
    }

    return null;
  }

  public static String getPeer2MIME(Peer p) throws IOException
  {
    ByteCounter c=new ByteCounter();
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    FileUtils.writePeer(bos,p,c);
    byte[] b=bos.toByteArray();
    return bytes2MIME(b);
  }

  public static void writePeer2MIME(Peer p, PrintWriter pw) throws IOException
  {
    ByteCounter c=new ByteCounter();
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    FileUtils.writePeer(bos,p,c);
    byte[] b=bos.toByteArray();
    writeBytes2MIME(b,pw);
  }

  public static byte[] readMIME2Bytes(BufferedReader br)
    throws IOException
  {
    boolean start=false;
    StringBuilder sb=new StringBuilder();
    while (true) {
      String str=br.readLine();
      // End of input before an END line returns null, which readMIME2Peer and readPeers treat as
      // no more blocks.
      if (str==null) {
        return null;
      }
      // Lines before START are skipped, and the START line itself is not appended because the flag
      // is set only after the append check.
      if (str.equals(END)) {
        return Base64.decode(sb.toString());
      }
      if (start) {
        sb.append(str);
      }
      if (str.equals(START)) {
        start=true;
      }
    }
  }

  public static Peer readMIME2Peer(BufferedReader br)
    throws IOException
  {
    ByteCounter c=new ByteCounter();
    byte[] b=readMIME2Bytes(br);
    if (b==null) {
      return null;
    }
    ByteArrayInputStream bis=new ByteArrayInputStream(b);
    return FileUtils.readPeer(bis,c,new Version());
  }

  public static byte[] readFile(File f)
    throws IOException
  {
    BufferedReader br=new BufferedReader(new FileReader(f));
    try {
      return readMIME2Bytes(br);
    } finally {
      br.close();
    }
  }

  public static void writeFile(File f, byte[] b)
    throws IOException
  {
    PrintWriter pw=new PrintWriter(new FileOutputStream(f));
    writeBytes2MIME(b,pw);
    pw.close();
    // PrintWriter records write failures instead of throwing, so checkError after close turns them
    // into an IOException.
    if (pw.checkError()) {
      throw new IOException("Error writing "+f);
    }
  }


  public static void writePeerFile(File f, Peer p)
    throws IOException
  {
    PrintWriter pw=new PrintWriter(new FileOutputStream(f));
    writePeer2MIME(p,pw);
    pw.close();
  }

  public static Peer readPeerFile(File f)
    throws IOException
  {
    BufferedReader br=new BufferedReader(new FileReader(f));
    try {
      return readMIME2Peer(br);
    } finally {
      br.close();
    }
  }

  public static void savePeers(File f, List<Peer> pl)
    throws IOException
  {
    PrintWriter pw=new PrintWriter(new FileOutputStream(f));
    Iterator<Peer> iter=pl.iterator();

    while(iter.hasNext()) {
      Peer p=iter.next();
      writePeer2MIME(p,pw);
    }
    pw.close();
  }

  public static List<Peer> readPeers(File f)
    throws IOException
  {
    LinkedList<Peer> pl=new LinkedList<Peer>();
    BufferedReader br=new BufferedReader(new FileReader(f));
    Peer p;
    boolean ok=true;
    try {
      while (ok) {
        // A null result means the reader reached end of input without another complete block,
        // which ends the loop.
        p=readMIME2Peer(br);
        if (p==null) {
          ok=false;
        } else {
          pl.add(p);
        }
      }
    } finally {
      br.close();
    }
    return pl;
  }

  public static void writeMyDataFile(File f, KeySet k, Peer p)
    throws IOException
  {
    ByteCounter c=new ByteCounter();
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    // The key set and the peer are written back to back into one buffer with a shared counter, so
    // readKeySetFile must read them in this same order.
    SecurityTools.writeKeySet(k,bos,c);
    FileUtils.writePeer(bos,p,c);
    byte[] b=bos.toByteArray();
    writeFile(f,b);
  }

  /**
   * Reads the key set and peer stored by writeMyDataFile.
   */

  public static MyData readKeySetFile(File f)
    throws IOException
  {
    ByteCounter c=new ByteCounter();

    byte[] b=readFile(f);

    if (b==null) {
      return null;
    }

    ByteArrayInputStream bis=new ByteArrayInputStream(b);
    MyData md=new MyData();
    md.KeySet=SecurityTools.readKeySet(bis,c);
    // Reads the peer from the point where the key set read left the stream.
    md.Peer=FileUtils.readPeer(bis,c,new Version());
    return md;
  }


  public static void main(String[] arg)
  {

    // Exits with status 1 when no file argument is given.
    if (arg.length<1) {
      System.out.println("You must specify the peer data file.");
      System.exit(1);
    }

    try {
      File f=new File(arg[0]);
      FileInputStream fis=new FileInputStream(f);
      BufferedReader br=new BufferedReader(new InputStreamReader(fis));

      Peer p=readMIME2Peer(br);
      int cnt=0;
      while(p!=null) {
        System.out.println("=================================== "+cnt);
        System.out.println("Nickname: "+p.getNickname());
        System.out.println("Intro:    "+p.getIntroduction());
        System.out.println("Hostname: "+p.getLocation());
        System.out.println("Update num: "+p.getUpdateCount());
        cnt++;
        // Each call consumes one block, so the loop prints the peers in file order, numbered from
        // 0, until none is left.
        p=readMIME2Peer(br);
      }

      br.close();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
