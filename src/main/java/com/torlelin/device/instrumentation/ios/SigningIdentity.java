package com.torlelin.device.instrumentation.ios;

/**
 * A code signing identity of the keychain: its certificate (base64 DER), SHA-1 hash and name, and
 * where it was found.
 */
public class SigningIdentity {
    private final String certificate;
    private final String sha1;
    private final String name;
    private final String source;

    public SigningIdentity(String certificate, String sha1, String name, String source) {
        this.certificate = certificate;
        this.sha1 = sha1;
        this.name = name;
        this.source = source;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getSha1() {
        return sha1;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return name + " (" + sha1 + ")";
    }
}
