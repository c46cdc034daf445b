/*
 * Trust manager whose server check defers to the JVM's default trust manager. checkServerTrusted
 * builds a TrustManagerFactory for the default algorithm and initialises it with a null KeyStore,
 * which makes it load the platform's default trusted certificates. It then passes the chain and
 * auth type to the first manager returned. The constructor ignores the manager passed in.
 */
package com.torlelin.image.agent.cloud2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a cloud server whose certificate chain the JVM's trusted certificates accept.
 */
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
    public void checkServerTrusted(X509Certificate[] certificate, String type) throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certificate, type);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Setup failures are wrapped, so callers see only CertificateException, and the chain
            // is rejected.
            throw new CertificateException(e);
        }
    }
}
