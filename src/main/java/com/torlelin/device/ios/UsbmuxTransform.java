/*
 * Maps one usbmux Service to another through its single method.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.usbmux.Service;

public interface UsbmuxTransform {
    Service transform(Service service);
}
