/*
 * Extends Device with web-content access keyed by dump nodes: text, attributes, properties,
 * values, indexes, counts and items. It also adds scale support, a web session, web load, focus
 * and title state, a native-mode switch and more detailed package-activity lookups. Every member
 * is abstract, so each implementation decides how web data is read.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.iphone.SocketDeviceBase;

import java.util.Map;

import org.openqa.selenium.WebElement;

public interface ExtendedDevice extends Device {

	AbstractDevice getDump();

	boolean isUpdating();


	/**
	 * A caller can ask whether a given scale factor is accepted before using it; getScale reports
	 * the one in effect.
	 */
	public boolean isScaleSupported(double scale);


	public double getScale();


	public String getWebText(ViewNode l, WebElement e, int elementId, String text, long timeout);

	public Map<AppInfoKey, String> getWebValues();

	public String getWebTextAt(ViewNode l, int index);

	public String[] getWebItems(ViewNode l, int index);

	public int getWebCount(ViewNode l, int index);

	public String getWebAttribute(ViewNode l, String attribute);

	public String getWebProperty(ViewNode l, String property);

	public String getWebValue(ViewNode l, String text);

	public int getWebIndex(ViewNode l);

	public void setWebValue(ViewNode l, Integer i, int position);

	public void setWebValueAt(ViewNode l, Integer i, int position, Integer count);

	public boolean setAutoFocus(String method, boolean explicit);

	public boolean isWebReady();

	public int getWebTimeout();

	public void setJsEnabled(boolean jsEnabled);

	SocketDeviceBase getWebSession();

	/**
	 * Overloads the two-argument getPackageActivityDetail from Device with a third flag.
	 */
	AppInfo getPackageActivityDetail(String adbShellPath, boolean shellWithSeparatedOutput, boolean search);

	void setNative(boolean nativeApp);

	/**
	 * Adds a cached-package-info flag and a search string to the four-argument lookup.
	 */
	AppInfo findPackageActivityDetail(String currentActivity, boolean detailedContext, boolean useCachedPkgInfo, String toFind);

	boolean isWebLoaded();

	void setWebLoaded(Boolean b);

	void setWebFocused(Boolean b);

	void setWebTitle(String s);

	/** Whether the device's touches are being recorded (analog recording is on). */
	boolean isTouchRecordingEnabled();

}
