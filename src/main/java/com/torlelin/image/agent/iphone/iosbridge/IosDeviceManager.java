/*
 * Keeps the process-wide list of known iOS devices and the mux connections that discover them,
 * both local and through remote cloud agents. The singleton is built at class load. Its
 * constructor opens the local handler and registers a DeviceEventListener with CloudServerManager.
 * It also starts a thread that registers the same listener for status updates.
 * startRemoteDiscovery and stopRemoteDiscovery add and remove one MuxConnection per agent address
 * and port. restartUsbmuxd closes everything, replaces the singleton and restarts the host's
 * mobile device service.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.License.LicenseManager;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.ConnectionListener;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.service.AutomationAssistantServiceConnector;
import com.torlelin.service.ServiceResult;
import com.torlelin.device.instrumentation.android.ApkBuildTools;
import com.torlelin.utils.OsUtils;

import imagestudio.LicenseFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class IosDeviceManager {
	Logger _log = Logger.getLogger(IosDeviceManager.class);
	
	private MuxConnection localHandler;
	/**
	 * Copy-on-write, so stopRemoteDiscovery can remove entries while iterating over it.
	 */
	List<MuxConnection> remoteHandlers = new CopyOnWriteArrayList<MuxConnection>();
	
	private static IosDeviceManager instance = new IosDeviceManager();
	public ArrayList<DeviceBridge> devices = new ArrayList<DeviceBridge>();
	/**
	 * A plain ArrayList; loops that remove entries iterate over a copy.
	 */
	ArrayList<IosBridge> remoteConnections = new ArrayList<IosBridge>();

	public static IosDeviceManager getInstance() {
		return instance;
	}
	
	final void markDeviceDisconnected(int deviceId, String ip, int port) {
		
		String connInfo = ip + ":" + port;
		DeviceBridge isExist = null;
		for (DeviceBridge d : this.devices) {
			if (connInfo.equals(d.getAddress())) {
				if (d.deviceID == deviceId) {
					isExist = d;
					break;
				}
			}
		}
		
		if(isExist == null){
			System.out.print("Error: device with ID: " + deviceId + " is not found.");
			return;
		}
		// Listeners in DeviceRegistry.adbListeners are told first, then the registry itself.
		isExist.connected = false;
		for (ConnectionListener listener : DeviceRegistry.adbListeners) {
			listener.onDisconnected(isExist);
		}
		DeviceRegistry.getInstance().onDisconnected(isExist);
	}

	public IosDeviceManager() {
		super();
		
		try {
			// A failure here is only logged, leaving localHandler null, which close checks for.
			localHandler = new MuxConnection();
		} catch (Exception e) {
			_log.error("could not create local IOS connections handler", e);
		}
		
		new RemoteAgentListener(this);
		DeviceEventListener listener = new DeviceEventListener(this);
		CloudServerManager.getInstance().addListener(listener);
		
		DiscoveryRunner discoverry = new DiscoveryRunner(this, listener);
		Thread thread = new Thread(discoverry);
		thread.start();
		
	}
	
	private void addRemoteHandler(String host, int port, SocketFactory socketFactory) throws MuxProtocolException {
		MuxConnection newHandler = new MuxConnection(host, port, socketFactory);
		remoteHandlers.add(newHandler);
	}
	
	final int getDeviceIdBySerial(String serialNumber) {
		for (DeviceBridge d: devices) {
			// The first device with a matching serial wins; -1 means none was found.
			if (d.serialNumber.equals(serialNumber)) {
				return d.deviceID;
			}
		}
		
		return -1;
	}

	public final DeviceBridge getDeviceBySerial(String serialNumber) {
		for (DeviceBridge d: devices) {
			if (d.serialNumber.equals(serialNumber)) {
				return d;
			}
		}
		
		return null;
	}

	public final void close() {
		for (DeviceBridge d: devices) {
			d.close();
		}
		if (localHandler != null) {			
			localHandler.close();
		}
		for (MuxConnection remote : remoteHandlers) {
			remote.close();
		}
		remoteHandlers.clear();
		for (IosBridge device : new ArrayList<IosBridge>(remoteConnections)) {
			device.close();
		}
		remoteConnections.clear();
	}
	
	public static void restartUsbmuxd() {
		instance.close();
		// The old manager is closed and replaced before the service restart below.
		instance = new IosDeviceManager();
		File workingDir = new File(System.getProperty("user.dir"));

		if (OsUtils.isWindows()) {
			AutomationAssistantServiceConnector connector = new AutomationAssistantServiceConnector();
			// If the assistant service cannot restart it, SC STOP and then SC START run through
			// cmd.exe, each with a 20000 limit passed to runProcess.
			ServiceResult result = connector.restartService("Apple Mobile Device");
			Logger.getLogger(IosDeviceManager.class).info(result.getReason());
			if(!result.isSuccess()) {
				// Stop Apple Mobile Device Service.
				ApkBuildTools .runProcess(workingDir, 20000, "cmd.exe", "/C", "SC", "STOP", "Apple Mobile Device");
				// Start Apple Mobile Device Service.
				ApkBuildTools .runProcess(workingDir, 20000, "cmd.exe", "/C", "SC", "START", "Apple Mobile Device");
			}
		} else {
			File binDir = new File(workingDir, "bin");
			File exeFile = new File(binDir, "restart_usbmux.sh");
			// On other systems, bin/restart_usbmux.sh under the working directory runs only if it
			// exists and is executable; otherwise nothing is restarted.
			if (exeFile.exists() && exeFile.canExecute()) {
				ApkBuildTools.runProcess(binDir, 20000, exeFile.getAbsolutePath());
			}
		}
		
	}

	static void stopRemoteDiscovery(IosDeviceManager mgr, String address, AgentConnection conn) {
		if (conn != null) {
			try {
				int port = conn.remotePort;
				for (MuxConnection remote : mgr.remoteHandlers) {
					// A handler matches on host, ignoring case, and on the agent's remote port.
					// Each bridge with the same host and port is closed and dropped too.
					if (remote.getHost().equalsIgnoreCase(address)
							&& remote.getPort() == port) {
						mgr._log.info("stopping ios devices discover of remote agent at " + address + ":" + port);
						mgr.remoteHandlers.remove(remote);
						remote.close();
						for (IosBridge device : new ArrayList<IosBridge>(mgr.remoteConnections)) {
							if (device.getHost().equalsIgnoreCase(address) && device.getPort() == port) {
								device.close();
								mgr.remoteConnections.remove(device);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and ends the remaining cleanup.
				mgr._log.error("Error during closing connections to remote agent " + address + ":" + conn.remotePort, e);
			}
		}
	}

	static void startRemoteDiscovery(IosDeviceManager mgr, String ip, AgentConnection conn) {
		// Remote discovery needs the IOS license feature; without it, or with a null connection,
		// nothing happens.
		if (conn != null && LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.IOS)) {
			mgr._log.info("starting ios devices discover of remote agent at " + ip);
			try {
				// Agents of the modern version are reached through an AgentTargetedSocketFactory;
				// older ones get a null factory.
				if (conn.isModernVersion())
					mgr.addRemoteHandler(conn.remoteAddress, conn.remotePort, new AgentTargetedSocketFactory(conn.remoteAddress, conn.remotePort));
				else
					mgr.addRemoteHandler(conn.remoteAddress, conn.remotePort, null);
			} catch (Exception e) {
				// Failure is only logged, so that agent gets no handler.
				mgr._log.error("Could not start ios devices discovery.");
			}
		}
	}
}
