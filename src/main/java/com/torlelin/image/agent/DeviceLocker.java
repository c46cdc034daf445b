/*
 * Finds and locks a device for a client, and releases it again. lockDevice builds an XML dump of
 * known devices and turns the caller's query into an XPath filter: emulators are excluded unless
 * the query names them, and version terms are expanded. It then tries the matches in passes of
 * falling preference, or, in application-manager mode, registers the first match as a headless
 * device. A device that is not yet known is wrapped, added to the DeviceManager and polled until
 * ready. releaseDevice closes the device, optionally releases it in the cloud and removes it from
 * the manager, and unbinds it from every controller in any case.
 */
package com.torlelin.image.agent;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceInfoUpdater;
import com.torlelin.device.DeviceListXmlBuilder;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.adb.IosSimulatorFactory;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.ios.simulator.UuidPredicate;
import com.torlelin.utils.XMLUtils;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceLocker {

	private static Logger _log = Logger.getLogger(DeviceLocker.class);
	
	/**
	 * Eagerly created single instance; the private constructor keeps callers on getInstance.
	 */
	private static DeviceLocker instance = new DeviceLocker();
	
	public static DeviceLocker getInstance() {
		return instance;
	}
	
	/**
	 * The final XPath query is appended to this text so the caller sees which filter matched
	 * nothing.
	 */
	public final static String NO_DEVICE_MESSAGE = "No device with the following information was found: ";

	

	private DeviceLocker() {}


	/**
	 * Synchronized on the singleton so two clients cannot pick the same free device at once. The
	 * query must not be null. The result reports failure when nothing matches or no candidate can
	 * be taken, but in application-manager mode this method can return null.
	 */
	public synchronized DeviceOperationResult lockDevice(String query, String appName, String clientId) {
		DeviceOperationResult result = new DeviceOperationResult();

		// A fresh device dump is built on each call, so the match reflects the devices known right
		// now.
		Document doc = DeviceListXmlBuilder.create().buildDeviceListXml();
	
		_log.info("Device dump:\n" + DeviceListXmlBuilder.toXmlString(doc));

		XPath xpath = XPathFactory.newInstance().newXPath();

		String xpathQuery = null;

		// An empty query selects every device node, emulators included, because excludeEmulators
		// is not applied.
		if (query.equals("")) {
			//the device query is empty, find all connected devces.
			xpathQuery = "//device";
		} else {
			// Example: "@os='android'" becomes "(@os='android') and not(@emulator='true') " and is
			// then normalized and wrapped as "//device[...]".
			query = excludeEmulators(query);
			xpathQuery = "//device[" + XMLUtils.normalizeQuery(query) + "]";
		}

		// Groups: 1 is the whole term, 2 the full operator, 3 only its < or > characters, 4 the
		// version value; (?i) lets "VERSION" match too. For "@version>='10.3'" this becomes
		// "(@versionnumber>'A' or (@versionnumber='A' and @buildnumber>='B'))", where A and B are
		// the first two entries parseOsVersion returns. The version number is compared strictly
		// and the build number only breaks ties. Only the first such term is found and rewritten.
		Pattern p = Pattern.compile("(@(?i)version(([<>]+)=*)'([^']+)')");
		Matcher m = p.matcher(xpathQuery);
		if (m.find()) {
			String version = m.group(4);
			String[] parsedVersion = DeviceInfoUpdater.parseOsVersion(version);
			String space = m.group(2);
			String main = m.group(3);
			String buildQuery = "(@versionnumber" + main + "'" + parsedVersion[0] + "'" +
				" or (" + "@versionnumber=" + "'" + parsedVersion[0] + "'" + " and @buildnumber" + space + "'" + parsedVersion[1] + "'))";
			xpathQuery = xpathQuery.replace(m.group(1), buildQuery);
		} else {
			// An exact version term is widened to take sub-versions: "@version='9'" becomes
			// "(@version='9' or starts-with(@version, '9.'))", which matches 9 and 9.0.1 but not
			// 90.
			p = Pattern.compile("(@(?i)version='(\\S+)')");
			m = p.matcher(xpathQuery);
			
			if (m.find()) {
				String version = m.group(2);
				String versionWithDot = String.format("(@version='%s' or starts-with(@version, '%s.'))", version, version);
				
				xpathQuery = xpathQuery.replace(m.group(1), versionWithDot);
			}
		}

		_log.info("query: " + xpathQuery);

		NodeList nodeList = null;

		try {
		    // A query that does not compile or evaluate is reported as a USER_INPUT_ERROR, not as
		    // a failed lock.
		    XPathExpression expr = xpath.compile(xpathQuery);
		    nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException xpe) {
			_log.error("Exception while compiling xpath '" + xpathQuery + "'", xpe);
			throw new InternalException(xpe, "Exception while compiling xpath '" + xpathQuery + "'", "USER_INPUT_ERROR");
		}

		_log.info("Result count: " + nodeList.getLength());

		if (nodeList.getLength() == 0) {
			result.setSuccess(false);
			result.setErrorMessage(NO_DEVICE_MESSAGE + xpathQuery);
			return result;
		}
		
		
		DeviceOperationResult service = null;
		
		// Passes run from most to least preferred: already added and local, already added and
		// possibly remote, local but not yet added. The first pass that yields a device wins.
		if (!AppConfig.useApplicationManager) {
			_log.debug("Try to find existing local device");
			service = tryLockDevice(nodeList, true, true, appName, clientId);
			if (service != null) {
				return service;
			}

			_log.debug("Try to find existing device (can be remote)");
			service = tryLockDevice(nodeList, true, false, appName, clientId);
			if (service != null) {
				return service;
			}
			
			_log.debug("Try to find local device (not in the list)");
			service = tryLockDevice(nodeList, false, true, appName, clientId);
			if (service != null) {
				return service;
			}
		}
		
		_log.debug("Try to find remote device that is not in the list");
		try {
			// In application-manager mode only the first matching node is used, and it is set up
			// through lockHeadlessDevice; extra matches are only logged.
			if (AppConfig.useApplicationManager) {
				if (nodeList.getLength() > 1) {
					_log.warn("Node list returned more than item. Expected only one item");
				}
				else if (nodeList.getLength() == 0) {
					_log.error("Node list is empty");
					return null;
				}
				Element item = (Element) nodeList.item(0);
				if (item == null) {
					_log.error("Node list is empty");
					return null;
				}
				String serialNumber = item.getAttribute("serialnumber");
				if (serialNumber == null) {
					_log.error("Could not find serialNumber attribute for headless node");
					return null;
				}
				String name = item.getAttribute("name");
				String model = item.getAttribute("model");
				service = lockHeadlessDevice(serialNumber, clientId, appName, name, model);
			}
			else {
				// Last pass: any matching device, including remote devices not yet added, which
				// may be reserved in the cloud.
				service = tryLockDevice(nodeList, false, false, appName, clientId);
			}
			if (service != null) {
				return service;
			}
			result.setErrorMessage("Failed to find a device");
		} catch (NotEnoughTokensException e) {
			result.setErrorMessage("Failed to find a device, " + e.getMessage());
		}

		result.setSuccess(false);
		return result;
	}
	
	/**
	 * Returns success at once if the serial is already in the DeviceManager. Otherwise it looks
	 * for the serial, ignoring case, among the device infos the cloud reports as not present, and
	 * returns null if none is found. The name is the app name, else the given device name, else
	 * the iOS model for IOS_APP devices or the given model, and it is made unique before the
	 * device is created, added and awaited.
	 */
	public DeviceOperationResult lockHeadlessDevice(String serialNumber, String clientId, String appName, String deviceName, String deviceModel) {
		DeviceOperationResult result = new DeviceOperationResult();
		
		Device deviceInfo = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
		if (deviceInfo != null) {
			result.setClientID(clientId);
			result.setSerialNumber(serialNumber);
			result.setDeviceName(deviceInfo.getDeviceInfo().toString());
			result.setSuccess(true);
			return result;
		}

		DeviceInfoImpl headlessDeviceInfo = null;
		for (DeviceInfoImpl d : DeviceManager.getInstance().getDeviceInfosNotPresentFromCloud(true)) {
			if (serialNumber.equalsIgnoreCase(d.getSerialNumber())) {
				headlessDeviceInfo = d;
				break;
			}
		}
		if (headlessDeviceInfo == null) {
			_log.error("Did not find headless device " + serialNumber);
			return null;
		}
		
		String name = appName;
		if(Strings.isNullOrEmpty(name)){
			name = deviceName;
			if(Strings.isNullOrEmpty(name)){
				if (DeviceType.IOS_APP.equals(headlessDeviceInfo.getDeviceType())){
					name = headlessDeviceInfo.getIosModel().toString();
				}
				else {
					name = deviceModel;
				}
			}
		}
		
		name = DeviceManager.getInstance().uniqueDeviceName(headlessDeviceInfo, name);
		headlessDeviceInfo.setName(name);
		
		Device d;
		if (DeviceType.IOS_APP.equals(headlessDeviceInfo.getDeviceType())) {
			// a headless device whose serial number is a UUID is treated as a simulator
			if(!headlessDeviceInfo.isEmulator() && UuidPredicate.isUuid(serialNumber)){
				headlessDeviceInfo.setEmulator(true);
			}
			if (headlessDeviceInfo.isEmulator()) {
				d = IosSimulatorFactory.createSimulatorDevice(headlessDeviceInfo);
			} else {
				d = IosSimulatorFactory.wrapDevice(headlessDeviceInfo);
			}
			// Failing to set instrumented mode is only logged, so the lock still succeeds.
			try {
				(((IosDeviceController)d)).setInstrumented(true);
			} catch (Exception e) {
				_log.warn("Couldn't set instrumented mode for deviceId = '" + headlessDeviceInfo.getSerialNumber() +"'", e);
			}
		} else {
			d = AdbBridgeManager.createDevice(headlessDeviceInfo);
		}
		
		_log.debug("GRID DEBUG: getDeviceLockInfo: Adding device to device manager");
		// The device is added before the readiness wait, so the manager already holds it while its
		// status settles.
		DeviceManager.getInstance().addDevice(d);
		
		waitForReadyStatus(d);
		
		result.setClientID(clientId);
		result.setSerialNumber(serialNumber);
		result.setDeviceName(d.getDeviceInfo().toString());
		result.setSuccess(true);
		return result;
	}

	/**
	 * Scans the matching nodes in order and returns the first device that passes the filters and
	 * can be reserved, or null. nodeInManager keeps only nodes marked as added; nodeIsLocal keeps
	 * only local ones. If any candidate failed for lack of tokens and none succeeded, the last
	 * such exception is thrown.
	 */
	@SuppressWarnings("deprecation")
	private DeviceOperationResult tryLockDevice(NodeList nodeList, boolean nodeInManager,
			boolean nodeIsLocal, String appName, String clientId) {

		boolean hasThrownNotEnoughTokens = false;
		NotEnoughTokensException notEnoughTokensException = null;
		
		for (int i = 0; nodeList!= null && i < nodeList.getLength(); i++) {
			DeviceOperationResult result = new DeviceOperationResult();
			Element elem = (Element) nodeList.item(i);
			
			// Any status containing "offline", in any case, skips the node.
			String status = elem.getAttribute("status");
			if (status != null && status.toLowerCase().contains("offline")) {
				continue;
			}
			
			boolean isDeviceInManager = "true".equalsIgnoreCase(elem.getAttribute("added"));
			// A node counts as local only when its remote attribute is exactly "false", ignoring
			// case; a node without the attribute is treated as remote.
			boolean isLocal = "false".equalsIgnoreCase(elem.getAttribute("remote"));

			String serialNumber = elem.getAttribute("serialnumber");

			if (nodeInManager && !isDeviceInManager) {
				_log.info(serialNumber + " not in device manager. Continue...");
				continue;
			}

			if (nodeIsLocal && !isLocal) {
				_log.info(serialNumber + " not local. Continue...");
				continue;
			}

			ControllerInterface controller = ControllerManager.getInstance().findControllerByDevice(serialNumber);

			// A device already bound to a controller of another client is skipped; the same
			// client, compared ignoring case, may lock it again.
			if (controller != null) {
				if (!controller.getClientID().equalsIgnoreCase(clientId)) {
					_log.debug(serialNumber + " in use. Continue...");
					continue;
				}
			}
			
			boolean releaseRemoteWhenDone = false;
			// The cloud record is carried as user data on the DOM node, not as an attribute.
			AgentDeviceRecord remoteDevice = (AgentDeviceRecord) elem.getUserData("remote-device");
			try{
				if (!isLocal) {
					_log.debug("lockDevice: Device " + serialNumber + " is remote");
					if (remoteDevice != null) {
						_log.debug("lockDevice: Reserving device...");
						
						// Cloud reservation happens only outside application-manager mode; the
						// flag makes sure the reservation is given back if this candidate is not
						// used in the end.
						if (!AppConfig.useApplicationManager) {
							CloudServerClient.getInstance().reserveDevice(remoteDevice);
							_log.debug("lockDevice: Remote device " + serialNumber + " was reserved");
							releaseRemoteWhenDone = true;
						}
						result.setRemote(true);
						result.setRemoteDevice(remoteDevice);
					}
					else if (isDeviceInManager) {
						_log.debug("lockDevice: Remote device " + serialNumber + " is already added. Checking isReserved...");
						Device device = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
						// An added remote device that cannot be reserved throws, and the generic
						// catch below moves on to the next candidate.
						if (device == null || !device.tryReserve(false)) {
							throw new RuntimeException("Could not reserve device " + serialNumber);
						}
					}
					else {
						_log.debug("lockDevice: RemoteDevice for " + serialNumber + " not found.");
					}
				} 
			} catch (NotEnoughTokensException e2) {
				_log.warn("Unable to reserve device - not enough tokens", e2);
				hasThrownNotEnoughTokens = true;
				notEnoughTokensException = e2;
				continue;
			} catch (Exception e) {
				_log.warn("Unable to reserve device", e);
				continue;
			}

			// A device not yet added is built from the matching not-present info; if no info
			// matches, the candidate falls through to the release step.
			if (!isDeviceInManager) {
				_log.debug("lockDevice: getAllDevicesNotPresented");
				for (DeviceInfoImpl deviceInfo: DeviceManager.getInstance().getAllDeviceInfosNotPresent()) {
					if (serialNumber.equalsIgnoreCase(deviceInfo.getSerialNumber())) {
						
						// Name order: app name, else the node's name, else the iOS model for
						// IOS_APP devices or the node's model attribute.
						String model = appName;
						
						if(Strings.isNullOrEmpty(appName)){
							model = elem.getAttribute("name");
							if(Strings.isNullOrEmpty(model)){
								if (deviceInfo.getDeviceType() == DeviceType.IOS_APP){
									model = deviceInfo.getIosModel().toString();
								}
								else {
									model = elem.getAttribute("model");
								}
							}		
						}
						
						model = DeviceManager.getInstance().uniqueDeviceName(deviceInfo, model);
						deviceInfo.setName(model);
						
						AbstractDevice d;
						if (DeviceType.IOS_APP.equals(deviceInfo.getDeviceType())) {
							d = IosSimulatorFactory.wrapDevice(deviceInfo);
							try {
								(((IosDeviceController)d)).setInstrumented(true);
							} catch (Exception e) {
								_log.warn("Couldn't set instrumented mode for deviceId = '" + deviceInfo.getSerialNumber() +"'" , e);
							}
						} else {
							d = AdbBridgeManager.createDevice(deviceInfo);
						}
						

						_log.debug("getDeviceLockInfo: Adding device " + serialNumber + " to device manager");
						DeviceManager.getInstance().addDevice(d);
						
						waitForReadyStatus(d);

						result.setClientID(clientId);
						result.setSerialNumber(serialNumber);
						result.setDeviceName(deviceInfo.toString());
						result.setSuccess(true);
						return result;
					}
				}
			} else {
				// An added device is used only if it is available once the readiness wait has
				// ended; a given app name renames it to a unique name.
				Device d = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
				
				if (d != null) {
					waitForReadyStatus(d);
				}

				if (d != null && d.isAvailable()) {
					result.setSerialNumber(serialNumber);
					if(!Strings.isNullOrEmpty(appName)){
						d.getDeviceInfo().setName(DeviceManager.getInstance().uniqueDeviceName(d.getDeviceInfo(), appName));
					}
								
					result.setDeviceName(d.getDeviceInfo().toString());
					result.setClientID(clientId);
					result.setSuccess(true);
					return result;
				}
			}

			// Reached only when this candidate was not returned, so a cloud reservation made above
			// does not stay held; a failed release is only logged.
			if (releaseRemoteWhenDone) {
				try {
					CloudServerClient.getInstance().releaseDevice(remoteDevice, true, false);
					_log.debug("lockDevice: remote device " + serialNumber + " was released");
				} catch (Exception e) {
					_log.error("Unable to release device", e);
				}
			}
		}
		
		if (hasThrownNotEnoughTokens) {
			throw notEnoughTokensException;
		}

		return null;
	}
	
	/**
	 * Real devices are polled once a second up to 30 times, about 30 seconds, until Ready or Open;
	 * emulators are not waited for. The method returns quietly even if the device never becomes
	 * ready. An interrupt stops the wait and restores the thread's interrupt flag.
	 */
	private void waitForReadyStatus(Device d) {
		if (!d.getDeviceInfo().isEmulator()) {
			_log.debug("lockDevice: waiting for device ready status");
			for (int i = 0; i < 30; i++) {
				if (d.getState() == DeviceStatus.Ready || d.getState() == DeviceStatus.Open) {
					_log.debug("lockDevice: device ready");
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Resolves the given id to a serial number and returns it, or returns null when the id cannot
	 * be resolved or the device is not in the manager. Failures while closing, releasing in the
	 * cloud or removing are logged and rethrown, but the finally block still unbinds the device.
	 */
	public String releaseDevice(String deviceId, boolean isDeviceManagerCall, boolean isCloudCall) {

		_log.info("Release device: " + deviceId);

		
		// The controller collection is taken before any teardown so the finally block can unbind
		// from each of them.
		Collection<ControllerInterface> controllers = ControllerManager.getInstance().getAllControllers();
		
		String udid = DeviceManager.getInstance().resolveSerialNumber(deviceId);
		
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(udid);
		
		if(udid == null){
			_log.warn("Couldn't identify device: " + deviceId);
			return null;
		}else if (device == null) {
			_log.error("Couldn't find device with SN: " + udid);
			return null;
		}
		
		try {
			try {
				// in a Web Automation session the device is not closed
				if(AppConfig.isUpdateAvailable){
					_log.debug("Do not close device when releasing device in Web Automation session");
				}
				// Reflection is closed only when there is no automation session and
				// isUpdateAvailable is false; monitors are stopped in every case.
				if(device.getAutomationSession() == null && !AppConfig.isUpdateAvailable){
					device.closeDeviceReflection();
				}
				
				device.stopMonitorAndExport();
			} catch (Exception e) {
				_log.error("Failed to Close Reflection or Stop Monitors on device: " + deviceId, e);
				throw e;
			}

			if (isCloudCall) {
				//release device on the cloud
				try {
					AgentDeviceRecord cloudRemoteDevice =  getCloudRemoteDevice(device);
					// Cloud release needs both the remote flag and a cached cloud record;
					// otherwise only an error is logged and release goes on.
					if(device.getDeviceInfo().isRemote() && cloudRemoteDevice!=null){
						CloudServerClient.getInstance().releaseDevice(cloudRemoteDevice,false);
					}else {
						_log.error("Couldn't release device " + device.getDeviceInfo().getName());
					}
				} catch (Exception e) {
					_log.error("Failed to release device on cloud: " + deviceId, e);
					throw e;
				}
			}

			if (isDeviceManagerCall) {
				try {
					DeviceManager.getInstance().removeDevice(device);
				} catch (Exception e) {
					_log.error("Failed to Remove device from Device Manager: " + deviceId, e);
					throw e;
				}
			}
		} finally {
			// Every controller is asked to unbind the serial, and only those that held it are
			// logged.
			for (ControllerInterface controller : controllers) {
				if (ControllerManager.getInstance().unbindDevice(controller, udid)) {
					_log.info("Device " + deviceId + " was released from the client's Controller " + controller.getClientID());
				}
			}
		}

		return udid;
	}

	private AgentDeviceRecord getCloudRemoteDevice(Device device) {
		// Looks up the cached cloud record by the device's serial number; a device with no cached
		// record gives whatever the cache returns for a missing key.
		return CloudCacheHolder.CACHE.getCloudServerRemoteDevice(device.getDeviceInfo().getSerialNumber());
	}

	private static String excludeEmulators(String query) {
		if (query.contains( "@emulator=" )) // user explicitly requested emulators/devices in the query: no need to exclude emulators.
			return query;
		return "(" + query + ") and not(@emulator='true') ";
	}
}
