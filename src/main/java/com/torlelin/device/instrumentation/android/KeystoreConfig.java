package com.torlelin.device.instrumentation.android;

/**
 * The keystore an apk is signed with: its file, its password, and the alias and password of the
 * signing key.
 */
public class KeystoreConfig {

	private String keystorePath;
	private String keystorePassword;
	private String keyAlias;
	private String keyPassword;

	public KeystoreConfig(String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
}
