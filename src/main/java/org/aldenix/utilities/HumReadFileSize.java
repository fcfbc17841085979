/*
 * Formats a byte count with the largest unit it strictly exceeds, truncating: 1536 gives 1KB,
 * while exactly 1024 gives 1024B.
 */
package org.aldenix.utilities;

public class HumReadFileSize
{
  public static long KB=1024;
  public static long MB=KB*KB;
  public static long GB=MB*KB;

  public static String fileSize(long size)
  {
    if (size>GB) {
      long gb=size/GB;
      return gb+"GB";
    }
    if (size>MB) {
      long mb=size/MB;
      return mb+"MB";
    }
    if (size>KB) {
      long kb=size/KB;
      return kb+"KB";
    }
    return size+"B";
  }
}
