package com.torlelin.device.ios.profile.devportal.spi;

/**
 * Why the developer portal client asks the resolver what to do with an account.
 */
public enum PortalError {
    /** A p12 is asked for a team whose account already holds a signing certificate. */
    ACCOUNT_EXISTS
}
