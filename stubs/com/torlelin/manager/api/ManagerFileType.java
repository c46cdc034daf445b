/*
 * Stand-in for com.torlelin.manager.api.ManagerFileType (the reporting server's client library,
 * not on Maven Central): the kinds of file a test result carries.
 */
package com.torlelin.manager.api;

public enum ManagerFileType {
	zip,
	log
}
