/*
 * Holds two streaming connections to a remote agent for one device and turns them into state the
 * rest of the program can read. A monitor thread deserializes MonitorData objects, feeding the
 * device monitor and keeping the latest orientation and foreground app package and activity in
 * volatile fields. An optional screen thread deserializes ScreenData, decodes each image and hands
 * it through a one-slot queue to pollImage, so readers get a recent frame rather than an unbounded
 * backlog. setScreenStreaming starts or stops the screen thread under a lock, and the shared
 * stopped flag ends both threads and any waiting poll.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.MonitorData;
import com.torlelin.cloudagent.api.ScreenData;
import com.torlelin.device.ProgressReporter;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorRegistry;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class UiAutomatorStreamClient {

	private final String serialNumber;
	private final AndroidDevicesService devicesService;
	private final String agentHost;
	private final AndroidDevicesService agentService;
	private final int agentPort;
	private final boolean agentSecured;
	private final DeviceMonitor deviceMonitor;
	/**
	 * Once true it stays true: it ends both listener threads and makes pollImage and offerImage
	 * return at once.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Holds at most one decoded frame between the screen thread and pollImage.
	 */
	private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
	private AgentTargetedSocketFactory socketFactory;
	private InputStream monitorStream;
	private InputStream screenStream;
	private static Logger log = LoggerFactory.getLogger(UiAutomatorStreamClient.class);
	private volatile AtomicInteger orientation;
	private volatile String currentAppPackage;
	private volatile String currentAppActivity;
	private Thread screenThread;
	/**
	 * True from the moment a screen listener start begins until it is stopped or fails; checked
	 * with and without the lock.
	 */
	private final AtomicBoolean screenListening = new AtomicBoolean(false);
	private final Lock lock = new ReentrantLock();

	public UiAutomatorStreamClient(String agentHost, int agentPort, boolean agentSecured, String serialNumber,
			AndroidDevicesService devicesService) {
		this.serialNumber = serialNumber;
		this.devicesService = devicesService;
		this.agentHost = agentHost;
		this.agentPort = agentPort;
		this.agentSecured = agentSecured;
		// Both streams are opened through this client, which is created with a timeout argument of
		// 0.
		this.agentService = AgentManagementClientFactory.createAndroidService(agentHost, agentPort, 0, agentSecured);
		this.deviceMonitor = DeviceMonitorRegistry.getInstance().getMonitor(serialNumber);
		this.socketFactory = new AgentTargetedSocketFactory(agentHost, agentPort, agentSecured);
	}

	/**
	 * The monitor listener always starts, the screen listener only when showScreen is true; a
	 * failure opening either stream throws an InternalException.
	 */
	public void initListeners(boolean showScreen, ProgressReporter stage) {
		initMonitorListener(stage);
		if (showScreen) {
			initScreenListener(stage);
		}
	}

	private void initMonitorListener(ProgressReporter stage) {
		try {
			stage.startStep("3. Init uiautomator monitor listener");
			monitorStream = agentService.createMonitorsStream(serialNumber);
			log.info("created images stream for " + serialNumber);
		} catch (Exception e) {
			stage.failStep("3. Init uiautomator monitor listener", "Failure", e);
			String errMessage = "Failed to init remote uiautomator monitor listener connection";
			log.error(errMessage, e);
			throw new InternalException(null, errMessage,
					com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
		}
		// The thread needs the stream opened above; a failure building the object stream sets
		// stopped, which also ends the screen thread and pollImage.
		Thread monitorListener = new Thread(() -> {
			ObjectInputStream objInput = null;
			try {
				objInput = new ObjectInputStream(monitorStream);
				// the stream carries monitor data alone; any other class is refused before it is made
				objInput.setObjectInputFilter(ObjectInputFilter.Config.createFilter(MonitorData.class.getName() + ";!*"));
			} catch (Exception e) {
				log.error("could not get images stream", e);
				stopped.set(true);
				return;
			}
			while (!stopped.get()) {
				try {
					MonitorData data = (MonitorData) objInput.readObject();
					// A null object is treated as no data yet and retried after 50 ms.
					if (data == null) {
						Waiter.sleep(50);
						continue;
					}
					deviceMonitor.addData(data.getData());
					// Each message replaces orientation, activity and package as a whole, so
					// readers see the latest values.
					orientation = new AtomicInteger(data.getOrientation());
					currentAppActivity = data.getCurrentAppActivity();
					currentAppPackage = data.getCurrentAppPackage();
				} catch (Exception e) {
					// The first read failure while running is logged and stops the client;
					// failures after stop caused by stop() closing the stream pass silently.
					if (!stopped.get()) {
						UiAutomatorStreamClient.log.error("get uiautomator monitor image exception ", e);
						stopped.set(true);
					}
				}
			}
			UiAutomatorStreamClient.log.debug("uiautomator monitor remote listener " + serialNumber + " stopped");
		});

		monitorListener.setName("uiautomator monitor remote listener " + serialNumber);
		monitorListener.start();
		stage.endStep("3. Init uiautomator monitor listener", "Success");
	}

	private void initScreenListener(ProgressReporter stage) {
		// The unlocked check skips the lock when already listening, and the check under the lock
		// catches a thread that started the listener in between.
		if (screenListening.get()) {
			return;
		}
		try {
			lock.lock();

			if (screenListening.get()) {
				return;
			}

			// stage is null when called from setScreenStreaming, so progress is reported only
			// during initListeners.
			if (stage != null) {
				stage.startStep("4. Init uiautomator screen listener");
			}

			// Set before the stream is opened so a concurrent caller returns early; the catch
			// block clears it again if opening fails.
			screenListening.set(true);

			screenStream = agentService.createScreenStream(serialNumber);
			log.info("created images stream for " + serialNumber);
			screenThread = new Thread(() -> {
				ObjectInputStream objInput = null;
				try {
					objInput = new ObjectInputStream(screenStream);
					objInput.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ScreenData.class.getName() + ";!*"));
				} catch (Exception e) {
					log.error("could not get images stream", e);
					screenListening.set(false);
					return;
				}
				while (!stopped.get()) {
					// stopScreenListener clears the flag, so the thread leaves here instead of
					// reading from the closed stream.
					if (screenListening.get() == false) {
						break;
					}
					try {
						ScreenData data = (ScreenData) objInput.readObject();
						if (data == null) {
							Waiter.sleep(50);
							continue;
						}

						// Decodes the image bytes and waits up to one second to queue the frame
						// before replacing any frame still queued.
						offerImage(ImageIO.read(new ByteArrayInputStream(data.getImage())), 1000);
					} catch (Exception e) {
						// Errors are logged and stop the client only while listening; a read
						// broken by stopScreenListener closing the stream is ignored.
						if (!stopped.get() && screenListening.get()) {
							UiAutomatorStreamClient.log.error("get uiautomator screen reader image exception ", e);
							stopped.set(true);
						}
					}
				}
				UiAutomatorStreamClient.log.debug("uiautomator screen reader remote listener " + serialNumber + " stopped");
			});

			screenThread.setName("uiautomator screen reader remote listener " + serialNumber);
			screenThread.start();
			if (stage != null) {
				stage.endStep("4. Init uiautomator screen listener", "Success");
			}
		} catch (Exception e) {
			screenListening.set(false);
			if (stage != null) {
				stage.failStep("4. Init uiautomator screen listener", "Failure", e);
			}
			String errMessage = "Failed to init remote uiautomator listener connection";
			log.error(errMessage, e);
			throw new InternalException(null, errMessage,
					com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
		} finally {
			lock.unlock();

		}
	}

	private void stopScreenListener() {
		// Same double check as in initScreenListener, so only one caller closes the stream and
		// interrupts the thread.
		if (screenListening.get() == false) {
			return;
		}
		try {
			lock.lock();

			if (screenListening.get() == false) {
				return;
			}

			// The flag is cleared before closing the stream so the screen thread treats the
			// resulting read error as a normal stop.
			screenListening.set(false);
			IOUtils.closeQuietly(screenStream);
			screenThread.interrupt();
		} finally {
			lock.unlock();
		}

	}

	// a non-positive maxWait keeps retrying until the image is queued or the client stops
	private void offerImage(BufferedImage img, long maxWait) {
		try {
			// With maxWait 1000 the offer is retried in 50 ms slices for about one second while
			// the consumer leaves the slot full.
			long endTime = System.currentTimeMillis() + maxWait;
			do {
				if (stopped.get()) {
					return;
				}
				if (imageQueue.offer(img, 50, TimeUnit.MILLISECONDS)) {
					return;
				}
			} while (maxWait <= 0 || System.currentTimeMillis() < endTime);

			// The queued frame is dropped so the newer one can take the single slot.
			imageQueue.clear();
			imageQueue.offer(img, 50, TimeUnit.MILLISECONDS);

		} catch (InterruptedException e) {
			UiAutomatorStreamClient.log.error("interruptablePut() is interrupted", e);
		}
	}

	public BufferedImage pollImage(long maxWait) {
		BufferedImage img = null;
		// Polls in 50 ms slices so a stop is noticed quickly; returns null after maxWait with no
		// frame, or once stopped.
		long endTime = System.currentTimeMillis() + maxWait;
		while (!stopped.get()) {
			try {
				img = imageQueue.poll(50, TimeUnit.MILLISECONDS);
				if (img == null) {
					if (System.currentTimeMillis() > endTime) {
						log.debug("Have not recieve a new screenshot during " + maxWait + "ms");
						break;
					}
					continue;
				} else {
					break;
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller and the wait ends with whatever
				// image is held, which is null here.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return img;
	}

	public void stop() {
		// The flag is set before the streams close so the listener threads treat the resulting
		// read errors as a normal stop.
		this.stopped.set(true);
		IOUtils.closeQuietly(monitorStream);
		IOUtils.closeQuietly(screenStream);
	}

	public String getCurrentAppPackage() {
		return currentAppPackage;
	}

	public String getCurrentAppActivity() {
		return currentAppActivity;
	}

	/**
	 * True starts the screen listener if it is not running, false stops it; both calls do nothing
	 * when already in that state.
	 */
	public void setScreenStreaming(boolean val) {
		if (val) {
			initScreenListener(null);
		} else {
			stopScreenListener();
		}
	}
}
