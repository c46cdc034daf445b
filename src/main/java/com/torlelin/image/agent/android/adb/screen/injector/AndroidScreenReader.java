/*
 * Grabs a device framebuffer over TCP. pushServer copies a native socket-server binary to the
 * device, startServer restarts it on port 7812 and opens a forwarded local socket, and readFrame
 * sends a request and decodes the RGB565 reply. readFrame needs the socket that startServer
 * opened. runShell runs the ADB shell commands the other two need.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.android.monkeyrunner.adb.CommandOutputCapture;
import com.torlelin.device.SocketFactory2;

import imagestudio.model.AppSettings;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AndroidScreenReader {

	private static final Logger log = Logger.getLogger(AndroidScreenReader.class.getName());

	private String bufferName = "/dev/graphics/fb0";
	private int port = 7812;
	private IDevice device;
	private Socket socket = null;
	private SocketFactory2 forwarder = null;

	public AndroidScreenReader(IDevice device, SocketFactory2 forwarder, String bufferName) {
		this.forwarder = forwarder;
		this.device = device;
		if (bufferName != null) {
			this.bufferName = bufferName;
		}
	}

	/**
	 * Shell results are only logged at debug level, and a failed push is wrapped in
	 * RuntimeException. The sync service is closed even when the push throws.
	 */
	public final void pushServer() {
		log.debug(runShell("mkdir /data"));
		log.debug(runShell("mkdir /data/experitest"));
		log.debug(runShell("chmod 777 /data/experitest"));
		try {
			SyncService sync = device.getSyncService();
			if (sync == null) {
				throw new RuntimeException("SyncService is null, ADB crashed ?");
			}

			File file = new File(new File(new File(AppSettings.getInstallDir(), "bin"), "ass"), "socket-server");
			try {
				sync.pushFile(file.getAbsolutePath(), "/data/experitest/socket-server",
						new SilentSyncProgressMonitor());
			} finally {
				sync.close();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.debug(runShell("chmod 777 /data/experitest/socket-server"));
	}

	public final void startServer() throws Exception {
		String output;
		// Finds a ps row ending in socket-server and captures its second column as the process id.
		// For example, "shell 2345 1 ... socket-server" yields 2345, which is killed before a
		// fresh start. Null ps output is matched as empty.
		Pattern p = Pattern.compile("\\S+\\s+(\\d+).*\\s+socket-server");
		output = runShell("ps");
		Matcher matcher = p.matcher(output == null ? "" : output);
		if (matcher.find()) {
			// already working
			runShell("kill " + matcher.group(1));
		}
		output = runShell("/data/experitest/socket-server " + port + " &");
		// A "not found" reply throws, which makes ScreenCaptureThread push the binary and retry.
		if ((output != null) && (output.indexOf("not found") >= 0)) {
			throw new Exception("fail launch: " + output);
		}
		// The local end of the forward uses the same number as the device port.
		int localPort = port;
		forwarder.createForwardAddress(localPort, port, "screenReader");
		if (socket != null) {
			socket.close();
		}
		socket = new Socket("127.0.0.1", localPort);
	}

	public final BufferedImage readFrame() throws IOException {
		// Request format: byte 1, the framebuffer path in the platform charset, then a 0
		// terminator.
		BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
		os.write(1);
		os.write(bufferName.getBytes());
		os.write(0);
		os.flush();

		InputStream is = socket.getInputStream();
		int[] header = new int[16];
		// readInt reads each group of four header bytes as little-endian, so 00 10 00 00 gives
		// 4096. Bytes 4 to 7 are not used.
		for (int i = 0; i < 16; i++) {
			header[i] = is.read();
		}

		int imgSize = readInt(header, 0);
		int width = readInt(header, 8);
		int height = readInt(header, 12);

		byte[] imgBytes = new byte[imgSize];

		int counter = 0;
		// Keeps reading until the running total equals imgSize minus 12 bytes.
		while ((counter += is.read(imgBytes, counter, imgSize - counter)) != imgSize - 12) {
		}

		BufferedImage localBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		FrameBuffer buffer = new FrameBuffer(imgBytes);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each pixel is two little-endian bytes of RGB565. The factors scale the 5-bit and
				// 6-bit fields toward 255, so pure red 0xF800 becomes 0xFE0000, since 8.2258 times
				// 31 truncates to 254.
				int pix = (buffer.buffer[buffer.position++] & 0xFF) | ((buffer.buffer[buffer.position++] & 0xFF) << 8);
				int r = (int) (8.2258D * (pix >> 11 & 0x1F));
				int g = (int) (4.0476D * (pix >> 5 & 0x3F));
				int b = (int) (8.2258D * (pix & 0x1F));
				pix = r << 16 | g << 8 | b;
				localBufferedImage.setRGB(x, y, pix & 0xFFFFFF);
			}
		}

		return localBufferedImage;
	}

	/**
	 * Runs with ddmlib's default timeout. Any failure prints the stack trace and returns null,
	 * which both callers accept.
	 */
	private String runShell(String cmd) {
		String output = null;
		CommandOutputCapture outputReceiver = new CommandOutputCapture();
		try {
			device.executeShellCommand(cmd, outputReceiver, DdmPreferences.getTimeOut());
			output = outputReceiver.toString();
		} catch (Throwable exception) {
			exception.printStackTrace();
			return null;
		}
		return output;
	}

	public static void main(String[] args) {
	}

	private static int readInt(int[] array, int offset) {
		return (array[(offset + 3)] << 24) + (array[(offset + 2)] << 16) + (array[(offset + 1)] << 8) + array[offset];
	}
}
