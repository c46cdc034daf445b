/*
 * Receives log callbacks from the native library and writes them to an SLF4J logger: level 0 as
 * error, 1 as info, and any other level as debug, skipping null strings. As a thread it only
 * sleeps in one-hour steps, logging once on start and once more if a sleep throws, which is the
 * only way the loop ends.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.Waiter;
import com.sun.jna.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NativeLogThread extends Thread implements ExperideviceLibrary.log_message {


    private static final Logger _log = LoggerFactory.getLogger("com.torlelin.device.ios.IphoneUtils.MyLoggerFromNative");

    NativeLogThread() {
        super("IPhoneUtils.MyLoggerFromNative");
    }

    @Override
    public void apply(int level, Pointer str) {
        if (str != null && str != Pointer.NULL) {
            String jstr = str.getString(0);
            if (level == 0) {
                _log.error(jstr);
            } else if (level == 1) {
                _log.info(jstr);
            } else {
                _log.debug(jstr);
            }
        }
    }

    @Override
    public void run() {
        _log.info("MyLoggerFromNative started");
        try {
            for (; ; ) {
                Waiter.sleep(1000 * 60 * 60);
            }
        } catch (Exception e) {
            _log.info("MyLoggerFromNative exiting");
        }
    }
}
