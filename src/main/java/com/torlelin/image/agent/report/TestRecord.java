/*
 * Mutable record of one test run, with the fields the reports properties file stores.
 */
package com.torlelin.image.agent.report;

public final class TestRecord {
	public String name = null;
	public boolean status = true;
	public String location = null;
	public String time = "Unknown";
	public String startText = "";
	public long startMillis = 0;
}
