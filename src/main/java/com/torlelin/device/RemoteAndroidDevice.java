/*
 * Most methods pass this device's serial number and their arguments to one AndroidDevicesService
 * client, which the constructor builds with a 120000 timeout. The host, port, context path and
 * secure flag are kept beside it because file transfers open their own connections to the same
 * host. Pushing a file uploads it to the host machine first, then asks the agent to push the
 * stored copy to the device. Pulling asks the agent to stage the device file on the host, then
 * downloads it over HTTP or HTTPS. isEmulator asks the agent once and reuses that answer
 * afterwards.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.FileDownloader;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * An AndroidDevice whose calls are all forwarded to the agent service on a remote host, keyed by
 * this device's serial number.
 */
public class RemoteAndroidDevice implements AndroidDevice {
	public static Logger _log = LoggerFactory2.getLogger(RemoteAndroidDevice.class);
	/**
	 * Null until the first isEmulator call, then it caches that answer.
	 */
	private AtomicBoolean emulatorFlag = null;

	private final String serialNumber;
	private final AndroidDevicesService agentService;
	private final String host, contextPath;
	private final int port;
	private final boolean secure;

	public RemoteAndroidDevice(final String host, final int port, final String contextPath, final boolean secure,
			final String serialNumber) {
		this.serialNumber = serialNumber;
		this.host = host;
		this.port = port;
		this.contextPath = contextPath;
		this.agentService = AgentManagementClientFactory.createAndroidService(host, port, contextPath,
				120000, secure);
		this.secure = secure;
	}

	@Override
	public String getDeviceSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public SyncService getSyncService() {
		// Always throws a RuntimeException, so this class gives no ddmlib sync access.
		throw new RuntimeException("*****Do not use");
	}

	@Override
	public IDevice getDevice() {
		// Always throws a RuntimeException, so no ddmlib IDevice is ever returned.
		throw new RuntimeException("*****Do not use");
	}

	@Override
	public String getProperty(String name) {
		return agentService.getDeviceProperty(serialNumber, name);
	}

	@Override
	@Deprecated
	public Map<String, String> getProperties() {
		return agentService.getProperties(serialNumber);
	}

	@Override
	public boolean isOnline() {
		return agentService.isOnline(serialNumber);
	}

	@Override
	public boolean isEmulator() {
		// The check and the set are not synchronized, so concurrent first calls may each query the
		// agent.
		if (emulatorFlag == null) {
			emulatorFlag = new AtomicBoolean(agentService.isEmulator(serialNumber));
		}
		return emulatorFlag.get();
	}

	@Override
	public boolean isOffline() {
		return agentService.isOffline(serialNumber);
	}

	@Override
	public String executeShell(String command, long timeout) {
		return agentService.executeShellCommand(serialNumber, command, timeout);
	}

	@Override
	public byte[] getScreenshot() {
		return agentService.getDeviceScreenshot(serialNumber);
	}

	@Override
	public void createForward(int localPort, int devicePort) {
		agentService.createForward(serialNumber, localPort, devicePort);
	}

	@Override
	public void removeForward(int localPort, int remotePort) {
		agentService.removeForward(serialNumber, localPort, remotePort);
	}

	@Override
	public void pushFile(String localFilePath, String remoteFilePath) {
		// The upload uses its own 300000 timeout and returns the name the host stored the file
		// under, and the agent then pushes that name to the device.
		UploadFileLogic uploadFileLogic = new UploadFileLogic(new File(localFilePath), host, port, contextPath, 300000L,
				secure);
		String fileUploaded;
		try {
			fileUploaded = uploadFileLogic.upload();
		} catch (java.io.IOException e) {
			// An IOException during the upload becomes an InternalException with code
			// OPERATION_FAILURE, and the agent push is then never attempted.
			throw new InternalException(e, "Cannot upload " + localFilePath + " to the device host machine", "OPERATION_FAILURE");
		}
		agentService.pushFile(serialNumber, fileUploaded, remoteFilePath);
	}

	@Override
	public void pullFile(String remoteFilePath, String localFilePath) {
		// Declared outside the try so the error log can show it; it stays null if the agent call
		// failed.
		String url = null;
		try {
			String fileName = agentService.pullFilePathToDHM(serialNumber, remoteFilePath);

			url = (secure ? "https://" : "http://") + host + ":" + port + contextPath
					+ "/remoting/downloadAndroidFile?fileName=" + fileName;
			FileDownloader.downloadFile(new URL(url), localFilePath);
		} catch (Exception e) {
			// Any failure from the agent call, the URL or the download is logged and then rethrown
			// as InternalException.
			_log.error("Cannot download Android file from device host machine: " + url, e);
			throw new InternalException(e, "Cannot download Android file from device host machine: " + url, "OPERATION_FAILURE");
		}

	}

	@Override
	public void restartAdb() {
		// Nothing is restarted locally; the agent is asked to start collecting device events for
		// this serial.
		agentService.startCollectingDeviceEvents(serialNumber);
	}

	@Override
	public String getBuildInfo() {
		// Returns the agent's collected device events for this serial, the counterpart of
		// restartAdb.
		return agentService.getCollectedDeviceEvents(serialNumber);
	}

	@Override
	public boolean isARM() {
		// Counts as ARM unless the CPU ABI contains "x86"; a missing property also counts as ARM.
		String property = getProperty(AndroidProp.CPU_ABI.get());
		if (property != null && property.contains("x86")) {
			return false;
		}
		return true;
	}

	@Override
	public String getSystemProperty(String name) {
		return agentService.getDeviceSystemProperty(serialNumber, name);
	}

	@Override
	public String executeAdbCommand(String command, boolean successExpected, String... parameters) {
		try {
			// Forwards to the agent's installPackage. Success returns null, an InternalException
			// returns its message, and other exceptions propagate.
			agentService.installPackage(serialNumber, command, successExpected, parameters);
		} catch (InternalException e) {
			return e.getMessage();
		}
		return null;
	}

	@Override
	public String uninstallPackage(String packageName) {
		String result = agentService.uninstallPackage(serialNumber, packageName);
		return result;
	}

	@Override
	public void reboot(String into) {
		agentService.rebootDevice(serialNumber, into);

	}

	@Override
	public Future<Integer> getBattery() {
		// The Future comes straight from the agent client and is not awaited here.
		return agentService.getBattery(serialNumber);

	}

	@Override
	public String getLanguage() {

		return agentService.getLanguage(serialNumber);
	}

	@Override
	public String getName() {

		return agentService.getName(serialNumber);
	}

	@Override
	public String getAgentHost() {
		// Produces host, colon, port, then contextPath, for example "h:8080/agent".
		return host + ":" + port + contextPath;
	}
}
