package com.torlelin.report.model;

/**
 * The data rows of one report step, kept as key and value properties in the order they were put.
 */
public class ResultData extends ResultDebugProperties {

	@Override
	public String toString() {
		return "ResultData " + getProperties();
	}
}
