/*
 * Reads the screen of a device reached through a remote agent. On construction it opens a
 * WPScreenClient to the host and port in the device's remote address and runs a SliceReaderTask on
 * a shared cached thread pool to keep lastImage current. A static map holds one reader per serial,
 * and creating a new reader stops the task of the one it replaces. Only one listener is kept,
 * whatever id addListener is given. close stops the task, cancels its future and closes the client
 * under a lock.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudagent.api.wp.WPScreenClient;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.Snapshot;
import com.torlelin.utils.NamedThreadFactory;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class WPTitanScreenReader extends ScreenReaderBase implements ScreenReader {
	
	ScreenImageListener listener;
	DeviceInfoImpl deviceInfo;
	WPScreenClient client;
	AtomicReference<BufferedImage> lastImage = new AtomicReference<BufferedImage>(null);
	static final Logger log = Logger.getLogger(WPTitanScreenReader.class);
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("WP-Titan-"));
	private Future<?> readerFuture = null;
	private Lock lock = new ReentrantLock(false);
	private static AtomicLong idCounter = new AtomicLong();
	private SliceReaderTask sliceTask = null;
	private long id = -1L;
	private AtomicLong imageRate = new AtomicLong(-1L);
	private static HashMap<String, WPTitanScreenReader> readersByDeviceSerial = 
			new HashMap<String, WPTitanScreenReader>();

	public WPTitanScreenReader(AbstractDevice device) {
		super();
		this.device = (WindowsPhoneDevice)device;
		this.deviceInfo = device.getDeviceInfo();
		// Ids come from a static counter and appear only in log lines.
		this.id = idCounter.incrementAndGet();
		// init runs first, so the new task is already started before the old reader's task is told
		// to stop.
		this.init();
		if (readersByDeviceSerial.containsKey(this.deviceInfo.getSerialNumber())) {
			WPTitanScreenReader existingReader = 
					readersByDeviceSerial.remove(this.deviceInfo.getSerialNumber());
			if (existingReader.sliceTask != null) {
				existingReader.sliceTask.stop = true;
				log.info("Titan " + existingReader.id + " was removed and stopped");
			}
		}
		readersByDeviceSerial.put(this.deviceInfo.getSerialNumber(), this);
	}
	
	@Override
	public final void init() {
		super.init();
		WPDevicesService service = null;
		try {
			// The remote address must be "host:port". Without a colon, split[1] throws, which is
			// rethrown as a RuntimeException that fails the constructor.
			String[] split = this.deviceInfo.getRemoteAddress().split(":");
			int servicePort = Integer.parseInt(split[1]);
			service = AgentManagementClientFactory.createWPService(split[0], servicePort, 5000);
			this.client = new WPScreenClient(servicePort, split[0], this.deviceInfo.getSerialNumber());
		}
		catch (Exception e) {
			log.error("could not connect to device on " + this.deviceInfo.getRemoteAddress(), e);
			if (service != null) {
				AgentManagementClientFactory.closeClient(service);
			}
			throw new RuntimeException("Could not create connection to device screen");
		}
		// The management service is closed as soon as both connections succeed; only the screen
		// client stays open.
		AgentManagementClientFactory.closeClient(service);
		this.sliceTask = new SliceReaderTask(this);
		this.readerFuture = WPTitanScreenReader.executor.submit(sliceTask);
	}
	
	@Override
	public final void close() {
		log.info("Closing image reader for " + this.deviceInfo);
		if (this.sliceTask != null) {
			this.sliceTask.stop = true;
		}
		if (this.readerFuture != null) {
			// cancel(false) does not interrupt, so a task inside a sleep or remote call finishes
			// that step before it sees the stop flag.
			this.readerFuture.cancel(false);
		}
		this.lock.lock();
		try {
			if (this.client != null) {
				this.client.close();
			}
		}
		finally {
			this.lock.unlock();
		}
	}
	
	final long getImageRate() {
		// A value of -1 marks the rate as not yet read. The first call sets 1000 ms, then uses the
		// registered device's image.rate property if it parses as an integer, so "250" gives 250
		// ms. A bad value logs a warning and keeps 1000.
		if (this.imageRate.get() == -1L) {
			this.imageRate.set(1000L);
			AbstractDevice dev = null;
			if ((dev = DeviceRegistry.getInstance().findBySerialNumber(this.deviceInfo.getSerialNumber())) != null) {
				String value = dev.getDeviceProperty("image.rate");
				if (value != null) {
					try {
						this.imageRate.set(Integer.parseInt(value));
					}
					catch (Exception e) {
						log.warn("Invalid image.rate value");
					}
				}
			}
		}
		return this.imageRate.get();
	}
	
	@Override
	public final Snapshot getImage(boolean useOldImage) {
		// The frame number is always 0 and the flag is ignored, so the Snapshot holds null until
		// the first frame has been decoded.
		return new Snapshot(this.lastImage.get(), 0, this.deviceInfo.toString());
	}
	
	@Override
	public final void addListener(String deviceId, ScreenImageListener listener) {
		this.listener = listener;
	}
}
