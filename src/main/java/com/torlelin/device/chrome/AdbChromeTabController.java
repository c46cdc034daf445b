/*
 * Controls Chrome tabs on an Android device over adb, by forwarding a local TCP port to the
 * browser's debug socket and driving it through a ChromeDebugClient. The constructor optionally
 * creates the adb forward, builds the client, and records the forward under the name chrome in the
 * supplied PortForwarder registry. Tab operations then delegate straight to the client, and close
 * tears down both the client and the adb forward.
 */
package com.torlelin.device.chrome;

import com.torlelin.device.adb.chrome.ChromeDebugClient;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.logging.LoggerFactory2;

import java.util.List;

import org.apache.log4j.Logger;

public class AdbChromeTabController implements ChromeTabController {
  public static Logger _log = LoggerFactory2.getLogger(AdbChromeTabController.class);
  private final ChromeDebugClient chromeClient;
  private final PortForwarder portForwardRegistry;
  /**
   * Used as both the registry key and the mapping name, so a registry holds one chrome entry at a
   * time.
   */
  final String browserName  = "chrome";
  private final ShellService shellService;

  public AdbChromeTabController(String serial,
                                int chromeRemotePort,
                                SocketChannelFactory socketChannelFactory,
                                long timeoutMs,
                                PortForwarder runningForwardRegistry,
                                String localAbstractForward,
                                boolean startForward,
                                ShellService shellService) {
    this.shellService = shellService;
    // With port 9222, name devtools and startForward true, the forward is tcp:9222 to
    // localabstract:devtools. With startForward false, it targets localfilesystem:devtools
    // instead.
    if (localAbstractForward != null){
      String forwardOutput = shellService.adbShellWithDefaultTimeout(ADBCommand.Forward.FORWARD, new String[]{"tcp:" + chromeRemotePort, ((startForward) ? "localabstract:" : "localfilesystem:") + localAbstractForward});
      _log.debug(forwardOutput);
    }
    this.portForwardRegistry = runningForwardRegistry;
    try {
      this.chromeClient = new ChromeDebugClient(serial, chromeRemotePort, socketChannelFactory, timeoutMs);
    }  catch (Exception ex){
      shellService.adbShellWithDefaultTimeout(ADBCommand.Forward.REMOVE, new String[]{"tcp:" + chromeRemotePort});
      throw ex;
    }
    registerForward(chromeRemotePort);
  }

  private void registerForward(int chromeRemotePort) {
    // Any earlier chrome entry is removed first, so the new mapping replaces it.
    closeExistingForward();
    final PortMapping portMapping = new PortMapping();
    portMapping.local = chromeRemotePort;
    // Local and device port are both the remote port number, while remotePort is set to -1.
    portMapping.remotePort = -1;
    portMapping.name = browserName;
    portMapping.devicePort = portMapping.local;
    portForwardRegistry.putForward(browserName, portMapping);
  }


  private void closeExistingForward() {
    try {
      portForwardRegistry.removeForward(browserName);
    } catch (Exception ex) {
      _log.info("cannot close Chrome port:");
    }
  }

  /**
   * Navigation and the tab methods below pass straight through to chromeClient.
   */
  @Override
  public void navigate(String url) {
    chromeClient.navigate(url);
  }

  @Override
  public String executeJavaScript(String script,long time) {
    String result = chromeClient.executeJavaScript(script,time);
    return result;
  }

  @Override
  public boolean waitForPageToLoad(long timeout) {
    return chromeClient.waitForPageToLoad(timeout);
  }

  @Override
  public void close() {
    chromeClient.close();
    // The forward is removed using the client's port after the client is closed. A failure here is
    // logged, not rethrown.
    try {
      this.shellService.adbShellWithDefaultTimeout(ADBCommand.Forward.REMOVE, new String[]{"tcp:" + this.chromeClient.getPort()});
    } catch (Exception ex) {
      _log.warn("failed to remove chrome forwarding", ex);
    }
  }

  @Override
  public boolean isCurrentTabActive(int id) {
    return chromeClient.isCurrentTabActive(id);
  }

  @Override
  public String getActiveTabId() {
    return chromeClient.getActiveTabId();
  }

  @Override
  public List<String> getTabIdList() {
    return chromeClient.getTabIdList();
  }

  @Override
  public boolean switchToTab(String tabId) {
    return chromeClient.switchToTab(tabId);
  }

}
