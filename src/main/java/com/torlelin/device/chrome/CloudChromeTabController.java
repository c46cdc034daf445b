/*
 * Implements ChromeTabController against a remote agent. Every operation is an
 * AndroidDevicesService call keyed by the serial number, and the class holds no local state beyond
 * the service handle.
 */
package com.torlelin.device.chrome;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.RemoteAgentManager;

import java.util.List;

public class CloudChromeTabController implements ChromeTabController {

  private final String serialNumber;
  private final AndroidDevicesService devicesService;

  public CloudChromeTabController(String serialNumber, String agentHost, boolean ssl, long connTimeout){
    this.serialNumber = serialNumber;
    String[] hostAndPort = RemoteAgentManager.splitHostAndPort(agentHost);
    // Index 1 of the split agent host is the port, so a non-numeric value throws
    // NumberFormatException before any service is created.
    final int port = Integer.parseInt(hostAndPort[1]);
    final String agentName = hostAndPort[2];
    // The service gets a fixed 360000 timeout, while connTimeout is used only for
    // chromeInitClient.
    devicesService = AgentManagementClientFactory
      .createAndroidService(hostAndPort[0], port, agentName, 360000, ssl);
    // The remote Chrome client is initialized eagerly. If this call throws, no controller is
    // created.
    devicesService.chromeInitClient(serialNumber, true, connTimeout);
  }

  @Override
  public void navigate(String url) {
    devicesService.chromeNavigate(serialNumber, url);
  }

  @Override
  public String executeJavaScript(String script, long timeout) {
    return devicesService.chromeExecuteJavaScript(serialNumber, script, timeout);
  }

  @Override
  public boolean waitForPageToLoad(long timeout) {
    return devicesService.chromeWaitForPageToLoad(serialNumber, timeout);
  }

  @Override
  public void close() {
    devicesService.chromeClose(serialNumber);
  }

  @Override
  public boolean isCurrentTabActive(int id) {
    return devicesService.chromeIsCurrentTabActive(serialNumber,id);
  }

  @Override
  public String getActiveTabId() {
    return devicesService.chromeGetActiveTabId(serialNumber);
  }

  @Override
  public List<String> getTabIdList() {
    return devicesService.chromeGetTabIdList(serialNumber);
  }

  @Override
  public boolean switchToTab(String tabId) {
    return devicesService.chromeSwitchToTab(serialNumber, tabId);
  }

}
