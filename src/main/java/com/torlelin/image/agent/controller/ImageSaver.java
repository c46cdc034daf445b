/*
 * Writes rendered screen images as numbered PNG files in one directory, either on the calling
 * thread or queued on a shared executor. A static counter tracks queued writes across all savers
 * and caps them at ControllerLimits.maxPendingWrites, and waitForPendingWrites lets a caller hold
 * on until the queue drains. Each file is written under a temporary name and then renamed, and the
 * relative path and image size are recorded in the caller's log parameters.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.mirror.Screen;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.imagestudio.model.BooleanPropertyHolder;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ImageSaver {

	private final static Logger log = Logger.getLogger(ImageSaver.class.getName());

	/**
	 * Passed to the renderer with maxImageSize; it defaults to shrinking report images.
	 */
	private BooleanPropertyHolder shrinkReport = new BooleanPropertyHolder(ProjectProperty.SHRINK_REPORT_IMAGE, true);

	/**
	 * Per-instance counter that names files 0.PNG, 1.PNG and so on, so two savers sharing a
	 * directory would reuse names.
	 */
	private AtomicInteger fileCounter = new AtomicInteger(0);
	/**
	 * Static, so the pending-write cap applies across every saver in the process.
	 */
	private static AtomicInteger pendingWrites = new AtomicInteger(0);
	private final ThreadPoolExecutor tasksExecutor;
	private ExternalClientFileMapping outputStore;
	private int maxImageSize = 400;

	private File directory;

	public ImageSaver(File directory, ThreadPoolExecutor tasksExecutor, ExternalClientFileMapping outputStore) {
		this.directory = directory;
		this.tasksExecutor = tasksExecutor;
		this.outputStore = outputStore;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * Synchronized, so a caller blocked by the throttle also holds up other saves on this
	 * instance. In async mode the returned file may not exist yet when the method returns.
	 */
	public synchronized File save(Screen screen, ScreenshotRenderer imageWriter, Map<String, Object> logParams, String imagePathKey,
			boolean isAsync, Dimension referenceTargetSize) {
	    
		BufferedImage image = imageWriter.render(screen, shrinkReport.get(), maxImageSize);
		final File file = new File(directory, Integer.toString(fileCounter.getAndIncrement()) + ".PNG");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		if (isAsync) {
			// The slot is reserved before waiting. With 15 writes pending, getAndIncrement returns
			// 15 and the count becomes 16; the loop then re-reads a count that includes this
			// caller, so it waits until the total is 14 or less.
			int pending = pendingWrites.getAndIncrement();
			while (pending >= ControllerLimits.maxPendingWrites) {
				Waiter.sleep(100);
				pending = pendingWrites.get();
			}
			tasksExecutor.execute(() -> {
                try {
                    writeFile(file, image);
                } finally {
                    // The slot is released in finally, so a runtime failure inside writeFile does
                    // not leak it.
                    pendingWrites.getAndDecrement();
                }
            });
		} else
			writeFile(file, image);

		if (logParams != null) {
			// The path is stored relative to the output store under the caller's key, and the
			// reference size, when given, is truncated to int.
			logParams.put(imagePathKey, outputStore.getRelativePath(file.getAbsolutePath()));
			logParams.put("img.width", Integer.toString(image.getWidth()));
			logParams.put("img.height", Integer.toString(image.getHeight()));
			if(referenceTargetSize!=null) {
				logParams.put("screen.width", Integer.toString((int) referenceTargetSize.getWidth()));
				logParams.put("screen.height", Integer.toString((int) referenceTargetSize.getHeight()));
			}
		}
		return file;
	}

	private void writeFile(File file, BufferedImage image) {
		try {
			// Writing under a "##" name and renaming afterwards keeps readers from seeing a partly
			// written file under the final name.
			final File tempFile = new File(file.getParent(), file.getName() + "##");
			// write under a temporary name, then rename into place
			if (ImageUtils.writeImage(image, tempFile))
				log.debug("Done writing file: " + tempFile);
			if (!tempFile.renameTo(file)) {
				log.warn("Could not rename " + tempFile.getAbsolutePath() + " to " + file.getAbsolutePath());
			}
			outputStore.saveToHeadlessDirectory(file);
		} catch (IOException e) {
			log.error("could not save image to " + file, e);
		}
	}

	/**
	 * Waits in rounds of up to 8 seconds. Another round starts only while writes remain and the
	 * count fell since the previous round. For example, 10 pending, then 4 after the first round,
	 * then 4 again stops the wait. An interrupt restores the flag and ends the current round.
	 */
	public void waitForPendingWrites() {
		final long TIMEOUT_MILLIS = 1000 * 8;
		long startTime = System.currentTimeMillis();

		boolean keepOnGoing = true;
		int lastCount = pendingWrites.get();
		log.debug("Starting to wait for image files to be writen to disk.");
		while (keepOnGoing) {
			while (pendingWrites.get() > 0 && (System.currentTimeMillis() - startTime) < TIMEOUT_MILLIS) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (pendingWrites.get() > 0)
				log.debug("Waited for " + (TIMEOUT_MILLIS / 1000) + " sec");
			else
				log.debug("All tasks ended!");
			int count = pendingWrites.get();
			if (count > 0 && lastCount > count)
				keepOnGoing = true;
			else
				keepOnGoing = false;
			lastCount = count;
			startTime = System.currentTimeMillis();
		}
	}

	public int getMaxImageSize() {
		return maxImageSize;
	}

	public void setMaxImageSize(int maxImageSize) {
		// A negative size falls back to 400; zero is stored as given.
		if (maxImageSize < 0)
			maxImageSize = 400;
		this.maxImageSize = maxImageSize;
	}

}
