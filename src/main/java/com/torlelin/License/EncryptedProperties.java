package com.torlelin.License;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import java.util.Base64;

/**
 * Properties file that stores each key and value encrypted.
 * When constructed, a password string must be provided.
 * This password is used to generate a key.
 */
public final class EncryptedProperties extends Properties
{
	private static Base64.Decoder decoder = Base64.getMimeDecoder();
	private static Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
	
	/** One cipher for encryption and one for decryption */
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	
	// 8-byte Salt.  Must be always the same so we can decrypt later.
	private static byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Creates a new EncryptedProperties object.
	 * The password string is used to generate a key, which is then
	 * used to encrypt and decrypt the properties.
	 *
	 * @param key The password used to generate a key
	 *            that is used to encrypt and decrypt the properties.
	 */
	public EncryptedProperties(final String key) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// Parameter spec uses Salt and the iteration count for hashing
		PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, 20);

		// Generate secret key for this password and encryption scheme
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey secretKey = factory.generateSecret(new PBEKeySpec(key.toCharArray()));

		// Create 2 ciphers, one for encryption and one for decryption
		encryptCipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
		decryptCipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");

		// Init ciphers with password
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
	}

	/**
	 * Retrieves the value for the property named by key.
	 *
	 * @param key The name of the property.
	 * @return The property value, <code>null</code> if the property is not found.
	 */
	@Override
	public final String getProperty(String key) {
		try {
			String value = super.getProperty(encrypt(key));
			if (value != null) {
				value = decrypt(value);
			}
			return value;
		} catch (Exception e) {
			throw new RuntimeException("Couldn't decrypt property");
		}
	}

	/**
	 * Sets the property value for the property named by key.
	 * A <code>null</code> value is not stored.
	 *
	 * @param key The name of the property.
	 * @param value The property value.
	 * @return The previous encrypted value of the key, or <code>null</code>.
	 */
	@Override
	public final synchronized Object setProperty(String key, String value) {
		Object ret = null;
		if (value != null) {
			try {
				ret = super.setProperty(encrypt(key), encrypt(value));
			} catch (Exception e) {
				throw new RuntimeException("Couldn't encrypt property");
			}
		}
		return ret;
	}

	/**
	 * Decrypts the string using the current decryption cipher,
	 * which is already initialized from the constructor.
	 *
	 * @param enc The encrypted String.
	 * @return The decrypted String.
	 */
	private synchronized String decrypt(String enc) {
		try {
			// Decode base64 to get bytes
			byte[] dec = decoder.decode(enc);

			// Decrypt
			byte[] utf8 = decryptCipher.doFinal(dec);

			// Decode using utf-8 (so we get unicode support)
			return new String(utf8, "UTF-8");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { // NOSONAR
		throw (T) t;
	}

	/**
	 * Encrypts the string using the current encryption cipher,
	 * which is already initialized from the constructor.
	 *
	 * @param str The String that we want to encrypt.
	 * @return The encrypted string.
	 */
	private synchronized String encrypt(String str) {
		try {
			// Encode the string into bytes using utf-8 (so we get unicode support)
			byte[] utf8 = str.getBytes("UTF-8");

			// Encrypt
			byte[] enc = encryptCipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return encoder.encodeToString(enc);
		} catch (Throwable e) {
			throw rethrow(e);
		}		
	}
}
