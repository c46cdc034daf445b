/*
 * Runs on a background thread that pulls sliced screen frames from the owner's client and rebuilds
 * the device screen image from rectangles. The JSON metadata of each frame lists rectangles, each
 * with a byte range into the slice data. A rectangle with no bytes is reused by uid from caches
 * kept in the owner: in memory while frames use it, and spilled to a temp PNG file once a frame
 * stops using it. A frame whose metadata contains "resetInstraction" instead replaces the whole
 * image. After each poll the listener gets the current image, bandwidth stats are reported about
 * every two minutes, and the owner's throttle paces the loop until it is stopped or an error
 * closes the owner.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

class CachedScreenReader implements Runnable
{
	/**
	 * Holds all the shared state this loop works on: the client, both caches, the uid sets, the
	 * current image, the listener and the throttle.
	 */
	final IosScreenReader owner;
	/**
	 * Volatile so that a setStop call from another thread is seen by the loop at its next check.
	 */
	volatile boolean stop;

	public CachedScreenReader(IosScreenReader owner)
	{
		super();
		this.owner = owner;
		stop = false;
	}

	public void setStop()
	{
		stop = true;
	}

	public boolean isStopped()
	{
		return stop;
	}
	
	/**
	 * Deserializes the metadata into a CachedScreenDraw and gives each instruction the bytes from
	 * offset to offset plus length of the slice data. For example, offset 100 and length 40 copy
	 * bytes 100 to 139. A length of zero leaves the data null.
	 */
	private CachedScreenDraw parseCachedDraw(IosSlicedImage iosSlicedImage)
	{
		Gson gson = new Gson();

		byte[] slicesData = iosSlicedImage.getSlicesData();
		String jsonMetadata = iosSlicedImage.getJsonMetadata();

		// A null slice array counts as size zero, but only for the trace message.
		int slicesDataSize = slicesData != null ? slicesData.length : 0;
		IosScreenReader.log.trace("IOS IMAGE CACHING: Json Size: " + jsonMetadata.length() + " Image data Size: "
				+ slicesDataSize);

		CachedScreenDraw draw = gson.fromJson(jsonMetadata, CachedScreenDraw.class);

		for (int i = 0; i < draw.getInstractions().length; ++i)
		{
			CachedDrawInstruction instraction = draw.getInstractions()[i];
			int rectangleOffset = instraction.getRectangleOffset();
			int rectangleEnd = instraction.getRectangleOffset() + instraction.getRectangleLength();
			byte[] rectData = null;
			// Equal start and end means no fresh bytes were sent for this rectangle. The null data
			// tells drawCachedFrame to load it by uid from the caches.
			if (rectangleOffset != rectangleEnd)
			{
				rectData = Arrays.copyOfRange(slicesData, rectangleOffset, rectangleEnd);
			}
			instraction.setData(rectData);
		}

		return draw;
	}

	/**
	 * Returns the number of freshly sent rectangle bytes that were decoded; rectangles taken from
	 * a cache add nothing. run adds this to its bandwidth total. A null draw only logs a warning
	 * and returns 0.
	 */
	private long drawCachedFrame(CachedScreenDraw cachedDraw)
	{
		try
		{
			long totalImageSize = 0;
			if (cachedDraw != null)
			{
				BufferedImage cachedImage = null;
				BufferedImage currentImage = owner.currentImage.get();

				// if screen image size was changed - create new buffered image
				if (currentImage == null || owner.imageWidth != cachedDraw.getW() || owner.imageHeight != cachedDraw.getH())
				{
					// The new canvas starts blank, so the content of the previous image is not
					// carried over when the size changes.
					currentImage = new BufferedImage(cachedDraw.getW(), cachedDraw.getH(), BufferedImage.TYPE_INT_RGB);
					owner.currentImage.set(currentImage);
					owner.imageWidth = cachedDraw.getW();
					owner.imageHeight = cachedDraw.getH();
				}

				// we have to find corresponding cached object by rectangle_uid
				for (int i = 0; i < cachedDraw.getInstractions().length; ++i)
				{
					CachedDrawInstruction instraction = cachedDraw.getInstractions()[i];
					byte[] rectData = instraction.getData();
					BufferedImage rectImage = null;
					// With no data, the rectangle is one sent in an earlier frame, looked up by
					// uid in memory first and then in the file cache.
					if (rectData == null)
					{
						rectImage = loadCachedImage(instraction.getRectangleUid());
						IosScreenReader.log.trace("IOS IMAGE CACHING: : Taking rectangle from cache: "
								+ instraction.getRectangleUid());
					}
					else
					{
						totalImageSize += rectData.length;
						rectImage = ImageIO.read(new ByteArrayInputStream(rectData));
						IosScreenReader.log.trace("IOS IMAGE CACHING: Put rectangle into cache: "
								+ instraction.getRectangleUid());
					}
					// Every rectangle drawn in this frame is put back into the memory cache, even
					// one read from a file, so that it stays in RAM while in use. cacheImage
					// ignores a null image.
					cacheImage(instraction.getRectangleUid(), rectImage, true);
					// Records the uids of this frame, which are compared with those of the
					// previous frame below.
					owner.currentUids.add(instraction.getRectangleUid());
					Graphics graphics = currentImage.getGraphics();
					graphics.drawImage(rectImage, instraction.getX(), instraction.getY(), null);
					graphics.dispose();
				}
				
				// rectangles of the previous frame not used in this one move from memory to the file cache
				Set<Integer> rectDifference = new HashSet<Integer>(owner.previousUids);
				rectDifference.removeAll(owner.currentUids);
				for (int uid: rectDifference)
				{
					BufferedImage img = loadCachedImage(uid);
					// Loading must come before removal, since removal discards the memory entry.
					// Removal also deletes any older file for the uid before a new one is written.
					removeCachedImage(uid);
					cacheImage(uid, img, false);
				}

				//change previous to current
				owner.previousUids = owner.currentUids;
				// previousUids now refers to the set just filled, and a fresh empty set collects
				// the next frame.
				owner.currentUids = new HashSet<Integer>();
			}
			else
			{
				IosScreenReader.log.warn("Cannot get cached (8.6) image from ios device");
			}
			return totalImageSize;
		}
		catch (Throwable e)
		{
			// Rethrows the original throwable unwrapped, including checked IOExceptions from
			// ImageIO, so the catch in run sees the real error.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void run()
	{
		// Start of the current stats window; intervalSize and frames accumulate until the report
		// below resets them.
		long lastTime = System.currentTimeMillis();
		long intervalSize = 0;
		long frames = 0;
		// The device is looked up once and used only as the target of ReportLogger entries.
		Device deviceLog = DeviceManager.getInstance().getDeviceBySerialNumber(owner.deviceInfo.getSerialNumber());
		while (!stop)
		{
			try
			{
				// Marks the start of this iteration for the throttle, which takeElapsed at the end
				// of the loop then uses.
				owner.throttle.restartTiming();
				// read image
				IosSlicedImage iosSlicedImage = owner.client.getOneSlicedImage();

				// Tested on the raw JSON text. A reset frame's slice data is decoded directly as
				// one whole image, skipping instruction parsing and both caches.
				if (iosSlicedImage != null && iosSlicedImage.getJsonMetadata().contains("resetInstraction"))
				{
					// In this branch the metadata bytes are counted too, while the cached path
					// counts only fresh rectangle bytes.
					long dataSize = iosSlicedImage.getJsonMetadata().getBytes().length + iosSlicedImage.getSlicesData().length;
					intervalSize += dataSize;
					BufferedImage newBufferedImage = ImageIO.read(new ByteArrayInputStream(iosSlicedImage.getSlicesData()));
					owner.currentImage.set(newBufferedImage);
				}
				else if (iosSlicedImage != null)
				{
					CachedScreenDraw cachedDraw = parseCachedDraw(iosSlicedImage);
					// Image drawing
					long dataSize = drawCachedFrame(cachedDraw);
					intervalSize += dataSize;
					// After drawing, removes every uid the frame lists for dropping from both the
					// memory and file caches.
					dropCachedUids(cachedDraw);
				}
				// Counted, and the listener notified, even when the poll returned no image; the
				// listener then gets the unchanged current image.
				frames++;
				FrameListener frameListener = owner.listener;
				if (frameListener != null)
				{
					frameListener.newScreen(owner.currentImage.get());
				}
				long newTime = System.currentTimeMillis();
				// Whole seconds by integer division, so a report needs at least 121 seconds.
				// Example: 250,000,000 bytes over 125 s give 2,000,000 bytes/sec, stored as 1953
				// KB/sec.
				long intervalLength = (newTime - lastTime) / 1000;
				if (intervalLength > 120)
				{ // Report BW Every 2 minutes
					try
					{
						// intervalLength is at least 121 here, so the division cannot be by zero.
						long bytesPerSec = intervalSize / intervalLength;
						IosScreenReader.log.info("Screen stats for " + owner.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSec
								+ ", frames: " + frames);
						owner.deviceInfo.setScreenFrameCount(frames);
						owner.deviceInfo.setScreenKbPerSecond(bytesPerSec / 1024);
						owner.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
						com.torlelin.device.ReportLogger.report(deviceLog, "Bandwidth (KB/Sec)", "Success", Integer.valueOf((int)(bytesPerSec/1024)).toString());
					} catch (Exception e)
					{
						com.torlelin.device.ReportLogger.report(deviceLog, "Bandwidth (KB/Sec)", "Failure", e);
						// The rethrow reaches the outer catch, which reports the failure, closes
						// the owner and ends the thread.
						throw(e);
					}
					lastTime = newTime;
					intervalSize = 0;
					frames = 0;
					// Restarts the window from the time the reporting finished rather than from
					// newTime.
					lastTime = System.currentTimeMillis();
				}
				// Hands the pacing of the loop to the owner's throttle, passing 50 ms.
				owner.throttle.takeElapsed(Duration.ms(50));

			}
			catch (Throwable e)
			{
				// Any error ends the reader: it is reported and logged, and the owner is closed,
				// which clears the caches and closes the client. Returning here skips the success
				// report below.
				com.torlelin.device.ReportLogger.report(deviceLog, "Get Device Image", "Failure", e.getMessage());
				IosScreenReader.log.error("Error reading images", e);
				owner.close();
				return;
			}
		}
		// Reached only after a stop; the failure path above returns.
		com.torlelin.device.ReportLogger.report(deviceLog, "Get Device Image", "Success");
	}

	/**
	 * Removes each uid listed in the frame's drop list from both caches.
	 */
	private void dropCachedUids(CachedScreenDraw cachedDraw)
	{
		for (CachedDropUid uid : cachedDraw.getDrop_uids())
		{
			IosScreenReader.log.trace("IOS IMAGE CACHING: Drop uid from cache: " + uid.getUID());
			removeCachedImage(uid.getUID());
		}
	}

	/**
	 * Removes the memory entry. If the uid has a file, it also deletes that file and forgets its
	 * path. An unknown uid changes nothing.
	 */
	private void removeCachedImage(int uid)
	{
		owner.imageCache.remove(uid);

		String fileName = owner.fileCache.get(uid);
		if (fileName != null)
		{
			File file = new File(fileName);
			if (file.exists())
			{
				file.delete();
			}
			owner.fileCache.remove(uid);
		}
	}

	/**
	 * Looks in memory first and then reads the recorded file. It returns null when neither has the
	 * uid or when reading fails; a failure is logged, not thrown. An image read from a file is not
	 * put back into memory here.
	 */
	private BufferedImage loadCachedImage(int uid)
	{
		BufferedImage image = null;
		image = owner.imageCache.get(uid);
		if (image != null)
		{
			return image;
		}

		//probably we didn't find image in memory - let's look in file cache
		String fileName = owner.fileCache.get(uid);
		if (fileName != null)
		{
			File file = new File(fileName);
			if (file.exists())
			{
				try
				{
					image = ImageIO.read(file);
				}
				catch (IOException e)
				{
					IosScreenReader.log.error("Cannot read image from file: " + file.getAbsolutePath());
				}
			}
		}
		return image;
	}

	/**
	 * With supposeInRam it stores the image in memory, replacing any earlier image for the uid.
	 * Otherwise it writes a PNG to a temp file keyed by the device serial and records the path. A
	 * write failure is logged and leaves the uid uncached.
	 */
	private void cacheImage(int uid, BufferedImage image, boolean supposeInRam)
	{
		if (image == null)
		{
			return;
		}

		if (supposeInRam)
		{
			owner.imageCache.put(uid, image);
		}
		else
		{
			File file = null;
			try
			{
				file = TempFileManager.getInstance().getOrCreateTempFile("cached-", ".png", owner.deviceInfo.getSerialNumber(), true);
				ImageIO.write(image, "png", file);
				owner.fileCache.put(uid, file.getAbsolutePath());
			}
			catch (IOException e)
			{
				IosScreenReader.log.error("Cannot create temp file for cached image", e);
			}
		}
	}

	// rethrows any throwable unchanged, checked ones included
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
