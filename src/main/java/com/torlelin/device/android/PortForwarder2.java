/*
 * Manages named adb port forwards on one device and records each one in the inherited
 * PortRegistry. openForward replaces any existing forward with the same name, picks a free local
 * port when none is given, creates the forward through the device wrapper and returns a loopback
 * address for it. connect opens a socket to such an address. resetDevice or attachDevice can swap
 * the device, and closeConnection removes a forward through whichever device is current at that
 * time.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortForwarder2 extends PortRegistry {
	private static Logger _log = LoggerFactory.getLogger(PortForwarder2.class);
	
	private AndroidDevice deviceWrapper;

	public PortForwarder2(AndroidDevice deviceWrapper) {
		super();
		this.deviceWrapper = deviceWrapper;
	}

	public PortForwarder2(IDevice device) {
		super();
		this.deviceWrapper = new AndroidDevice2(device);
	}

	public void resetDevice(IDevice device) {
		this.deviceWrapper = new AndroidDevice2(device);
	}

    @Override
	public void attachDevice(AndroidDevice deviceWrapper) {
		this.deviceWrapper = deviceWrapper;
	}

	@Override
	public synchronized InetSocketAddress openForward(int port, int remotePort, String name) {
		_log.info("create forward " + name);
		if (hasPort(name)) {
			try {
                _log.info("Remove forward for " + name);
                closeConnection(getForward(name));
			} catch (Exception e) {
                _log.error("Exception caught", e);
			}
			// The name is forgotten even when removing the old forward failed, so a new mapping
			// can take its place.
			forgetPort(name);
		}
		
		int portToForward = port;
		// A port of zero or less asks for any free local port.
		if (portToForward <= 0) {
			try {
				portToForward = AndroidDeviceUtils.findFreePort();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} 
		}

		try {
			deviceWrapper.createForward(portToForward, remotePort);
		} catch (Exception e) {
			throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
		}
		
		PortMapping pm = new PortMapping();
		pm.local = portToForward;
		pm.remotePort = remotePort;
		pm.name = name;
		putForward(name, pm);
        _log.debug("Create port forward: " + name + ", local: " + portToForward + ", remote: " + remotePort);
        
        return new InetSocketAddress("127.0.0.1", portToForward);
	}
	
    @Override
    @SneakyThrows
    public Socket connect(InetSocketAddress addr, int timeout) {
        Socket socket = new Socket();
        // The connect itself waits with no time limit; timeout applies only to later reads,
        // through setSoTimeout.
        socket.connect(addr);
        socket.setSoTimeout(timeout);
		return socket;
	}
	
    @Override
    public void closeConnection(PortMapping open) {
		if (deviceWrapper != null) {
			_log.info("Remove forward " + open.name + " tcp:" + open.local + " tcp:" + open.remotePort);
			// Skipped when no device is attached. AndroidDevice2 also skips removal while the
			// device is offline.
			deviceWrapper.removeForward(open.local, open.remotePort);
		}
	}
}
