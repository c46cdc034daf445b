package com.torlelin.device.ios.profile.devportal;

/**
 * An Apple account could not be stored.
 */
public class AccountNotAddedException extends Exception {

    public AccountNotAddedException(String message) {
        super(message);
    }
}
