package com.torlelin.cloudagent.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates trusted by the connections to the cloud server and the agents. Until
 * readTrustStore has run, the JVM default SSL context is used.
 */
public class GlobalTrustConf {

	private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

	private String trustStorePath;
	private String trustStorePassword;
	private volatile SSLContext sslContext;

	public static GlobalTrustConf instance() {
		return INSTANCE;
	}

	/**
	 * Takes effect on the next readTrustStore. A null password loads the store without an integrity
	 * check.
	 */
	public synchronized void setTrustStore(String path, String password) {
		this.trustStorePath = path;
		this.trustStorePassword = password;
	}

	/**
	 * Builds the SSL context from the store set, or from the JVM default trusted certificates when
	 * none was set.
	 */
	public synchronized void readTrustStore() throws GeneralSecurityException, IOException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		if (trustStorePath == null) {
			factory.init((KeyStore) null);
		} else {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(trustStorePath)) {
				store.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
			}
			factory.init(store);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		sslContext = context;
	}

	public SSLContext getSslContext() {
		SSLContext context = sslContext;
		if (context != null) {
			return context;
		}
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No default SSL context", e);
		}
	}
}
