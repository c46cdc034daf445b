/*
 * Finds a device whose XML description matches an XPath predicate, optionally assigns an agent
 * port and reserves the device, and reports the outcome as a DeviceResult2. findDevice builds the
 * device list document, selects //device nodes and hands them to findDeviceInList in four passes,
 * from added local devices through any added device and any local one to any device at all,
 * returning the first hit. A node is usable only if no controller already holds its serial, an
 * agent port can be found when reservation is asked for, a remote device can be reserved, and the
 * device is online or appears among the known device sources. releaseDevice undoes use of a
 * device: it stops monitoring, releases it from controllers, and removes it from the cloud manager
 * or registry. The single instance serialises searches through the synchronized findDevice.
 */
package com.torlelin.image.agent;

import imagestudio.LicenseFeature;
import imagestudio.model.ReservationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import com.torlelin.License.LicenseManager;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListXml;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceFinder
{
    private static Logger _log;
    private static DeviceFinder INSTANCE;
    private boolean initialized;

    static {
        DeviceFinder._log = Logger.getLogger(DeviceFinder.class);
        DeviceFinder.INSTANCE = new DeviceFinder();
    }

    public static DeviceFinder getInstance() {
        return DeviceFinder.INSTANCE;
    }

    private DeviceFinder() {
        this.initialized = false;
    }

    // Lower-cases the query outside of quoted literals
    private static String escapeQuotes(final String query) {
        int start = 0;
        int quoteIndex = 0;
        boolean found = false;
        final StringBuilder ans = new StringBuilder();
        final String escaped;
        // 39 is the character code of the single quote.
        quoteIndex = (escaped = query.replace("\\'", "\\'\\'")).indexOf(39);
        while (quoteIndex != -1) {
            if (found) {
                ans.append(escaped.substring(start, quoteIndex));
            }
            else {
                ans.append(escaped.substring(start, quoteIndex).toLowerCase());
            }
            found = !found;
            start = quoteIndex;
            quoteIndex = escaped.indexOf(39, start + 1);
        }
        ans.append(escaped.substring(start, escaped.length()).toLowerCase());
        // Restores escaped quotes to their single form.
        return ans.toString().replace("\\'\\'", "\\'");
    }

    public final synchronized DeviceResult2 findDevice(final String query, final String name, final boolean reserveDevice, final String clientId) {
        if (!this.initialized) {
            this.initialized = true;
        }
        final DeviceResult2 res = new DeviceResult2();
        // The device list is rebuilt on every call, so results reflect current devices.
        final Document doc = DeviceListXml.buildDeviceList();
        DeviceFinder._log.info("Device dump:\n" + DeviceListXml.toXmlString(doc));
        final XPath xpath = XPathFactory.newInstance().newXPath();
        String nodeQuery;
        // An empty query matches every device element; the query must not be null.
        if (query.equals("")) {
            nodeQuery = "//device";
        }
        else {
            nodeQuery = "//device[" + escapeQuotes(query) + "]";
        }
        DeviceFinder._log.info("query: " + nodeQuery);
        NodeList nodes = null;
        try {
            nodes = (NodeList)xpath.compile(nodeQuery).evaluate(doc, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e) {
            DeviceFinder._log.error("Exception while compiling xpath '" + nodeQuery + "'", e);
            // An invalid predicate is reported as user input error rather than a not-found result.
            throw new InternalException(e, "Exception while compiling xpath '" + nodeQuery + "'", InternalException.USER_INPUT_ERROR);
        }
        DeviceFinder._log.info("Result count: " + nodes.getLength());
        DeviceResult2 tmp;
        // The passes go from narrowest to widest, so an added local device is preferred over a
        // remote or not-yet-added one with the same match.
        if (nodes.getLength() != 0) {
            DeviceFinder._log.trace("Try to find existing local device");
            tmp = findDeviceInList(nodes, true, true, name, reserveDevice, clientId);
            if (tmp != null) {
                return tmp;
            }
            DeviceFinder._log.trace("Try to find existing device (can be remote)");
            tmp = findDeviceInList(nodes, true, false, name, reserveDevice, clientId);
            if (tmp != null) {
                return tmp;
            }
            DeviceFinder._log.trace("Try to find local device (not in the list)");
            tmp = findDeviceInList(nodes, false, true, name, reserveDevice, clientId);
            if (tmp != null) {
                return tmp;
            }
            DeviceFinder._log.trace("Try to find remote device that is not in the list");
            tmp = findDeviceInList(nodes, false, false, name, reserveDevice, clientId);
            if (tmp != null) {
                return tmp;
            }
            // Nodes matched, but none passed the checks in any pass.
            res.errorMessage = "Failed to find an agent / Device";
            res.success = false;
        }
        else {
            res.success = false;
            res.errorMessage = "No device with the following information was found: " + nodeQuery;
        }
        return res;
    }

    /**
     * Returns the first usable node's result, or null; onlyAdded and onlyLocal restrict the scan
     * to added and local nodes.
     */
    private DeviceResult2 findDeviceInList(final NodeList nodes, final boolean onlyAdded, final boolean onlyLocal, final String name, final boolean reserveDevice, final String clientId) {
        for (int i = 0; nodes != null && i < nodes.getLength(); ++i) {
            final DeviceResult2 res = new DeviceResult2();
            final Element elem = (Element)nodes.item(i);
            final String os = elem.getAttribute("os");
            // A missing attribute reads as an empty string, so such a node counts as neither added
            // nor local.
            final boolean isAdded = "true".equalsIgnoreCase(elem.getAttribute("added"));
            final boolean isLocal = "false".equalsIgnoreCase(elem.getAttribute("remote"));
            final String serialNumber = elem.getAttribute("serialnumber");
            if (onlyAdded && !isAdded) {
                DeviceFinder._log.info(serialNumber + " not added. Continue...");
            }
            else if (onlyLocal && !isLocal) {
                DeviceFinder._log.info(serialNumber + " not local. Continue...");
            }
            else {
                // A serial already held by a controller is skipped outright.
                Controller c = AgentManager.findControllerBySerial(serialNumber);
                if (c == null) {
                    // Stays -1 unless a reservation was requested and an agent was found.
                    int port = -1;
                    if (reserveDevice) {
                        LicenseFeature feature = null;
                        // Any other os leaves feature null for the licence and agent lookups.
                        if (os.equalsIgnoreCase("android")) {
                            feature = LicenseFeature.ANDROID;
                        }
                        else if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("ios_app")) {
                            feature = LicenseFeature.IOS;
                        }
                        else if (os.equalsIgnoreCase("bb") || os.equalsIgnoreCase("blackberry")) {
                            feature = LicenseFeature.BLACKBERRY;
                        }
                        else if (os.equalsIgnoreCase("Windows Phone")) {
                            feature = LicenseFeature.WINDOWS_PHONE;
                        }
                        // Clients with their own ID keep their current agent when its licence slot
                        // allows the feature; localPort: IDs stand for clients without an ID.
                        if (clientId != null && !clientId.startsWith("localPort:")) {
                            // Prefer the agent already serving this client
                            final AgentServer server = AgentManager2.getInstance().getAgentByClientId(clientId);
                            int serverIndex = -1;
                            if (server != null) {
                                serverIndex = AgentManager2.getInstance().indexOfPort(server.port);
                            }
                            // The agent's position in the port list serves as its licence slot.
                            if (serverIndex >= 0 && LicenseManager.getInstance().isAllowed(feature, serverIndex)) {
                                port = server.port;
                            }
                            else {
                                port = AgentManager2.getInstance().findFreeAgent(feature);
                            }
                            // Without a free agent this node is skipped and the next one tried.
                            if (port == -1) {
                                DeviceFinder._log.warn("Could not find free agent");
                                continue;
                            }
                        }
                        else {
                            port = AgentManager2.getInstance().findFreeAgent(feature);
                            if (port == -1) {
                                DeviceFinder._log.warn("Could not find free agent");
                                continue;
                            }
                        }
                    }
                    boolean reserved = false;
                    // The CloudDevice attached to the element, if any, is what a remote
                    // reservation uses.
                    final CloudDevice rd = (CloudDevice)elem.getUserData("remote-device");
                    if (!isLocal) {
                        try {
                            if (rd != null) {
                                final DateTime now = new DateTime();
                                // Reserves from now for ReservationSettings.reservationHours.
                                CloudServerManager.getInstance().reserveDevice(rd, now, now.plusHours(ReservationSettings.reservationHours));
                                reserved = true;
                            }
                            else if (isAdded) {
                                final AbstractDevice device = DeviceRegistry.getInstance().findBySerialNumber(serialNumber);
                                if (device == null || !device.isReserved()) {
                                    throw new RuntimeException("Could not reserve device " + (device == null ? serialNumber : device.getDeviceInfo()));
                                }
                            }
                        }
                        catch (Exception ex) {
                            DeviceFinder._log.warn("Unable to reserve device", ex);
                            continue;
                        }
                    }
                    // A device not yet added is looked up by serial across Android, iOS, Windows
                    // Phone, registry and bridge sources, named, added, then awaited.
                    if (!isAdded) {
                        final List<AbstractDevice> listOfDevicesAllDevicesTmp = new ArrayList<AbstractDevice>();
                        listOfDevicesAllDevicesTmp.addAll(DeviceRegistry.getInstance().listAllAndroidDevices(true, true));
                        listOfDevicesAllDevicesTmp.addAll(DeviceRegistry.getInstance().getIosDevices(IosDeviceManager.getInstance().devices, false, true));
                        listOfDevicesAllDevicesTmp.addAll(DeviceRegistry.getInstance().getWindowsPhoneDevices());
                        listOfDevicesAllDevicesTmp.addAll(DeviceRegistry.getInstance().devices);
                        listOfDevicesAllDevicesTmp.addAll(DeviceRegistry.getInstance().listDevicesFromBridge());
                        for (final AbstractDevice candidate : listOfDevicesAllDevicesTmp) {
                            if (serialNumber.equalsIgnoreCase(candidate.getDeviceInfo().getSerialNumber())) {
                                final String model = elem.getAttribute("name");
                                String logicalName = name;
                                // Without a given name the element's model attribute is used,
                                // replaced by the device info model for iOS devices.
                                if (logicalName == null || logicalName.isEmpty()) {
                                    logicalName = elem.getAttribute("model");
                                    if (candidate.getDeviceInfo() != null && (candidate.getDeviceInfo().getDeviceType() == DeviceType.IOS || candidate.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
                                        logicalName = candidate.getDeviceInfo().getModel().toString();
                                    }
                                }
                                final String deviceName = DeviceRegistry.getInstance().generateDeviceName(candidate, logicalName);
                                candidate.getDeviceInfo().setName(deviceName);
                                DeviceRegistry.getInstance().addDevice(candidate);
                                // Wait up to 30 seconds for the device to become usable
                                for (int attempt = 0; attempt < 30; ++attempt) {
                                    if (candidate.getState() == DeviceStatus.Ready) {
                                        break;
                                    }
                                    if (candidate.getState() == DeviceStatus.Open) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    }
                                    catch (InterruptedException ignored) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                                res.port = port;
                                res.serialNumber = serialNumber;
                                res.deviceName = candidate.getDeviceInfo().toString();
                                res.port = port;
                                res.success = true;
                                return res;
                            }
                        }
                    }
                    else {
                        final AbstractDevice addedDevice = DeviceRegistry.getInstance().findBySerialNumber(serialNumber);
                        // An added device is returned only while it is online.
                        if (addedDevice != null && addedDevice.isOnline()) {
                            res.port = port;
                            res.serialNumber = serialNumber;
                            // Only an empty-string name keeps the current device name.
                            if (!"".equals(name)) {
                                final String newName = DeviceRegistry.getInstance().generateDeviceName(addedDevice, name);
                                addedDevice.getDeviceInfo().setName(newName);
                            }
                            res.deviceName = addedDevice.getDeviceInfo().toString();
                            res.port = port;
                            res.success = true;
                            return res;
                        }
                    }
                    // Reached when the device was not found or is offline; the cloud reservation
                    // taken above is released before the next node.
                    if (reserved) {
                        try {
                            CloudServerManager.getInstance().releaseDevice(rd);
                        }
                        catch (Exception ex) {
                            DeviceFinder._log.error("Unable to release device", ex);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the resolved serial, or null when the identifier cannot be mapped to one.
     */
    public static String releaseDevice(final String serialNumber, final boolean releaseClient, final boolean removeFromUi, final boolean removeFromAppium) {
        DeviceFinder._log.info("release device: " + serialNumber);
        final Collection<Controller> clients = AgentManager.getInstance().getAllControllers();
        final String sn = DeviceRegistry.getInstance().getSerialNumberFor(serialNumber);
        final AbstractDevice device = DeviceRegistry.getInstance().findBySerialNumber(sn);
        if (sn == null) {
            DeviceFinder._log.warn("Couldn't identify device: " + serialNumber);
            return null;
        }
        if (device != null) {
            device.stopMonitorAndExport();
        }
        // Releases the serial from every controller, logging once per controller.
        if (releaseClient) {
            for (final Controller c : clients) {
                DeviceFinder._log.info("Device " + serialNumber + " was released from the Controller");
                AgentManager.getInstance().releaseDevice(c, sn);
            }
        }
        if (removeFromAppium) {
            if (device == null) {
                DeviceFinder._log.error("Couldn't find device with SN: " + sn);
            }
            else if (device.getDeviceInfo().isRemote()) {
                CloudServerManager.getInstance().removeRemoteDevice(device);
            }
        }
        if (removeFromUi) {
            if (device == null) {
                DeviceFinder._log.error("Couldn't find device with SN: " + sn);
            }
            else {
                DeviceRegistry.getInstance().removeDevice(device);
            }
        }
        return sn;
    }
}
