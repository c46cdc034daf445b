/*
 * Runs as a background thread that refreshes the device orientation roughly every 5.7 seconds
 * while the reader's running flag stays false. It also listens for frames, numbering each one and
 * republishing it as a Snapshot. Each frame interrupts the thread, which ends its current wait
 * early so orientation is rechecked right after a frame.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.ListenerRegistry;
import com.torlelin.image.Snapshot;

import java.awt.image.BufferedImage;

final class OrientationDeterminer extends Thread implements ScreenImageListener {
	
	private ScreenReaderBase reader;
	private int imageIndex;

	OrientationDeterminer(ScreenReaderBase reader) {
		super("WPOrientationDeterminator");
		this.reader = reader;
	}
	
	@Override
	public synchronized final void run() {
		NoOpLogger logger = new NoOpLogger();
		while (!this.reader.running.get()) {
			try {
				this.wait(5678);
			} 
			catch (Exception e0) {}
			// Every error is swallowed, so one failed orientation query never ends the thread.
			try {
				this.reader.device.updateOrientation(logger);
			} 
			catch (Throwable e1) {}
		}
	}
	
	@Override
	public final void onFrame(BufferedImage frame0) {
		++this.imageIndex;
		ListenerRegistry.getInstance().notifyListeners(
				new Snapshot(frame0, this.imageIndex, this.reader.device.toString()));
		this.interrupt();
		ScreenReaderBase.log.debug("number of frames =" + this.imageIndex);
	}

	@Override
	public final void onDisconnected() {}
	@Override
	public final void onConnected() {}
}
