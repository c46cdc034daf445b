/*
 * Supplies an Apple ID, password and team ID; by default it reports disabled and has no p12
 * password.
 */
package com.torlelin.device.ios.profile.devportal.spi;

public interface Credentials {

    default boolean isEnabled() {
        return false;
    }

    String getAppleId();

    char[] getPwd();

    String getTeamId();

    default char[] getP12Pwd() {
        return null;
    }
}
