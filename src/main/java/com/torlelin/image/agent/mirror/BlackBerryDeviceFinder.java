/*
 * Lists the PINs of BlackBerry devices found over USB that are not yet registered, formatted as
 * lowercase hex with no 0x prefix. The singleton accessor holds no state, because the listing
 * method is static.
 */
package com.torlelin.image.agent.mirror;

import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestUsbChannelImpl;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.utils.BlackBerryDriverDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BlackBerryDeviceFinder
{
  private static BlackBerryDeviceFinder instance;
  
  public static List<Object> listAvailablePins()
    throws IOException
  {
    List<Object> result = new ArrayList();
    // The check runs before enumeration, so a missing driver reaches the caller as an IOException
    // rather than as an empty list.
    if (!BlackBerryDriverDetector.isDriverInstalled()) {
      throw new IOException(
        "BlackBerry Desktop should be installed");
    }
    List<Long> pins;
    try
    {
      pins = ExperitestUsbChannelImpl.GetPINs();
      // A PIN already registered under BlackBerryDevice.prefix plus its hex form is skipped. For
      // example, PIN 0x2A3B4C5D is looked up and returned as "2a3b4c5d".
      for (Long pin : pins) {
        if (
          DeviceRegistry.getInstance().findDevice(
          BlackBerryDevice.prefix + Long.toHexString(pin.longValue())) == null) {
          result.add(Long.toHexString(pin.longValue()));
        }
      }
    }
    catch (Exception e)
    {
      // Enumeration errors are printed, and the PINs collected so far are still returned.
      System.err.println(e);
    }
    return result;
  }
  
  public static BlackBerryDeviceFinder getInstance()
  {
    if (instance == null) {
      instance = new BlackBerryDeviceFinder();
    }
    return instance;
  }
}
