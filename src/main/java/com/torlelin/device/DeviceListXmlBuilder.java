/*
 * Builds a DOM document whose "devices" root holds one "device" element per device the agent can
 * offer, and turns such documents into indented UTF-8 text. buildDeviceListXml picks the device
 * sources from AppConfig flags, then hands two shared sets to the append methods. One set holds
 * the serials or cloud ids already written, so a device seen by several sources is listed once;
 * the other holds serials of unreserved devices that the ADB and iOS loops must skip. Connected
 * devices are read first, so their attributes win over any later source. If building one element
 * throws, a warning is logged and only that device is dropped.
 */
package com.torlelin.device;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.adb.IosSimulatorFactory;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.agent.iphone.devices.IosDeviceManager;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.logging.LoggerFactory2;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceListXmlBuilder {
	private static Logger log = LoggerFactory2.getLogger(DeviceListXmlBuilder.class);

	/**
	 * Serializes the document with a default identity Transformer, keeping the XML declaration and
	 * indenting the output. Any exception from creating the transformer or transforming is wrapped
	 * in an InternalException with code INTERNAL_ERROR, so callers see one unchecked type.
	 */
	public static String toXmlString(Document doc) {
		StringWriter toReturn = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The declared encoding only labels the text here, since a StringWriter collects
			// characters, not bytes.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(toReturn));
		} catch (Exception e) {
			throw new InternalException(e, "Failed to convert document to text", "INTERNAL_ERROR");
		}
		return toReturn.toString();
	}

	/**
	 * The builder has no fields, so each instance is independent and can be used for any number of
	 * builds.
	 */
	public static DeviceListXmlBuilder create() {
		return new DeviceListXmlBuilder();
	}

	/**
	 * Returns a new document on every call; it is never cached. With isLicenseChecked set, only
	 * DeviceManager devices are listed. Otherwise local sources are read unless
	 * useApplicationManager is set, and cloud remote devices are read in both of those cases.
	 */
	public Document buildDeviceListXml() {
		// Serials and cloud device ids share this set, so a cloud record whose id equals a
		// connected device's serial is treated as already listed.
		HashSet<String> added = new HashSet<>();
		HashSet<String> excludedDeviceSerialNumbers = new HashSet<>();
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Document doc = db.newDocument();
		Element devices = doc.createElement("devices");
		doc.appendChild(devices);
		// This early return skips ADB, iOS, simulators and cloud records entirely.
		if (AppConfig.isLicenseChecked) {
			appendConnectedDevices(devices, added, excludedDeviceSerialNumbers);
			return doc;
		}
		// appendLocalDevices reads connected devices itself, so both branches start from
		// DeviceManager whenever local devices are wanted.
		if (!AppConfig.useApplicationManager) {
			appendLocalDevices(devices, added, excludedDeviceSerialNumbers);
		}
		appendRemoteDevices(devices, added, excludedDeviceSerialNumbers);
		return doc;
	}

	/**
	 * Reads records from the cloud cache. A record is skipped if its id is already listed, if its
	 * status equals "unreserved offline" ignoring case, or if its lowercased status contains
	 * "unauthorized" or "error". For example, "Error: timeout" is skipped, while a plain "offline"
	 * is still listed.
	 */
	private void appendRemoteDevices(Element devices, HashSet<String> added,
			HashSet<String> excludedDeviceSerialNumbers) {
		for (AgentDeviceRecord cur : CloudCacheHolder.CACHE.getCloudServerRemoteDevices()) {
			if (added.contains(cur.getDeviceId())
					|| cur.getDeviceStatus().equalsIgnoreCase("unreserved offline")
					|| cur.getDeviceStatus().toLowerCase().contains("unauthorized")
					|| cur.getDeviceStatus().toLowerCase().contains("error")) {
				continue;
			}
			// The element is built detached and appended only after all attributes succeed, so a
			// failing record leaves nothing half-written in the tree.
			Element device = devices.getOwnerDocument().createElement("device");

			try {
				appendRemoteDevice(cur, device, excludedDeviceSerialNumbers);
			} catch (Exception e) {
				log.warn("The device might be disconnect", e);
				continue;
			}
			// Consumers can get the source record back from the element through this key; remote
			// records use a different key from local devices.
			device.setUserData("remote-device", cur, null);
			added.add(cur.getDeviceId());
			devices.appendChild(device);
		}
	}

	/**
	 * Reads sources in this order: connected devices, ADB devices, iOS devices, then simulators.
	 * Each later source skips serials an earlier one wrote.
	 */
	private void appendLocalDevices(Element devices, HashSet<String> added,
			HashSet<String> excludedDeviceSerialNumbers) {
		appendConnectedDevices(devices, added, excludedDeviceSerialNumbers);
		// ignore ADB if bridge is disabled
		AndroidDevice[] adbDevices = AdbBridgeManager.getInstance().isLocalBridgeDisabled() ? new AndroidDevice[0]
				: AdbBridgeManager.getInstance().getLocalBridge().getDevices();
		for (AndroidDevice androidDevice : adbDevices) {
			if (!added.contains(androidDevice.getSerialNumber())
					&& !excludedDeviceSerialNumbers.contains(androidDevice.getSerialNumber())) {
				Element device = devices.getOwnerDocument().createElement("device");

				try {
					appendAndroidDevice(androidDevice, device);
				} catch (Exception e) {
					log.warn("The device might be disconnect", e);
					continue;
				}
				device.setUserData("device", androidDevice, null);
				// This always writes the attribute, as "true" or "false". appendDeviceInfo writes
				// it only when the value is true.
				device.setAttribute("emulator", androidDevice.isEmulator() ? "true" : "false");
				added.add(androidDevice.getSerialNumber());
				devices.appendChild(device);
			}
			
		}

		// iOS devices follow the same duplicate and exclusion rules as ADB devices, and they get
		// no emulator attribute of their own.
		for (IosDevice iosDevice : IosDeviceManager.getInstance().getDevices()) {
			if (!added.contains(iosDevice.getSerialNumber()) && !excludedDeviceSerialNumbers.contains(iosDevice.getSerialNumber()) ) {
				Element device = devices.getOwnerDocument().createElement("device");

				try {
					appendIphoneDevice(iosDevice, device);
				} catch (Exception e) {
					log.warn("The device might be disconnect", e);
					continue;
				}
				device.setUserData("device", iosDevice, null);
				added.add(iosDevice.getSerialNumber());
				devices.appendChild(device);
			}

		}
		// Simulators are checked only against the added set; the exclusion set is not passed.
		appendSimulators(devices, added);
	}

	/**
	 * Offline devices are skipped without a trace. Unreserved devices are skipped but their
	 * serials are recorded for the local loops. Every other state gets a full element, and its
	 * serial is marked as added.
	 */
	private void appendConnectedDevices(Element devices, HashSet<String> added,
			HashSet<String> excludedDeviceSerialNumbers) {
		
		for (Device dev : DeviceManager.getInstance().getDevices()) {
			if (dev.getState() == DeviceStatus.Offline) {
				continue;
			}
			if (dev.getState() == DeviceStatus.Unreserved) {
				excludedDeviceSerialNumbers.add(dev.getDeviceInfo().getSerialNumber());
				continue;
			}
			Element device = devices.getOwnerDocument().createElement("device");
			try {
				appendConnectedDevice(dev, device);
			} catch (Exception e) {
				log.warn("The device might be disconnect", e);
				continue;
			}
			device.setUserData("device", dev, null);
			added.add(dev.getDeviceInfo().getSerialNumber());
			devices.appendChild(device);
		}			
	}

	/**
	 * The last parameter is not read. "added" is true when DeviceManager knows the serial at all.
	 * A device found there that was Offline or Unreserved, and so never entered the added set, is
	 * listed from the cloud with added="true".
	 */
	private void appendRemoteDevice(AgentDeviceRecord remoteDevice, Element deviceElement,
			HashSet<String> currentlyUsedUrls) {
		boolean added = false;
		DeviceInfoImpl deviceInfo = DeviceFactory.fromCloudInfo(remoteDevice.getServerDeviceInfo());
		appendDeviceInfo(deviceInfo, deviceElement);
		deviceElement.setAttribute("remote", "true");
		if (DeviceManager.getInstance().findDeviceBySerialNumber(deviceInfo.getSerialNumber()) != null) {
			added = true;
		}
		deviceElement.setAttribute("added", String.valueOf(added));
		deviceElement.setAttribute("status", remoteDevice.getDeviceStatus());
		deviceElement.setAttribute("reservedtoyou", String.valueOf(remoteDevice.isAccessibleByCurrentUser()));
		deviceElement.setAttribute("location", remoteDevice.getServerDeviceInfo().getAgentLocation());
		// The agent status is looked up by the cloud device id, whereas connected devices use
		// their serial.
		appendAgentInfo(deviceElement, remoteDevice.getDeviceId(), String.valueOf(remoteDevice.getAudioSupport()));
	}

	/**
	 * For remote devices, the info is rebuilt from the cloud record, so its attributes match what
	 * appendRemoteDevice would write. Local devices first get a category from their settings.
	 * appendDeviceInfo runs afterwards and replaces that category whenever the info's own category
	 * is non-null.
	 */
	private void appendConnectedDevice(Device dev, Element device) {
		DeviceInfoImpl deviceInfo = ((Device) dev).getDeviceInfo();
		if (deviceInfo.isRemote()) {
			CloudServerDeviceInfo findCloudInfo = DeviceFactory.findCloudInfo(deviceInfo);
			deviceInfo = DeviceFactory.fromCloudInfo(findCloudInfo);
			// The reservedtoyou value is whatever tryReserve(false) returns at the moment the list
			// is built.
			device.setAttribute("reservedtoyou", String.valueOf((dev).tryReserve(false)));
			device.setAttribute("remote", "true");
			device.setAttribute("location", findCloudInfo.getAgentLocation());
		} else {
			device.setAttribute("remote", "false");
			device.setAttribute("category", dev.getSettings().toString());
		}
		device.setAttribute("added", "true");
		appendDeviceInfo(deviceInfo, device);
		// This uses the serial of the info after any replacement, so a remote device is keyed by
		// its cloud-derived serial.
		appendAgentInfo(device, deviceInfo.getSerialNumber(), String.valueOf(dev.isAudioSupported()));
	}

	/**
	 * Plain ADB devices are local, not yet added, and reported with audio "false" whatever the
	 * hardware supports.
	 */
	private void appendAndroidDevice(AndroidDevice device, Element deviceElement) {
		appendDeviceInfo(DeviceFactory.fromAndroidDevice(device), deviceElement);
		deviceElement.setAttribute("remote", "false");
		deviceElement.setAttribute("added", "false");
		appendAgentInfo(deviceElement, device.getSerialNumber(), Boolean.FALSE.toString());
	}

	private void appendIphoneDevice(IosDevice device, Element deviceElement) {
		appendDeviceInfo(DeviceFactory.fromIosDevice(device), deviceElement);
		deviceElement.setAttribute("remote", "false");
		deviceElement.setAttribute("added", "false");
		appendAgentInfo(deviceElement, device.getSerialNumber(), Boolean.FALSE.toString());
	}

	/**
	 * Attributes for null fields are left out. Serial, os, manufacture, model and modelname are
	 * lowercased; name, version and screensize are kept as given.
	 */
	private void appendDeviceInfo(DeviceInfoImpl info, Element deviceElement) {
		if (info.getName() != null)
			deviceElement.setAttribute("name", info.getName());
		if (info.getSerialNumber() != null)
			deviceElement.setAttribute("serialnumber", info.getSerialNumber().toLowerCase());
		if (info.getDeviceType() != null)
			deviceElement.setAttribute("os", info.getDeviceType().getDeviceTypeString().toLowerCase());
		if (info.getManufacturer() != null)
			deviceElement.setAttribute("manufacture", info.getManufacturer().toLowerCase());
		if (info.getModel() != null)
			deviceElement.setAttribute("model", info.getModel().toLowerCase());
		if (info.getDisplayModel() != null)
			deviceElement.setAttribute("modelname", info.getDisplayModel().toLowerCase());
		if (info.getOsVersion() != null) {
			deviceElement.setAttribute("version", info.getOsVersion());
			try {
				// The first two entries become versionnumber and buildnumber. If parsing throws
				// IllegalStateException, the element keeps only the raw version attribute.
				String[] parseOsVersion = DeviceInfoUpdater.parseOsVersion(info.getOsVersion());
				deviceElement.setAttribute("versionnumber", parseOsVersion[0]);
				deviceElement.setAttribute("buildnumber", parseOsVersion[1]);
			} catch (IllegalStateException e) {
			}

		}
		if (info.getScreenSize() != null)
			deviceElement.setAttribute("screensize", info.getScreenSize());
		if (info.getCategory() != null)
			deviceElement.setAttribute("category", info.getCategory().toString());
		if (info.getHost() != null) {
			// A host of "usb" in any case is written as the loopback address; every other host is
			// copied unchanged.
			if (info.getHost().equalsIgnoreCase("usb")) {
				deviceElement.setAttribute("host", "127.0.0.1");
			} else
				deviceElement.setAttribute("host", info.getHost());
		}
		if (info.isEmulator())
			deviceElement.setAttribute("emulator", Boolean.toString(info.isEmulator()));
	}

	/**
	 * The controller status code is written as-is, and "used" is "false" only for code 0. For
	 * example, code 3 gives agent="3" and used="true".
	 */
	private void appendAgentInfo(Element device, String serialNumber, String audio) {
		int code = ControllerManager.getInstance().getStatusCode(serialNumber);
		device.setAttribute("agent", String.valueOf(code));
		device.setAttribute("used", code == 0 ? "false" : "true");
		device.setAttribute("audio", audio);
	}

	/**
	 * If simulators are unsupported, the reason is logged at debug level and nothing is added. An
	 * exception while listing stops the remaining simulators, but those already appended stay in
	 * the document.
	 */
	private void appendSimulators(Element devices, HashSet<String> added) {
        Pair<Boolean, String> tSupportResult = IosSimulatorFactory.checkSimulatorSupport();
        if (!tSupportResult.getLeft())
        {
            log.debug("Simulator not supported - won't be added to devices list "+tSupportResult.getRight());
            return;
        }
		try {
			List<DeviceInfoImpl> simList = IosSimulatorFactory.getSimulatorControl().getDeviceInfos();
			// Simulator serials are not put into the added set, and simulator elements get only
			// device-info attributes, with no agent, remote, added or user-data entries.
			simList.stream().filter(t -> !added.contains(t.getSerialNumber()))
					.forEach(simulator -> {
						log.trace("Add simulator info to document: " + simulator.getSerialNumber());
						Document simulatorInfoDocument = devices.getOwnerDocument();
						Element deviceElement = simulatorInfoDocument.createElement("device");
						appendDeviceInfo(simulator, deviceElement);
						devices.appendChild(deviceElement);
					});
		} catch (Exception e) {
			log.error("Error encountered while collecting simulators info", e);
		}
	}
}
