package com.torlelin.utils;

import com.torlelin.logging.AppLogger;

/**
 * Closing that never throws.
 */
public class CloseUtils {

	/**
	 * Closes the resource (a null one is skipped) and logs a failure at debug level. Returns null,
	 * so a caller can clear its field in the same statement.
	 */
	public static <T extends AutoCloseable> T closeQuietly(T closeable, AppLogger log) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				if (log != null) {
					log.debug("Failed to close " + closeable, e);
				}
			}
		}
		return null;
	}
}
