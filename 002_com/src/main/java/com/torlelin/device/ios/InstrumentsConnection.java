/*
 * Wraps one native instruments session per device id. forDevice hands out a cached connection, and
 * the constructor opens a native handle through ExperideviceLibrary. startInstruments launches an
 * app and hands the handle to a MonitorTask on the ProcessManager pool. Native messages come back
 * through MessageHandler into the caller's MessageHandler2, and either side may set closed.
 * Process listing, bundle pid lookup and kills share the handle under the fair lock, and failures
 * thrown by most handle calls close the connection before being rethrown.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.config.AppConfig;
import com.torlelin.utils.executor.ProcessManager;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InstrumentsConnection {
	static Logger _log = Logger.getLogger(InstrumentsConnection.class);

	/**
	 * Connections by device id; only forDevice and release touch it, both synchronized on the
	 * class.
	 */
	private static Map<String, InstrumentsConnection> cache = new HashMap<>();

	// held as a field so the native callback object stays referenced
	@SuppressWarnings("unused")
	private MessageHandler callbackHandler;

	String deviceId;

	ExperideviceLibrary$experi_instruments_t handle;

	/**
	 * Set only once startInstruments succeeds; until then MessageHandler logs native messages
	 * itself instead of forwarding them.
	 */
	MessageHandler2 outputCallback;

	/**
	 * Fair lock serializing use of the native handle; it must be reentrant because close,
	 * getRunningProcesses and killPaltielProcesses are called from methods already holding it.
	 */
	ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Set by close, and also by MessageHandler from the native callback when a length-4 message
	 * arrives or the output callback returns 0; checkClosed rejects further use once set.
	 */
	boolean closed = false;
	boolean started = false;

	/**
	 * 1 only when the config property equals "true" ignoring case, otherwise 0; passed to
	 * create_instruments.
	 */
	private static final int debugMode = "true"
			.equalsIgnoreCase(AppConfig.getInstance().getProperty2("ios.debug.instruments.connection")) ? 1 : 0;

	private final String version;

	/**
	 * Builds a new connection when none is cached or the cached one has closed; a constructor
	 * failure propagates and leaves the cache as it was.
	 */
	public static synchronized InstrumentsConnection forDevice(String deviceId) {
		InstrumentsConnection connection = cache.get(deviceId);
		if (connection == null || connection.closed) {
			connection = new InstrumentsConnection(deviceId);
			cache.put(deviceId, connection);
		}
		return connection;
	}

	/**
	 * Removes the entry first, so the next forDevice call builds a fresh connection.
	 */
	public static synchronized void release(String deviceId) {
		InstrumentsConnection connection = cache.remove(deviceId);
		if (connection != null) {
			connection.close();
		}
	}

	private InstrumentsConnection(String deviceId) {
		this.deviceId = deviceId;

		// ensure developer mode
		if (!IosDeviceUtils.setupDeveloperMode(deviceId)) {
			throw new IllegalStateException("Could not setup development mode on device " + deviceId);
		}

		// create_instruments fills handleRef with the native handle; a nonzero return code aborts
		// construction and reports that code.
		PointerByReference handleRef = new PointerByReference();
		callbackHandler = new MessageHandler(this);
		int err = ExperideviceLibrary.create_instruments(deviceId, debugMode, callbackHandler, handleRef);

		if (err != 0) {
			throw new RuntimeException("Instruments connection error: " + err);
		}

		handle = new ExperideviceLibrary$experi_instruments_t(handleRef.getValue());
		version = (String) IosDeviceUtils.getDeviceProperties(deviceId).get("PRODUCT_VERSION");
		// Only 8.x versions switch on the extra modes: "8.1" matches, while "10.0" or a bare "8"
		// do not.
		if (version != null && version.startsWith("8.")) {
			ExperideviceLibrary.enable_xcode6_mode(handle);
			ExperideviceLibrary.enable_ios8_mode(handle);
		}
		_log.info("created instruments connection handle for " + deviceId);
	}

	public final void close() {
		lock.lock();
		try {
			if (closed) {
				return;
			}
			closed = true;

			// A started connection is only flagged closed here; clean_instruments runs only for a
			// handle whose run_instruments never succeeded.
			if (!started) {
				_log.info("cleaning instruments connection handle for " + deviceId);
				ExperideviceLibrary.clean_instruments(handle);
			}
		} finally {
			lock.unlock();
		}
	}

	void checkClosed() {
		if (closed) {
			throw new IllegalStateException("This connection to [" + deviceId + "] has already been closed.");
		}
	}

	public final void startInstruments(String appName, String arguments, MessageHandler2 outputCallback) {
		lock.lock();
		try {
			checkClosed();
			if (started) {
				throw new IllegalStateException("This connection has already been started.");
			}
			if (outputCallback == null) {
				throw new RuntimeException("Output call back can not be null.");
			}

			// Runs while the lock is held; the reentrant lock lets getRunningProcesses and
			// killProcess take it again.
			killPaltielProcesses();

			String appPath = IosDeviceUtils.getApplicationPath(deviceId, appName);
			int err;
			try {
				err = ExperideviceLibrary.run_instruments(handle, appName, arguments, appPath);
			} catch (Throwable e) {
				_log.warn(e.getMessage(), e);
				close();
				throw e;
			}
			// A nonzero code gets one retry after 2000 ms; a second failure throws with started
			// still false and the connection not closed.
			if (err != 0) {
				_log.info("Call to run instruments failed with code " + err + ". Will wait " + 2000 + " and try again.");
				ImageStudioHelpers.sleep(2000L);
				err = ExperideviceLibrary.run_instruments(handle, appName, arguments, appPath);
				if (err != 0) {
					throw new RuntimeException("Instruments creation error: " + err);
				}
			}

			started = true;

			// Set before the monitor task is submitted, so MessageHandler forwards messages from
			// the monitor loop to this callback.
			this.outputCallback = outputCallback;
			ProcessManager.getInstance().submitRunnable("Instruments for " + deviceId, new MonitorTask(this));
			_log.info("started monitoring instruments connection handle for " + deviceId);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Decodes the plist string from the native call into processes; a parse failure is logged and
	 * yields an empty list, and the native buffer is freed whenever one was returned.
	 */
	public final Collection<DeviceProcess> getRunningProcesses() {
		Collection<DeviceProcess> instrumentsProcesses = null;
		Pointer processes = null;
		lock.lock();
		try {
			checkClosed();

			try {
				processes = ExperideviceLibrary.instrumens_get_running_processes(handle);
			} catch (Error e) {
				_log.warn(e.getMessage(), e);
				close();
				throw e;
			}
			if (processes != null) {
				String plistString = processes.getString(0L);
				try {
					NSObject plistObj = PropertyListParser.parse(plistString.getBytes());
					if (plistObj instanceof NSArray) {
						NSArray plistArr = (NSArray) plistObj;
						LinkedList<DeviceProcess> procesesOut = new LinkedList<>();
						// The root array is an object table: element 1 holds NS.objects, a list of
						// {CF$UID: n} references; e.g. {CF$UID: 5} selects root element 5, which
						// parseProcess decodes as one process.
						NSObject two = plistArr.objectAtIndex(1);
						NSDictionary twoDict;
						NSObject objects;
						if (two instanceof NSDictionary && (objects = (twoDict = (NSDictionary) two)
								.get("NS.objects")) instanceof NSArray) {
							NSArray objectsArr = (NSArray) objects;
							for (int i = 0; i < objectsArr.count(); i++) {
								NSObject obj = objectsArr.objectAtIndex(i);
								DeviceProcess currentProcess = null;
								NSObject cfUidObj;
								if (obj instanceof NSDictionary
										&& (cfUidObj = ((NSDictionary) obj).objectForKey("CF$UID")) instanceof NSNumber) {
									NSObject processesObj = plistArr.objectAtIndex(((NSNumber) cfUidObj).intValue());
									currentProcess = parseProcess(plistArr, processesObj);
								}

								if (currentProcess != null) {
									procesesOut.add(currentProcess);
								}
							}
						}
						instrumentsProcesses = procesesOut;
					}
				} catch (Exception e) {
					_log.error("Error parsing plist.", e);
				}
			}
		} finally {
			if (processes != null) {
				// Freed before the lock is released, after the string has already been read out of
				// it.
				ExperideviceLibrary.experifree(processes);
			}
			lock.unlock();
		}

		// A missing or unparsable result becomes an empty list, so callers never get null;
		// otherwise entries are copied and sorted with PidComparator.
		if (instrumentsProcesses == null) {
			instrumentsProcesses = new ArrayList<>(0);
		} else {
			List<DeviceProcess> procesesOut = new ArrayList<>(instrumentsProcesses);
			Collections.sort(procesesOut, new PidComparator());
			instrumentsProcesses = procesesOut;
		}

		_log.debug("Retrieved processes from " + deviceId + "\n"
				+ StringUtils.join(instrumentsProcesses.toArray(), '\n'));
		return instrumentsProcesses;
	}

	/**
	 * terminateApp treats a result of 0 or below as no matching process.
	 */
	private int getPidForBundle(String bundleId) {
		lock.lock();
		try {
			checkClosed();
			return ExperideviceLibrary.processIdentifierForBundleIdentifier(handle, bundleId);
		} catch (Throwable e) {
			_log.warn(e.getMessage(), e);
			close();
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Does not lock by itself; both callers hold the lock around this call.
	 */
	void killProcess(Integer paltielPid) {
		try {
			ExperideviceLibrary.killPid(handle, paltielPid.intValue());
		} catch (Error e) {
			_log.warn(e.getMessage(), e);
			close();
			throw e;
		}
	}

	/**
	 * Lists processes first (that call locks on its own), then kills every process named exactly
	 * "Paltiel" under the lock, one native call per pid.
	 */
	public final void killPaltielProcesses() {
		String procName = "Paltiel";
		Collection<DeviceProcess> running = getRunningProcesses();

		List<Integer> pids = new ArrayList<>();
		if (running != null) {
			for (DeviceProcess s : running) {
				if (s.name.equals(procName)) {
					pids.add(s.pid);
				}
			}

			lock.lock();
			try {
				checkClosed();
				for (Integer paltiel : pids) {
					_log.info("Killing " + procName + " with pid: " + paltiel);
					killProcess(paltiel);
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Walks NS.keys and NS.objects in step, resolving both through root: key {CF$UID: 3} giving
	 * root[3] "pid" and value {CF$UID: 8} giving root[8] 42 set pid 42. Unknown keys and mistyped
	 * values are skipped, and null is returned if none of name, pid, isApplication or realAppName
	 * was set. A malformed reference throws a cast exception that getRunningProcesses catches,
	 * dropping the whole list.
	 */
	private static DeviceProcess parseProcess(NSArray root, NSObject processesObj) {
		DeviceProcess currentProcess = new DeviceProcess();
		boolean processRetrieved = false;
		if (processesObj instanceof NSDictionary) {
			NSDictionary nsDict = (NSDictionary) processesObj;
			NSObject objects = nsDict.objectForKey("NS.objects");
			NSObject keys = nsDict.objectForKey("NS.keys");
			NSObject valueRef;
			if (objects instanceof NSArray && keys instanceof NSArray) {
				NSArray objectsArr = (NSArray) objects;
				NSArray keysArr = (NSArray) keys;
				for (int j = 0; j < keysArr.count(); j++) {
					NSObject keyRef = keysArr.objectAtIndex(j);
					NSObject key = ((NSDictionary) keyRef).objectForKey("CF$UID");
					String keyStr = ((NSString) root.objectAtIndex(((NSNumber) key).intValue())).getContent();

					NSObject valueRef2 = objectsArr.objectAtIndex(j);
					NSObject value = ((NSDictionary) valueRef2).objectForKey("CF$UID");
					valueRef = root.objectAtIndex(((NSNumber) value).intValue());

					if ("name".equals(keyStr) && valueRef instanceof NSString) {
						currentProcess.name = ((NSString) valueRef).getContent();
						processRetrieved = true;
					} else if ("pid".equals(keyStr) && (valueRef instanceof NSNumber)) {
						currentProcess.pid = ((NSNumber) valueRef).intValue();
						processRetrieved = true;
					} else if ("isApplication".equals(keyStr) && (valueRef instanceof NSNumber)) {
						currentProcess.isApplication = ((NSNumber) valueRef).boolValue();
						processRetrieved = true;
					} else if ("realAppName".equals(keyStr) && valueRef instanceof NSString) {
						currentProcess.path = ((NSString) valueRef).getContent();
						processRetrieved = true;
					}
				}
			}
		}
		return processRetrieved ? currentProcess : null;
	}

	/**
	 * Kills the bundle's process, or the first running one whose path starts with the app's
	 * install path, waits 1000 ms and returns true only if the bundle no longer resolves to a
	 * positive pid; returns false when no pid was found.
	 */
	public final boolean terminateApp(String appName) {
		int pid = getPidForBundle(appName);
		if (!(pid > 0)) {
			// fall back to matching running processes by application path
			String appPath = IosDeviceUtils.getApplicationPath(deviceId, appName);
			if (appPath != null) {
				Collection<DeviceProcess> processes = getRunningProcesses();
				for (DeviceProcess process : processes) {
					if (process.path.startsWith(appPath)) {
						pid = process.pid;
						break;
					}
				}
			}
		}
		if (pid > 0) {
			lock.lock();
			try {
				killProcess(pid);
			} finally {
				lock.unlock();
			}
			ImageStudioHelpers.sleep(1000L);
			pid = getPidForBundle(appName);
			return !(pid > 0);
		}
		return false;
	}
}
