/*
 * Adapts ILogWrapper's level calls (i, d, trace, w, e) onto AppLogger. Each message is formatted
 * as "tag: msg" inside a lambda handed to AppLogger, and the throwable overloads pass the
 * exception along. BatteryMonitorRegistry registers this class as the log wrapper.
 */
package com.torlelin.device.android.battery;

import com.torlelin.logging.AppLogger;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonDifferent;
import com.torlelin.uiautomator.test.utils.ILogWrapper;

@StaUiAutomatorCommonDifferent
public class BatteryLogWrapper implements ILogWrapper {
    /**
     * A single logger is shared by all instances.
     */
    private static AppLogger _log = AppLogger.getLogger(BatteryLogWrapper.class);

    @Override public void i(String tag, String msg) {
        // Example: tag "Battery" and msg "level 80" log "Battery: level 80".
        _log.info(() -> tag + ": " + msg);
    }

    @Override public void i(String tag, String msg, Throwable e) {
        _log.info(() -> tag + ": " + msg, e);
    }

    @Override public void d(String tag, String msg) {
        _log.debug(() -> tag + ": " + msg);
    }

    @Override public void d(String tag, String msg, Throwable e) {
        _log.debug(() -> tag + ": " + msg, e);
    }

    /**
     * Only trace has no throwable overload here.
     */
    @Override public void trace(String tag, String msg) {
        _log.trace(() -> tag + ": " + msg);
    }

    @Override public void w(String tag, String msg) {
        _log.warn(() -> tag + ": " + msg);
    }

    @Override public void w(String tag, String msg, Throwable e) {
        _log.warn(() -> tag + ": " + msg, e);
    }

    @Override public void e(String tag, String msg) {
        _log.error(() -> tag + ": " + msg);
    }

    @Override public void e(String tag, String msg, Throwable e) {
        _log.error(() -> tag + ": " + msg, e);
    }
}
