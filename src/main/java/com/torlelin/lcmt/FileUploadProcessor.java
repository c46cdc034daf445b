package com.torlelin.lcmt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Prepares a file for upload: its checksum, by which the receiver checks the upload.
 */
public final class FileUploadProcessor {

	private FileUploadProcessor() {
	}

	/**
	 * The file's checksum in hex, by the named digest algorithm ("MD5", "SHA-1", "SHA-256"...).
	 *
	 * @throws IllegalArgumentException for an unknown algorithm or a file that cannot be read
	 */
	public static String process(File file, String algorithm) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return Hex.encodeHexString(DigestUtils.updateDigest(digest, in).digest());
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalArgumentException("No " + algorithm + " checksum of " + file, e);
		}
	}
}
