/*
 * Maps a Windows service's state, as printed by sc query, to a ServiceStatus. It falls back to
 * SERVICE_STATUS_CANNOT_IDENTIFY for unknown codes, unparsable output or a failed launch.
 */
package com.torlelin.utils;

import com.torlelin.imagestudio.model.ServiceStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsServiceUtil {

	private static Logger _log = LoggerFactory.getLogger(WindowsServiceUtil.class);
	/**
	 * Numeric state codes as sc prints them. Any code not listed maps to null, which later becomes
	 * CANNOT_IDENTIFY.
	 */
	private static Map<String, ServiceStatus> statusByCode = new HashMap<String, ServiceStatus>();

	static {
		statusByCode.put("1", ServiceStatus.SERVICE_STATUS_STOPPED);
		statusByCode.put("2", ServiceStatus.SERVICE_STATUS_STARTING);
		statusByCode.put("3", ServiceStatus.SERVICE_STATUS_STOPPING);
		statusByCode.put("4", ServiceStatus.SERVICE_STATUS_RUNNING);
	}

	public static ServiceStatus queryServiceStatus(String serviceName) {
		ServiceStatus status = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		try {
			// The service name is appended to the command string, and Runtime.exec splits that
			// string on whitespace.
			Process process = Runtime.getRuntime().exec("sc query " + serviceName);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					try {
						if (!line.contains(":")) {
							continue;
						}
						int indexOfColon = line.trim().indexOf(":");
						// Takes the three characters after the colon in the trimmed line, so
						// "STATE : 4  RUNNING" gives "4". A line too short for this throws, and
						// the line is skipped.
						String statusCode = line.trim().substring(indexOfColon + 1, indexOfColon + 4).trim();

						// A STATE line decides the result and stops the scan. Another line
						// containing RUNNING also sets the result, but scanning continues.
						if (line.trim().startsWith("STATE")) {
							status = statusByCode.get(statusCode);
							break;
						} else if (line.trim().contains("RUNNING")) {
							status = statusByCode.get(statusCode);
						}
					} catch (Exception e) {
						continue;
					}
				}
			} finally {
				// Runs after try-with-resources has closed the reader; it then ends the process
				// and closes its other streams.
				process.destroy();
				process.getErrorStream().close();
				process.getOutputStream().close();
			}
		} catch (Exception e) {
			_log.error("Cannot identify windows service status",e);
			status = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}

		if(status==null){
			status = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}

		return status;
	}


	/**
	 * Manual check that prints the status of several service names, including one that does not
	 * exist.
	 */
	public static void main(String[] args) {
		System.out.println("ecaservice : " + queryServiceStatus("ecaservice"));
		System.out.println("cloudserver : " + queryServiceStatus("cloudserver"));
		System.out.println("IpOverUsbSvc : " + queryServiceStatus("IpOverUsbSvc"));
		
		System.out.println("hidserv : " + queryServiceStatus("hidserv"));
		System.out.println("Apple Mobile Service : " + queryServiceStatus("\"Apple Mobile Device\""));
		System.out.println("Non Existent Service : " + queryServiceStatus("NON_EXISTENT_SERIVCE"));
		
	}
	
	

}
