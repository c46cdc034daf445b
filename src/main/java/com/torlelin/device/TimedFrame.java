/*
 * Holds one captured frame and its timestamp, either as a decoded image or as JPEG bytes. compress
 * swaps the image for JPEG bytes to save memory, but only once setPool has given the frame a
 * non-null pool, and it returns the change in held size. getImage decodes the bytes again when the
 * image is needed and then drops them. Equality, hashing and ordering use only the timestamp, so
 * two frames with the same time are equal.
 */
package com.torlelin.device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Queue;

import javax.imageio.ImageIO;

import org.apache.commons.lang.time.StopWatch;

class TimedFrame implements Comparable
{
	private byte[] encoded = null;
	private BufferedImage image = null;
	private Queue<TimedFrame> pool = null;
	final long timestamp;
	
	public TimedFrame(BufferedImage data, long timestamp)
	{
		this.image = data;
		this.timestamp = timestamp;
	}
	
	public synchronized final void setPool(Queue<TimedFrame> pool)
	{
		this.pool = pool;
	}
	
	/**
	 * Counts the raster's data-buffer elements, not bytes, plus the encoded length. When only one
	 * form is held, the other term is zero.
	 */
	public final synchronized int getSize()
	{
		int res = 0;
		if(image != null)
		{
			res = image.getData().getDataBuffer().getSize();
		}
		if(encoded != null)
		{
			res += encoded.length;
		}
		return res; 
	}
	
	public final int compareTimestamp(TimedFrame frame)
	{
		// Returns only the sign of the difference, e.g. 100 against 250 gives -1.
		long d = this.timestamp - frame.timestamp;
		if(d < 0) return -1;
		if(d > 0) return 1;
		return 0;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof TimedFrame)
			if(compareTimestamp((TimedFrame) obj) == 0) return true;
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return Long.valueOf(timestamp).hashCode();
	}
	
	/**
	 * After a successful decode the bytes are dropped and the image is kept, so decoding happens
	 * at most once. On an IOException the stack trace is printed, the bytes stay, and null is
	 * returned.
	 */
	public final synchronized BufferedImage getImage()
	{
		if(image == null && encoded != null)
		{
			StopWatch sw = new StopWatch();
			sw.start();

			try
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
				image = ImageIO.read(bais);
				int ecl = encoded.length;
				encoded = null;
				bais.close();
				sw.stop();
				VideoBuilder._log.info(
						"Image waiting for encoding into video stream has been inflated during " + sw.getTime() + "ms. Ratio is " + ((float)image.getData().getDataBuffer().getSize()/(float)ecl) + "; Free memory = " +  Runtime.getRuntime().freeMemory());

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return image;
	}
	
	// Encodes the held image as JPEG to save memory; returns the change in held bytes.
	public final int compress()
	{
		BufferedImage img = null;
		int res = 0;
		synchronized(this)
		{
			// Nothing is done without a pool or when the frame is already encoded. The image is
			// read under the lock, but the JPEG encoding runs outside it.
			if(pool == null || encoded != null) return 0;
			img = image;
		}

		StopWatch sw = new StopWatch();
		sw.start();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// A false result means ImageIO found no writer for the format, so the frame is left
			// unchanged and 0 is returned.
			if(!ImageIO.write(img, "JPG", baos)) return 0;
			baos.close();
			int ecl = 0;
			
			synchronized(this)
			{
				// The pool is checked again because setPool may have cleared it during encoding.
				// For example, a raster of 1,000,000 elements encoded to 80,000 bytes returns
				// -920,000.
				if(pool != null)
				{
					int s = getSize();
					encoded = baos.toByteArray();
					image = null;
					res = (ecl = encoded.length) - s; 
				}
			}
			
			sw.stop();
			
			if(ecl > 0)
			{
				VideoBuilder._log.info("Image waiting for encoding into video stream has been deflated during " + sw.getTime() + "ms. Ratio is " + ((float)img.getData().getDataBuffer().getSize()/(float)ecl) + "; Free memory = " +  Runtime.getRuntime().freeMemory());
			}
			else
			{
				VideoBuilder._log.info("Image waiting for encoding into video stream has been in vain deflated during " + sw.getTime() + "ms!!! Free memory = " +  Runtime.getRuntime().freeMemory());
			}

		} catch (Throwable e)
		{
			VideoBuilder._log.info("Image deflating has been abrupted.");
		}
		
		return res;
	}

	@Override
	public int compareTo(Object o)
	{
		return compareTimestamp((TimedFrame) o);
	}	
}
