/*
 * Controls an iOS device through a binary output stream. sendCommand frames each command as a code
 * word and a length word, followed by the body bytes written in reverse order. Touch methods
 * divide client coordinates by the factors of deviceModel and send them as float bits; key, home,
 * lock and orientation commands send small fixed bodies. init starts an IPhoneReaderThread bound
 * to this agent, and the current screen image and its index feed getLanguage and putInjector.
 * Application exit and app information go through the device bridge and come back as UTF-16 text.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosDeviceAgent extends IphoneAgent {
    private static Logger _log = Logger.getLogger(IosDeviceAgent.class);

	String host = null;
	boolean ipad2 = false;
	InputStream in;
	OutputStream out;
	private IPhoneReaderThread screenThread = null;
	byte[] buffer = null;
	/**
	 * Frame listeners by key; putInjector adds them and close resets each one to portrait.
	 */
	HashMap<String, FrameListener> injectors = new HashMap<String, FrameListener>();
	int screenWidth = 0;
	int screenHight = 0;
	int[] scratch = new int[7 * 4];
	BufferedImage screenImage = null;
	int imageIndex = 0;
	/**
	 * Read by touch conversion and getPreferredSize; setLandscape changes it under the agent's
	 * lock, while longPressElement sets it directly.
	 */
	boolean landscape = false;
	IosDeviceModel deviceModel = IosDeviceModel.UNKNOWN;
	DeviceBridge bridgeClient = null; 
	DeviceInfoImpl deviceInfo = null;
	int width = 0;
	int height = 0;
	
	public IosDeviceAgent(String h, DeviceInfoImpl deviceInfo) {
		host = h;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public final boolean isLandscape() {
		return landscape;
	}

	@Override
	public final void init(long timeout) {
		startReader();
	}

	/**
	 * The reader thread keeps a reference to this agent, so the agent must be built before init is
	 * called.
	 */
	public final void startReader() {
		screenThread = new IPhoneReaderThread(this);
		screenThread.init();
		screenThread.start();
	}

	public final void sendCommand(IosCommand command, byte[] body, boolean flush) throws IOException {
		// The command code is the first byte of a four-byte word whose other bytes are zero.
		byte[] buffer = new byte[4];
		buffer[0] = (byte) command.value;
		buffer[1] = (byte) 0;
		buffer[2] = (byte) 0;
		buffer[3] = (byte) 0;
		// Without an output stream, the command is only reported on stderr and dropped, with no
		// exception.
		if (out == null) {
			System.err.println("Connection was not init: " + command.name());
			return;
		}
		out.write(buffer);
		// A null or empty body is sent as a zero length word.
		if (body == null || body.length == 0) {
			buffer[0] = (byte) 0;
			buffer[1] = (byte) 0;
			buffer[2] = (byte) 0;
			buffer[3] = (byte) 0;
			out.write(buffer);
		} else {
			buffer = new byte[4];
			// Only the low byte of the length is written; the bodies built here are 4 or 8 bytes.
			buffer[0] = (byte) body.length;
			buffer[1] = (byte) 0;
			buffer[2] = (byte) 0;
			buffer[3] = (byte) 0;
			out.write(buffer);
			// Bodies are written last byte first: {0, 0, 0, 1} goes out as 1, 0, 0, 0, so
			// big-endian ints arrive low byte first.
			for (int i = body.length - 1; i >= 0; i--) {
				out.write(body[i]);
			}
		}
		if (flush) {
			out.flush();
		}
	}

	/**
	 * The body reaches the device as the little-endian int 1.
	 */
	public final void setSendRate(int millis) throws IOException {
		byte[] b = new byte[4];
		b[0] = 0;
		b[1] = 0;
		b[2] = 0;
		b[3] = 1;
		sendCommand(IosCommand.SetSendRate, b, true);
	}

	/**
	 * Asks the device for the next frame once one has been read, so frames come at the pace the
	 * client reads them. ScreenUpdate shares code 1 with SetSendRate and carries the same rate.
	 */
	public final void synchronizeWithClient(boolean flush) throws IOException {
		sendCommand(IosCommand.ScreenUpdate, new byte[] { 0, 0, 0, 1 }, flush);
	}

	public final void sendKey(int key) throws IOException {
		byte[] b = new byte[4];
		b[0] = 0;
		b[1] = 0;
		b[2] = 0;
		// The key sits in the last slot, so it becomes the first body byte on the wire; only its
		// low 8 bits are kept.
		b[3] = (byte) key;
		sendCommand(IosCommand.KeySend, b, true);
	}

	public final void pressHome() throws IOException {
		sendCommand(IosCommand.HomeDown, null, true);
	}

	public final void releaseHome() throws IOException {
		sendCommand(IosCommand.HomeUp, null, true);
	}

	public final void pressLock() throws IOException {
		sendCommand(IosCommand.LockDown, null, true);
	}

	public final void releaseLock() throws IOException {
		sendCommand(IosCommand.LockUp, null, true);
	}

	@Override
	public final void sendTouchBegin(int x, int y) throws IOException {
		// The landscape flag is passed as the model's retina argument. On IPHONE_4 the client
		// point (300, 500) becomes (150, 250).
		x = deviceModel.toDeviceX(landscape, x);
		y = deviceModel.toDeviceY(landscape, y);
		System.out.println("Sending X: " + x + " Y: " + y + " R: " + deviceModel.getScaleX(landscape));
		sendTouchPoint(IosCommand.TouchBegin, x, y, true);
	}

	@Override
	public final void sendTouchEnd(int x, int y) throws IOException {
		sendTouchPoint(IosCommand.TouchEnd, deviceModel.toDeviceX(landscape, x), deviceModel.toDeviceY(landscape, y), true);
	}

	@Override
	public final void sendTouchMove(int x, int y) throws IOException {
		x = deviceModel.toDeviceX(landscape, x);
		y = deviceModel.toDeviceY(landscape, y);
		sendTouchPoint(IosCommand.TouchMove, x, y, true);
	}

	/**
	 * A tap: touch begin and touch end at one point, with no pause between them.
	 */
	public final void onSingleClick(int x, int y) throws IOException {
		sendTouchBegin(x, y);
		sendTouchEnd(x, y);
	}

	public final void sendTouchPoint(IosCommand command, int x, int y, boolean flush) throws IOException {
		// The int is widened to float before its bits are taken: 150 becomes 0x43160000.
		x = Float.floatToRawIntBits(x);
		y = Float.floatToRawIntBits(y);
		byte[] x1 = intToBytes(x);
		byte[] y1 = intToBytes(y);
		byte[] b = new byte[8];
		// y goes first and x second, each big-endian; sendCommand's reversal puts x first on the
		// wire, both low byte first.
		b[0] = y1[0];
		b[1] = y1[1];
		b[2] = y1[2];
		b[3] = y1[3];
		b[4] = x1[0];
		b[5] = x1[1];
		b[6] = x1[2];
		b[7] = x1[3];
		sendCommand(command, b, flush);
	}

	public final void sendRawString(String text) throws IOException {
		// This frame is written directly rather than through sendCommand, so its bytes are not
		// reversed, and the output stream must already be set.
		byte[] b = new byte[8 + text.length()];
		// b[4] holds only the low byte of the text length.
		b[0] = (byte) 0x0B;
		b[1] = (byte) 0;
		b[2] = (byte) 0;
		b[3] = (byte) 0;
		b[4] = (byte) text.length();
		b[5] = (byte) 0;
		b[6] = (byte) 0;
		b[7] = (byte) 0;

		// US-ASCII gives one byte per character, so the copy fills exactly the space sized by
		// text.length().
		byte[] asciiChar = text.getBytes(Charset.forName("US-ASCII"));
		System.arraycopy(asciiChar, 0, b, 8, asciiChar.length);
		out.write(b);
		out.flush();

	}

	/**
	 * Starts the application with the given bundle id: the Launch code, framed with its ASCII text
	 * as sendRawString frames its own.
	 */
	public final void startMonitoring(String bundleId) throws IOException {
		byte[] text = bundleId.getBytes(Charset.forName("US-ASCII"));
		byte[] b = new byte[8 + text.length];
		// Header bytes 1–3 and 5–7 stay zero from array creation.
		b[0] = (byte) IosCommand.Launch.value;
		b[4] = (byte) text.length;
		System.arraycopy(text, 0, b, 8, text.length);
		out.write(b);
		out.flush();
	}

	public final IosDeviceModel getDeviceModel() {
		IosDeviceModel result = IosDeviceModel.UNKNOWN;
		// The model follows from the screen size, which starts at 0 by 0 and then gives UNKNOWN.
		if (screenWidth == 640 && screenHight == 960) {
			result = IosDeviceModel.IPHONE_4;
		} else if (screenWidth == 320 && screenHight == 480) {
			result = IosDeviceModel.IPHONE_3;
		} else if (screenWidth == 1024 && screenHight == 768) {
			if (ipad2)
				result = IosDeviceModel.IPAD_2;
			else
				result = IosDeviceModel.IPAD_1;
		} else if (screenWidth == 2048 && screenHight == 1536) {
			result = IosDeviceModel.IPAD_3;
		} else if(screenWidth == 1242 || screenHight == 1242) {
			return IosDeviceModel.IPHONE_6_PLUS;
		} else if(screenWidth == 640) {
			result = IosDeviceModel.IPHONE_4;
		}
		return result;
	}

	/**
	 * Reads the int that starts at offset, low byte first, from bytes stored one per entry (0..255).
	 */
	static int readInt(int[] data, int offset) {
		// The bytes {0x10, 0x02, 0, 0} give 0x0210 = 528.
		return (data[offset + 3] << 24) + (data[offset + 2] << 16) + (data[offset + 1] << 8) + data[offset];
	}

	private static byte[] intToBytes(int value) {
		// Big-endian: 0x43160000 gives {0x43, 0x16, 0x00, 0x00}.
		return new byte[] { (byte) (value >> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	@Override
	public final void close() {
		// The reader is stopped and waited for up to one second before Disconnect is sent; any
		// failure in these steps is only printed.
		try {
			if (screenThread != null) {
				screenThread.stop = true;
				screenThread.join(1000);
			}
			sendCommand(IosCommand.Disconnect, null, true);
		} catch (Throwable e) {
			System.err.println("iOS disconnect" + e.getMessage());
		}

		try {
			// Socket and bridge are closed even if the disconnect failed.
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ignored) {
		}
		if (bridgeClient != null) {
			bridgeClient.close();
		}
		
		for (FrameListener fInjector: injectors.values()) {
			 fInjector.setLandscape(false);
		}

	}

	public final synchronized void putInjector(String key, FrameListener injector) {
		injectors.put(key, injector);
		// A newly added listener gets the latest frame at once, with the current orientation,
		// instead of waiting for the next one.
		if (screenImage != null) {
			injector.onFrame(new Dimension(screenImage.getWidth(), screenImage.getHeight()), screenImage, landscape);
		}
	}

	@Override
	public final Dimension getPreferredSize() {
		// IPAD_3 reports width and height swapped.
		if (getDeviceModel() == IosDeviceModel.IPAD_3) {
			return new Dimension(height, width);
		}
		return new Dimension(width, height);
	}

	@Override
	public final Snapshot getLanguage(boolean refresh) {
		// The snapshot wraps the current image, which stays null until a frame has been stored.
		Snapshot reply = new Snapshot(screenImage, imageIndex, "iphone");
		return reply;
	}

	public final synchronized void setLandscape(boolean isLandscape) {
		this.landscape = isLandscape;
		sendOrientation();
	}

	private void sendOrientation() {
		// orientation code: 1 portrait, 3 landscape
		int ori = 0x1;
		if (landscape) {
			ori = 0x3;
		}
		// The code is the last body byte, so it arrives first. An IOException is printed, not
		// thrown, so the landscape flag is already changed.
		try {
			sendCommand(IosCommand.Oriantation, new byte[] { 0x00, 0x00, 0x00, (byte) ori }, true);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public final int getScreenHeight() {
		return screenHight;
	}

	@Override
	public final int getAgentInstrumentationVersion() {
		return Integer.MAX_VALUE;
	}

	@Override
	public final boolean tapElement(HardwareKey code) {
		try {
			// Only the down half is sent here; longPressElement sends the matching release. Other
			// keys send nothing and still return true.
			if (code == HardwareKey.Home) {
				pressHome();
			} else if (code == HardwareKey.Power) {
				pressLock();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean longPressElement(HardwareKey code) {
		try {
			// Landscape and Portrait set the flag and send the orientation from here, while Home
			// and Power get their up events.
			if (code == HardwareKey.Home) {
				releaseHome();
			} else if (code == HardwareKey.Power) {
				releaseLock();
			} else if (code == HardwareKey.Landscape) {
				landscape = true;
				sendOrientation();
			} else if (code == HardwareKey.Portrait) {
				landscape = false;
				sendOrientation();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}



	@Override
	public final boolean sendKey(KeyEvent e) {
		try {
			// The key char becomes one byte in sendKey(int); any exception gives false.
			sendKey((int) e.getKeyChar());
		} catch (Exception ignored) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean releaseKey(KeyEvent k) {
		return false;
	}

	@Override
	public final void closeApplication() {
		try {
			ByteArrayOutputStream out = runCommand("exit", Collections.<String, String> emptyMap());
            // The bridge reply is decoded as UTF-16 and must equal "ok" ignoring case. Any
            // exception is logged.
            String res = new String(out.toByteArray(), "UTF-16");
            if (!"ok".equalsIgnoreCase(res)) {
                _log.warn("Failure. Cannot close current application.");
            }
		} catch (Exception e) {
			_log.warn("Failure. Cannot close current application.", e);
		}
	}

	// runs a command on the device bridge and returns its raw output
    private ByteArrayOutputStream runCommand(String command, Map<String, String> params) {
        return IosDeviceController.dumpFromBridge(bridgeClient, host, command, params);
	}

	@Override
	public final String getAppInfo(AppInfoEndpoint param) {
        Map<String, String> data = Collections.emptyMap();
        ByteArrayOutputStream out = runCommand(param.path, data);
		// The bridge command has already run by now, so an unsupported endpoint still queries the
		// device before the exception is thrown.
		if (param == AppInfoEndpoint.APP_INFO || param == AppInfoEndpoint.BUNDLE_IDENTIFIER || param == AppInfoEndpoint.URL_SCHEMES) {
            try {
                return new String(out.toByteArray(), "UTF-16");
            } catch (Exception e) {
                throw new RuntimeException("Could not get App information (" + param + ") data", e);
            }
        }
        throw new RuntimeException("Unknown App info param: " + param);
    }
}
