/*
 * Runs a background thread that reads framed messages from an iOS device connection owned by a
 * shared IphoneInjector and writes what it reads back into that injector. init opens the link,
 * trying the agent port first and then the main port. run reads a four-byte little-endian command
 * code and passes the rest of the message to a reader for screen images, dumps, orientation,
 * viewport sizes or integer status values. Other threads that are waiting are woken through
 * notifyAll on the injector or by releasing its frameSemaphore. When an IOException occurs, the
 * loop marks the link disconnected, closes the bridge manager, and then either waits and
 * reconnects or stops, depending on the failure count.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.IosDeviceController;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.iphone.IosDeviceModel;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.torlelin.device.ios.DeviceModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class InstrumentationClient extends Thread {
	Logger _log;
	boolean stop;
	/**
	 * Counts consecutive failures, because it is reset to zero each time a command code is read in
	 * full.
	 */
	private int failCount;
	/**
	 * Counts screen payload bytes received in the current 120-second statistics window, and run
	 * resets it at the end of each window.
	 */
	private int bytesReceived;

	final IphoneInjector screenAgent;

	public InstrumentationClient(IphoneInjector screenAgent) {
		_log = Logger.getLogger(InstrumentationClient.class);
		stop = false;
		failCount = 0;
		bytesReceived = 0;
		this.screenAgent = screenAgent;
	}

	/**
	 * Keeps reconnecting true for the whole attempt, and the finally block clears it even when
	 * both ports fail. instrumentationEnabled ends up true only when the agent port connected.
	 */
	public final void init() throws IOException {
		screenAgent.reconnecting = true;
		if (screenAgent.socket != null) {
			_log.warn("Closing previous socket");
			IOUtils.closeQuietly(screenAgent.socket);
		}
		try {
			_log.debug("Init connections to agent screen");
			screenAgent.connect(PortType.agent);
			screenAgent.instrumentationEnabled = true;
			_log.info("Using iOS Agent to connect to " + screenAgent.deviceConfig.getSerialNumber());
		} catch (Exception e) {
			_log.info("Failed to open agent connection, trying main connection");
			try {
				screenAgent.connect(PortType.main);
				screenAgent.instrumentationEnabled = false;
				_log.info("Using instrumented application to connect to "
						+ screenAgent.deviceConfig.getSerialNumber());
			} catch (IOException ex) {
				_log.warn("Failed to open main connection");
				throw ex;
			}
		} finally {
			screenAgent.reconnecting = false;
		}
		// Each successful init starts a new StateQueryThread through setConnected(true).
		setConnected(true);
		_log.info("init iPhone done, agent: " + screenAgent.instrumentationEnabled);
	}

	public void run() {
		setName("iPhone InstrumentationClient");
		int fps = 0;
		long timer = System.currentTimeMillis();
		long bps = 0;
		// Stays true until the first screen message is handled, so the debug lines it guards are
		// logged only until then.
		boolean firstCaptureDone = true;
		screenAgent.lastFrameTime = System.currentTimeMillis();
		while (!stop) {
			int cmdType = -1;
			try {
				if (!screenAgent.connected) {
					init();
				}
				if (firstCaptureDone) {
					_log.debug("Read data from stream");
				}
				// Fills lookupTable[0..3] one byte at a time. End of stream at any of these bytes
				// is treated as a disconnect, and the IOException sends control to the error path.
				for (int i = 0; i < 4; i++) {
					int b;
					if ((b = screenAgent.getIn().read()) == -1) {
						screenAgent.connected = false;
						setConnected(false);
						throw new IOException("Disconnected");
					}
					screenAgent.lookupTable[i] = b;
				}
				cmdType = IphoneInjector.readIntLE(screenAgent.lookupTable, 0);
				// Clearing the count here means that only failures with no complete command code
				// between them can reach the stop threshold.
				failCount = 0;
				switch (cmdType) {
				case 14:
					screenAgent.dumpData = readDump();
					// The flag is set and notifyAll is called while holding the injector's
					// monitor, so a thread waiting on the injector sees dumpReceived when it
					// wakes.
					synchronized (screenAgent) {
						screenAgent.dumpReceived = true;
						screenAgent.notifyAll();
					}
					break;

				case 16:
					if (screenAgent.orientationRequested) {
						screenAgent.orientationRequested = false;
					}
					screenAgent.orientation = readInt();
					screenAgent.updateOrientationFlag();
					synchronized (screenAgent) {
						screenAgent.orientationReceived = true;
						screenAgent.notifyAll();
					}
					break;

				case 7:
					screenAgent.launchStatus = readInt();
					_log.info("Application launch result: " + screenAgent.launchStatus);
					break;

				case 4:
					setFocus(true);
					break;

				case 3:
					setFocus(false);
					break;

				case 6:
					// viewport info: a little-endian double followed by a little-endian long
					{
						double screenRatio;
						long bottomInsetLong;

						byte Buff[];
						Buff = new byte[8];
						int charsRead = IOUtils.read(screenAgent.getIn(), Buff);
						if (charsRead != 8) {
							throw new IOException("Expected to read 8 bytes.");
						}
						// IOUtils.read keeps reading until the buffer is full or the stream ends,
						// so a count other than 8 means the stream ended partway through the
						// value.
						screenRatio = ByteBuffer.wrap(Buff).order(ByteOrder.LITTLE_ENDIAN).getDouble();

						Buff = new byte[8];
						charsRead = IOUtils.read(screenAgent.getIn(), Buff);
						if (charsRead != 8) {
							throw new IOException("Expected to read 8 bytes.");
						}
						bottomInsetLong = ByteBuffer.wrap(Buff).order(ByteOrder.LITTLE_ENDIAN).getLong();

						screenAgent.sizeValues[0] = screenRatio;
						screenAgent.sizeValues[1] = bottomInsetLong;
						// Releasing the semaphore tells a waiting caller that both sizeValues
						// entries have been written.
						screenAgent.frameSemaphore.release();
					}
					break;

				// Codes 5 and 1 are read the same way, and only code 5 passes encrypted=true to
				// handleCapture.
				case 5:
				case 1:
					screenAgent.lastFrameTime = System.currentTimeMillis();
					if (firstCaptureDone) {
						_log.debug("Screen message");
					}
					// A false result means the stream ended during the image payload, so the link
					// is marked down here without throwing.
					if (!readScreen(cmdType == 5)) {
						if (firstCaptureDone) {
							_log.debug("Failed to read screen");
						}
						screenAgent.connected = false;
						setConnected(false);
					} else {
						failCount = 0;
						if (firstCaptureDone) {
							_log.debug("Read screen");
						}
					}

					screenAgent.lastFrameTime = System.currentTimeMillis();
					firstCaptureDone = false;
					fps++;
					// For example, 240 frames and 2,457,600 bytes in the window give bps =
					// 2,457,600 / 120 = 20,480 and kbps = 20.
					if (System.currentTimeMillis() - timer > 120000) {
						bps = bytesReceived / 120;
						long kbps = bps / 1024;
						bytesReceived = 0;
						_log.debug("iOS total capture count (120 sec): " + fps + ", byte/sec: " + bps);
						screenAgent.deviceConfig.setScreenFrameCount(fps);
						screenAgent.deviceConfig.setScreenKbPerSecond(kbps);
						screenAgent.deviceConfig.setScreenStatsTime(System.currentTimeMillis());
						fps = 0;
						timer = System.currentTimeMillis();
					}
					break;

				case 2:
					screenAgent.instrumentationVersion = readInt();
					_log.info("Instrumentation Version: " + screenAgent.instrumentationVersion);
					break;

				case 0:
					// Throwing here sends the disconnect through the same error path, with cmdType
					// still set to 0.
					throw new IOException("Disconnect message received");

				default:
					_log.warn("Unknown message type: " + cmdType);
					break;
				}
			} catch (IOException e) {
				_log.warn("iPhone connection error: " + e.getMessage());
				// After a disconnect message, failCount was reset to 0 when the code was read,
				// increments to 1, and is then raised to 5. This places it at the threshold, so
				// one more consecutive failure pushes it past five.
				failCount++;
				if (cmdType == 0) {
					failCount = Math.max(failCount, 5);
				}
				screenAgent.connected = false;
				setConnected(false);
				int action = failCount <= 5 ? LayoutConstants.THREE : LayoutConstants.FOUR;
				// The bridge manager is closed on every error, whether the loop then retries or
				// stops.
				if (screenAgent.bridgeManager != null) {
					screenAgent.bridgeManager.close();
				}
				if (action == LayoutConstants.THREE) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						// do nothing
					}
				} else {
					stop = true;
				}
			}
		}
		_log.warn("InstrumentationClient thread exit");
		return;
	}

	/**
	 * In agent mode, only inBackground is updated and the view highlight is left unchanged.
	 */
	private void setFocus(boolean focus) {
		screenAgent.inBackground = !focus;
		_log.debug("Focus: " + focus);
		ScreenView tmp = screenAgent.parent.getView();
		if (tmp != null && !screenAgent.instrumentationEnabled) {
			tmp.setHighlight(screenAgent.inBackground);
		}
	}

	private void setConnected(boolean connect) {
		_log.debug("Connect: " + connect);
		ScreenView tmp = screenAgent.parent.getView();
		if (tmp != null) {
			tmp.setShowOverlay(connect);
		}
		// Only a connect starts a query thread, and a disconnect just hides the overlay.
		if (connect) {
			new StateQueryThread(this).start();
		}
	}

	/**
	 * Reads the rest of the header into lookupTable starting at index 4. The little-endian int at
	 * bytes 4 to 7, minus 20, gives the payload length, and a negative result is rejected.
	 */
	private boolean readScreen(boolean encrypted) throws IOException {
		int i = 4;
		do {
			if (i >= screenAgent.lookupTable.length) {
				break;
			}
			screenAgent.lookupTable[i] = screenAgent.getIn().read();
			i++;
		} while (true);
		int clen = IphoneInjector.readIntLE(screenAgent.lookupTable, 4) - 20;
		if (clen < 0) {
			throw new IOException("Invalid screen data length: " + clen);
		}
		// The buffer only ever grows and is reused between frames, so it can be longer than clen.
		if (screenAgent.dataBuffer == null || screenAgent.dataBuffer.length < clen) {
			screenAgent.dataBuffer = new byte[clen];
		}
		int off = 0;
		do {
			if (off == clen) {
				break;
			}
			int len = screenAgent.getIn().read(screenAgent.dataBuffer, off, clen - off);
			if (len == -1) {
				return false;
			}
			off += len;
			bytesReceived += len;
		} while (true);
		BufferedImage fullImage;
		// A payload that cannot be decoded drops the frame but returns true, so the connection
		// stays up.
		if ((fullImage = ImageIO.read(new ByteArrayInputStream(screenAgent.dataBuffer))) == null) {
			_log.warn("Could not decode image from device");
			return true;
		}
		int imgWidth = fullImage.getWidth();
		int imgHeight = fullImage.getHeight();
		if (screenAgent.reflectionDebug) {
			_log.debug("iOS handle new screen: imgWidth: " + imgWidth + ", imgHeight: " + imgHeight
					+ ",  isLandcape: " + screenAgent.landscape + ",  getVersion(): "
					+ screenAgent.detectDeviceModel() + ", agentMode: " + screenAgent.instrumentationEnabled + ". ");
		}
		// A landscape orientation with a portrait-shaped image is turned by 270.
		if (screenAgent.landscape && imgWidth < imgHeight) {
			fullImage = ImageUtils.rotate(fullImage, Rotation._270);
			if (screenAgent.reflectionDebug) {
				_log.debug("1.perform transformation of 270.");
			}
		} else if (!screenAgent.landscape && imgWidth > imgHeight) {
			if (screenAgent.instrumentationEnabled && DeviceModel.parse(screenAgent.deviceConfig.getModel()).isIpad()
					&& screenAgent.detectDeviceModel() != IosDeviceModel.IPAD_2
					&& screenAgent.detectDeviceModel() != IosDeviceModel.IPAD_3) {
				fullImage = ImageUtils.rotate(fullImage, Rotation._0);
				if (screenAgent.reflectionDebug) {
					_log.debug("2.perform transformation of 0.");
				}
			} else {
				fullImage = ImageUtils.rotate(fullImage, Rotation._270);
				if (screenAgent.reflectionDebug) {
					_log.debug("3.perform transformation of 270.");
				}
			}
		} else if (screenAgent.landscape && screenAgent.instrumentationEnabled
				&& DeviceModel.parse(screenAgent.deviceConfig.getModel()).isIpad()) {
			if (DeviceModel.parse(screenAgent.deviceConfig.getModel()) == DeviceModel.iPad1_1) {
				fullImage = ImageUtils.rotate(fullImage, Rotation._0);
				if (screenAgent.reflectionDebug) {
					_log.debug("4.perform transformation of 0.");
				}
			} else {
				fullImage = ImageUtils.rotate(fullImage, Rotation._180);
				if (screenAgent.reflectionDebug) {
					_log.debug("5.perform transformation of 180.");
				}
			}
		} else if (!screenAgent.landscape) {
			boolean upsideDown;
			// In portrait, a 180 turn is applied only when the controller is not a legacy version
			// and the parsed model is in this set.
			if (((IosDeviceController) screenAgent.device).isLegacyVersion() || !EnumSet.of(DeviceModel.iPad3_1,
					new DeviceModel[] { DeviceModel.iPad3_2, DeviceModel.iPad3_3, DeviceModel.iPad3_4,
							DeviceModel.iPad3_5, DeviceModel.iPad3_5, DeviceModel.iPad2_5, DeviceModel.iPad2_6,
							DeviceModel.iPad2_7, DeviceModel.iPad4_1, DeviceModel.iPad4_2, DeviceModel.iPad4_3 })
					.contains(DeviceModel.parse(screenAgent.deviceConfig.getModel()))) {
				upsideDown = false;
			} else {
				upsideDown = true;
			}

			if (upsideDown) {
				fullImage = ImageUtils.rotate(fullImage, Rotation._180);
				if (screenAgent.reflectionDebug) {
					_log.debug("6.perform transformation of 180.");
				}
			} else if (screenAgent.reflectionDebug) {
				_log.debug("7.didn't perform transformation.");
			}
		} else {
			if (screenAgent.reflectionDebug) {
				_log.debug("7.didn't perform transformation.");
			}
		}
		screenAgent.handleCapture(encrypted, fullImage);
		return true;
	}

	/**
	 * The first four bytes of the 24-byte header give the little-endian payload length. The loop
	 * then reads exactly that many bytes, and an early end of stream throws.
	 */
	private String readDump() throws IOException {
		int[] dumpHeader = new int[24];
		for (int i = 0; i < 24; i++) {
			int b = screenAgent.getIn().read();
			dumpHeader[i] = b;
		}

		int clen = IphoneInjector.readIntLE(dumpHeader, 0);
		if (clen < 0) {
			throw new IOException("Invalid dump length: " + clen);
		}
		byte[] data = new byte[clen];

		int count = 0;
		while (count != clen) {
			int len = screenAgent.getIn().read(data, count, clen - count);
			if (len == -1) {
				throw new IOException("Dump Read Error");
			}
			count += len;
		}

		// The log shows the payload after its first 16 bytes, but the returned string contains the
		// whole payload, decoded with the platform default charset.
		if (data.length >= 16) {
			_log.debug("Dump : " + new String(data, 16, data.length - 16).trim());
		}
		return new String(data);
	}

	/**
	 * readFully either consumes exactly four bytes or throws, so the stream stays aligned for the
	 * next command code. The value is decoded with readShortLE at offset 0.
	 */
	private int readInt() throws IOException {
		byte buff[] = new byte[4];
		IOUtils.readFully(screenAgent.getIn(), buff);
		return IphoneInjector.readShortLE(buff, 0);
	}
}
