/*
 * Picks a device that matches a client's XPath-style query and binds it to that client, and
 * releases devices again. findDevice turns the device list into an XML document, rewrites version
 * conditions and evaluates the query. It then passes the matching nodes to findInList in up to
 * four passes with looser filters. findInList skips offline devices and devices held by another
 * client, reserves remote ones, names and registers devices not yet added, and returns the first
 * success. Because the singleton's findDevice is synchronized, two searches never interleave.
 */
package com.torlelin.image.agent;

import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.Device;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.DeviceListXml;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.cloud.CloudClientOracle;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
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

public class DeviceAllocator {
	private static Logger _log = Logger.getLogger(DeviceAllocator.class);
	private static DeviceAllocator instance = new DeviceAllocator();

	public static DeviceAllocator getInstance() {
		return instance;
	}

	boolean init = false;

	private DeviceAllocator() {

	}

	public synchronized ExecutionResult findDevice(String deviceQuery, String deviceName, String clientID) {
		ExecutionResult executionResult = new ExecutionResult();

		Document doc = DeviceListXml.createDocument();
		_log.info("Device dump:\n" + DeviceListXml.toXml(doc));
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList result = null;
		// An empty query matches every device node; otherwise the query, after
		// XMLUtils.normalizeQuery, is placed inside a //device[...] predicate.
		String query = deviceQuery.equals("") ? "//device" : "//device[" + XMLUtils.normalizeQuery(deviceQuery) + "]";

		// Rewrites a comparison such as @version>='5.1'. Group 3 holds only the < or > characters,
		// group 2 the full operator and group 4 the value. The result is (@versionnumber>'A' or
		// (@versionnumber='A' and @buildnumber>='B')), where A and B are the two parts returned by
		// splitVersion. A higher version number therefore wins outright, and an equal one is
		// decided by build number. The inline (?i) matches the word version case-insensitively.
		Matcher expr = Pattern.compile("(@(?i)version(([<>]+)=*)'(.+)')").matcher(query);
		if (expr.find()) {
			String[] sver = DeviceListXml.splitVersion(expr.group(4));
			String operator = expr.group(2);
			String exp = expr.group(3);
			String newExpr = "(@versionnumber" + exp + "'" + sver[0] + "'" + " or (@versionnumber='" + sver[0] + "' and @buildnumber" + operator + "'" + sver[1] + "'))";
			query = query.replace(expr.group(1), newExpr);
		}
		else {
			// A plain equality such as @version='9' also matches versions that begin with '9.', so
			// '9.3' matches but '91' does not.
			expr = Pattern.compile("(@(?i)version='(\\S+)')").matcher(query);
			if (expr.find()) {
				String verValue = expr.group(2);
				String newExpr = String.format("(@version='%s' or starts-with(@version, '%s.'))", verValue, verValue);
				query = query.replace(expr.group(1), newExpr);
			}
		}

		_log.info("query: " + query);
		XPathExpression expr2;
		try {
			expr2 = xpath.compile(query);
			result = (NodeList) expr2.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			_log.error("Exception while compiling xpath '" + query + "'", e1);
			// A malformed query is reported as a user-input error that carries the rewritten
			// query, not the caller's original text.
			throw new InternalException(e1, "Exception while compiling xpath '" + query + "'",InternalException.USER_INPUT_ERROR);
		}

		_log.info("Result count: " + result.getLength());
		// When no node matches at all, the search fails before any reservation and reports the
		// rewritten query.
		if (result.getLength() == 0) {
			executionResult.setSuccess(false);
			executionResult.setErrorMessage("No device with the following information was found: " + query);
			return executionResult;
		}

		// Outside cloud-client mode the passes run from most to least preferred: added local
		// devices, then any added device, then any local device. A cloud client goes straight to
		// the last pass. A false findAdded or findLocal drops that filter rather than inverting
		// it, so later passes revisit earlier candidates.
		if (!AgentFlags.cloudClient) {
		    _log.trace("Try to find existing local device");
		    ExecutionResult foundResult = findInList(result, true, true, deviceName, clientID);
		    if (foundResult != null) {
		    	return foundResult;
		    }
		    
		    _log.trace("Try to find existing device (can be remote)");
		    foundResult = findInList(result, true, false, deviceName, clientID);
		    if (foundResult != null) {
		    	return foundResult;
		    }
			// try and find device not in the device list
		    _log.trace("Try to find local device (not in the list)");
			foundResult = findInList(result, false, true, deviceName, clientID);
		    if (foundResult != null) {
		    	return foundResult;
		    }
		}
		
		_log.trace("Try to find remote device that is not in the list");

		// Only this final pass turns NotEnoughTokensException into an error message instead of
		// letting it propagate.
		try {
		    ExecutionResult foundResult = findInList(result, false, false, deviceName, clientID);
		    if (foundResult != null) {
		    	return foundResult;
		    }
			
		    // No device could be found
			executionResult.setErrorMessage("Failed to find an device");
		} catch (NotEnoughTokensException e) {
			executionResult.setErrorMessage("Failed to find an device, " + e.getMessage());
		}
		
		executionResult.setSuccess(false);
		return executionResult;
	}
	
	/**
	 * Returns the result for the first node that succeeds, or null when none does. A token
	 * shortage on one node does not stop the scan. It is rethrown only after every node has
	 * failed, so a later device that reserves without trouble still wins.
	 */
	private ExecutionResult findInList(NodeList result, boolean findAdded, boolean findLocal, String deviceName, String clientID) {
		boolean notEnoughTokens = false;
		NotEnoughTokensException notEnoughTokensException = null;
		
		// Go over results
		for (int i = 0; result != null && i < result.getLength(); i++) {
			ExecutionResult executionResult = new ExecutionResult();
			Element e = (Element) result.item(i);
			String status = e.getAttribute("status");
			// If an device is offline - skip it
			if (status != null && status.toLowerCase().contains("offline"))
				continue;

			String deviceAdded = e.getAttribute("added");
			boolean isAdded = "true".equalsIgnoreCase(deviceAdded);
			String remote = e.getAttribute("remote");
			boolean isLocal = "false".equalsIgnoreCase(remote);
			String serialNumber = e.getAttribute("serialnumber");
			
			if (findAdded && !isAdded) {
				_log.info(serialNumber + " not added. Continue...");
				continue;
			}
			if (findLocal && !isLocal) {
				_log.info(serialNumber + " not local. Continue...");
				continue;
			}
			// A device already bound to a controller is usable only by the same client, compared
			// case-insensitively.
			Controller clientController = ControllerManager.getInstance().findControllerForDevice(serialNumber);
			// Device is being used by another client
			if (clientController != null && !clientController.getClientID().equalsIgnoreCase(clientID)) {
				continue;
			}
			boolean reserved = false;
			AgentDeviceRecord remoteDeviceData = (AgentDeviceRecord) e.getUserData("remote-device");
			// Only non-local devices are reserved here. A node with a cloud record in its user
			// data is reserved through the cloud oracle, except in cloud-client mode, and its
			// result is marked keep-alive. An added device without such a record is reserved
			// directly, and a missing device or a refusal throws so the node is skipped.
			try {
				if (!isLocal) {
					if (remoteDeviceData != null) {
						if (!AgentFlags.cloudClient) {
							CloudClientOracle.getInstance().reserve(remoteDeviceData);
							reserved = true;
						}
						executionResult.setKeepAlive(true);
						executionResult.setDetail(remoteDeviceData);
					} else if (isAdded) {
						Device device = DeviceManager.getInstance()
								.getDeviceBySerialNumber(serialNumber);
						if (device == null || !device.reserve(false)) {
							throw new RuntimeException("Could not reserve device " + (device == null ? serialNumber : device.getDeviceInfo()));
						}
					}
				}
				
			} catch (NotEnoughTokensException ex) {
				notEnoughTokens = true;
				notEnoughTokensException = ex;
				_log.warn("Unable to reserve device - not enough tokens", ex);
				continue;
			} catch (Exception ex) {
				_log.warn("Unable to reserve device", ex);
				continue;
			}
			
			
			// Add device to DeviceManager if necessary.
			if (!isAdded) {

				// For a device not yet added, the node's serial is matched case-insensitively
				// against DeviceManager's devices. The name comes from deviceName, else the node's
				// name attribute, else the iOS native name or the node's model attribute. It is
				// made unique before the device is added.
				for(Device device: DeviceManager.getInstance().getDevices()) {
					if (serialNumber.equalsIgnoreCase(device.getDeviceInfo().getSerialNumber())) {
						// Select the name that we would like to add the device by
						String tempName = deviceName;
						// If no name was explicitly sent by the user, we check for an attribute, and if it too is empty we take the model or iphone name
						if (Strings.isNullOrEmpty(tempName)) {
							tempName = e.getAttribute("name");
							if (Strings.isNullOrEmpty(tempName)) {
								// In case of iphone
								if (device.getDeviceInfo() != null && (device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
									// getting the name defined on the iphone
									tempName = device.getDeviceInfo().getNativeName().toString();
								}
								else {
									tempName = e.getAttribute("model");
								}
							}
						}
						
						String realName = DeviceManager.getInstance().uniqueDeviceName(device.getDeviceInfo(), tempName);
						device.getDeviceInfo().setName(realName);
						// A failure to switch on iOS instrumentation is ignored, and the device is
						// still added.
						if (device instanceof IosDeviceController) {
							try {
								((IosDeviceController) device).setInstrumented(true);
							} catch (Exception ex) {
							}
						}
						DeviceManager.getInstance().addDevice(device);
						
						waitUntilReady(device);
				
						executionResult.setClientID(clientID);
						executionResult.setSerialNumber(serialNumber);
						executionResult.setDeviceName(device.getDeviceInfo().toString());
						executionResult.setSuccess(true);
						return executionResult;
					}
				}
			} else {
				// An added device succeeds only once it is available; a caller-supplied name
				// renames it, made unique first.
				Device deviceUnderCall = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
				waitUntilReady(deviceUnderCall);
	
				if (deviceUnderCall != null && deviceUnderCall.isAvailable()) {
					executionResult.setSerialNumber(serialNumber);
	
					if (!Strings.isNullOrEmpty(deviceName)) {
						deviceUnderCall.getDeviceInfo().setName(DeviceManager.getInstance().uniqueDeviceName(
								deviceUnderCall.getDeviceInfo(), deviceName));
					}
	
					executionResult.setDeviceName(deviceUnderCall.getDeviceInfo()
							.toString());
					executionResult.setClientID(clientID);
					executionResult.setSuccess(true);
					return executionResult;
				}
				
			}
			// A cloud reservation made for a node that did not succeed is released before moving
			// on, so failed candidates are not left held.
			if (reserved) {
				try {
					CloudClientOracle.getInstance().release(remoteDeviceData, true, false);
				} catch (Exception e1) {
					_log.error("Unable to release device", e1);
				}
			}
		}
		
		if (notEnoughTokens) {
			throw notEnoughTokensException;
		}

		return null;
	}

	/**
	 * Wait a max of 30 seconds for the device to change to Ready or Open status. Don't
	 * wait if the device is WP8 emulator.
	 */
	private void waitUntilReady(Device deviceUnderCall) {
		if (!deviceUnderCall.getDeviceInfo().isEmulator()
				|| deviceUnderCall.getDeviceInfo().getDeviceType() != DeviceType.WP8) {
			// Running out of polls is silent, and an interrupt only cuts one sleep short; the
			// caller gets the device in whatever state it has reached.
			for (int i = 0; i < 30; i++) {
				if (deviceUnderCall.getStatus() == DeviceStatus.Ready || deviceUnderCall.getStatus() == DeviceStatus.Open) {
					break;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Returns the resolved serial number, or null when the name cannot be resolved or no device
	 * has that serial. The steps run in order: stop monitors when there is no reflection, close
	 * the reflection, release from the cloud if asked, then remove from DeviceManager if asked.
	 * The first failure is logged and rethrown, which skips the later steps.
	 */
	public String releaseDevice(String deviceName, boolean removeFromManager, boolean releaseFromCloud) {
		_log.info("Release device: " + deviceName);
		Collection<Controller> controllers = ControllerManager.getInstance().getControllers();
		String serialNumber = DeviceManager.getInstance().resolveSerialNumber(deviceName);
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
		if (serialNumber == null) {
			_log.warn("Couldn't identify device: " + deviceName);
			return null;
		}
		if (device == null) {
			_log.error("Couldn't find device with SN: " + serialNumber );
			return null;
		}

		try {	
			try {
				if (device.getReflection() == null) {
					device.stopMonitors();
				}
				device.closeReflection();
			} catch (Exception e) {
				_log.error("Failed to Close Reflection or Stop Monitors on device: " + deviceName, e);
				throw e;
			}
			
			if (releaseFromCloud) {
				try {
					AgentDeviceRecord remoteDeviceData = getCachedRemoteData(device);
					// The cloud release needs both a remote device and a cached cloud record;
					// otherwise it is only logged.
					if (device.getDeviceInfo().isRemote() && remoteDeviceData != null) {
						CloudClientOracle.getInstance().release(remoteDeviceData, false);
					} else {
						_log.error("Couldn't release device " + device.getDeviceInfo().getName());
					}
						
				} catch (Exception e) {
					_log.error("Failed to release device on cloud: " + deviceName, e);
					throw e;
				}
			}

			if (removeFromManager) {
				try {
					DeviceManager.getInstance().removeDevice(device);
				} catch (Exception e) {
					_log.error("Failed to Remove device from Device Manager: " + deviceName, e);
					throw e;
				}
			}
		} finally {
			// make sure that we release it from all Controllers
			for (Controller clientController : controllers) {
				// Because this runs in finally, the serial is unbound from every controller
				// captured at entry even when an earlier step threw.
				if (ControllerManager.getInstance().unbindDevice(clientController, serialNumber)) {
					_log.info("Device " + deviceName + " was released from the client's Controller " + clientController.getClientID());
				}
			}
		}
		return serialNumber;
	}
	
	/**
	 * May return null, in which case releaseDevice skips the cloud release and only logs it.
	 */
	private AgentDeviceRecord getCachedRemoteData(Device device) {
	    return CloudCacheHolder.CACHE.getCloudServerRemoteDevice(device.getDeviceInfo().getSerialNumber());
	}
}
