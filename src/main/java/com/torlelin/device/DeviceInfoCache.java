/*
 * Keeps one DeviceGenericInfo per device in a process-wide singleton map, keyed by serial number
 * or, when that is null or empty, by device name. getDeviceInfo fills a missing or stale entry
 * from the cloud server or from the device itself, and on each call refreshes the entry's host and
 * pushes its version to iOS controllers. removeDeviceInfo drops an entry. refreshWpDeviceInfo
 * fills a Windows Phone entry's manufacturer, model, version and screen size once and pushes new
 * values for remote devices to the cloud server.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.CloudDeviceManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.StateConstants;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.device.DeviceInfoImpl;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class DeviceInfoCache {
  private static Logger         log       = LoggerFactory.getLogger(DeviceInfoCache.class);
  private static DeviceInfoCache instance  = new DeviceInfoCache();

  public static DeviceInfoCache getInstance() {
    return instance;
  }

  /**
   * removeDeviceInfo and getDeviceInfo derive the key the same way, so both address the same
   * entry.
   */
  private HashMap<String, DeviceGenericInfo> deviceInfoMap;

  private DeviceInfoCache() {
    deviceInfoMap = new HashMap<String, DeviceGenericInfo>();
  }

  public final void refreshWpDeviceInfo(WindowsPhoneDevice temp) {
    // The returned entry is the cached object, so the setters below change the cache directly.
    DeviceGenericInfo deviceGenericInfo = getDeviceInfo(temp);
    if (deviceGenericInfo == null) {
      return;
    }
    log.info(deviceGenericInfo);
    try {
      // A non-empty manufacturer means the entry was already filled, so the device is not queried
      // again.
      if (deviceGenericInfo.getManufacture() != null && !deviceGenericInfo.getManufacture().isEmpty()) {
        return;
      }
      boolean hasNewInfo;
      WPGeneralMsg msg = WPDeviceManager.getInstance().getDeviceInfo(temp);
      if (msg.isError()) {
        return;
      }
      String deviceInfoString = msg.getValue();
      // Expects four fields joined by ___, e.g. A___B___C___D gives manufacturer A, model B,
      // version C, screen size D; fewer fields throw an index error that the outer catch turns
      // into UNKNOWN values.
      String[] deviceInfoStringArray = deviceInfoString.split("___");

      String newManufacturer = deviceInfoStringArray[0];
      String newModel = deviceInfoStringArray[1];
      String newVersion = deviceInfoStringArray[2];
      String newScreenSize = deviceInfoStringArray[3];

      if (newManufacturer != null && !newManufacturer.equals(deviceGenericInfo.getManufacture())) {
        hasNewInfo = true;
      } else {
        hasNewInfo = false;
      }
      deviceGenericInfo.setManufacture(newManufacturer);
      deviceGenericInfo.setModel(newModel);
      deviceGenericInfo.setVersion(newVersion);
      deviceGenericInfo.setScreenSize(newScreenSize);
      try {
        // Only remote devices whose manufacturer changed are pushed, through the first cloud
        // server's connection; a failure there is logged and the local values are kept.
        if (temp.getDeviceInfo().isRemote()) {
          if (hasNewInfo) {
            CloudServerManager mgr = CloudServerManager.getInstance();
            String serverName = mgr.getFirstServerName();
            CloudDeviceManager conn = mgr.getConnection(serverName);
            CloudServerDeviceInfo info = new CloudServerDeviceInfo();
            info.setDeviceId(temp.getDeviceInfo().getSerialNumber());
            info.setManufacturer(newManufacturer);
            info.setDeviceModel(newModel);
            info.setOsVersion(newVersion);
            conn.facade.updateDeviceInfo(info);
          }
        }
      } catch (Exception e) {
        log.warn("Cannot update Windows Phone device properties on Cloud Server", e);
      }
    } catch (Exception e) {
      // Screen size is not reset here, so it keeps any earlier value.
      log.warn("Cannot retrieve device info from Windows Phone device", e);
      deviceGenericInfo.setManufacture("UNKNOWN");
      deviceGenericInfo.setModel("UNKNOWN");
      deviceGenericInfo.setVersion("UNKNOWN");
    }
  }

  public final boolean removeDeviceInfo(AbstractDevice device) {
    if (device == null || device.getDeviceInfo() == null) {
      return false;
    }
    String key = device.getDeviceInfo().getSerialNumber();
    if (key == null || key.isEmpty()) {
      key = device.getDeviceInfo().getName();
    }
    // Returns true only when an entry was actually stored under the key and removed.
    DeviceGenericInfo deviceGenericInfo = deviceInfoMap.remove(key);
    if (deviceGenericInfo != null) {
      log.info("DeviceGenericInfo was removed to device : " + key);
    } else {
      return false;
    }
    return true;
  }

  public final DeviceGenericInfo getDeviceInfo(AbstractDevice device) {
    if (device == null || device.getDeviceInfo() == null) {
      // A null device or null details gets a fresh, uncached object rather than null.
      return new DeviceGenericInfo();
    }
    String key = device.getDeviceInfo().getSerialNumber();
    if (key == null || key.isEmpty()) {
      key = device.getDeviceInfo().getName();
    }
    DeviceGenericInfo deviceGenericInfo = deviceInfoMap.get(key);
    boolean goodInfo = true;
    if (deviceGenericInfo != null) {
      DeviceInfoImpl info = device.getDeviceInfo();
      // Cached iOS info for a usb-hosted device counts as stale while its version is null, empty
      // or Unknown, forcing a re-read.
      if ("iOS".equals(deviceGenericInfo.getOs()) && "usb".equals(info.getHost())) {
        goodInfo = deviceGenericInfo.getVersion() != null && !deviceGenericInfo.getVersion().isEmpty()
            && !"Unknown".equals(deviceGenericInfo.getVersion());
      }
    }
    if (deviceGenericInfo == null || !goodInfo) {
      // Remote devices use the cloud server only when CLOUD_MODE is STATE_1; otherwise the info is
      // read from the device, and the result replaces the map entry.
      if (device.getDeviceInfo().isRemote() && CloudDevice.CLOUD_MODE == StateConstants.STATE_1) {
        deviceGenericInfo = DeviceGenericInfo.initFromCloudServer(device);
      } else {
        deviceGenericInfo = DeviceGenericInfo.initFromIDevice(device);
      }
      deviceInfoMap.put(key, deviceGenericInfo);
    }
    if (deviceGenericInfo != null && (device instanceof IosDeviceController)) {
      ((IosDeviceController) device).setVersion(deviceGenericInfo.getVersion());
    }
    if (deviceGenericInfo != null && device.getDeviceInfo() != null && device.getDeviceInfo().getIpAddress() != null) {
      // The host is overwritten with the current IP address on every call, cache hits included.
      deviceGenericInfo.setHost(device.getDeviceInfo().getIpAddress());
    }
    return deviceGenericInfo;
  }
}
