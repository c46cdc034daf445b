/*
 * Converts lines of four whitespace-separated fields, a device name and three hexadecimal numbers,
 * into sendevent lines with decimal numbers. Sleep lines and lines of any other shape are copied
 * unchanged, and each output line ends with a newline. main prints the conversion of a file read
 * from disk.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TouchUtils {

	public static void main(String[] args) throws IOException {

		File file = new File("c:\\out.txt");
		String str = FileUtils.read(new FileInputStream(file));
		System.out.println(toSendEvents(str));
	}

	public static String toSendEvents(String str) {
		// The class splits on runs of CR and LF, so blank lines disappear from the output.
		String tokens[] = str.split("[\r\n]+");
		StringBuffer ret = new StringBuffer();
		for (String token : tokens) {
			// A line counts as a sleep line after trimming, but it is copied untrimmed.
			if (!token.trim().startsWith("sleep ")) {
				String sTokens[] = token.trim().split("\\s+");
				if (sTokens.length != 4) {
					ret.append(token);
					ret.append("\n");
				} else {
					String tk0 = sTokens[0];
					// Each field is parsed as hex, e.g. '0000014a' becomes 330; a non-hex field
					// throws NumberFormatException and ends the whole conversion.
					long tk1 = Long.parseLong(stripLeadingZeros(sTokens[1]), 16);
					long tk2 = Long.parseLong(stripLeadingZeros(sTokens[2]), 16);
					long tk3 = Long.parseLong(stripLeadingZeros(sTokens[3]), 16);
					ret.append("sendevent ");
					// sendevent /dev/input/event4 1 330 1
					// sendevent /dev/input/event1 3 0 224
					// sendevent /dev/input/event1 3 1 1560
					// sendevent /dev/input/event1 1 330 1
					if (tk0.endsWith(":")) {
						// A trailing colon on the device name is dropped, e.g.
						// '/dev/input/event1:' becomes '/dev/input/event1'.
						tk0 = tk0.substring(0, tk0.length() - 1);
					}
					ret.append(tk0);
					ret.append(" ");
					ret.append(tk1);
					ret.append(" ");
					ret.append(tk2);
					ret.append(" ");
					ret.append(tk3);
					ret.append("\n");
				}
			} else {
				ret.append(token);
				ret.append("\n");
			}
		}
		return ret.toString();
	}

	/**
	 * Removes leading '0' characters and returns '0' when nothing else remains, so an all-zero
	 * field such as '0000' parses to 0 instead of failing on an empty string.
	 */
	private static String stripLeadingZeros(String s) {
		while (s.length() != 0) {
			if (s.charAt(0) != '0') {
				return s;
			}
			s = s.substring(1);
		}
		return "0";
	}

}
