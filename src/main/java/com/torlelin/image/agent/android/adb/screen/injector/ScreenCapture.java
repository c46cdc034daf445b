package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.BridgesManager;
import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.Log;
import com.android.ddmlib.MySyncService;
import com.android.ddmlib.NullOutputReceiver;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.torlelin.device.AndroidDeviceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

/**
 * Captures the device screen over adb.
 */
public class ScreenCapture {
	private IDevice device;
	private AndroidDeviceController androidDevice;
	private boolean pngFormat = true;
	private static String screencapPath = "/system/bin/screencap";

	private ScreenCapture(IDevice device) {
		this.device = device;
	}

	/**
	 * Ctor
	 * 
	 * @param device
	 *            Target device to capture its screen
	 * @param pngFormat
	 *            Whether to bring image in PNG or RAW format
	 * @param androidDevice
	 *            Device used to find the adb host
	 */
	public ScreenCapture(IDevice device, boolean pngFormat,
			AndroidDeviceController androidDevice) {
		this(device);
		this.pngFormat = pngFormat;
		this.androidDevice = androidDevice;
	}

	// Sync connection, opened once and then reused
	private MySyncService syncService = null;

	/**
	 * Runs screencap on the device into a fixed file, pulls it over the sync connection and
	 * decodes it. Checked exceptions pass through unchecked via SneakyThrows. Returns null when
	 * the pulled raw data is empty.
	 */
	@SneakyThrows
	public final BufferedImage captureScreen() {
		// Every capture overwrites this same device file.
		String filePath = "/sdcard/out.data";
		byte[] data;
		// Locking on the device lets only one capture at a time run screencap, create the sync
		// connection or pull through it.
		synchronized (device) {
		// Execute screen capture command
		if (pngFormat) {
			executeShell(screencapPath + " -p " + filePath,
					new com.android.ddmlib.NullOutputReceiver());
		} else {
			executeShell(screencapPath + " " + filePath,
					new com.android.ddmlib.NullOutputReceiver());
		}

			// The field is set only after openSync succeeds, so a failed open leaves it null and
			// the next capture tries again.
			MySyncService lsyncService = syncService;
			if (lsyncService == null) {
				String remoteHost = "127.0.0.1";
				if (androidDevice.getDeviceInfo().isRemote()) {
					remoteHost = androidDevice.getDeviceInfo().getRemoteAddress()
							.split(":")[0];
				}
				// Both spellings of the local host look up the same bridge key.
				if ("localhost".equals(remoteHost)) {
					remoteHost = "127.0.0.1";
				}

				lsyncService = new MySyncService(BridgesManager.getInstance()
						.getBridge(remoteHost).getSocketAddress(), device);
				if (lsyncService.openSync()) {
					syncService = lsyncService;
				} else {
					throw new Exception("Failed to open sync");
				}

			}

			// Pull the captured image, without progress reporting
			try {
				data = lsyncService.pullFile(filePath,
						new ProgressMonitor(this));
			} catch (Exception e) {
				// Drop the cached connection so the next capture opens a new one.
				syncService = null;
				throw e;
			}
		}
		if (pngFormat) {
			// PNG image
			InputStream is = new ByteArrayInputStream(data);
			// ImageIO.read returns null when no registered reader recognizes the bytes.
			BufferedImage img = ImageIO.read(is);
			is.close();
			return img;
		} else {
			// Read the RawImage data
			final RawImage imageParams = new RawImage();
			byte[] rawData = data;
			if (rawData.length == 0) {
				return null;
			}

			// Read image properties from the 12 byte header
			byte[] metadata = new byte[12];
			System.arraycopy(rawData, 0, metadata, 0, 12);
			ByteBuffer buffer = ByteBuffer.wrap(metadata);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			imageParams.width = buffer.getInt();

			imageParams.height = buffer.getInt();

			// Pixels are always taken as 4 bytes in R,G,B,A order, whatever the header says.
			// Example: 1080x1920 gives size 1080*1920*4 = 8,294,400.
			imageParams.bpp = 32;
			imageParams.size = imageParams.width * imageParams.height
					* (imageParams.bpp >> 3);
			imageParams.red_length = 8;
			imageParams.red_offset = 0;
			imageParams.green_length = 8;
			imageParams.green_offset = 8;
			imageParams.blue_length = 8;
			imageParams.blue_offset = 16;
			imageParams.alpha_length = 8;
			imageParams.alpha_offset = 24;

			Log.d("ddms", "image params: bpp=" + imageParams.bpp
					+ ", size=" + imageParams.size + ", width="
					+ imageParams.width + ", height=" + imageParams.height);

			// read the image data
			byte[] imageData = rawData;

			int size = imageParams.size;

			// create an image
			BufferedImage image = new BufferedImage(imageParams.width,
					imageParams.height, BufferedImage.TYPE_INT_ARGB);

			// pixel data follows the header
			int readPtr = 12;
			// readPtr advances 4 per pixel, so data must hold at least 12 + width*height*4 bytes
			// or indexing throws.
			for (int y = 0; y < imageParams.height; y++) {
				for (int x = 0; x < imageParams.width; x++, readPtr += 4) {
					int color = 0;

					byte r = imageData[readPtr];
					byte g = imageData[readPtr + 1];
					byte b = imageData[readPtr + 2];
					byte alp = imageData[readPtr + 3];

					// A byte of -1 is 0xFF, full alpha. R, G and B are repacked into bits 16, 8
					// and 0 of an ARGB int.
					if (alp == -1) {
						color = (0xFF & 0xff) << 24 | (r & 0xff) << 16
								| (g & 0xff) << 8 | b & 0xff;
					} else {
						// Pixels without full alpha are marked with 0xFF0000
						color = 0xFF0000;
					}

					// With alpha bits zero, TYPE_INT_ARGB shows such a pixel as fully transparent.
					color &= 0xFFFFFFFF;
					image.setRGB(x, y, color);
				}
			}
			return image;
		}
	}

	/**
	 * Opens its own adb socket to the bridge, selects the device, starts the shell command, and
	 * feeds its output to rcvr until EOF, cancellation or idle timeout.
	 */
	@SneakyThrows
	private void executeShell(String command, IShellOutputReceiver rcvr) {
		String remoteHost = "127.0.0.1";
		if (androidDevice.getDeviceInfo().isRemote()) {
			remoteHost = androidDevice.getDeviceInfo().getRemoteAddress().split(
					":")[0];
		}
		if ("localhost".equals(remoteHost)) {
			remoteHost = "127.0.0.1";
		}
		InetSocketAddress socketAddress = BridgesManager.getInstance().getBridge(
				remoteHost).getSocketAddress();
		IDevice device = (IDevice) this.device;
		int timeout = DdmPreferences.getTimeOut();

		Log.v("ddms", "execute: running " + command);
		SocketChannel adbChan = null;
		try {
			InetSocketAddress addr = socketAddress;
			adbChan = SocketChannel.open(addr);
			// Non-blocking mode makes reads return 0 instead of blocking, so the loops below poll
			// and sleep.
			adbChan.configureBlocking(false);

			// if the device is set, then we first tell adb we're looking to
			// talk to a specific device
			if ((device != null)) {
					// The transport request must come before the shell request so that adb sends
					// the command to this device.
					String request = "host:transport:" + device.getSerialNumber();
					write(adbChan, formAdbRequest(request));
		
	
					AdbReply resp = readReply(adbChan, false);
					if (!resp.okay) {
						throw new AdbCommandRejectedException(
								resp.message, true);
					}
			}

			write(adbChan, formAdbRequest("shell:" + command));
			AdbReply resp = readReply(adbChan, false);
			if (!resp.okay) {
				Log.e("ddms", "ADB rejected shell command (" + command + "): " + resp.message);
				throw new AdbCommandRejectedException(resp.message);
			}

			// Each chunk is passed to rcvr and the buffer is rewound, so position equals the count
			// of the last read.
			byte[] data = new byte[1000000];
			ByteBuffer buf = ByteBuffer.wrap(data);
			int timeToWait = 0;

			while (true) {
				if (rcvr != null && rcvr.isCancelled()) {
					Log.v("ddms", "execute: cancelled");
					break;
				}

				int count;

				count = adbChan.read(buf);

				if (count < 0) {
					// we're at the end, we flush the output
					rcvr.flush();
					Log.v("ddms", "execute '" + command + "' on '" + device
							+ "' : EOF hit. Read: " + count);
					break;
				} else if (count == 0) {
					try {
						// The timeout counts only idle time in ms and resets whenever data
						// arrives. A timeout of 0 or less waits forever. Example: timeout 5000
						// throws on the 201st empty read in a row (5025 ms). An interrupted sleep
						// just continues polling.
						int wait = 25;
						timeToWait += wait;
						if (timeout > 0) {
							if (timeToWait > timeout) {
								throw new ShellCommandUnresponsiveException();
							}
						}
						Thread.sleep(wait);
					} catch (InterruptedException ie) {
					}
				} else {
					timeToWait = 0;
					if (rcvr != null) {
						rcvr.addOutput(buf.array(), buf.arrayOffset(),
								buf.position());
					}
					buf.rewind();
				}
			}
		} finally {
			// The channel is closed on every exit path, including exceptions.
			if (adbChan != null) {
				adbChan.close();
			}
			Log.v("ddms", "execute: returning");
		}

	}

	/**
	 * Create the bytes of an adb request. Adb request format is
	 * "%04X%s" % (len(request), request).
	 */
	private static byte[] formAdbRequest(String req) {
		// The prefix is the length as 4 uppercase hex digits, e.g. "shell:ls" gives
		// "0008shell:ls". The length must fit in 4 digits (at most 0xFFFF).
		String resultStr = String.format("%04X%s", req.length(), req);

		byte[] result;
		try {
			// ISO-8859-1 encodes one byte per char, which is what the assert relies on.
			result = resultStr.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		assert result.length == req.length() + 4;
		return result;
	}

	/**
	 * Reads the response from ADB after a command.
	 * 
	 * @param chan The socket channel that is connected to adb.
	 * @param readDiagString If true, we're expecting an OKAY response to be followed by a diag
	 *            string. Otherwise, we only expect the diag string to follow a
	 *            FAIL.
	 * @return an {@link AdbReply} object containing the result of the adb
	 *         command.
	 */
	private static AdbReply readReply(SocketChannel chan, boolean readDiagString) {
		// Any 4-byte status other than OKAY counts as failure, and then a diag string is always
		// read. If the length is not hex, or reading fails, the status is still returned and
		// message keeps its value so far.
		AdbReply r = new AdbReply();
		byte[] data = new byte[4];
		readFully(chan, data);

		if (data[0] == 'O' && data[1] == 'K' && data[2] == 'A' && data[3] == 'Y') {
			r.okay = true;
		} else {
			readDiagString = true; // look for a reason after the FAIL
			r.okay = false;
		}

		try {
			// not a loop -- use "break" to quit
			for (;;) {
				if (!readDiagString) break;

				byte[] lenData = new byte[4];
				readFully(chan, lenData);
				String lenHex = replyToString(lenData);
				int len;
				try {
					len = Integer.parseInt(lenHex, 16);
				} catch (NumberFormatException nfe) {
					Log.w("ddms", "Expected digits, got '" + lenHex + "': "
							+ lenData[0] + " " + lenData[1] + " " + lenData[2] + " "
							+ lenData[3]);
					Log.w("ddms", "reply was " + replyToString(data));
					break;
				}

				byte[] diag = new byte[len];
				readFully(chan, diag);
				r.message = replyToString(diag);
				Log.v("ddms", "Got reply '" + replyToString(data) + "', diag='"
						+ r.message + "'");
				break;
			}
		} catch (Exception e) {
		}

		return r;
	}

	@SneakyThrows
	private static void readFully(SocketChannel chan, byte[] data) {
		// Fills data completely. Empty reads sleep 5 ms and throw once numWaits*5 exceeds the
		// timeout in ms; any progress resets the count, and 0 waits forever.
		int timeout = DdmPreferences.getTimeOut();
		ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);
		int numWaits = 0;

		while (buf.position() != buf.limit()) {
			int count;

			count = chan.read(buf);
			if (count < 0) {
				Log.d("ddms", "read: channel EOF");
				throw new IOException("EOF");
			} else if (count == 0) {
				if (timeout != 0 && numWaits * 5 > timeout) {
					Log.d("ddms", "read: timeout");
					throw new TimeoutException();
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException ie) {
				}

				numWaits++;
			} else {
				numWaits = 0;
			}
		}
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char.
	 */
	private static String replyToString(byte[] data) {
		String result;
		try {
			result = new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	@SneakyThrows
	private static void write(SocketChannel chan, byte[] data) {
		int timeout = DdmPreferences.getTimeOut();

		ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);
		int numWaits = 0;

		while (buf.position() != buf.limit()) {
			int count;

			count = chan.write(buf);
			if (count < 0) {
				Log.d("ddms", "write: channel EOF");
				throw new IOException("channel EOF");
			} else if (count == 0) {
				if (timeout != 0 && numWaits * 5 > timeout) {
					Log.d("ddms", "write: timeout");
					throw new TimeoutException();
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException ie) {
				}

				numWaits++;
			} else {
				numWaits = 0;
			}
		}
	}

	/**
	 * Does nothing, so an open sync connection stays open.
	 */
	public static void close() {
	}
}
