package com.torlelin.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * The name and addresses this machine is known by on the network.
 */
public class NetworkIdentity {

	private NetworkIdentity() {
	}

	/**
	 * The local host name; "localhost" when the name cannot be resolved.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The MAC address of the interface that holds the local host's address, as "AA-BB-CC-DD-EE-FF";
	 * it and that IP address are put into info as "MAC_Address" and "IP_Address". Null when the
	 * address or its interface cannot be found.
	 */
	public static String getMacAddress(Map<String, String> info) {
		try {
			InetAddress address = InetAddress.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
			if (mac == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			info.put("IP_Address", address.getHostAddress());
			info.put("MAC_Address", sb.toString());
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
