package com.torlelin.device.instrumentation.ios;

/**
 * A provisioning profile cannot be used: it is expired, lacks the target device or does not match
 * the signing certificate.
 */
public class ProvisionProfileException extends RuntimeException {

    public ProvisionProfileException(String message) {
        super(message);
    }

    public ProvisionProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
