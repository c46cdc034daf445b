/*
 * Declares browser control on a device: running scripts with a timeout, loading pages, and listing
 * and switching tabs.
 */
package com.torlelin.device.android;

import java.util.List;

public interface BrowserDriver {
    void close();
    String executeScript(String javaScriptCode, long timeout);
    void navigate(String url);
    void get(String url);
    String getActiveTabId();
    List<String> getTabIdList();
    boolean switchToTab(String id);

}
