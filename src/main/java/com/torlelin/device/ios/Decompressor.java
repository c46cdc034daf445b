/*
 * Base for decoders of the streamer's image payloads, with one subclass per CompressionFormat.
 * fromName matches the format's string form ignoring case, and returns null with an error log when
 * nothing matches. createFor switches on the enum instead and throws IllegalArgumentException for
 * any other value. toString reports the format that getMethod returns.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Decompressor
{
   private static final Logger _log = LoggerFactory.getLogger(Decompressor.class);

   public abstract CompressionFormat getMethod();

   public abstract ByteSlice decompress(
         byte[] imageBytes,
         int offset,
         int size,
         int totalLength,
         int dupBufferLength)
      throws IOException, DataFormatException;

   public abstract BufferedImage decodeImage(byte[] imageBytes, int offset, int length)
      throws IOException;

   @Override
   public String toString()
   {
      return getMethod().toString();
   }

   /**
    * A null name matches nothing and also yields null, so callers must check the result.
    */
   public static Decompressor fromName(String methodName)
   {
      if (CompressionFormat.ZIP.toString().equalsIgnoreCase(methodName))
      {
         return new ZipDecompressor();
      }
      else if (CompressionFormat.NO_COMPRESSION.toString().equalsIgnoreCase(methodName))
      {
         return new FlatDecompressor();
      }
      else if (CompressionFormat.JPEG.toString().equalsIgnoreCase(methodName))
      {
         return new JpegDecompressor();
      }
      else if (CompressionFormat.JPEG_DONT_CACHE.toString().equalsIgnoreCase(methodName))
      {
         return new JpegNoCacheDecompressor();
      }
      else
      {
         _log.error("Unsupported decompression method " + methodName);
         return null;
      }
   }

   /**
    * A null method throws NullPointerException at the switch before the default case is reached.
    */
   public static Decompressor createFor(CompressionFormat method)
   {
      Decompressor result = null;
      switch (method)
      {
         case JPEG:
            result = new JpegDecompressor();
            break;

         case JPEG_DONT_CACHE:
            result = new JpegNoCacheDecompressor();
            break;

         case ZIP:
            result = new ZipDecompressor();
            break;

         case NO_COMPRESSION:
            result = new FlatDecompressor();
            break;

         default:
            throw new IllegalArgumentException("Unsupported decommpression method " + method);
      }
      return result;
   }
}
