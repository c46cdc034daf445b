/*
 * Stand-in for com.torlelin.saga.client.ReportServiceFactory (the JSON report library, not on
 * Maven Central).
 */
package com.torlelin.saga.client;

public class ReportServiceFactory {

	private ReportServiceFactory() {
	}

	/** A report service that keeps its reports in memory until each is generated into a folder. */
	public static ReportService createService() {
		return new ReportService();
	}
}
