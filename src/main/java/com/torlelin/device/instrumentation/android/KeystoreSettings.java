/*
 * Holds the keystore used to sign APKs, as a singleton created on the first getInstance call. The
 * constructor loads the path, alias and passwords from AppConfiguration. If any of the four is
 * missing, it falls back to the local keystore in the secondary APK folder with fixed passwords
 * and clears the stored passwords. configureKeystore validates a custom keystore and saves it with
 * encrypted passwords, and loadKeystoreInfo decrypts them when reading back. All four getters read
 * the current KeystoreConfig, which the constructor always sets.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.utils.EncryptUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreSettings
{
	public static final String keystoreKey = "keystore";

	public static final String storepassKey = "storepass";

	public static final String keypassKey = "keypass";

	public static final String aliasKey = "alias";

	public static final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

	private static Logger _log = LoggerFactory
			.getLogger(KeystoreSettings.class);

	// default keystore location
	public static final String defaultKeystorePath =
			InstrumentationUtils.getSecondaryApkDir().getAbsolutePath()
					+ File.separator + "local.keystore";

	private static final String defaultStorePass = "android";

	private static final String defaultAlias = "androiddebugkey";

	// keystore info currently in use
	KeystoreConfig keystoreInfo = null;

	/**
	 * Loads without validation, so a configured but broken keystore is still adopted here.
	 */
	KeystoreSettings()
	{
		if (!loadKeystoreInfo(false))
		{
			useDefaultKeystore();
		}
	}

	/**
	 * Returns false and leaves keystoreInfo unchanged if any of the four properties is missing.
	 * With validate, the keystore is checked before keystoreInfo is replaced.
	 */
	public boolean loadKeystoreInfo(boolean validate)
	{
		String keystorePath = AppConfiguration.getInstance().getProperty3(keystoreKey);
		if (keystorePath == null)
			return false;

		String storePass = AppConfiguration.getInstance().getProperty3(storepassKey);
		if (storePass == null)
			return false;

		String keyPass = AppConfiguration.getInstance().getProperty3(keypassKey);
		if (keyPass == null)
			return false;

		String keyAlias = AppConfiguration.getInstance().getProperty3(aliasKey);
		if (keyAlias == null)
			return false;

		// stored passwords may be encrypted; keep the raw value if decryption fails
		try
		{
			String storePassStr = EncryptUtils.decrypt(storePass, encryptionKey);
			// An empty decryption result also keeps the raw stored value.
			if (!storePassStr.isEmpty())
			{
				storePass = storePassStr;
			}
		} catch (Exception e)
		{
			_log.debug("Unable to decrypt keystore password " + e.getMessage());
		}
		try
		{
			String keyPassStr = EncryptUtils.decrypt(keyPass, encryptionKey);
			if (!keyPassStr.isEmpty())
			{
				keyPass = keyPassStr;
			}
		} catch (Exception e)
		{
			_log.debug("Unable to decrypt key password: " + e.getMessage());
		}
		if (validate)
		{
			ApkSigner.validateKeystore(keystorePath, storePass, keyAlias,
					keyPass);
		}

		keystoreInfo = new KeystoreConfig(keystorePath, storePass, keyAlias,	keyPass);
		return true;
	}

	/**
	 * The passwords are saved in encrypted form; keystoreInfo keeps the plain values, so the
	 * getters still return them afterwards.
	 */
	private void saveToAppProperties()
	{
		AppConfiguration.getInstance().setProperty(keystoreKey, getKeystorePath());
		AppConfiguration.getInstance().setProperty(aliasKey, getKeyAlias());

		String storePassToSave = getKeystorePassword();
		try
		{
			storePassToSave = EncryptUtils.encrypt(getKeystorePassword(), encryptionKey);
		} catch (Exception e)
		{
			_log.warn("Encryption error", e);
		}
		AppConfiguration.getInstance().setProperty(storepassKey, storePassToSave);

		String keyPassToSave = getKeyPassword();
		try
		{
			keyPassToSave = EncryptUtils.encrypt(getKeyPassword(), encryptionKey);
		} catch (Exception e)
		{
			_log.warn("Encryption error", e);
		}
		AppConfiguration.getInstance().setProperty(keypassKey, keyPassToSave);
	}

	private void clearStorePasswords()
	{
		AppConfiguration.getInstance().setProperty(storepassKey, null);
		AppConfiguration.getInstance().setProperty(keypassKey, null);
	}

	private static KeystoreSettings instance = null;

	public static KeystoreSettings getInstance()
	{
		if (instance == null)
			instance = new KeystoreSettings();

		return instance;
	}

	public void useDefaultKeystore()
	{
		// The default keystore uses the store password as its key password too.
		keystoreInfo = new KeystoreConfig(defaultKeystorePath, defaultStorePass, defaultAlias, defaultStorePass);
		clearStorePasswords();
	}

	public void configureKeystore(String newKeystorePath, String storePass, String keyAlias, String keyPass)
	{
		_log.info("Configuring a customized keystore : " + newKeystorePath);
		// Validation happens before any state changes, so keystoreInfo and the saved properties
		// are only touched afterwards.
		ApkSigner.validateKeystore(newKeystorePath, storePass, keyAlias, keyPass);
		keystoreInfo = new KeystoreConfig(newKeystorePath, storePass, keyAlias, keyPass);
		saveToAppProperties();
	}

	public String getKeystorePath()
	{
		return keystoreInfo.getKeystorePath();
	}

	public String getKeystorePassword()
	{
		return keystoreInfo.getKeystorePassword();
	}

	public String getKeyAlias()
	{
		return keystoreInfo.getKeyAlias();
	}

	public String getKeyPassword()
	{
		return keystoreInfo.getKeyPassword();
	}
}
