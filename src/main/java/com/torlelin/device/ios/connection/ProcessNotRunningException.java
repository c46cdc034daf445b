package com.torlelin.device.ios.connection;

/**
 * The process that an iOS connection talks to is not running on the device, so the operation can't
 * be retried on the same connection.
 */
public class ProcessNotRunningException extends RuntimeException {

    public ProcessNotRunningException(String message) {
        super(message);
    }

    public ProcessNotRunningException(String message, Throwable cause) {
        super(message, cause);
    }
}
