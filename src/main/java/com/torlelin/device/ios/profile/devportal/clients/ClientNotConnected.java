package com.torlelin.device.ios.profile.devportal.clients;

/**
 * The developer portal session of an account was lost; the account's client has been removed from
 * the registry and a new login is needed.
 */
public class ClientNotConnected extends RuntimeException {

    public ClientNotConnected(String message) {
        super(message);
    }
}
