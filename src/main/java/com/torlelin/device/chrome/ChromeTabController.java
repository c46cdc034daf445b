/*
 * Common contract for driving a device's Chrome tabs, implemented both over an adb forward and
 * through a remote agent service.
 */
package com.torlelin.device.chrome;

import java.util.List;

public interface ChromeTabController {

  void navigate(String url);

  String executeJavaScript(String script, long timeout);

  boolean waitForPageToLoad(long timeout);

  void close();

  boolean isCurrentTabActive(int id);

  String getActiveTabId();

  List<String> getTabIdList();

  boolean switchToTab(String tabId);
 
}
