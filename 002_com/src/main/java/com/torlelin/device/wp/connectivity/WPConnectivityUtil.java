/*
 * Runs the IpOverUsbEnum tool from the shared Phone Tools directory under Program Files, captures
 * its standard output as text, and pulls one device Guid out of that text. enumerateIpOverUsb
 * returns null when the executable is missing or cannot be run. main reports from that output
 * whether three named ports are listed and which serial was found.
 */
package com.torlelin.device.wp.connectivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Utilities for Windows Phone devices connected over USB: enumerates the IP-over-USB
 * connections and reads the device serial number from the enumeration output.
 */
public class WPConnectivityUtil implements Serializable {

	private Logger log = Logger.getLogger(WPConnectivityUtil.class);

	/**
	 * Built once when the class loads, from the ProgramFiles environment variable; if that
	 * variable is unset the path starts with "null" and the exists check below fails.
	 */
	private final static String ipOverUsbExePath = System.getenv("ProgramFiles") + "\\Common Files\\Microsoft Shared" +
			"\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";

    private static WPConnectivityUtil instance = new WPConnectivityUtil();


	public WPConnectivityUtil() { }

	private String enumerateIpOverUsb() {
		File file = new File(ipOverUsbExePath);
		String enumOutput = null;
		// A missing executable leaves the result null, which main treats as no output.
		if (file.exists()) {
			try {
				enumOutput = execAndReadOutput(new String[]{ipOverUsbExePath});

			} catch (IOException e) {
				log.warn("Cannot execute IpOverUsbEnum utility", e);
			}
		}
		return enumOutput;
	}

	private static String execAndReadOutput(String cmdLine[]) throws IOException {
		final Process p = Runtime.getRuntime().exec(cmdLine);
		// Standard input is closed at once so the tool sees end of input instead of waiting for
		// it.
		p.getOutputStream().close();
		final InputStream err = p.getErrorStream();
		// Standard error is drained on its own thread so a full error pipe cannot stall the
		// process while standard output is read here; as a daemon the thread never keeps the JVM
		// alive.
		Thread errDrain = new Thread() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (err.read(buf) != -1) { }
				} catch (IOException e) {
				} finally {
					try { err.close(); } catch (IOException e) { }
				}
			}
		};
		errDrain.setDaemon(true);
		errDrain.start();
		StringBuffer sb = new StringBuffer();
		InputStream ins = p.getInputStream();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
				// Each line is re-terminated with CRLF, whatever line ending the tool used.
				sb.append("\r\n");
			}
		} finally {
			ins.close();
			p.destroy();
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		String output = WPConnectivityUtil.instance.enumerateIpOverUsb();
		System.out.println(output);
		// Ports count as found only when all three substrings are present.
		System.out.println("Are ports found: " + (output!=null && output.contains("eriCommands")
                &&output.contains("eriUI") && output.contains("eriCast")));

        System.out.println("Serial Number: " + (output != null ? parseSerial(output) : null));
	}

    // Returns the Guid of the only listed device, or null when none or several are listed
    static String parseSerial(String output)
    {
        String result = null;
        int index1 = output.indexOf("Guid: ");
        int index2 = output.lastIndexOf("Guid: ");
        // A result is given only when "Guid: " occurs exactly once, so two listed devices give
        // null. A line separator must follow it, and the text between the six-character marker and
        // that separator is returned: with a CRLF separator, "Guid: 1a2b\r\n" yields "1a2b".
        if (index1 != -1 && index1 == index2) {
            String subString = output.substring(index1 + 6);
            int index3 = subString.indexOf(System.getProperty("line.separator"));
            result = subString.substring(0, index3);
        }
        return result;
    }
}
