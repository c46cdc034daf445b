/*
 * Collects screen frames, app state and orientation from a uiautomator socket and passes them to
 * registered listeners. startMonitoring closes any earlier session, sends the protocol choice,
 * starts a ScreenReaderThread and re-sends the screenshot setting; that thread calls back into
 * this class for each frame. Messages to the device are newline-terminated JSON ScreenFeedback
 * objects on the socket's output stream. Adding the first screen listener turns screenshots on and
 * removing the last turns them off; the shared stopped flag ends the reader, and close or a reader
 * error ends the session.
 */
package com.torlelin.device.android;

import com.torlelin.cloudagent.configuration.ScreenProviderSource;
import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.app.DeviceAppBlockEventListener;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for collecting the screen from uiautomator stream
 *
 */
public class UiAutomatorScreenMonitor {
	static Logger _log = LoggerFactory.getLogger(UiAutomatorScreenMonitor.class);
	/**
	 * Written by the reader thread and cleared by close, so the getters return null before the
	 * first frame and after a close.
	 */
	protected AtomicReference<String> currentAppRef = new AtomicReference<>(null);
	protected AtomicReference<String> restrictActivityRef = new AtomicReference<>(null);
	protected AtomicReference<String> currentActivityRef = new AtomicReference<>(null);

	/**
	 * Shared with ScreenReaderThread as its loop condition: setting it to true ends the read loop.
	 */
	protected AtomicBoolean stopped = new AtomicBoolean(false);
	private final List<ScreenListener> screenListeners = new ArrayList<ScreenListener>();

	/**
	 * Boxed and checked for null in setScreenShot; it holds the last value that was sent without
	 * error.
	 */
	protected Boolean screenShotEnabled = false;
	private OutputStream out = null;
	Socket screenSocket;
	private final List<DeviceMonitorInterface> monitors = new ArrayList<>();

	private ScreenReaderThread screenReader;

	protected DeviceInfoImpl deviceInfo;
	private int orientation = -1;
	private final ListenerRegistry monitorState = new ListenerRegistry();
	protected DeviceAppBlockEventListener appBlockListener;

	public UiAutomatorScreenMonitor(DeviceInfoImpl deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@SneakyThrows
	public void startMonitoring(Socket socket) {
		_log.info("init UiAutomator screen data monitor "+deviceInfo.getSerialNumber());
		// Closing first releases any earlier socket and asks a previous reader to stop before the
		// new session is set up.
		close();
		screenSocket = socket;
		out = screenSocket.getOutputStream();
		screenReader = new ScreenReaderThread(this);
		// The protocol message goes out before the reader starts, and stopped is cleared just
		// before start so the new thread's loop condition holds.
		sendFeedback("protocol", "simple");
		stopped.set(false);
		screenReader.start();
		// applyScreenShot is used instead of setScreenShot so the remembered setting is sent even
		// when it matches the stored value.
		applyScreenShot(screenShotEnabled);
		monitorState.reopen();
	}

	/*package*/ synchronized void close() {
		// Clears app state, asks the reader to stop, closes the registry and then quietly closes
		// socket and stream; it can run more than once per session, for example from onReaderError
		// and again from the reader's finally block.
		currentAppRef.set(null);
		currentActivityRef.set(null);
		if (screenReader != null) {
			screenReader.requestStop();
		}
		monitorState.close();
		org.apache.commons.io.IOUtils.closeQuietly(screenSocket);
		org.apache.commons.io.IOUtils.closeQuietly(out);
	}
	   
	public boolean hasScreenListeners(){
		return !screenListeners.isEmpty();
	}
	
	void notifyMonitors(HashMap<String, String> map) {
		try {
			// Works on a copy, and a monitor that throws is logged while the others still get the
			// sample.
			List<DeviceMonitorInterface> tempMonitors=new ArrayList<>(monitors);
			for (DeviceMonitorInterface dmi : tempMonitors) {
				try {
					dmi.addRawSample(map);
				} catch (Exception e) {
					_log.warn("Failed to send new monitors data to " + dmi.toString(), e);
				}
			}
		} catch (Exception e) {
			_log.error("Failed to send new monitors data  ", e);
		}
	}
	
	void updateAppState(ScreenDraw screenDraw) {
		currentAppRef.set(screenDraw.getCurrentApp());
		currentActivityRef.set(screenDraw.getActivity());
	}
	
	protected void notifyAppBlock(String restrictActivity,String action){
		// The restricted activity is stored for every frame, even when null, but the listener is
		// called only when the listener, activity and action are all present.
		restrictActivityRef.set(restrictActivity);
		if (appBlockListener!=null && restrictActivity != null && action != null) {
			try {
				appBlockListener.onAppBlockEvent(restrictActivity, action);
			} catch (Exception e) {
				_log.warn("onAppBlockEvent listener has failed", e);
			}
		} 
	}
	
	protected int notifyScreenListeners(int pos, long startTime, int totalScreenSize, ScreenDraw screenDraw) {
		// pos counts frames since the last statistics reset; the reader passes the returned value
		// back in with the next frame.
		pos ++;
		ScreenDataDTO data = new ScreenDataDTO(screenDraw.getResetInstraction().getData(),screenDraw.getWidth(),
				screenDraw.getHeight(), screenDraw.getOrientation(), screenDraw.getRate(),pos,
				ScreenProviderSource.UIAUTOMATOR,deviceInfo.getSerialNumber());
		try {
			List<ScreenListener> tempListeners;
			// Taken under the lock that addScreenListener holds, so the first frame after screenshots
			// are turned on waits for the listener being added.
			synchronized (screenListeners) {
				tempListeners = new ArrayList<>(screenListeners);
			}
			for (ScreenListener screenListener : tempListeners) {
				try {
					screenListener.newScreen(data);
				} catch (Exception e) {
					_log.warn("Failed to send new screen to listener " + screenListener.toString(), e);
				}
			}
		} catch (Exception e) {
			_log.error("Failed to update screen listeners ", e);
		}

		// Once more than 120,000 ms separate startTime from now, the frame count and rate go to
		// deviceInfo and pos restarts; for example pos 3600 at that moment is stored as the frame
		// count and the returned 0 starts a new count.
		if (System.currentTimeMillis() - startTime > 120000){
			long totalScreenSizePerSeconds = totalScreenSize / 120000;
			_log.info(deviceInfo + ": total screenSize (120 sec): " + totalScreenSizePerSeconds + " KB / S");
			deviceInfo.setScreenFrameCount(pos);
			try{
				deviceInfo.setScreenKbPerSecond(totalScreenSizePerSeconds);
			}catch(Exception e){
				throw e;
			}
			deviceInfo.setScreenStatsTime(System.currentTimeMillis());
			pos = 0;
		}
		return pos;
	}
	
	protected int readScreenData(DataInputStream inputStream, int totalScreenSize, ScreenDraw screenDraw) throws IOException {
		// The image size comes from the frame header, and the same 32 MB cap applies as for the
		// header length in the reader thread.
		int imageByteSize =screenDraw.getResetInstraction().getSize();
		int maxImageSize = 1024*1024*32;// reject images larger than 32 MB
		if (imageByteSize < 0 || imageByteSize > maxImageSize) {
			String errMsg = "invalid image size from device " + deviceInfo.getSerialNumber();
			_log.error(errMsg);
			throw new IOException(errMsg);
		}
		byte[] bytesImage = new byte[imageByteSize];
		int read =0;
		// Loops because read may return fewer bytes than asked; totalScreenSize adds the bytes
		// actually read, so with 0 passed in and a 50,000-byte image it returns 50,000.
		while( read  < imageByteSize){
			int chunk = inputStream.read(bytesImage, read , imageByteSize - read );
			read += chunk;
			totalScreenSize += chunk;
		}
		// The image bytes are stored on the header's reset instruction so notifyScreenListeners
		// can pass them on.
		screenDraw.getResetInstraction().setData(bytesImage);
		return totalScreenSize;
	}
	
	/**
	 * Decodes the header with the platform default charset, then acknowledges it with a
	 * screen_accept message carrying the frame index, before any image bytes are read.
	 */
	@SneakyThrows
	final ScreenDraw parseScreenDraw(byte[] batch, int batchLength) {
		String msg = new String(batch, 0, batchLength);
		Gson gson = new Gson();

		ScreenDraw screenDraw = gson.fromJson(msg, ScreenDraw.class);
		ScreenFeedback feedback = new ScreenFeedback();
		feedback.setType("screen_accept");
		feedback.setValue(String.valueOf(screenDraw.getIndex()));
		String jsonResponse = gson.toJson(feedback);
		out.write((jsonResponse + '\n').getBytes());
		out.flush();
		return screenDraw;
	}

	public void setAppBlockListener(DeviceAppBlockEventListener listener) {
		this.appBlockListener = listener;
	}
	
	/**
	 * @return the last orientation reported by the device, -1 before any report
	 */
	public synchronized int getOrientation() {
		return orientation; 
	}

	public String getCurrentActivity() {
		return currentActivityRef.get();
	}

	public String getRestrictActivity() {
		return restrictActivityRef.get();
	}
	
	public boolean isRunning() {
		// Requires a reader that exists, has not been told to stop, and whose thread has not
		// terminated.
		return screenReader != null && screenReader.isRunning() && screenReader.getState() != Thread.State.TERMINATED;
	}

	public String getCurrentApp() {
		return currentAppRef.get();
	}

	public void setScreenMode(ScreenRunMode mode) {
		// The enum constant's name is sent as the screen_mode value.
		sendFeedback("screen_mode", mode.name());
	}

	protected void setScreenShot(boolean enabled) {
		// The send is skipped only when the value is unchanged and monitoring is active;
		// sendFeedback writes nothing while no output stream has been opened.
		if (screenShotEnabled != null && screenShotEnabled == enabled && !stopped.get()) {
			return;
		}
		applyScreenShot(enabled);
	}

	private void applyScreenShot(boolean enabled) {
		try {
			sendFeedback("take_screenShot", Boolean.toString(enabled));
			// The stored value changes only after a send without error, so after a failed send the
			// old value remains and a later call with the new value sends again.
			screenShotEnabled = enabled;
		} catch (Exception e) {
			// sendFeedback rethrows its IOException undeclared
			if (!(e instanceof IOException)) {
				throw e;
			}
			_log.warn("Failed to set screen shot status to " + enabled);
		}
	}

	/**
	 * Each message is one Gson-serialised ScreenFeedback plus a newline, encoded with the platform
	 * default charset and flushed at once; SneakyThrows lets IOException escape unchecked.
	 */
	@SneakyThrows
	protected void sendFeedback(String type, String value) {
		if (out != null) {
			Gson gson = new Gson();
			ScreenFeedback feedback = new ScreenFeedback();
			feedback.setType(type);
			feedback.setValue(value);
			String jsonResponse = gson.toJson(feedback);
			out.write((jsonResponse + '\n').getBytes());
			out.flush();
		}
	}

	protected void onReaderError(Exception e) {
		// getAndSet means only a caller that finds monitoring still running logs and closes; an
		// error after requestStop skips this, and the reader's finally block closes anyway.
		boolean wasRunning = !stopped.getAndSet(true);
		if (wasRunning) {
			_log.error("Stop reader thread " + e.getMessage());
			close();
		}
	}

	public void addWatchedItem(ForwardListener listener) {
		monitorState.unregister(listener);
	}

	public boolean hasWatchedItem(final ForwardListener listener) {
		return monitorState.register(listener);
	}

    protected synchronized void updateOrientation(int orientation) {
		// Only a change is logged and passed to the registry, so repeated frames with the same
		// orientation do nothing here.
		if (orientation != this.orientation) {
			_log.debug("get change orientation status for device " + deviceInfo.getSerialNumber() + " from "
					+ this.orientation + " to " + orientation);
			this.orientation = orientation;
			monitorState.setOrientation(this.orientation);
		}
    }
	
	/**
	 * Asks listeners in the order they were added and returns the first non-null image, or null
	 * when none has it or there are no listeners.
	 */
	public ImageInfo getImage(long imageIndex) {
		ImageInfo imageInfo = null;
		List<ScreenListener> tempListeners;
		synchronized (screenListeners) {
			tempListeners = new ArrayList<>(screenListeners);
		}
		for (ScreenListener screenListener : tempListeners) {
			imageInfo = screenListener.getImage(imageIndex);
			if (imageInfo!=null) {
				return imageInfo;
			}
		}
		return imageInfo;
	}

	public void addMonitor(DeviceMonitorInterface monitor) {
		_log.debug("Setup new monitors listener");
		synchronized (monitors) {
			monitors.add(monitor);
		}
	}

	public void removeMonitor(DeviceMonitorInterface monitor) {
		_log.debug("Remove monitor listener");
		if (monitor != null) {
			synchronized (monitors) {
				monitors.remove(monitor);
			}
		}
	}

	public boolean noMonitors() {
		return monitors.isEmpty();
	}

	public void addScreenListener(ScreenListener screenListener) {
		synchronized (screenListeners) {
			// The first listener turns screenshots on; later ones find the value unchanged and
			// send nothing while monitoring runs.
			setScreenShot(true);
			screenListener.startListening();
			screenListeners.add(screenListener);
		}
	}

	public void removeScreenListener(ScreenListener screenListener) {
		if (screenListener != null) {
			synchronized (screenListeners) {
				screenListener.stopListening();
				screenListeners.remove(screenListener);
				// Screenshots are turned off once the last listener is removed.
				setScreenShot(!screenListeners.isEmpty());
			}
		}
	}
	

}
