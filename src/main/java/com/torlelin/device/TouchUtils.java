/*
 * Converts text of raw input-event lines into sendevent shell commands with decimal numbers. Each
 * such line has four tokens: device, then type, code and value in hexadecimal. main reads a fixed
 * file and prints the converted result.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Utility class to convert sendevent files to our shell format.
 * 
 */
public class TouchUtils {
	public static void main(String[] args) throws Throwable {
		File file = new File("c:\\out.txt");
		String content = FileUtils.read(new FileInputStream(file));
		System.out.println(convertSendEvents(content));
	}

	/**
	 * Convert "sendevents" string to our "sendevent" compatible format.
	 * 
	 * @param str
	 *            String
	 * @return String
	 */
	public static final String convertSendEvents(final String str) {
		StringBuffer buf = new StringBuffer();
		String[] lines = str.split("[\r\n]+");

		for (String line : lines) {
			if (line.trim().startsWith("sleep ")) {
				buf.append(line);
				buf.append("\n");
				continue;
			}
			String[] toks = line.trim().split("\\s+");
			// Lines without exactly four whitespace-separated tokens are copied unchanged, just
			// like sleep lines.
			if (toks.length != 4) {
				buf.append(line);
				buf.append("\n");
				continue;
			}

			buf.append("sendevent ");

			String device = toks[0];
			// For example "/dev/input/event1: 0003 0035 000001c2" becomes "sendevent
			// /dev/input/event1 3 53 450", with the trailing colon stripped below.
			long type = Long.parseLong(stripLeadingZeros(toks[1]), 16);
			long code = Long.parseLong(stripLeadingZeros(toks[2]), 16);
			long value = Long.parseLong(stripLeadingZeros(toks[3]), 16);

			if (device.endsWith(":")) {
				device = device.substring(0, device.length() - 1);
			}
			buf.append(device);
			buf.append(" ");
			buf.append(type);
			buf.append(" ");
			buf.append(code);
			buf.append(" ");
			buf.append(value);
			buf.append("\n");
		}

		return buf.toString();
	}

	/**
	 * @param s
	 *            String
	 * @return String
	 */
	private static String stripLeadingZeros(String s) {
		// Returns "0" for an empty or all-zero string, so parseLong never receives empty input.
		while (true) {
			if (s.length() == 0) {
				return "0";
			}
			if (s.charAt(0) != '0') {
				return s;
			}
			s = s.substring(1);
		}
	}
}
