package com.torlelin.uiautomator.test.utils;

/**
 * Tag-style logging (as on Android) for code shared with the UiAutomator server.
 */
public interface ILogWrapper {

	void i(String tag, String msg);

	void i(String tag, String msg, Throwable e);

	void d(String tag, String msg);

	void d(String tag, String msg, Throwable e);

	void trace(String tag, String msg);

	void w(String tag, String msg);

	void w(String tag, String msg, Throwable e);

	void e(String tag, String msg);

	void e(String tag, String msg, Throwable e);
}
