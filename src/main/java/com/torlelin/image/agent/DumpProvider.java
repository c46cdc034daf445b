/*
 * Turns a dump type and a device into a view tree. WEB builds a web dump and wraps it, while APP
 * and OUT_APP ask the device for its app or out-of-app dump.
 */
package com.torlelin.image.agent;

import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.Device;
import com.torlelin.device.DumpUtils;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.UiDumpWrapper;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;

public class DumpProvider {

    /**
     * A failed dump yields an empty SimpleDumpNode instead of an exception; only an unknown type
     * throws. APP also replaces a null dump.
     */
    public static ViewNode getDumpByType(DumpType type, Device d, String includedElement) {
        // A null type makes the enum switch throw NullPointerException before any case runs.
        switch (type) {
            case WEB:
                WebDump webDump;
                try {
                    webDump = HybridWebElement.createWebDump(d, includedElement);
                } catch (Exception e) {
                    return new SimpleDumpNode(null, null);
                }
                // The web dump hangs under a fresh empty root. The device's dump settings are
                // applied and the tree is normalized before it is returned.
                SimpleDumpNode root = new SimpleDumpNode(null, null);
                UiDumpWrapper result = new UiDumpWrapper(root, webDump, null);
                DumpUtils.applyDeviceSettings(result, d.getDumpSettings());
                DumpUtils.normalize(result);
                return result;
            case APP:
                try {
                    ViewNode dump = d.getAppDump();
                    return (dump != null) ? dump : new SimpleDumpNode(null, null);
                } catch (Exception e) {
                    return new SimpleDumpNode(null, null);
                }
            case OUT_APP:
                try {
                    // Unlike APP, a null from the device is returned as it is.
                    return d.getOutOfAppDump();
                } catch (Exception e) {
                    return new SimpleDumpNode(null, null);
                }
            default:
                throw new InternalException(null, "Unknown dump type", InternalException.USER_INPUT_ERROR);
        }
    }
}
