/*
 * Daemon thread that reads the device's screen stream frame by frame and passes each frame to its
 * owning UiAutomatorScreenMonitor. Each frame begins with a 4-byte big-endian length and a JSON
 * header of that length; when the header announces a screenshot, the owner reads the image bytes
 * and notifies screen listeners, and every frame then updates app state, orientation, block
 * notices and monitors. The loop runs until the owner's shared stopped flag is set, errors go to
 * onReaderError, and the owner is always closed on exit.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.io.DataInputStream;

public class ScreenReaderThread extends Thread implements ManagedProcess {
	final UiAutomatorScreenMonitor owner;

	public ScreenReaderThread(UiAutomatorScreenMonitor owner) {
		super();
		this.owner = owner;
		setName("ScreenReader thread " + owner.deviceInfo.getSerialNumber());
		this.setDaemon(true);
	}

	public void run() {
		try (DataInputStream inputStream = new DataInputStream(owner.screenSocket.getInputStream())) {
			int batchSize = 1000;
			byte[] batch = new byte[batchSize];
			int pos = 0;
			int totalScreenSize = 0;

			while (isRunning()) {
				int read = 0;
				totalScreenSize = 0;
				long startTime = System.currentTimeMillis();
				int length = inputStream.readInt();
				// 1024*1024*32 is 33,554,432 bytes; a negative length is rejected too, and the
				// thrown exception ends the thread through onReaderError.
				int oneMB=1024*1024*32;// reject frames larger than 32 MB
				if(oneMB < length || length < 0){
					String errMsg="invalid image size from device "+owner.deviceInfo.getSerialNumber();
					UiAutomatorScreenMonitor._log.error(errMsg);
					throw new InternalException(null, errMsg, "DEVICE_INTERACTION");
				}
				// The buffer only grows, so a later, smaller frame reuses it and only its first
				// length bytes are parsed.
				if (length > batchSize) {
					batchSize = length;
					batch = new byte[batchSize];
				}
				// read may return fewer bytes than asked, so this loops until the whole header is
				// in the buffer.
				while(read  < length){
					int moreRead = inputStream.read(batch, read, length - read);
					read += moreRead;
				}
				ScreenDraw screenDraw = owner.parseScreenDraw(batch, length);					
				if (screenDraw.doesBearsScreenShot()) {
					totalScreenSize = owner.readScreenData(inputStream, totalScreenSize, screenDraw);
					pos = owner.notifyScreenListeners(pos, startTime, totalScreenSize, screenDraw);
				}
				owner.updateAppState(screenDraw);
				owner.updateOrientation(screenDraw.getOrientation());
				owner.notifyAppBlock(screenDraw.getRestrictActivity(),screenDraw.getRestrictAction());

				owner.notifyMonitors(screenDraw.getData());
			}
		} catch (Exception e) {
			owner.onReaderError(e);
		} finally {
			owner.close();
		}
	}

	@Override
	public void requestStop() {
		owner.stopped.set(true);
		UiAutomatorScreenMonitor._log.debug("Screen reader of #" + owner.deviceInfo.getSerialNumber() + " has been stopped");

	}

	@Override
	public boolean isRunning() {
		return !owner.stopped.get();
	}

}
