/*
 * A FileIndex whose entries are BBytes values, stored as byte arrays through FileUtils.readBytes
 * and writeBytes. writeObject casts its argument, so any object that is not a BBytes throws
 * ClassCastException.
 */
package org.aldenix.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDigestIndex extends FileIndex
{
  public FileDigestIndex(String datadir, String indexfile)
  {
    super(datadir,indexfile);
  }

  @Override
  public Object readObject(InputStream input)
    throws IOException
  {
    ByteCounter c=new ByteCounter();
    byte[] b=FileUtils.readBytes(input,c);
    return new BBytes(b);
  }

  @Override
  public void writeObject(OutputStream output, Object object)
    throws IOException
  {
    ByteCounter c=new ByteCounter();
    BBytes b=(BBytes)object;
    FileUtils.writeBytes(output,b.getBytes(),c);
  }

}
