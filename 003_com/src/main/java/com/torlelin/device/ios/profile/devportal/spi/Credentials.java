package com.torlelin.device.ios.profile.devportal.spi;

/**
 * Disabled unless overridden. getP12Pwd is null when no p12 password is supplied.
 */
public interface Credentials {

    default boolean isEnabled() {
        return false;
    }

    String getAppleId();

    String getPassword();

    String getTeamId();

    default String getP12Pwd() {
        return null;
    }
}
