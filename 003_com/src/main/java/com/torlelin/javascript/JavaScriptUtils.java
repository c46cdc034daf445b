/*
 * Runs script code with a timeout and exposes a device, its screen rectangle and a string context
 * map.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;

import java.awt.Rectangle;
import java.util.Map;

public interface JavaScriptUtils {
    String runJavaScript(String code, long timeout);

    Rectangle getLocationOnDevice();

    Device getDevice();

    Map<String, String> getScriptContext();
}
