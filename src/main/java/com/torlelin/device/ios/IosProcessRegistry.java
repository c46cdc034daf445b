/*
 * Process-wide singleton that keeps at most one Process per UUID and destroys any process that is
 * replaced or removed. Every method locks the instance.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.ProcessUtils;

import java.util.HashMap;

public class IosProcessRegistry {

	private static IosProcessRegistry instance = new IosProcessRegistry();

	public static IosProcessRegistry getInstance() {
		return instance;
	}

	private HashMap<String, Process> processes = new HashMap<String, Process>();

	/**
	 * Once this is set, killAllRunners does nothing for the rest of the program's life.
	 */
	private boolean killed = false;

	private IosProcessRegistry() {

	}

	/**
	 * Kills all running xcuitest runner tasks; only the first call has an effect.
	 */
	public synchronized void killAllRunners() {
		if (!killed) {
			killed = true;
			ProcessUtils.killProcess("xcuitest_runner.exe");
		}
	}

	public synchronized void register(String uuid, Process process) {
		// A process already registered under the same UUID is destroyed before the new one is
		// stored.
		unregister(uuid);
		processes.put(uuid, process);
	}

	public synchronized void unregister(String uuid) {
		Process asyncProcess = processes.remove(uuid);
		if (asyncProcess != null) {
			destroyProcess(asyncProcess);
		}
	}

	private static void destroyProcess(Process process) {
		try {
			process.destroy();
		} catch (Exception ignore) {}
	}
}
