/*
 * Reaches a device's abstract-socket minicap service through adb forward. A free local TCP port is
 * forwarded to localabstract:<serviceName>, and each openSocket connects to localhost on that
 * port; removeForwarding undoes the forward.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.utils.Funcs;
import com.torlelin.utils.PortFinder;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class PortForwardChannel extends MinicapChannel {

    private boolean forwarded = false;
    private int localPort = -1;

	protected PortForwardChannel(MinicapConnection connection, String serviceName) {
		super(connection);
		ServerSocket socket = null;
		try {
			socket = PortFinder.findVacantPort(0);
			if (socket != null) {
				localPort = socket.getLocalPort();
				// The probe socket must be closed so that adb can bind the same port.
				Funcs.closeQuietly(socket, log);
				socket = null;//already closed, skipped in finally
				ProcessBuilder forward = new ProcessBuilder(
		    			adb.getAdbPath(),
		    			"-s",
		    			connection.device.deviceId,
		    			"forward",
		    	    	"tcp:" + localPort,
		    	    	"localabstract:" + serviceName
		        );
				// adb.execute returning null counts as success here. Any returned output leaves
				// forwarded false, so openSocket then returns null.
				forwarded = adb.execute(forward, connection.device.timeout) == null;
			}
		} finally {
			Funcs.closeQuietly(socket, log);
		}
	}

	@Override
	public Socket openSocket() {
		try {
			if (!forwarded) {
				return null;
			}
			return new Socket("localhost", localPort);
		} catch (UnknownHostException e) {
			log.severe(() -> "Could not reach localhost:" + localPort, e);
			return null;
		} catch (IOException e) {
			log.severe(() -> "Could not open streams for communicating with localhost:" + localPort, e);
			return null;
		} catch (Throwable e) {
			log.severe(() -> "An unknown error while opening streams for communicating with localhost:" + localPort, e);
			return null;
		}
	}

	@Override
	public boolean initialized() {
		// True once a local port was found, even if the forward itself failed.
		return localPort > 0;
	}

	@Override
	public void removeForwarding() {
        if (forwarded) {
            ProcessBuilder duplicate = new ProcessBuilder(
            		adb.getAdbPath(),
            		"-s",
            		connection.device.deviceId,
            		"forward",
            		"--remove",
            		"tcp:" + localPort
            );
            // Removal waits up to Duration.of(300), and its result is ignored.
            adb.execute(duplicate, Duration.of(300));
        }
	}
	
	@Override
	public String toString() {
		return "localhost:" + localPort;
	}
}
