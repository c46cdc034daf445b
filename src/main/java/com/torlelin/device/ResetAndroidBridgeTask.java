package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;

/**
 * Reports an exception raised while resetting the Android bridge.
 * 
 */
final class ResetAndroidBridgeTask implements Runnable {

    /** Exception to report. */
    private Exception exception;

    /**
     * @param finisher AdbResetWorker
     * @param e Exception
     */
    ResetAndroidBridgeTask(AdbResetWorker finisher, Exception e) {
        exception = e;
    }

    /** Run task. */
    @Override
    public final void run() {
        // Only the exception's message is logged, at debug level under "Reset Android Bridge"; the
        // stack trace is not logged.
        ImageStudioHelpers.logDebug(exception.getMessage(), "Reset Android Bridge");
    }
}
