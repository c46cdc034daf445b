/*
 * Launches a native screen-server process for one iOS device and reads its frames over a local
 * socket. init, called from the constructor, enables developer mode. If the binary exists, it then
 * starts the process on a free port, hands the process output to a TitanOutputLogger and connects
 * the socket. A TitanImageSocketReader reads from that socket, fills latestImage and notifies
 * screenListener. alive, errorCount, latestImage and screenListener are shared with these helper
 * threads. close marks the reader dead, kills the process and sends the listener a null image,
 * while stopProcess alone is used by the reader for restarts.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TitanScreenReader {
	String deviceSerial;
	private Process titanProcess = null;
	private static String binaryPath;
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	static final Logger _log = Logger.getLogger(TitanScreenReader.class);
	
	static {
		// Relative paths resolve against the working directory, and any system other than macOS
		// gets the Windows path.
		if (!OsUtils2.isMacOs()) {
			binaryPath = "bin\\native\\win32-x86\\scrsrv.exe";
		} else {
			binaryPath = "bin/native/darwin/scrsrv";
		}
	}
	/**
	 * Volatile because both helper threads poll it to decide whether to keep running.
	 */
	volatile boolean alive = true;
	int errorCount = 0;

	public void setScreenListener(ScreenListener2 screenListener) {
		this.screenListener = screenListener;
	}

	public static boolean isAvailable() {
		return new File(binaryPath).exists();
	}
	
	public TitanScreenReader(String deviceSerial) {
		this.deviceSerial = deviceSerial;
		init();
	}
	
	public RenderedImage getLatestImage() {
		return latestImage.get();
	}
	
	final void init() {
		if (new File(binaryPath).exists()) {
			IosUtils.setupDeveloperMode(deviceSerial);
			startProcess();
		}
	}
	
	
	/**
	 * Binding port 0 makes the OS pick a free port, which is then released so the child process
	 * can bind it.
	 */
	public static int findFreePort() throws IOException {
       ServerSocket serverSocket = new ServerSocket(0);
       int port = serverSocket.getLocalPort();
       serverSocket.close();
       return port;
    }
	private static final int STATE_INIT = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_STOPPED = 3;
	


	private void startProcess() {
		try {
			int port = findFreePort();
			// Output and error are merged into one stream for the logger, and the process runs
			// from the folder that holds the binary.
			this.titanProcess = new ProcessBuilder(new File(binaryPath).getAbsolutePath(), "-U", this.deviceSerial, "-p", String.valueOf(port))
					.redirectErrorStream(true).directory(new File(binaryPath).getAbsoluteFile().getParentFile()).start();
			BackgroundExecutor.getInstance().trackProcess(this.titanProcess);
			InputStream inputStream = titanProcess.getInputStream();
			TitanOutputLogger runnable = new TitanOutputLogger(this, inputStream);
			processFuture = executor.submit(runnable);
			connectSocket(port);			
		} catch (IOException e) {
			_log.error("Could not run process", e);
			close();
		}
	}

	/**
	 * Reads 8 bytes in the host's native byte order; on a little-endian host the bytes 01 00 00 00
	 * 00 00 00 00 give 1.
	 */
	static long readLong(DataInputStream dis) throws IOException {
		byte[] longBytes = new byte[8];
		dis.readFully(longBytes);
		ByteBuffer bb = ByteBuffer.wrap(longBytes);
		ByteBuffer order = bb.order(ByteOrder.nativeOrder());
		return order.getLong();
	}
	

	private Future<?> socketFuture = null;
	
	/**
	 * Retries every 100 ms until the child process accepts. It gives up and closes if the reader
	 * is no longer alive, the process is gone, or the thread is interrupted.
	 */
	private void connectSocket(int port) {
		Socket socket = null;
		while (socket == null) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (IOException e) {
				Process process = titanProcess;
				if (!alive || process == null || !process.isAlive()) {
					_log.error("Could not read from socket", e);
					close();
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					_log.error("Could not read from socket", e);
					close();
					break;
				}
			}
		}
		if (socket != null) {
			_log.info("started reading images for " + deviceSerial);
			socketFuture = executor.submit(new TitanImageSocketReader(this, socket));
		}
	}
	private Future<?> processFuture = null;

	public void close() {
		_log.info("Closing image reader for " + deviceSerial);
		alive = false;		
		stopProcess();
		if (socketFuture != null) {
			// Cancels without interrupting; the socket reader stops at its next alive check.
			socketFuture.cancel(false);
		}
		if (screenListener != null) {
			screenListener.newScreen(null);
		}
	}

	ScreenListener2 screenListener;

	final void stopProcess() {
		_log.debug("closing titan " + deviceSerial);
		if (titanProcess != null) {
			titanProcess.destroy();
			titanProcess = null;
		}
		if (processFuture != null) {
			processFuture.cancel(true);
		}
	}

	public boolean isAlive() {
		return alive;
	}
	
	/**
	 * Copies int pixels straight into a TYPE_INT_RGB image. The raster must be backed by a
	 * DataBufferInt holding no more ints than width times height, for example 6 for a 2x3 raster.
	 */
	public static BufferedImage toBufferedImage(Raster r) {
		BufferedImage result = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_RGB);
		int[] from = ((DataBufferInt) r.getDataBuffer()).getData();
		int[] to = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
		System.arraycopy(from, 0, to, 0, from.length);
		return result;
	}

	
}
