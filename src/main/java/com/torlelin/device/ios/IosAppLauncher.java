/*
 * Launches, finds and stops apps on one iOS device, keeping one launcher per device id in a static
 * cache. getInstance turns on developer mode once, before the launcher is cached. launchApp looks
 * the app up by bundle id or URL scheme. launchWithRetries then kills leftover debugserver and
 * splashboardd processes, runs LaunchTask on a shared pool with a 10 s wait, and confirms the
 * launch by finding the app's pid. The public instance methods are synchronized on the launcher,
 * so calls for one device do not overlap.
 */
package com.torlelin.device.ios;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class IosAppLauncher {

	//##########################################################################
	// Static Fields 
	//##########################################################################

	static final Logger _log = Logger.getLogger(IosAppLauncher.class);
	/**
	 * Keyed by device id. Nothing in this class removes entries.
	 */
	private static final Map<String, IosAppLauncher> cache =
			new ConcurrentHashMap<String, IosAppLauncher>();
	/**
	 * A cached pool adds threads as needed, so a task still running past its 10 s wait does not
	 * hold up the next launch.
	 */
	private static ExecutorService executor =
			Executors.newCachedThreadPool(new NamedThreadFactory("ios-launch-"));

	//##########################################################################
	// Instance Fields 
	//##########################################################################

	final String udid;

	/**
	 * Passed to each native launch, so its output is logged against this device.
	 */
	LaunchOutputListener callback;

	//##########################################################################
	// Static Public Methods 
	//##########################################################################

	public synchronized static IosAppLauncher getInstance(String udid) {
		IosAppLauncher launcher = cache.get(udid);
		if (launcher == null) {
			launcher = new IosAppLauncher(udid);
			// If developer mode setup fails, the launcher is not cached, and the next call tries
			// again.
			if (!IosDeviceUtils.setupDeveloperMode(launcher.udid)) {
				throw new IllegalStateException("Could not setup development mode on device " + launcher.udid);
			}
			cache.put(udid, launcher);
		}
		return launcher;
	}

	private IosAppLauncher(String udid) {
		this.udid = udid;
		this.callback = new LaunchOutputListener(this);
	}

	//##########################################################################
	// Public methods 
	//##########################################################################

	public synchronized ApplicationInfo findApplication(String bundleId) {
		ApplicationInfo retVal = null;
		IosDeviceUtils.getApplicationPath(udid, bundleId);
		Collection<ApplicationInfo> allApps = IosDeviceUtils.getApplicationsInfo(udid);
		// check bundle ids
		for (ApplicationInfo app : allApps) {
			if (app.bundleId.equals(bundleId)) {
				retVal = app;
				break;
			}
		}
		if (retVal == null) {
			// check urlSchemes
			for (ApplicationInfo app : allApps) {
				if (app.urlSchemes.contains(bundleId)) {
					retVal = app;
					_log.debug("Found bundle id " + app.bundleId + " for url scheme " + bundleId);
					break;
				}
			}
		}
		return retVal;
	}

	public synchronized boolean stopApp(String bundleId) {
		boolean retValue = InstrumentsConnection.forDevice(udid).terminateApp(bundleId);
		// After a successful terminate, splashboardd processes are killed while holding conn.lock,
		// followed by a 500 ms pause if any were killed. The terminate result is returned
		// unchanged.
		if (retValue) {
			InstrumentsConnection conn = InstrumentsConnection.forDevice(udid);
			boolean kill = false;
			Collection<ProcessInfo> processes = conn.getRunningProcesses();
			List<Integer> pids = new ArrayList<Integer>();
			if (processes != null) {
				for (ProcessInfo proc : processes) {
					if (proc.name.equals("splashboardd")) {
						pids.add(proc.pid);
					}
				}
				conn.lock.lock();
				try {
					conn.checkClosed();
					for (Integer pid : pids) {
						conn.killProcess(pid);
						kill = true;
					}
				}
				finally {
					conn.lock.unlock();
				}
			}
			if (kill) {
				ImageStudioHelpers.sleep(500);
			}
		}
		return retValue;
	}

	public synchronized boolean launchApp(final String bundleId) {
		boolean retVal = false;
		// These three bundles get one try instead of four. If that try fails, the syslog is
		// checked and a second round of three tries follows.
		boolean isTestBundle1 = "com.torlelin.Browser".equals(bundleId) ||
				"com.torlelin.Mayfly".equals(bundleId) ||
				"com.torlelin.LaunchAgent".equals(bundleId);
		final ApplicationInfo app = findApplication(bundleId);
		if (app != null) {
			int retries = isTestBundle1 ? 1 : 4;
			String path = app.path;
			boolean debug = app.debug;
			retVal = launchWithRetries(app, path, debug, retries);
			if (isTestBundle1 && !retVal) {
				StringBuilder sb = new StringBuilder();
				try {
					// If the syslog shows a code signature rejection, the user is asked to start
					// the bridge app on the device, and no retry is made.
					IosDeviceUtils.readSyslog(udid, 60000, sb);
					if (sb.toString().contains("because it has an invalid code signature")) {
						throw new InternalException(null, "Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.",
								InternalException.INTERNAL_ERROR);
					}
				}
				catch (InterruptedException ex) {
					_log.warn("Can not get the log from the device", ex);
				}
				// Otherwise, or if reading the syslog was interrupted, three more tries follow.
				retVal = launchWithRetries(app, app.path, app.debug, 3);
			}
		}
		return retVal;
	}

	/**
	 * Matches a running process to the app by comparing path components from the end. For example,
	 * app.path "/var/x/A.app" with executable "A" splits to ["", "var", "x", "A.app", "A"], and a
	 * process path "/private/var/x/A.app/A" matches on A, A.app, x and var. Returns 0 when no
	 * process matches.
	 */
	private int findPid(ApplicationInfo app) {
		InstrumentsConnection conn = InstrumentsConnection.forDevice(udid);
		int appPid = 0;
		Collection<ProcessInfo> processes = conn.getRunningProcesses();
		if (processes == null) {
			return appPid;
		}
		String execPath = app.path + "/" + app.executableName;
		String[] execPathParts = execPath.split("/");
		for (ProcessInfo proc : processes) {
			String[] parts = proc.path.split("/");
			int pidx = parts.length - 1;
			int idx = execPathParts.length - 1;
			int count = 0;
			boolean match = true;
			// At most four trailing components are compared. If either path runs out of components
			// before a mismatch, that also counts as a match.
			while (count <= 3 && pidx >= 0 && idx >= 0) {
				if (parts[pidx].equals(execPathParts[idx])) {
					pidx--;
					idx--;
					count++;
					continue;
				}
				else {
					match = false;
					break;
				}
			}
			if (match) {
				appPid = proc.pid;
				break;
			}
		}
		return appPid;
	}

	/**
	 * Clears stale processes once, then makes up to retries launch attempts, returning true as
	 * soon as one is confirmed by a pid.
	 */
	private boolean launchWithRetries(ApplicationInfo app, String path, boolean debug, int retries) {
		boolean retVal;
		int i = 0;
		String bundleId = app.bundleId;
		InstrumentsConnection conn = InstrumentsConnection.forDevice(udid);
		boolean kill = false;
		Collection<ProcessInfo> processes = conn.getRunningProcesses();
		List<Integer> pids = new ArrayList<Integer>();
		if (processes != null) {
			ProcessInfo proc1 = null;
			// Every debugserver is queued for killing except one followed by a LaunchAgent before
			// the next debugserver. Every splashboardd is queued too. For example, the order
			// debugserver(10), LaunchAgent, debugserver(20) kills only 20.
			for (ProcessInfo proc : processes) {
				if (proc.name.equals("debugserver")) {
					if (proc1 != null) {
						pids.add(proc1.pid);
					}
					proc1 = proc;
				}
				if (proc.name.equals("splashboardd")) {
					pids.add(proc.pid);
				}
				else if (proc.name.equals("LaunchAgent")) {
					proc1 = null;
				}
			}
			if (proc1 != null) {
				pids.add(proc1.pid);
			}
			conn.lock.lock();
			try {
				conn.checkClosed();
				for (Integer pid : pids) {
					conn.killProcess(pid);
					kill = true;
				}
			}
			finally {
				conn.lock.unlock();
			}
		}
		if (kill) {
			ImageStudioHelpers.sleep(500);
		}
		do {
			Future<Integer> future = executor.submit(new LaunchTask(this, bundleId, path, debug));
			try {
				Integer launchRetval = future.get(10, TimeUnit.SECONDS);
				// A native return code of 0 means success.
				retVal = launchRetval == 0;
			}
			catch (InterruptedException ex) {
				// Interruption cancels the task, restores the thread's interrupt flag and stops
				// retrying.
				future.cancel(true);
				Thread.currentThread().interrupt();
				_log.warn("Interrupted while launching " + bundleId + " on " + udid, ex);
				retVal = false;
				break;
			}
			catch (ExecutionException ex) {
				_log.error("Could not run " + bundleId + " on " + udid, ex.getCause());
				retVal = false;
			}
			catch (TimeoutException tex) {
				// A launch still running after 10 s is treated as started, and the pid check below
				// decides the outcome.
				retVal = true;
			}
			if (retVal) {
				// Waits 2 s times the attempt index: no wait on the first try, 2 s on the second,
				// 4 s on the third.
				ImageStudioHelpers.sleep(2000 * i);
				int appPid = findPid(app);
				_log.debug("pid for bundle " + bundleId + " : " + appPid);
				// With no pid yet, there is one more check after 2 s. If there is still no pid,
				// the attempt fails and its task is cancelled.
				if (appPid <= 0) {
					ImageStudioHelpers.sleep(2000);
					appPid = findPid(app);
					_log.debug("pid for bundle " + bundleId + " : " + appPid);
					if (appPid <= 0) {
						retVal = false;
						future.cancel(true);
					}
				}
			}
		}
		while (++i < retries && !retVal);
		// The loop stops on success or after retries attempts, so retries of 1 gives exactly one
		// try.
		return retVal;
	}

}
