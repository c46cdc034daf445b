/*
 * Reads the installed Xcode version line by running xcodebuild through bash, first requiring
 * macOS. It checks that the line matches xcodeVersionPattern, returns it unchanged, and turns
 * IOException into an InternalException.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.CachedPattern;

import java.io.IOException;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XcodeUtils {
	private final static Logger log = LoggerFactory.getLogger(XcodeUtils.class);
	/**
	 * Without the multiline flag, ^ and $ anchor the whole output, so it must be a single line
	 * starting with "Xcode"; $ still matches before a final newline.
	 */
	public static final String xcodeVersionPattern = "^Xcode (([0-9]+)\\.([0-9]).*)$";

	private XcodeUtils() {

	}

	/**
	 * Returns the line of the xcodebuild version output that starts with "Xcode".
	 */
	public static String getXcodeVersion() {
		if (OsUtils2.isNotMacOs()) {
			throw new InternalException(null, "Xcode version relevant only on Mac O.S", "INTERNAL_ERROR");
		} else {
			try {
				String output = ShellExecutor.runBashUnchecked("xcodebuild -version | grep \"^Xcode\"");

				Matcher matcher = CachedPattern.forPattern(xcodeVersionPattern).getPattern().matcher(output);
				if (!matcher.find()) {
					throw new InternalException(null, "Failed to find Xcode build version, got: " + output, "INTERNAL_ERROR");
				} else {
					// The raw output is returned, not the matched groups.
					return output;
				}
			} catch (Exception e) {
				if (!(e instanceof IOException)) throw e; // IOException is thrown undeclared by ShellExecutor
				String message = "Cannot check Xcode version";
				log.error("Cannot check Xcode version", e);
				throw new InternalException(e, "Cannot check Xcode version", "UNKNOWN");
			}
		}
	}
}
