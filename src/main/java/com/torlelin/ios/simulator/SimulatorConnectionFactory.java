/*
 * Hands out one SimulatorBridgeConnection per serial from a static map and prepares the shared
 * folder for socket files. checkSupport creates that folder and, on success, stores it in
 * tempDirs, which SimulatorFactoryHolder reads when it builds the singleton.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.Holder;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatorConnectionFactory {

	final static Logger log = LoggerFactory.getLogger(SimulatorConnectionFactory.class);
	/**
	 * Static, so a serial keeps the connection built with the baseDir of the first factory that
	 * asked for it.
	 */
	private static final Map<String, SimulatorBridgeConnection> connections = new ConcurrentHashMap<>();
	
	static final Holder<Path> tempDirs = new Holder<>();
	
	private final Path baseDir;

	SimulatorConnectionFactory(Path tempDir) {
		this.baseDir = tempDir;
	}
	
	public SimulatorBridgeConnection getConnection(String serialNumber) {
		return connections.computeIfAbsent(serialNumber, sn -> new SimulatorBridgeConnection(sn, baseDir));
	}
	
	public static SimulatorConnectionFactory getInstance() {
		return SimulatorFactoryHolder.factory;
	}

	private static String prepareTempFolder() {
		try {
			Path tmp = Paths.get("/tmp", "experitest_simulators");
			if (!Files.exists(tmp))
				Files.createDirectories(tmp);
			if (!Files.isDirectory(tmp))
				return "The path for simulator connections exists, but not as a folder! The path is " + tmp;
			log.trace("Temp folder for simulator connections: " + tmp);
			tempDirs.set(tmp);
			// An empty string means success; any other return value is the error text.
			return "";
		} catch (SecurityException | IOException e) {
			return "Failed to create a folder for simulators " + Strings.nullToEmpty(e.getMessage());
		}
	}
	
	static Pair<Boolean, String> checkSupport() {
		synchronized(tempDirs) {
			// On failure tempDirs stays empty, so the next call tries again; once it is set, later
			// calls return true without touching the disk.
			if (tempDirs.isEmpty()) {
				String errors = prepareTempFolder();
				return Pair.of(errors.isEmpty(), errors);
			}
		}
		return Pair.of(true, "");
	}
	
}
