package com.torlelin.device.ios.usbmux;

/**
 * A device as the usbmux daemon announces it in an Attached message: its mux id and the
 * properties the daemon sends with it.
 */
public class UsbmuxDevice {

    private final int deviceId;
    private final int productId;
    private final String serialNumber;
    private final long locationId;
    private final String connectionType;

    public UsbmuxDevice(int deviceId, int productId, String serialNumber, long locationId, String connectionType) {
        this.deviceId = deviceId;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.locationId = locationId;
        this.connectionType = connectionType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public String toString() {
        return "UsbmuxDevice[" + deviceId + ", " + serialNumber + ", " + connectionType + "]";
    }
}
