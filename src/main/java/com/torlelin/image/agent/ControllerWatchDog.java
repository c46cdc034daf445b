/*
 * Runs as one background daemon that, about once a second, scans the shared
 * ControllerManager.controllers map and releases controllers that are not running and have been
 * idle past their own timeout. Releases are gathered during the scan and applied afterwards, then
 * listeners are notified once. Session IDs with the UI or QTP static prefixes are skipped, and a
 * handle whose last check predates its last update gets one extra pass before release.
 */
package com.torlelin.image.agent;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ControllerWatchDog extends Thread {
	private volatile boolean stop = false;
	
	private static ControllerWatchDog instance = null;
	
	/**
	 * Lazily creates and starts the one instance; synchronization keeps two first callers from
	 * starting two threads, and the daemon flag lets the JVM exit while it runs.
	 */
	public synchronized static ControllerWatchDog getInstance() {
		if (instance == null) {
			instance = new ControllerWatchDog();
			instance.setDaemon(true);
			instance.setPriority(Thread.MIN_PRIORITY);
			instance.start();
		}
		return instance;
	}
	
	private ControllerWatchDog() {
		super("Controller Watch Dog");
	}
	
	public void run() {
		do {
			if (!ControllerManager.controllers.isEmpty()) {
				try {
					Set<String> toRelease = new HashSet<String>();
					boolean disableDebugMode = ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.DISABLE_DEBUG_MODE);
					for (Map.Entry<String, ControllerHandle> entry : ControllerManager.controllers.entrySet()) {
						String sessionID = entry.getKey();
						// UI and QTP static controllers are never released by timeout
						if ((sessionID.startsWith("clientID:General:UI")||sessionID.startsWith("clientID:UFT:QTPStatic"))) {
							continue;
						}
						boolean isDebugSession = sessionID.startsWith("clientID:Debug:Client") && !disableDebugMode;
						ControllerHandle controllerHandle = entry.getValue();
		            	int timeout = controllerHandle.getTimeout();
		            	long lastUpdateTime = controllerHandle.getLastUpdateTime();
		            	// Example: with timeout 60000, a handle that is not running and idle 70000
		            	// ms becomes a release candidate, while one idle 35000 ms is only above
		            	// timeout/2 and is just logged.
		            	long timePassed = System.currentTimeMillis() - lastUpdateTime; 
		            	if (!controllerHandle.isRunning() && timePassed > timeout) {
		            		long lastCpuCheck = controllerHandle.getLastCpuCheckTime();
		            		// If no pass has stamped this handle since its last update, the
		            		// watchdog did not get to run during the idle period, so the handle is
		            		// stamped and kept for one more pass instead of being released.
		            		if (lastCpuCheck < lastUpdateTime) {
		            			ControllerManager.log.debug("Controller Watch Dog was with low CPU " + (System.currentTimeMillis() - controllerHandle.getLastCpuCheckTime()) + " ms");
		            			ControllerManager.log.debug("Controller with sessionID = '" + entry.getKey() + "' got timeout, but not be released ");
		            			controllerHandle.markCpuCheck();
		            			continue;
		            		}
		            		
							toRelease.add(entry.getKey());
							ControllerManager.log.debug("Controller with sessionID = '" + entry.getKey() + "' last time update was before " + (timePassed) + " ms" 
									 + ", and will be released");
							if (isDebugSession) {
								ControllerManager.log.debug("Debug session ended after being idle for " + TimeUnit.MILLISECONDS.toMinutes(timePassed) + " minutes. Rerun you test to continue debugging.");
							}
		            	} else if ((!controllerHandle.isRunning() && timePassed > timeout/2)) {
							ControllerManager.log.debug("Client with sessionId ='" + entry.getKey()
							+ "' last time update was before "
							+ (timePassed) + " ms");
		            	}
		            	// Stamping every inspected handle is what makes the check above work on
		            	// later passes.
		            	controllerHandle.markCpuCheck();
					}
					
					//controllers are released after the traversal so the map is not modified while iterating over it
					for (String sessionId : toRelease) {
						// remove returns null when the key is already gone, and then nothing is
						// released.
						ControllerHandle handle = ControllerManager.controllers.remove(sessionId);
						if (handle != null && handle.getController() != null) {
							handle.getController().releaseController();
						}
					}
					if (!toRelease.isEmpty()) {
						ControllerManager.notifyListeners();
					}
					
					// Reached only after a pass that began with controllers, so the process ends
					// once the last one is released, unless an update is pending.
					if ((AppConfig.useApplicationManager) && (ControllerManager.controllers.isEmpty()) && (!AppConfig.isUpdateAvailable)) {
						ControllerManager.log.debug("Client released all controllers and Headless execution will stop");
						System.exit(0);
					}
				} catch (Exception e) {
					ControllerManager.log.warn("CheckActiveClients thread exception", e);
				}
			}
			Waiter.sleep(1000);//every 1 second we go over all controllers and look if any timeout passed
		} while (!stop);
	}
}
