/*
 * Resolves one alias against the application properties into device settings, then turns those
 * settings into a DeviceInfoImpl. A caller builds it with the alias and calls load, which reads
 * the alias.<name>.* keys and fills the fields. The caller may then check hasNoIdentity and call
 * toDevice, which copies the fields onto a new device info of a given type. The alias may match
 * either the name part of a key or the serial number stored under it.
 */
package com.torlelin.device.adb;

import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.util.Properties;

class DeviceAlias {
    private String deviceName;
    private String deviceSerialNumber;
    private String remoteAgentAddress;
    private String host;
    private boolean secured;
    private DeviceCategory deviceCategory;
    private IosDeviceModel type;
    private boolean isEmulator;
    /**
     * The text being resolved; load compares it with both the name part of alias keys and their
     * values.
     */
    private String alias;

    DeviceAlias(String alias) {
        super();
        this.isEmulator = false;
        this.alias = alias;
    }

    /**
     * If load set no name, the serial number is used and also stored back into deviceName, so
     * later getDeviceName calls return it too.
     */
    public DeviceInfoImpl toDevice(DeviceType deviceType) {
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = deviceSerialNumber;
        }
        DeviceInfoImpl device = new DeviceInfoImpl(deviceName, deviceSerialNumber, deviceType, deviceCategory);
        device.setAgentHost(remoteAgentAddress);
        device.setSecured(secured);
        device.setHost(this.host);
        device.setIosModel(type);
        device.setEmulator(isEmulator);
        return device;
    }

    /**
     * After load this is true when no .sn or .host entry matched the alias, since load clears both
     * fields first.
     */
    public boolean hasNoIdentity() {
        return deviceName == null && deviceSerialNumber == null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getRemoteAgentAddress() {
        return remoteAgentAddress;
    }

    public DeviceCategory getDeviceCategory() {
        return deviceCategory;
    }

    public String getHost() {
        return host;
    }

    public boolean isSecured() {
        return secured;
    }

    public IosDeviceModel getType() {
        return type;
    }

    public boolean isEmulator() {
        return isEmulator;
    }

    /**
     * Name, serial, agent address and category are reset on each call; host, type, emulator flag
     * and secured are only overwritten when their keys exist.
     */
    public DeviceAlias load() {
        deviceName = null;
        deviceSerialNumber = null;
        remoteAgentAddress = "127.0.0.1:5037";
        deviceCategory = DeviceCategory.UNKNOWN;

        Properties props = ImageStudioConfiguration.getInstance().loadAppProperties(true);
        // Properties is a hash table, so keys come in no set order; when several keys match,
        // whichever comes last decides the name and serial.
        for (Object key : props.keySet()) {
            String val = props.getProperty(key.toString());
            if (key.toString().startsWith("alias.") && key.toString().endsWith(".sn")) {
                // alias.ProgramName.sn = serial number
                String aliasName = key.toString().substring("alias.".length(), key.toString().length() - 3);
                if (alias.equals(aliasName) || alias.equals(val)) {
                    deviceName = aliasName;
                    deviceSerialNumber = val;
                }
            } else if (key.toString().startsWith("alias.") && key.toString().endsWith(".host")) {
                // alias.ProgramName.host = host_name
                String aliasName = key.toString().substring("alias.".length(), key.toString().length() - 5);
                // A match by name or by host value sets only the name; the serial stays as any .sn
                // entry left it.
                if (alias.equals(aliasName) || alias.equals(val)) {
                    deviceName = aliasName;
                }
            } else if (key.toString().startsWith("alias.") && key.toString().endsWith(".CATEGORY")) {
                // alias.ProgramName.CATEGORY = category
                String[] aliasParts = key.toString().split("[.]");
                // Only the second dot-separated part is compared, and only with the alias itself,
                // not with the value: alias.Pixel.CATEGORY matches alias Pixel.
                if (aliasParts.length >= 2 && aliasParts[1].equals(alias)) {
                    deviceCategory = DeviceCategory.toDeviceCategory((String) props.get(key));
                }
            }
        }
        // The remaining keys are looked up directly under the alias text as given, so an alias
        // passed as a serial number finds them only if the keys use that serial.
        String val = props.getProperty("alias." + alias + ".remoteagent");

        if (val != null) {
            // A value without a colon is replaced by the default address, so a bare value such as
            // localhost ends up as the default.
            if (!val.contains(":")) {
                DeviceManager._log.warn("change device agent address from " + val + " to "
                        + "127.0.0.1:5037");
                val = "127.0.0.1:5037";
            }
            remoteAgentAddress = val;
        }

        if (remoteAgentAddress != null && !remoteAgentAddress.isEmpty()) {
            val = props.getProperty("alias." + alias + ".agentsecured");
            if (val != null) {
                // Boolean.parseBoolean gives true only for the text true in any case; anything
                // else gives false.
                secured = Boolean.parseBoolean(val);
            }
        }

        val = props.getProperty("alias." + alias + ".host");
        if (val != null) {
            host = val;
        }
        val = props.getProperty("alias." + alias + ".type");
        if (val != null) {
            type = IosDeviceModel.convert(val);
        }
        val = props.getProperty("alias." + alias + ".is_emulator");
        if (val != null) {
            isEmulator = Boolean.parseBoolean(val);
        }
        return this;
    }
}
