/*
 * Builds DeviceInfoImpl records from three sources: the property map of a USB-attached iOS device,
 * an Android device's own properties, or a cloud-server device record. It can also copy a cloud
 * record onto an existing record. The iOS and cloud-record paths leave the agent address and
 * secured flag to DeviceInfoUpdater. Wherever a model is set, the device type is set first,
 * because DeviceInfoImpl.setModel resolves the display model name only for Android. findCloudInfo
 * and refreshCloudInfo look a device up among cloud-server records by serial number.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerMonitor;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.iphone.devices.IosDevice;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class DeviceFactory {
    protected static final Logger log = Logger.getLogger(DeviceFactory.class);

    /**
     * Reads the iOS property map for the serial number and fills the name, model, OS version and
     * category from it. The manufacturer is fixed to Apple and the host to usb. The category is
     * TABLET when the converted model reports a pad, else PHONE.
     */
    public static DeviceInfoImpl fromIosDevice(IosDevice device) {

        Map<String, String> props = IosUtils.getDeviceProperties(device.getSerialNumber());
        String deviceModel = IosUtils.transliterateName(props.get("DEVICE_TYPE"));
        String osVersion = props.get("PRODUCT_VERSION");
        String deviceName = props.get("DEVICE_NAME");

        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(deviceName, device.getSerialNumber(), DeviceType.IOS_APP);
        // Must follow the constructor, since the lookup matches cloud records against the serial
        // number set there. When no online cloud record matches, the host key becomes the agent
        // host.
        DeviceInfoUpdater.updateFromCloud(device.getHostKey(), deviceInfo);

        deviceInfo.setManufacturer("Apple");
        deviceInfo.setModel(deviceModel);
        IosDeviceModel iosModel = IosDeviceModel.convert(deviceModel);
        deviceInfo.setIosModel(iosModel);
        deviceInfo.setOsVersion(osVersion);
        deviceInfo.setVersionNumber(AndroidDeviceUtils.toVersionNumber(osVersion));
        deviceInfo.setHost("usb");
        deviceInfo.setCategory(iosModel.isPad() ? DeviceCategory.TABLET : DeviceCategory.PHONE);

        return deviceInfo;
    }

    /**
     * Android fields are read from the device's property map by AndroidProp keys, so a missing key
     * leaves that field null.
     */
    public static DeviceInfoImpl fromAndroidDevice(com.torlelin.device.android.AndroidDevice device) {
        String sn = device.getSerialNumber();
        String name = device.getName();
        // The ANDROID type is fixed here, before setModel, so that the model name is resolved
        // through ModelNameResolver.
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(name, sn, DeviceType.ANDROID);
        deviceInfo.setHost(device.getAgentHost());
        deviceInfo.setCategory(DeviceUtils.getAndroidDeviceCategory(device));
        Map<String, String> properties = device.getProperties();
        deviceInfo.setManufacturer(properties.get(AndroidProp.MANUFACTURE.get()));
        deviceInfo.setModel(properties.get(AndroidProp.MODEL.get()));
        deviceInfo.setOsVersion(properties.get(AndroidProp.VERSION_RELEASE.get()));

        // A null or empty release string skips the conversion and leaves the version number at its
        // default of 0.0.
        if (deviceInfo.getOsVersion() != null && !deviceInfo.getOsVersion().isEmpty()) {
            double d = AndroidDeviceUtils.toVersionNumber(deviceInfo.getOsVersion());
            deviceInfo.setVersionNumber(d);
        }
        deviceInfo.setEmulator(device.isEmulator());
        return deviceInfo;

    }

    /**
     * Polls the cloud cache and looks the serial number up in it, but only while a cloud
     * connection exists. With no connection it returns null without polling.
     */
    public static CloudServerDeviceInfo findCloudInfo(DeviceInfoImpl deviceInfo) {
        CloudServerDeviceInfo info = null;
        if (CloudServerClient.getInstance().getConnection() != null) {
            CloudCacheHolder.CACHE.pollCloudServerDevicesInfo();
            info = CloudCacheHolder.CACHE.getCloudServerDeviceInfo(deviceInfo.getSerialNumber());
        }
        return info;
    }

    public static DeviceInfoImpl fromCloudInfo(CloudServerDeviceInfo cloudServerDevice) {
        DeviceType deviceType = DeviceType.getDeviceType(cloudServerDevice.getDeviceType());
        DeviceCategory deviceCategory = DeviceCategory.toDeviceCategory(cloudServerDevice.getDeviceCategory());
        // The cloud description becomes the name and the device id becomes the serial number.
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(cloudServerDevice.getDescription(), cloudServerDevice.getDeviceId(),
                deviceType, deviceCategory);
        // Sets the agent address and secured flag from the record's agent hosts and ports.
        DeviceInfoUpdater.applyCloudInfo(deviceInfo, cloudServerDevice);
        deviceInfo.setOsVersion(cloudServerDevice.getOsVersion());
        deviceInfo.setVersionNumber(AndroidDeviceUtils.toVersionNumber(cloudServerDevice.getOsVersion()));
        deviceInfo.setModel(cloudServerDevice.getDeviceModel());
        deviceInfo.setManufacturer(cloudServerDevice.getManufacturer());
        // The category is set again from the tolerant conversion done above.
        deviceInfo.setCategory(deviceCategory);
        deviceInfo.setIosModel(IosDeviceModel.convert(cloudServerDevice.getDeviceModel()));
        deviceInfo.setEmulator(cloudServerDevice.getEmulator());

        return deviceInfo;
    }

    /**
     * Same steps as fromCloudInfo, applied to an existing record instead of a new one.
     */
    public static void updateFromCloudInfo(DeviceInfoImpl deviceInfoImpl, CloudServerDeviceInfo cloudServerDevice) {
        DeviceType deviceType = DeviceType.getDeviceType(cloudServerDevice.getDeviceType());
        DeviceCategory deviceCategory = DeviceCategory.toDeviceCategory(cloudServerDevice.getDeviceCategory());

        // The type must be in place before setModel below, which picks the display model name by
        // type.
        deviceInfoImpl.setDeviceType(deviceType);
        deviceInfoImpl.setCategory(deviceCategory);

        DeviceInfoUpdater.applyCloudInfo(deviceInfoImpl, cloudServerDevice);
        deviceInfoImpl.setOsVersion(cloudServerDevice.getOsVersion());
        deviceInfoImpl.setVersionNumber(AndroidDeviceUtils.toVersionNumber(cloudServerDevice.getOsVersion()));
        deviceInfoImpl.setModel(cloudServerDevice.getDeviceModel());
        deviceInfoImpl.setManufacturer(cloudServerDevice.getManufacturer());
        deviceInfoImpl.setCategory(deviceCategory);
        deviceInfoImpl.setIosModel(IosDeviceModel.convert(cloudServerDevice.getDeviceModel()));
        deviceInfoImpl.setEmulator(cloudServerDevice.getEmulator());
    }

    /**
     * Matches the device's serial number case-insensitively against the DeviceManager's cloud
     * records and hands the first match to CloudServerMonitor. No match does nothing.
     */
    public static void refreshCloudInfo(Device device) {
        try {
            Optional<CloudServerDeviceInfo> deviceInfoFromCloud = DeviceManager.getInstance().getCloudServerDeviceInfos().stream()
                    .filter(c -> c.getDeviceId().equalsIgnoreCase(device.getDeviceInfo().getSerialNumber()))
                    .findFirst();

            if (deviceInfoFromCloud.isPresent()) {
                CloudServerMonitor.MONITOR.updateDeviceInfo(device, deviceInfoFromCloud.get());
            }
        } catch (Exception e) {
            // Any exception from the lookup or the update is logged at debug level and not
            // rethrown to the caller.
            log.debug(String.format("Can't update device with DeviceSN : %s", device.getDeviceInfo().getSerialNumber()), e);
        }

    }

}
