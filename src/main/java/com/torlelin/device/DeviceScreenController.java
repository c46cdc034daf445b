/*
 * Lowers a device's screen rate after a stretch without activity and restores it on activity.
 * start runs a ScreenSleepThread that polls wakeTimer and, after three idle minutes, calls
 * sleepScreen to set RATE_3000. wakeScreen sets RATE_500 and restarts the timer. Both transitions
 * lock this instance and check sleeping, so the rate is set only on a real change, and setting
 * stop ends the monitor loop.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.ElapsedTimer;
import com.torlelin.device.DeviceInfoImpl;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class DeviceScreenController {

    protected static Logger _log = LoggerFactory2.getLogger(AbstractDevice.class);
    boolean sleeping;
    String deviceName;
    public boolean stop;
    private String deviceSerial;
    ElapsedTimer wakeTimer;
    /**
     * May be null, which turns sleep and wake into no-ops apart from the timer restart.
     */
    ScreenRateController screenRateController;

    public DeviceScreenController(ScreenRateController screenRateController, DeviceInfoImpl deviceInfo) {
        this.sleeping = false;
        this.stop = false;
        this.wakeTimer = new ElapsedTimer();
        this.screenRateController = screenRateController;
        this.deviceName = deviceInfo.getName();
        this.deviceSerial = deviceInfo.getSerialNumber();
    }

    /**
     * Monitoring begins only here, with the timer started before the thread. Each call starts
     * another monitor thread.
     */
    public final DeviceScreenController start() {

        this.wakeTimer.start();
        Thread monitor = new ScreenSleepThread(this);
        monitor.setName(this.deviceSerial + " wake monitor");
        monitor.start();
        return this;
    }

    /**
     * Restarts the idle timer on every call. If setting the rate fails, sleeping stays true, so
     * the next call tries again and the monitor does not try to sleep the screen meanwhile.
     */
    public final synchronized void wakeScreen() {
        if (screenRateController != null) {
            if (sleeping) {
                try {
                    screenRateController.setScreenRate(ScreenRunMode.RATE_500);
                    sleeping = false;
                    _log.info("The screen of device " + deviceName + " was waken");
                } catch (IOException e) {
                    _log.error("Failed to wake the screen of device " + deviceName, e);
                }
            }
        }
        this.wakeTimer.restart();
    }

    /**
     * Locks the given controller just as wakeScreen does. A failed rate change is rethrown
     * unchecked, which makes the monitor thread exit.
     */
    @SneakyThrows
    static void sleepScreen(DeviceScreenController screen) {
        synchronized (screen) {
        if (screen.screenRateController != null) {
            if (!screen.sleeping) {
                try {
                    screen.screenRateController.setScreenRate(ScreenRunMode.RATE_3000);
                    screen.sleeping = true;
                    _log.info(" The screen of device " + screen.deviceName
                            + " was set to sleep (screen every 3 seconds)");
                } catch (IOException e) {
                    _log.error("Failed to make asleep the screen of device " + screen.deviceName, e);
                    throw e;
                }
            }
        }
        }
    }
}
