/*
 * Drives an XC automation connection to an iOS device attached to a remote cloud agent. The
 * constructor creates an IosDevicesService client and runs init, which does the superclass setup
 * and then starts an XcConnectionMonitorThread that polls the agent for XC connection
 * availability. startAutomation routes the XCTest usbmux service through the agent with a remote
 * socket factory. close, ping, release and restartPlatform each call the agent for teardown or
 * liveness. Liveness is shared with the monitor through setAlive and isAlive, and close runs under
 * stateLock's write lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.connection.XCAutomationConnection;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.iphone.devices.UsbmuxBridge;

import java.io.File;
import java.io.IOException;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteIosXcAutomation extends XCAutomationConnection {

	static final Logger log = Logger.getLogger(RemoteIosXcAutomation.class);
	private Thread monitorThread;
	private String remoteIpaPath = null;  // The file path in the remote agent
	/**
	 * Seconds the monitor sleeps between checks.
	 */
	static int monitorIntervalSec = 10;
	/**
	 * Used by the monitor, ping, release and restartPlatform, and replaced with a new client
	 * inside close.
	 */
	public IosDevicesService cloudService = null;
	protected DeviceInfoImpl deviceInfo;
	
	RemoteIosXcAutomation(DeviceInfoImpl deviceInfo) {
		super(deviceInfo);
		this.deviceInfo = deviceInfo;
		try {
			log.info("Starting RemoteIosXcAutomation process...");
			final String[] outResult = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
			final int agentPort = Integer.parseInt(outResult[1]);
			cloudService = AgentManagementClientFactory.createIosService(outResult[0], agentPort, outResult[2],30000, deviceInfo.isSecured());
			init();
			
		} catch (DeviceNeedsRecoveryException e) {
			throw e;
		} catch(Exception e) {
			log.warn("could not create remote XC connection to device: "
                    + deviceInfo.getSerialNumber(), e);
			if(cloudService != null) {
				AgentManagementClientFactory.closeClient(cloudService);
			}
		}
	}
	
	@Override
	public void init() {
		super.init();
		startMonitor();
	}
	
	@Override
	public void release() {
		// The stability check runs only when isAgentVersion accepts "10.8" for this agent;
		// otherwise release only logs.
		if (RemoteAgentManager.getInstance().isAgentVersion(deviceInfo.getAgentHost(), "10.8")) {
			cloudService.verifyDeviceStable(deviceInfo.getSerialNumber());
		} else {
			log.warn("Cloud agent version does not support 'verifyDeviceStable'. Skipping the check..");
		}
	}

	@Override
	protected void startAutomation() {

		final String[] outResult = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
		final String host = outResult[0];
		final String port = outResult[1];
		final String vpnIp = outResult[2];
		final SocketFactory remoteAgentSocketFactory =
				AgentManagementClientFactory.getRemoteAgentSocketFactory(host, Integer.parseInt(port), vpnIp, deviceInfo.isSecured());

		// The bridge targets the XCTEST service on the agent host at Service.XCTEST's port,
		// opening its sockets through that factory.
		usbmuxConnection = new UsbmuxBridge(deviceInfo.getSerialNumber(), Service.XCTEST, host, Service.XCTEST.getPort(), remoteAgentSocketFactory);

	}

	@Override
	protected String getClassName() {
		return "RemoteIosXcAutomationImpl";
	}

	@Override
	protected void prepareConnection() {
		// This local variable shadows the field, so the short-lived client, built with 2 * 60 *
		// 1000 = 120000 as its fourth argument, is closed in finally and the field's client is
		// left alone.
		IosDevicesService cloudService = null;
		try {
			final String[] outResult = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
			final int agentPort = Integer.parseInt(outResult[1]);
			cloudService = AgentManagementClientFactory.createIosService(outResult[0], agentPort, outResult[2],2*60*1000, deviceInfo.isSecured());
			springboardBundleId = cloudService.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
			// On failure springboardBundleId keeps whatever value it had before.
			return;
		} finally {
			if (cloudService != null) {
				AgentManagementClientFactory.closeClient(cloudService);
			}
		}
	} 
	
	
	@Override
	protected boolean checkAppExists(String bundleId) {
		boolean found = IosAppUtils.launchApplication(deviceInfo, springboardBundleId);
		return found;
	}
	
	// This is the function for checking the connection is still alive of the remote device
	// and initialize the device if the connection is lost
	@Override
	public String restartPlatform() {
		log.info("Starting RemoteIosXcAutomation process...");
		// Only when the agent reports the XC connection down is the cloud server, looked up by its
		// current id, asked to initialize the device. Either way the instance is then marked alive
		// and null is returned.
		boolean isConnectionAlive = cloudService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
		log.info("Is remote XC Connection alive: "+ isConnectionAlive);
		if(!isConnectionAlive){
			String newId = CloudServerClient.getInstance().getCurrentId();
			CloudServerClient.getInstance().getService(newId).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
			log.info("Created remote XC connection to device: "+ deviceInfo.getSerialNumber());
		
		}
		setAlive(true);
		return null;
	}
	
	/**
	 * Reads the bundle id from the ipa, uploads the file to the agent with 5 * 60 * 1000 = 300000
	 * as the upload's limit argument, and stores the returned remote path in remoteIpaPath. An
	 * IOException becomes a RuntimeException without its message.
	 */
	protected String uploadAppFile(File ipa) {
		 final String[] outResult = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
		 final int agentPort = Integer.parseInt(outResult[1]);
		 String bundleId = IosInstrumentation.readBundleId(ipa);
		 UploadFileLogic uploadFileLogic = new UploadFileLogic(ipa, outResult[0], agentPort, outResult[2], 5 * 60 * 1000L, deviceInfo.isSecured());
		 log.info("Install application on remote cloud device");

		try {
			remoteIpaPath = uploadFileLogic.upload();
		} catch (IOException e) {
			throw new RuntimeException("Could not upload ipa file to remote host");
		}
		log.info("Done. Uploaded application on remote cloud device");
		return bundleId;
	 
	}
	
	@Override
    public String getDeviceUdid() {
		String bundleId = "";
		if (cloudService != null) {
			bundleId = cloudService.getCurrentFrontMostApp(deviceId);
		}
        // With no client the initial value is kept; either way the result is stored through
        // setCurrentBundleId before being returned.
        super.setCurrentBundleId(bundleId);
		return bundleId;
	}
	
	@Override
	protected void closeForcibly() {
		// A forcible close uses closeXCConnectionForcibly on agents accepted as "10.8" and the
		// normal closeXCConnection on others.
		close(true);
	}

	@Override
	public void close() {
		close(false);
	}
	
	/**
	 * Marks the instance closed and not alive first, so the monitor stops after its next check. It
	 * then opens a new client to ask the agent to close the XC connection; on failure the error is
	 * logged and that client closed. The local socket is closed in both cases.
	 */
	private void close(boolean forcibly) {
		stateLock.writeLock().lock();
        try {
            log.info("Closing XC connection to device: "+ deviceId);
	        setAlive(false);
	        closed = true;
	        try {
				final String[] outResult = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
				final int agentPort = Integer.parseInt(outResult[1]);
				log.info("Closing remote XC connection to device: "+ deviceInfo.getSerialNumber());
				// Overwrites the cloudService field, so later ping or monitor calls use this
				// client.
				cloudService = AgentManagementClientFactory.createIosService(outResult[0], agentPort, outResult[2],30000, deviceInfo.isSecured());
				if (forcibly) {
					if (RemoteAgentManager.getInstance().isAgentVersion(deviceInfo.getAgentHost(), "10.8")) {
						cloudService.closeXCConnectionForcibly(deviceInfo.getSerialNumber());
					} else {
						log.warn("Cloud agent version does not support 'closeXCConnectionForcibly'. Calling 'closeXCConnection' instead.");
						cloudService.closeXCConnection(deviceInfo.getSerialNumber());
					}
				} else {
					cloudService.closeXCConnection(deviceInfo.getSerialNumber());
				}
	        } catch (Exception e) {
	        	log.warn("Could not close remote XC connection to device: "+ deviceInfo.getSerialNumber(), e);
	        	if(cloudService != null) {
					AgentManagementClientFactory.closeClient(cloudService);
				}
	        }
	        if (socket != null) {
	            IOUtils.closeQuietly(socket);
	        }

        } finally {
            stateLock.writeLock().unlock();
        }
	}
	
	protected void startMonitor() {
		// Each call starts a new monitor thread bound to this instance.
		monitorThread = new XcConnectionMonitorThread(this, "Monitor iOS XC connection: " + deviceId);
		monitorThread.start();
	}

	@Override
	public boolean ping() {
		// Queries the agent on every call, with no caching.
		return cloudService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
	}
}
