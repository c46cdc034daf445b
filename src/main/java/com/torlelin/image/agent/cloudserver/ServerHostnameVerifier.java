/*
 * Hostname verifier that CloudServerSslManager installs as the HttpsURLConnection default. It
 * accepts a connection only when the requested hostname equals the expected host exactly, case
 * included. For example, an upper-case form of the same name is refused.
 */
package com.torlelin.image.agent.cloudserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class ServerHostnameVerifier implements HostnameVerifier {

    final String expectedHost;
    final CloudServerSslManager owner;

    ServerHostnameVerifier(CloudServerSslManager owner, final String expectedHost) {
        this.owner = owner;
        this.expectedHost = expectedHost;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return expectedHost.equals(hostname);
    }
}
