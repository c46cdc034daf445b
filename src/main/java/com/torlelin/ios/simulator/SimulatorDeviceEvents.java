/*
 * Declares adding and removing app notification listeners per udid, plus a wait for an event
 * bounded by a timeout.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppNotification;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface SimulatorDeviceEvents {
    void addListener(String udid, Consumer<AppNotification> action);

    void removeListener(String udid, Consumer<AppNotification> action);

    AppNotification waitForEvent(String udid, long timeout, TimeUnit unit);
}
