/*
 * Output of ElementLocator; key and value stay null for absolute results.
 */
package com.torlelin.recorder;

public final class LocatorResult {
	public boolean absolute = false;
	public String xpath = null;
	public String key = null;
	public String value = null;
}
