/*
 * Builds an XML device list and serializes it to text. buildDeviceList walks five sources in a
 * fixed order: devices already in DeviceRegistry, the local adb bridge, the iOS bridge manager,
 * local Windows Phone devices and cloud server devices. A shared set of serial numbers makes the
 * first source that lists a device win, so later sources add no duplicate element. Each element
 * carries remote, added and agent attributes plus whatever DeviceGenericInfo.addToElement writes,
 * and holds the device object as DOM user data.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.logging.LoggerFactory;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceListXml {
   private static Logger log = LoggerFactory.getLogger(DeviceListXml.class);

   /**
    * Writes the document with an XML declaration, indentation and UTF-8 encoding; any failure,
    * including transformer creation, is rethrown as InternalException.
    */
   public static String toXmlString(Document doc) {
      StringWriter sw = new StringWriter();
      TransformerFactory tf = TransformerFactory.newInstance();

      try {
         Transformer transformer = tf.newTransformer();
         transformer.setOutputProperty("omit-xml-declaration", "no");
         transformer.setOutputProperty("method", "xml");
         transformer.setOutputProperty("indent", "yes");
         transformer.setOutputProperty("encoding", "UTF-8");
         transformer.transform(new DOMSource(doc), new StreamResult(sw));
         return sw.toString();
      } catch (Exception e) {
         throw new InternalException(e, "Failed to convert document to text", InternalException.INTERNAL_ERROR);
      }
   }

   public static Document buildDeviceList() {
      // Serial numbers already emitted; each source checks it before adding an element.
      Set<String> foundIds = new HashSet<String>();
      DeviceRegistry deviceManager = DeviceRegistry.getInstance();
      List<AbstractDevice> serialNumbersMap = deviceManager.devices;
      Document document = null;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      DocumentBuilder builder;
      try {
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         throw new RuntimeException(e);
      }

      document = builder.newDocument();
      Element root = document.createElement("devices");
      document.appendChild(root);
      // Serials of registry devices in the Unreserved state: they get no element in the first
      // pass, are skipped in the adb and iOS passes, and are marked added in the cloud pass.
      Set<String> unreservedDevices = new HashSet();
      Iterator deviceIterator = serialNumbersMap.iterator();

      while(deviceIterator.hasNext()) {
         AbstractDevice device = (AbstractDevice)deviceIterator.next();
         if (device.getState() == DeviceStatus.Unreserved) {
            unreservedDevices.add(device.getDeviceInfo().getSerialNumber());
         } else {
            Element deviceElement = document.createElement("device");

            try {
               DeviceGenericInfo genericInfo;
               // Registered devices are marked added=true; remote ones take their info from the
               // cloud server, local ones from the device.
               if (device.getDeviceInfo().isRemote()) {
                  genericInfo = DeviceGenericInfo.initFromCloudServer(device);
                  deviceElement.setAttribute("remote", "true");
               } else {
                  genericInfo = DeviceGenericInfo.initFromIDevice(device);
                  deviceElement.setAttribute("remote", "false");
               }

               // The category attribute is written only for a known category.
               if (!DeviceCategory.UNKNOWN.equals(device.getDeviceInfo().getCategory())) {
                  deviceElement.setAttribute("category", device.getDeviceInfo().getCategory().toString());
               }

               deviceElement.setAttribute("added", "true");
               genericInfo.addToElement(deviceElement);
               // agent holds the port AgentManager reports for this serial, as text.
               deviceElement.setAttribute("agent", String.valueOf(AgentManager.getPortOfDevice(device.getDeviceInfo().getSerialNumber())));
            } catch (Exception e) {
               log.warn("The device might be disconnect", e);
               continue;
            }

            deviceElement.setUserData("device", device, null);
            foundIds.add(device.getDeviceInfo().getSerialNumber());
            root.appendChild(deviceElement);
         }
      }

      AndroidDebugBridge bridge = AdbBridgeManager.getInstance().getOrCreateBridge("127.0.0.1");
      IDevice[] androidDevices = bridge.getDevices();
      int length = androidDevices.length;

      for(int i = 0; i < length; ++i) {
         IDevice device = androidDevices[i];
         if (!foundIds.contains(device.getSerialNumber()) && !unreservedDevices.contains(device.getSerialNumber())) {
            Element deviceElement = document.createElement("device");

            try {
               DeviceGenericInfo genericInfo = DeviceGenericInfo.initFromDevice(device);
               genericInfo.addToElement(deviceElement);
               deviceElement.setAttribute("remote", "false");
               deviceElement.setAttribute("added", "false");
               deviceElement.setAttribute("agent", String.valueOf(AgentManager.getPortOfDevice(device.getSerialNumber())));
            } catch (Exception e) {
               log.warn("The device might be disconnect", e);
               continue;
            }

            // User data lives on the DOM node only and is not part of the text toXmlString
            // produces.
            deviceElement.setUserData("device", device, null);
            deviceElement.setAttribute("emulator", device.isEmulator() ? "true" : "false");
            foundIds.add(device.getSerialNumber());
            root.appendChild(deviceElement);
         }
      }

      // iOS bridge devices not yet listed are added the same way, using their serialNumber field.
      IosDeviceManager iDeviceManager = IosDeviceManager.getInstance();
      Iterator iterator = iDeviceManager.devices.iterator();

      while(iterator.hasNext()) {
         DeviceBridge device = (DeviceBridge)iterator.next();
         if (!foundIds.contains(device.serialNumber) && !unreservedDevices.contains(device.serialNumber)) {
            Element deviceElement = document.createElement("device");

            try {
               DeviceGenericInfo genericInfo = DeviceGenericInfo.initFromDevice(device);
               genericInfo.addToElement(deviceElement);
               deviceElement.setAttribute("remote", "false");
               deviceElement.setAttribute("added", "false");
               deviceElement.setAttribute("agent", String.valueOf(AgentManager.getPortOfDevice(device.serialNumber)));
            } catch (Exception e) {
               log.warn("The device might be disconnect", e);
               continue;
            }

            deviceElement.setUserData("device", device, null);
            foundIds.add(device.serialNumber);
            root.appendChild(deviceElement);
         }
      }

      List<WindowsPhoneDevice> windowsPhoneDeviceList = DeviceRegistry.getInstance()
            .getWindowsPhoneDevices();
      iterator = windowsPhoneDeviceList.iterator();

      while(iterator.hasNext()) {
         WindowsPhoneDevice wpdevice = (WindowsPhoneDevice)iterator.next();
         // Windows Phone devices are filtered by the remote flag and the found set only, not by
         // the unreserved set.
         if (!foundIds.contains(wpdevice.getDeviceInfo().getSerialNumber()) && !wpdevice.getDeviceInfo().isRemote()) {
            Element deviceElement = document.createElement("device");

            try {
               DeviceGenericInfo genericInfo = DeviceGenericInfo.initFromIDevice(wpdevice);
               genericInfo.addToElement(deviceElement);
               deviceElement.setAttribute("remote", "false");
               deviceElement.setAttribute("added", "false");
               deviceElement.setAttribute("agent", String.valueOf(AgentManager.getPortOfDevice(wpdevice.getDeviceInfo().getSerialNumber())));
            } catch (Exception e) {
               log.warn("The device might be disconnect", e);
               continue;
            }

            deviceElement.setUserData("device", wpdevice, null);
            deviceElement.setAttribute("emulator", wpdevice.getDeviceInfo().isEmulator() ? "true" : "false");
            foundIds.add(wpdevice.getDeviceInfo().getSerialNumber());
            root.appendChild(deviceElement);
         }
      }

      CloudServerManager serverManager = CloudServerManager.getInstance();
      Collection<CloudDevice> cloudDevices = serverManager.getAllDevices();
      Iterator cloudIterator = cloudDevices.iterator();

      // Cloud pass: the nested do-while loops skip devices already listed, a status of exactly
      // unreserved offline ignoring case, and any status containing unauthorized; the method
      // returns the document once the iterator is exhausted.
      while(true) {
         Element deviceElement;
         CloudDevice device;
         do {
            do {
               do {
                  if (!cloudIterator.hasNext()) {
                     return document;
                  }

                  device = (CloudDevice)cloudIterator.next();
               } while(foundIds.contains(device.device.getSerialNumber()));
            } while(device.getDeviceStatus().equalsIgnoreCase("unreserved offline"));
         } while(device.getDeviceStatus().toLowerCase().contains("unauthorized"));

         // Statuses containing error are dropped too; the rest are listed only when assigned to
         // the user or unreserved, e.g. Unreserved Online qualifies even when unassigned.
         if (!device.getDeviceStatus().toLowerCase().contains("error")) {
            boolean ureserved = device.getDeviceStatus().toLowerCase().contains("unreserved");
            if (device.isAssignedToUser() || ureserved) {
               deviceElement = document.createElement("device");

               try {
                  DeviceGenericInfo genericInfo = DeviceGenericInfo.initFromDevice(device);
                  genericInfo.addToElement(deviceElement);
                  deviceElement.setAttribute("remote", "true");
                  // added is true only when the registry holds this serial as Unreserved.
                  if (unreservedDevices.contains(device.device.getSerialNumber())) {
                     deviceElement.setAttribute("added", "true");
                  } else {
                     deviceElement.setAttribute("added", String.valueOf(false));
                  }

                  // Here the category is compared as text from the cloud info rather than as an
                  // enum.
                  if (!DeviceCategory.UNKNOWN.toString().equals(device.cloudInfo.getDeviceCategory())) {
                     deviceElement.setAttribute("category", device.cloudInfo.getDeviceCategory());
                  }

                  deviceElement.setAttribute("agent", String.valueOf(AgentManager.getPortOfDevice(device.device.getSerialNumber())));
               } catch (Exception e) {
                  log.warn("The device might be disconnect", e);
                  continue;
               }

               // Cloud entries use the user-data key remote-device rather than device.
               deviceElement.setUserData("remote-device", device, null);
               foundIds.add(device.device.getSerialNumber());
               root.appendChild(deviceElement);
            }
         }
      }
   }
}
