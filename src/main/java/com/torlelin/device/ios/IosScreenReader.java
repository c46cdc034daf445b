/*
 * Sets up screen streaming for one iOS device and owns all the state its CachedScreenReader thread
 * uses. Construction opens an IosScreenClient to the device's agent host and submits a reader to a
 * shared thread pool. It then registers itself by serial number, stopping the reader of any
 * earlier instance for the same device. The reader fills currentImage, the rectangle caches and
 * the uid sets, and pushes frames to the listener. close clears the caches, deletes temp files,
 * stops the reader, sends a null frame and closes the client.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.Device;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ReportLogger;
import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.device.ios.screenshot.ScreenshotControl;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class IosScreenReader implements ScreenshotControl{
	/**
	 * Passed with deviceInfo to the ImageRateController that paces the reader loop.
	 */
	private static final int FRAME_DELAY_MS = 500;
	DeviceInfoImpl deviceInfo;
	static final Logger log = Logger.getLogger(IosScreenReader.class);
	/**
	 * Static, so one cached pool serves the readers of all instances, with threads named by this
	 * prefix.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("RemoteTitanCached-"));
	private Future<?> readerTask = null;
	FrameListener listener;
	/**
	 * Used only around client.close in close.
	 */
	private Lock lock = new ReentrantLock(false);
	/**
	 * Shared counter giving each instance the id shown in log messages.
	 */
	private static AtomicLong idCounter = new AtomicLong();
	private CachedScreenReader reader = null;
	private long id = -1;
	ImageRateController throttle;
	/**
	 * Maps a serial number to its most recently constructed instance.
	 */
	private static HashMap<String, IosScreenReader> instances = new HashMap<String, IosScreenReader>();
	IosScreenClient client;

	/** Caching structures */
	AtomicReference<BufferedImage> currentImage = new AtomicReference<BufferedImage>(null);
	/**
	 * imageCache maps a uid to a decoded rectangle held in memory, and fileCache maps a uid to the
	 * absolute path of its temp PNG.
	 */
	HashMap<Integer, BufferedImage> imageCache = new HashMap<Integer, BufferedImage>();
	ConcurrentHashMap<Integer, String> fileCache = new ConcurrentHashMap<Integer, String>();
	/**
	 * Uids drawn in the previous and current frame; drawCachedFrame swaps these after each frame.
	 */
	Set<Integer> previousUids = new HashSet<Integer>();
	Set<Integer> currentUids = new HashSet<Integer>();
	// dimensions of current image
	int imageWidth;
	int imageHeight;
	
	/**
	 * throttle is created before init because init starts the reader thread, which uses it at
	 * once. Registration comes after init, so if init throws, any earlier instance stays
	 * registered and running.
	 */
	public IosScreenReader(DeviceInfoImpl deviceInfo) {
		super();
		this.deviceInfo = deviceInfo;
		this.id = idCounter.incrementAndGet();
		throttle = new ImageRateController(FRAME_DELAY_MS, deviceInfo);
		init();
		// The earlier instance's reader is only told to stop; its client and caches are left as
		// they are.
		if (instances.containsKey(deviceInfo.getSerialNumber())) {
			IosScreenReader reader = instances.remove(deviceInfo.getSerialNumber());
			if (reader.reader != null) {
				reader.reader.setStop();
				log.info("Titan " + reader.id + " was removed and stopped");
			}
		}
		instances.put(deviceInfo.getSerialNumber(), this);
	}

	@Override
	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * On success it creates the reader and submits it to the pool. On any failure it reports the
	 * step, closes the service client if one was created, and throws a RuntimeException; the
	 * original cause is only logged.
	 */
	private void init() {
		Device deviceLog = DeviceManager.getInstance().getDeviceBySerialNumber(deviceInfo.getSerialNumber());
		IosDevicesService rawClient = null;
		try {
			ReportLogger.reportStepStart(deviceLog, "\t3.4.7 Screen Server Started");
			String[] hostAndPort = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
			// The agent host splits into host, port and a third part. A non-numeric port throws,
			// which the catch turns into the connection failure.
			int agentPort = Integer.parseInt(hostAndPort[1]);
			rawClient = AgentManagementClientFactory.createIosService(hostAndPort[0], agentPort, hostAndPort[2],
					5000, deviceInfo.isSecured());
			client = new IosScreenClient(agentPort, hostAndPort[0], hostAndPort[2], deviceInfo.getSerialNumber(), 2, deviceInfo.isSecured());
			ReportLogger.report(deviceLog, "\t3.4.7 Screen Server Started", "Success");
		} catch (Exception e) {
			ReportLogger.report(deviceLog, "\t3.4.7 Screen Server Started", "Failure", e);
			log.error("could not connect to device on " + deviceInfo.getAgentHost(), e);
			if (rawClient != null) {
				AgentManagementClientFactory.closeClient(rawClient);
			}
			throw new RuntimeException("Could not create connection to device screen");
		}
		reader = new CachedScreenReader(this);
		readerTask = executor.submit(reader);
	}

	/**
	 * Also called by the reader thread itself on error. The task is cancelled without
	 * interrupting, so a read in progress runs on until the loop sees stop. The listener receives
	 * null to signal that there is no screen.
	 */
	@Override
	public void close() {
		if (imageCache != null)
		{
			imageCache.clear();
		}

		// The result of delete is ignored, and fileCache is cleared either way.
		for (String fileName : fileCache.values())
		{
			File file = new File(fileName);
			file.delete();
		}
		
		if (fileCache != null)
		{
			fileCache.clear();
		}
		
		log.info("Closing image reader for " + deviceInfo);
		if (reader != null) {
			reader.setStop();
		}
		if (readerTask != null) {
			readerTask.cancel(false);
		}
		if (listener != null)
	  		listener.newScreen(null);
		lock.lock();
		try {
			if (client != null)
				client.close();
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public boolean isAlive() {
		// reader is set by the end of construction, since init throws otherwise.
		return !reader.isStopped();
	}

	@Override
	public void setTimeout(long interval) {
		throttle.set(interval);
	}
	
	@Override
	public void setQuality(int quality) {
		// The quality value is ignored; only a warning is logged.
		log.warn("setImageQuality method not implemented");
	}
}
