/*
 * Callbacks a listener gets when a DeviceCommand element is found or removed.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

public interface ElementListener {

    void onElementFound(DeviceCommand element);

    void onElementRemoved(DeviceCommand element);
}
