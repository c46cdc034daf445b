/*
 * Runs a UI automation session whose instruments process lives on a remote agent, reached at the
 * host:port given by device.getAgentHost(). The constructor first tries to reuse a connection the
 * agent has cached for the device. If that fails, it uploads a freshly packaged agent app and the
 * JS script and asks the agent to open a new instruments connection. It then starts a shutdown
 * task thread and waits until the session is ready, and onReady starts a monitor thread.
 * pollInstrumentsMessages fetches remote output every 50 ms and forwards it to instrumentsHandler
 * until close sets closed under the write lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;

import com.torlelin.device.DeviceInfoImpl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Session whose instruments run on a remote cloud agent. device.getAgentHost() returns "host:port"; for
 * example, "host:8080" gives host "host" and port 8080.
 */
public class CloudInstrumentsSession extends UiAutomation {

	static Logger _log = Logger.getLogger(CloudInstrumentsSession.class);
	IosDevicesService cloudService = null;
	/**
	 * Used only as a wait target, so the poller pauses 50 ms between fetches. Nothing in this
	 * class calls notify on it.
	 */
	final Object pollLock = new Object();
	/**
	 * The remote path returned by the upload in installAgent. It must be set before
	 * createInstrumentsConnection, which is why installAgent runs first.
	 */
	private String uploadedPath;
	private Thread monitorThread;
	static int aliveCheckIntervalSec = 10;

	CloudInstrumentsSession(DeviceInfoImpl device, DeviceBridge provider) {
		super(device, provider);
		timeoutMs = 7000;
		try {
			String cnxUrl;
			int port;
			// Stays false unless the agent confirms a cached connection, so any failure in the
			// block below falls through to creating a new connection.
			boolean cachedConnection = false;
			try {
				cnxUrl = device.getAgentHost();
				String[] cnxUrlParts = cnxUrl.split(":");
				// For "host:8080" the split gives ["host", "8080"] and port 8080. A value without
				// a colon throws ArrayIndexOutOfBoundsException, which the catch treats the same
				// as having no cached connection.
				port = Integer.parseInt(cnxUrlParts[1]);
				_log.info("Try to get cached connection from cloud agent.");
				cloudService = AgentManagementClientFactory.createIosService(cnxUrlParts[0], port, 30000);
				cachedConnection = cloudService.getCachedInstrumentsConnection(
						device.getSerialNumber());
			}
			catch (Exception ex) {
				_log.warn("could not get cached connection to device " + device.getAgentHost(), ex);
				// The client is closed and cleared, so the fresh-connection path below never sees
				// a half-used client.
				if (cloudService != null) {
					AgentManagementClientFactory.closeClient(cloudService);
					cloudService = null;
				}
			}
			if (!cachedConnection) {
				String js;
				try {
					js = readResource("/com/torlelin/device/ios/hidsupport2.js");
				}
				catch (IOException e) {
					// The IOException is not chained. Only this message reaches the caller, and
					// the outer catch closes the session.
					throw new RuntimeException("Could not read JS content.");
				}
				_log.info("init hidsupport script");
				// Uploading the agent sets uploadedPath, which createInstrumentsConnection needs
				// below.
				String mayflyBundle = installAgent();
				try {
					cnxUrl = device.getAgentHost();
					String[] cnxUrlParts = cnxUrl.split(":");
					port = Integer.parseInt(cnxUrlParts[1]);
					_log.info("create ios service on the cloud device");
					// A client left over from a cached attempt that answered false is closed
					// before a new one replaces it.
					if (cloudService != null) {
						AgentManagementClientFactory.closeClient(cloudService);
					}
					cloudService = AgentManagementClientFactory.createIosService(cnxUrlParts[0], port, 30000);
					_log.info("open connection to the ios cloud device");
					cloudService.createInstrumentsConnection(
							uploadedPath, device.getSerialNumber(), js, mayflyBundle);
				}
				catch (Exception ex) {
					_log.error("could not connect to device on " + device.getAgentHost(), ex);
					if (cloudService != null) {
						AgentManagementClientFactory.closeClient(cloudService);
					}
					// This RuntimeException is caught by the outer handler, which calls close
					// before rethrowing.
					throw new RuntimeException("Could not create connection to device");
				}
			}
			Thread t = new Thread(new ShutdownTask(this));
			t.setName("Inst. conn. " + deviceId);
			t.start();
			try {
				// Passes true only when a new connection was created, and false when a cached one
				// is reused.
				waitUntilReady(!cachedConnection);
			}
			catch (Throwable th) {
				// After a failed wait, the session is closed only if it is not alive. The
				// throwable is rethrown either way.
				if (!isAlive()) {
					close();
				}
				throw th;
			}
			// A session that is not alive after the wait is closed, and the constructor still
			// returns normally without throwing.
			if (isAlive()) {
				return;
			}
			close();
		}
		catch (RuntimeException ex) {
			close();
			throw ex;
		}
	}

	protected final void launchAppUnderTest() {
		IosDeviceController.runMayfly(device);
	}

	/**
	 * Packages the agent app locally, reads its bundle id, and uploads the package to the agent
	 * host parsed from getAgentHost. The remote path is stored in uploadedPath and the bundle id
	 * is returned. An upload IOException becomes a RuntimeException without its cause.
	 */
	protected String installAgent() {
		File tempPaltiel;
		String cnxUrl = device.getAgentHost();
		String[] cnxUrlParts = cnxUrl.split(":");
		int port = Integer.parseInt(cnxUrlParts[1]);
		String bundleId;
		tempPaltiel = AgentPackager.createAgentApp();
		bundleId = IosInstrumentation.readBundleId(tempPaltiel);
		UploadFileLogic uploader = new UploadFileLogic(tempPaltiel, cnxUrlParts[0], port, 300000L);
		_log.info("Install application on remote cloud device");
		try {
			uploadedPath = uploader.upload();
		}
		catch (IOException e) {
			throw new RuntimeException("Could not upload ipa file to remote host");
		}
		_log.info("Done. Uploaded application on remote cloud device");
		return bundleId;
	}

	public final void reset() {
		cloudService.sendHome(device.getSerialNumber());
	}

	protected final void closeInstrumentsSession() {
		try {
			_log.info("Closing UIAutomation on server");
			if (cloudService != null) {
				// Failures are logged without the exception and are not rethrown.
				cloudService.closeInstrumentsConnection(deviceId);
			}
		}
		catch (Exception e) {
			_log.warn("Cannot close instrument connection on device" + deviceId);
		}
	}

	/**
	 * Marks the session and instrumentsHandler closed before closing the client. The poller checks closed
	 * to tell a requested stop from an error.
	 */
	public void close() {
		stateLock.writeLock().lock();
		try {
			setAlive(false);
			closed = true;
			if (instrumentsHandler != null) {
				instrumentsHandler.closed = true;
			}
			if (cloudService != null) {
				// The client is closed but the field keeps its reference, so the poller's null
				// check does not end polling. The closed flag set above does.
				AgentManagementClientFactory.closeClient(cloudService);
			}
			if (monitorThread != null) {
				try {
					// If the monitor is waiting in pollInstrumentsMessages, the interrupt ends the
					// wait. Because closed is already true, the poller returns without logging an
					// error.
					monitorThread.interrupt();
				}
				catch (Exception ex) {
					_log.info("Cannot interrupt monitor iOS Automation thread");
				}
			}
			_log.info(this + " " + deviceId + " is closing.");
		}
		finally {
			stateLock.writeLock().unlock();
		}
	}

	@Override
	protected final void onReady() {
		// Started only once the session is ready. close interrupts it.
		monitorThread = new ConnectionMonitor(this, "Monitor iOS UIAutomation: " + deviceId);
		monitorThread.start();
	}

	// Polls the remote instruments output every 50 ms and forwards it until the session is closed
	static void pollInstrumentsMessages(CloudInstrumentsSession session) {
		// closed is read without the lock on each pass. The loop also exits on interrupt, or when
		// cloudService is null.
		while (!session.closed) {
			synchronized (session.pollLock) {
				try {
					session.pollLock.wait(50L);
				}
				catch (InterruptedException ex) {
					if (!session.closed) {
						_log.error("Remote instruments messages poller interrupted", ex);
					}
					return;
				}
			}
			if (session.cloudService == null) {
				if (!session.closed) {
					_log.error("Remote instruments messages poller - service connection closed.");
				}
				return;
			}
			String[] lines = null;
			try {
				lines = session.cloudService.getInstrumentsConnectionOutput(session.device.getSerialNumber());
			}
			catch (Exception ex) {
				_log.warn("Cannot get instruments connection output", ex);
			}
			if (lines != null) {
				for (String line : lines) {
					// The "cached connection" marker marks instrumentsHandler alive and is not forwarded.
					// Every other line is passed on at level 0.
					if ("cached connection".equals(line)) {
						_log.info("Found cached remote connection.");
						session.instrumentsHandler.alive = true;
					}
					else {
						session.instrumentsHandler.onMessage(0, line);
					}
				}
			}
		}
	}

}
