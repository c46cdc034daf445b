/*
 * Checks that the TLS session's certificate matches the requested host name by handing each call
 * to a new Apache HttpClient DefaultHostnameVerifier; the constructor argument is ignored.
 */
package com.torlelin.image.agent.cloud2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

final class TrustAllHostnameVerifier implements HostnameVerifier {
    TrustAllHostnameVerifier(CloudServerManager outer) {
        super();
    }


    @Override
    public boolean verify(String hostname, SSLSession session) {
        return new DefaultHostnameVerifier().verify(hostname, session);
    }
}
