package com.torlelin.device.ios;

public class ByteSlice
   implements Sizeable
{
   public byte[] array;
   public int offset;

   /** Creates the ByteSlice with a zero offset. */
   public ByteSlice(byte[] arg)
   {
      array = arg;
      offset = 0;
   }

   public ByteSlice(byte[] arg, int offset)
   {
      array = arg;
      this.offset = offset;
   }

   // Estimated size: 2 for a header plus one for every 4 bytes of the array.
   @Override
   public long getSize()
   {
      return 2 + (array == null ? 0 : array.length / 4);
   }
}
