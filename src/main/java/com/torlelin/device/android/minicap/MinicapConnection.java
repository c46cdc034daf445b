/*
 * Holds one lazily chosen channel to a minicap service and the single socket opened through it.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.utils.LazyValue;

import java.net.Socket;

class MinicapConnection {

	private final LazyValue<MinicapChannel> channel;
	private Socket socket;
	final MinicapLauncher device;

	public MinicapConnection(MinicapLauncher device, PortForwarder serviceManager, String serviceName, int servicePort) {
		this.device = device;
		socket = null;
		
		// The channel is built on first use: without a service manager it forwards a local adb
		// port, otherwise it goes through the manager.
		channel = LazyValue.of(() -> serviceManager == null ?
				new PortForwardChannel(this, serviceName)
				: new ServiceChannel(this, serviceManager, serviceName, servicePort));
	}
	
	public boolean isInitialized() {
		return channel.get().initialized();
	}
	
	/**
	 * The first successful open is cached; a null result is not, so a later call tries again.
	 */
	public synchronized Socket getSocket() {
    	if (socket == null) {
    		socket = channel.get().openSocket();
    	}
		return socket;
	}
	
	public synchronized void closeForwarding() {
		// Only an already built channel has its forwarding removed; closing does not create one.
		MinicapChannel f = channel.blockInitialization();
		if (f != null) {
			f.removeForwarding();
		}
	}

    @Override
    public String toString() {
    	MinicapChannel ch = channel.getDontInitialize();
        return ch == null ? "null" : ch.toString();
    }
}
