/*
 * X509TrustManager whose check methods return without throwing, so no certificate chain is
 * rejected; getAcceptedIssuers returns null.
 */
package com.torlelin.licenseutil;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] certificates, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] certificates, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	} 
}
