package com.torlelin.image.agent.cloud2;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates implements X509TrustManager {


    TrustAllCertificates(CloudServerManager outer) {
        super();
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }


    @Override
    public void checkClientTrusted(X509Certificate[] certificate, String type) {
    }


    @Override
    public void checkServerTrusted(X509Certificate[] certificate, String type) {
    }
}
