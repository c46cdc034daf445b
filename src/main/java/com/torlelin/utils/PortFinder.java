package com.torlelin.utils;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds local TCP ports that nothing listens on.
 */
public final class PortFinder {
	private static final int MAX_PORT = 65535;

	private PortFinder() {
	}

	/**
	 * A socket bound to the port (any free port for 0), which keeps the port taken until the
	 * caller closes it; null when the port is in use.
	 */
	public static ServerSocket findVacantPort(int port) {
		try {
			return new ServerSocket(port);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * count consecutive free ports, searching upwards from the given port (from a free port that
	 * the system picks, for 0); null when there are none.
	 */
	public static int[] findVacantPorts(int from, int count) {
		int start = from;
		if (start <= 0) {
			try (ServerSocket probe = new ServerSocket(0)) {
				start = probe.getLocalPort();
			} catch (IOException e) {
				return null;
			}
		}
		for (int first = start; first + count - 1 <= MAX_PORT; first++) {
			int taken = firstTaken(first, count);
			if (taken < 0) {
				int[] ports = new int[count];
				for (int i = 0; i < count; i++) {
					ports[i] = first + i;
				}
				return ports;
			}
			first = taken;
		}
		return null;
	}

	/**
	 * The first port of the run that is in use, or -1 when all are free.
	 */
	private static int firstTaken(int first, int count) {
		for (int port = first; port < first + count; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				socket.setReuseAddress(true);
			} catch (IOException e) {
				return port;
			}
		}
		return -1;
	}
}
