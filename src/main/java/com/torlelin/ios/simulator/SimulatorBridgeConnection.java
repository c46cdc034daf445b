/*
 * Registers port bridges and opens sockets for one simulator. getOrCreatePort registers OLD_UI and
 * UI bridges once and returns the OLD_UI port. connect opens a Unix domain socket on a file under
 * baseDir whose name joins the serial with a per-service suffix. Instances come from
 * SimulatorConnectionFactory, one per serial.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.PortFinder;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatorBridgeConnection {
	
	private final static Logger log = LoggerFactory.getLogger(SimulatorBridgeConnection.class);
	/**
	 * Only these three services have socket files; getSocketPath rejects any other service.
	 */
	private final static ImmutableMap<Service, String> BRIDGE_SUFFIXES = ImmutableMap.of(Service.INSTRUMENTATION, "http",
			Service.XCTEST, "command", Service.XCTEST_IMAGES, "image");
	private static final int SOCKET_TIMEOUT_MS = 10_000;
	
	final String serialNumber;
	private final Path baseDir;
	/**
	 * Keyed by the real Service constant, with SubstitutedBridgeType values bound to local ports.
	 */
	private final Map<Service, SubstitutedBridgeType> bridges = new ConcurrentHashMap<>();

	SimulatorBridgeConnection(String serialNumber, Path baseDir) {
		this.serialNumber = serialNumber;
		this.baseDir = baseDir;
	}

	int getOrCreatePort() {
		// reuse the existing bridge if this simulator is already connected
		Service oldUi = findBridge(Service.OLD_UI, false);
		// An existing OLD_UI bridge means both ports were registered earlier, so its port is
		// returned again.
		if (null != oldUi)
			return oldUi.getPort();

		int[] ports = PortFinder.findVacantPorts(0, 2);
		if (null == ports) {
			log.error(
					"Could not find two sequent vacant local ports to communicate with instrumentation");
			// -1 tells the caller that no ports were registered.
			return -1;
		}
		// We create two BridgeTypes, but we do not currently return them.
		SubstitutedBridgeType oldUiBridge = new SubstitutedBridgeType(this, ports[0], Service.OLD_UI);
		SubstitutedBridgeType uiBridge = new SubstitutedBridgeType(this, ports[1], Service.UI);
		synchronized (bridges) {
			bridges.put(Service.OLD_UI, oldUiBridge);
			bridges.put(Service.UI, uiBridge);
		}
		// Example: ports {5000, 5001} register OLD_UI on 5000 and UI on 5001, and 5000 is
		// returned.
		return ports[0];
	}
	
	public Service getBridge(Service type) {
		return findBridge(type, true);
	}
	
	private Service findBridge(Service type, boolean logIfNone) {
		SubstitutedBridgeType bridge = bridges.get(type);
		if (null == bridge && logIfNone)
			log.error("Could not find a BridgeType which corresponds to " + type + " for simulator udid=" + serialNumber);
		return bridge;
	}
	
	public static SimulatorBridgeConnection forSerial(String serialNumber) {
		return SimulatorConnectionFactory.getInstance().getConnection(serialNumber);
	}
	
	public Socket connect(Service type) {
		return connectWithTimeout(type, SOCKET_TIMEOUT_MS);
	}

	@SneakyThrows
	Socket connectWithTimeout(Service type, int timeoutMillis) {
		File socketFile = getSocketPath(type).toFile();
		Socket socket = AFUNIXSocket.newInstance();
		try {
			// Waits up to timeoutMillis, which connect sets to 10000 ms. On any failure the socket
			// is closed before the exception is rethrown, and SneakyThrows lets checked exceptions
			// pass without being declared.
			socket.connect(new AFUNIXSocketAddress(socketFile), timeoutMillis);
		} catch (Exception e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public Path getSocketPath(Service type) {
		String suffix = BRIDGE_SUFFIXES.get(type);
		if (Strings.isNullOrEmpty(suffix)) {
			log.error("A socket path was requested for connection type " + type + 
					", but this type is not supported with socket files");
			throw new InternalException(null, "BUG - Illegal internal operation", "INTERNAL_ERROR");
		}
		// Example: serial ABC with INSTRUMENTATION gives baseDir/simulator_ABC_http.
		Path path = baseDir.resolve("simulator_" + serialNumber + "_" + suffix);
		// Registers the file for deletion when the JVM exits; this happens on every call.
		path.toFile().deleteOnExit();
		
		log.trace("Socket path for bridge type " + type + " : " + path);
		return path;
	}
}
