package com.torlelin.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Passwords kept in settings are stored encrypted with a key (password based DES, the scheme of
 * EncryptedProperties) and Base64; text sent to the device agents is sent as the hex digits of its
 * UTF-8 bytes.
 */
public final class EncryptUtils {
	private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final int ITERATIONS = 20;
	private static final String ALGORITHM = "PBEWithMD5AndDES";

	private EncryptUtils() {
	}

	public static String encrypt(String text, String key) {
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(bytes);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the text was not encrypted with this key
	 */
	public static String decrypt(String text, String key) {
		try {
			byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text.trim()));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt", e);
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(key.toCharArray()));
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/CBC/PKCS5Padding");
		cipher.init(mode, secretKey, new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}

	/**
	 * The hex digits (two a byte) of the text's UTF-8 bytes; null stays null.
	 */
	public static String utf8ToHex(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String toHex3(String text) {
		return utf8ToHex(text);
	}

	public static String encode(String text) {
		return utf8ToHex(text);
	}

	/**
	 * A value appended to a property name; a missing value adds nothing.
	 */
	public static String encodeValue(String value) {
		return value == null ? "" : utf8ToHex(value);
	}

	public static String encodeParameter(String value) {
		return encodeValue(value);
	}
}
