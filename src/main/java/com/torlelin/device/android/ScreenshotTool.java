/*
 * Stand-alone program that captures minicap frames from the device whose serial is the first
 * argument and writes each frame under the product temp folder. main repeatedly gets a client from
 * MinicapRegistry and registers a ScreenshotListener on it. It then polls every ten seconds until
 * the listener signals a restart or the client stops running, reading the screen orientation once
 * a frame has been drawn. saveScreenshot and convertImage are the per-frame helpers the listener
 * calls.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.minicap.MinicapClient;
import com.torlelin.device.android.minicap.MinicapRegistry;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.logging.AppLogger;
import com.torlelin.logging.LogConfigurator;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

class ScreenshotTool {
	private static AppLogger _log;
	static {
		AppLogger.configure(LogConfigurator.class);
		_log = AppLogger.getLogger(ScreenshotTool.class);
	}	
	
	
	public static void main(String[] args) {
		String serial = args[0];
 		ImageStudioConfiguration.initWithProgramName("seetest");
		
		Orientation orientation = null;
		AtomicBoolean drawn = new AtomicBoolean(false);
		MinicapRegistry creator = MinicapRegistry.getCreator();
		boolean done = false;
		IDevice device = null;
		while (!done) {
			AtomicBoolean restarting = new AtomicBoolean(false);
			MinicapClient client = creator.getOrCreate(serial, null, device, null);
			client.addListener(new ScreenshotListener(drawn, restarting, creator, serial, device), 500);
			// An absent client counts as running, so the inner loop then ends only when the
			// listener sets restarting.
			while (!restarting.get() && ConcurrencyUtils.plain(creator.get(serial, null, device)).mapOr(tmp->tmp.isRunning() , true).get()) {
				Waiter.sleepFor(Duration.sec(10));
				if (done)
					ConcurrencyUtils.plain(creator.get(serial, null, device)).ifPresent(ManagedProcess::requestStop);
				// Orientation is read only after some frame has been drawn; an absent client keeps
				// the previous value.
				if (drawn.get())
				orientation = ConcurrencyUtils.plain(creator.get(serial, null, device)).mapOr(MinicapClient::getScreenInfo, orientation).get();
			}
		}
		_log.trace("Orientation at the end = ", orientation);
	}
	
	static void saveScreenshot(long i, byte[] data) {
		FileOutputStream fis = null;
		File file  = null;
		try {
			File tmp = new File(TempFileManager.getInstance().getProductDir(), "androidScreenshots");
			// File names follow the frame index, e.g. index 7 gives img7.jpeg, so a repeated index
			// overwrites the earlier file.
			file = new File(tmp, "img"+ i +".jpeg");
			// mkdir creates only the last folder level and does nothing when it already exists.
			tmp.mkdir();
			fis = new FileOutputStream(file);
			fis.write(data);
			_log.debug("Saved " , file.getAbsolutePath());
		} catch (Exception e) {
			_log.error("An error in writing into file " , (file == null? "null" : file.getAbsolutePath()) , e);
		} finally {
			Funcs.closeQuietly(fis, _log);
		}
		
	}
	
	/**
	 * Returns null when decoding fails; the error is logged with the frame index.
	 */
	static BufferedImage convertImage(ScreenDraw data, long i) {
		BufferedImage bufimg = null;
		try {
			bufimg = ScreenImageListener.decodeResetImage(data,false);		
		} catch (Exception e) {
			_log.error("Could not convert image #" + i, e);
		}
		return bufimg;
	}
}
