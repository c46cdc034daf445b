package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;

import java.util.List;

/**
 * Interface for element-related operations.
 */
public interface ElementDriver {

    /** Sets children elements for a given element dump. */
    void setChildren(ViewNode element, List<ViewNode> children);

    /** Gets the element property given the element dump. */
    String getElementProperty(ViewNode element);

    /** Returns a screenshot for this device. */
    Screen getScreenshot();

    /** Installed state for given application. */
    boolean isInstalled(String applicationID);

    /** Running state for given application. */
    boolean isRunning(String applicationID);
}
