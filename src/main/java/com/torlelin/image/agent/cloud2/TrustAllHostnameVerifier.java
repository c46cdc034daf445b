package com.torlelin.image.agent.cloud2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {
    TrustAllHostnameVerifier(CloudServerManager outer) {
        super();
    }


    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
