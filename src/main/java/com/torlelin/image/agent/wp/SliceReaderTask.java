/*
 * Polls the remote screen client for one image at a time, decodes it into the reader's last image
 * and hands that image to the reader's single listener, pacing each loop to the image rate.
 * applySlices handles two kinds of drawing: a reset replaces the whole image, rotated when the
 * device has an orientation, while slice drawings are painted onto the existing image at their
 * offsets. Every 120 seconds the task logs throughput and stores frame count, KB per second and
 * report time on the device info. Any failure closes the reader and ends the task.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPSlicedImage;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

final class SliceReaderTask implements Runnable {
	
	/**
	 * Volatile so a stop set from another thread, either by close or by a newer reader for the
	 * same serial, is seen at the next loop check.
	 */
	volatile boolean stop;
	private WPTitanScreenReader reader;
	
	public SliceReaderTask(WPTitanScreenReader reader) {
		this.reader = reader;
		this.stop = false;
	}
	
	@SneakyThrows
	private long applySlices(ScreenDraw drawing) {
		long bytesReceived = 0;
		if (drawing != null) {
			if (drawing.isResetIOS()) {
				byte[] data = drawing.getResetInstraction().getData();
				// Counts payload bytes, summed over every decoded part, for the throughput figure
				// in run.
				bytesReceived += data.length;
				ByteArrayInputStream bi = new ByteArrayInputStream(data);
				BufferedImage image = ImageIO.read(bi);
				ScreenTransform transform;
				if ((transform = this.reader.device.orientation) != null) {
					this.reader.lastImage.set(transform.rotateImage(image));
				}
				else {
					this.reader.lastImage.set(image);
				}
			}
			else {
				BufferedImage current = this.reader.lastImage.get();
				// Slices can only be drawn onto an earlier full image, so without one the call
				// throws.
				if (current == null) {
					String message = "Current image does not exist. Cannot update image with slices data";
					WPTitanScreenReader.log.error(message);
					throw new RuntimeException(message);
				}
				int i = 0;
				while (i < drawing.getInstractions().length) {
					DrawInstraction instruction = drawing.getInstractions()[i];
					byte[] data = instruction.getData();
					bytesReceived += data.length;
					ByteArrayInputStream bi = new ByteArrayInputStream(data);
					BufferedImage slice = ImageIO.read(bi);
					current.getGraphics().drawImage(slice, instruction.getX(), instruction.getY(), null);
					++i;
				}
			}
		}
		else {
			WPTitanScreenReader.log.warn("Cannot get sliced image from Windows Phone device");
		}
		return bytesReceived;
	}
	
	@Override
	public final void run() {
		// This first call fixes the rate once, before timing starts.
		this.reader.getImageRate();
		long start = System.currentTimeMillis();
		long bytesCount = 0;
		long framesCount = 0;
		int iteration = 0;
		while (!this.stop) {
			try {
				long oneIterationTime = System.currentTimeMillis();
				WPTitanScreenReader.log.trace("getOneSlicedImage. Iteration: " + ++iteration);
				WPSlicedImage image = this.reader.client.getOneSlicedImage();
				byte[] data = image.getSlicesData();
				DrawInstraction draw = new DrawInstraction();
				draw.setData(data);
				ScreenDraw drawing = new ScreenDraw();
				drawing.setReset(true);
				drawing.setResetInstraction(draw);
				bytesCount += this.applySlices(drawing);
				++framesCount;
				ScreenImageListener listener;
				if ((listener = this.reader.listener) != null) {
					listener.onFrame(this.reader.lastImage.get());
				}
				long now = System.currentTimeMillis() - oneIterationTime;
				// Sleep time is the rate minus this iteration's time. With a rate of 1000 and a
				// 300 ms iteration the task sleeps 700 ms. A 960 ms iteration does not sleep at
				// all, since 40 is not above 50.
				long duration = this.reader.getImageRate() - now;
				long nowSec;
				if ((nowSec = (System.currentTimeMillis() - start) / 1000L) > 120L) {
					// Here nowSec is above 120, so the division is safe. KB per second is this
					// byte rate divided by 1024, truncated. The counters and the start time reset
					// afterwards, so each report covers only its own window.
					long rate = bytesCount / nowSec;
					WPTitanScreenReader.log.info("Screen stats for " + this.reader.deviceInfo.getSerialNumber() 
							+ " bytes/sec: " + rate + ", frames: " + framesCount);
					DeviceInfoImpl deviceInfo = this.reader.deviceInfo;
					deviceInfo.setScreenFrameCount(framesCount);
					deviceInfo = this.reader.deviceInfo;
					deviceInfo.setScreenKbPerSecond(rate / 1024L);
					deviceInfo = this.reader.deviceInfo;
					deviceInfo.setScreenStatsTime(System.currentTimeMillis());
					bytesCount = 0L;
					framesCount = 0L;
					start = System.currentTimeMillis();
				}
				if (duration > 50L) {
					Thread.sleep(duration);
				}
			}
			catch (Throwable t) {
				WPTitanScreenReader.log.error("Error reading images", t);
				this.reader.close();
				break;
			}
		}
	}
}
