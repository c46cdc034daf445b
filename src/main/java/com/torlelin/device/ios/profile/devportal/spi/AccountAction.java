package com.torlelin.device.ios.profile.devportal.spi;

/**
 * What to do with an account that already holds a signing certificate.
 */
public enum AccountAction {
    CREATE_NEW,
    REVOKE,
    CANCEL
}
