/*
 * Holds a running long total that each add call increases by its argument.
 */
package org.aldenix.utilities;

public class ByteCounter
{
  private long Number;

  public ByteCounter()
  {
    super();
  }


  public void add(long v)
  {
    Number+=v;
  }

  public long getNumber()
  {
    return Number;
  }
}
