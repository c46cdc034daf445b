package com.torlelin.utils;

import org.apache.log4j.Logger;

/**
 * Clipboard helpers; log receives the clipboard events, such as ClipboardOwnerLogger's lost
 * ownership.
 */
public final class ClipboardUtils {
	static final Logger log = Logger.getLogger(ClipboardUtils.class);

	private ClipboardUtils() {
	}
}
