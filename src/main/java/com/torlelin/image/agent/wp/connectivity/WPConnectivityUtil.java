/*
 * Runs the IpOverUsbEnum tool or another utility as a child process, captures its standard output
 * and parses it for a single GUID used as the USB serial. Outcomes travel through return values
 * and through lastResultCode on the shared instance. The run methods set it only on failure and
 * parseSerialNumber sets it for any non-null output, so callers read it after both.
 * updateHostFromList copies IPs from a device-list message onto a Windows Phone device.
 */
package com.torlelin.image.agent.wp.connectivity;

import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WPConnectivityUtil {

	private static Logger log = LoggerFactory.getLogger(WPConnectivityUtil.class);

	// 1: no guid found, 2: single guid found, 3: several guids, 4: utility missing, 999: execution failed
	public int lastResultCode;

	private static WPConnectivityUtil instance = new WPConnectivityUtil();

	private static final String ipOverUsbPath;

	static {
		ipOverUsbPath = System.getenv("ProgramFiles")
				+ "\\Common Files\\Microsoft Shared\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";
	}

	public static WPConnectivityUtil getInstance() {
		return instance;
	}

	/**
	 * Example: output "Guid: ab12\r\n" has one tag, so the text after it up to the line separator,
	 * ab12, is returned with code 2. No tag gives null and code 1, and two tags give null and code
	 * 3. Null input returns null and leaves the code as it was.
	 */
	public final String parseSerialNumber(String ipOverUsbResult) {
		String retVal = null;

		if (ipOverUsbResult != null) {
			String guidTag = "Guid: ";

			int firstGuidLbl = ipOverUsbResult.indexOf(guidTag);
			int lastGuidLbl = ipOverUsbResult.lastIndexOf(guidTag);
			if (firstGuidLbl == -1) {
				lastResultCode = 1;
			} else if (firstGuidLbl != lastGuidLbl) {
				lastResultCode = 3;
			} else {
				String subStr = ipOverUsbResult.substring(firstGuidLbl + guidTag.length());
				int end = subStr.indexOf(System.getProperty("line.separator"));
				retVal = subStr.substring(0, end);
				lastResultCode = 2;
			}
		}
		return retVal;
	}

	/**
	 * True only when the output contains all three of eriCommands, eriUI and eriCast; null gives
	 * false.
	 */
	public static boolean hasExpectedPorts(String ipOverUsbResult) {
		boolean retVal = false;
		if (ipOverUsbResult != null) {
			if (ipOverUsbResult.contains("eriCommands") && ipOverUsbResult.contains("eriUI")
					&& ipOverUsbResult.contains("eriCast")) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * On success the output is returned and lastResultCode is not touched. A missing file gives
	 * null and code 4, and an I/O failure gives null and code 999.
	 */
	public final String runIpOverUsbEnum() {
		String res = null;
		File cmd = new File(ipOverUsbPath);
		if (cmd.exists()) {
			try {
				ArrayList<String> toExecute = new ArrayList<String>();
				toExecute.add(ipOverUsbPath);
				String[] arr = toExecute.toArray(new String[toExecute.size()]);
				res = execute(arr);
			} catch (IOException e) {
				lastResultCode = 999;
				log.warn("Cannot execute IpOverUsbEnum utility", e);
			}
		} else {
			lastResultCode = 4;
		}
		return res;
	}

	public final String runUtility(String cmdPath, String args) {
		String res = null;
		File cmd = new File(cmdPath);

		if (cmd.exists()) {

			ArrayList<String> toExecute = new ArrayList<String>();
			toExecute.add(cmdPath);
			// Arguments are split on whitespace, so "-a  b" becomes the two arguments -a and b,
			// and no single argument can contain a space.
			toExecute.addAll(Arrays.asList(StringUtils.split(args)));
			try {
				String[] arr = toExecute.toArray(new String[toExecute.size()]);
				res = execute(arr);
			} catch (IOException e) {
				lastResultCode = 999;
				// Logs only the file name after the last backslash, e.g. tool.exe from
				// a\b\tool.exe.
				log.warn("Cannot execute " + cmdPath.substring(cmdPath.lastIndexOf('\\') + 1) + " utility", e);
			}
		} else {
			lastResultCode = 4;
		}

		return res;
	}

	/**
	 * Updates only the first entry whose id equals the device's WP identifier, and only when its
	 * on-time is above 5000. The host becomes its first switch IP and instrumentationIp its first
	 * other IP. Any exception, such as an empty IP array, returns false even if setHost already
	 * ran.
	 */
	public static boolean updateHostFromList(WindowsPhoneDevice device, WPDeviceListMsg deviceList) {
		boolean changed = false;
		try {
			for (WPDeviceMsg dev : deviceList.getDevices()) {
				if (dev.getId().equals(device.getDeviceInfo().getWpIdentifier())) {
					if (dev.getStatus() != null) {
						if (dev.getStatus().getMsOnTime() > 5000) {
							device.getDeviceInfo().setHost(dev.getStatus().getSwitchIPs()[0]);
							device.getDeviceInfo().instrumentationIp = dev.getStatus().getOtherIPs()[0];
							changed = true;
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			changed = false;
		}
		return changed;
	}

	private static String execute(String[] cmd) throws IOException {
		String retval = "";

		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Standard input is closed at once so the tool sees end of input; standard error is
		// discarded.
		process.getOutputStream().close();
		StringBuffer stringBuffer = new StringBuffer();
		InputStream stderr = process.getInputStream();
		try {
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(stderr, "UTF-8"));
			while ((line = br.readLine()) != null) {
				stringBuffer.append(line);
				// Each line ends in \r\n whatever the tool wrote, and no output gives an empty
				// string.
				stringBuffer.append("\r\n");
			}
		} finally {
			stderr.close();
			process.destroy();
		}

		retval = stringBuffer.toString();

		return retval;
	}

	public static void main(String[] args) {
		String check = WPConnectivityUtil.getInstance().runIpOverUsbEnum();
		System.out.println(check);
		System.out.println("Are ports found: " + hasExpectedPorts(check));
		System.out.println("Serial Number: " + WPConnectivityUtil.getInstance().parseSerialNumber(check));
	}

}
