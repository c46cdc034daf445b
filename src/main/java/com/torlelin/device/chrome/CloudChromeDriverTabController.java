/*
 * Implements BrowserDriver by forwarding each call, tagged with the device serial number, to the
 * ChromeDriver operations of a remote agent's AndroidDevicesService.
 */
package com.torlelin.device.chrome;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.android.BrowserDriver;

import java.util.List;

public class CloudChromeDriverTabController implements BrowserDriver {


    private final String serialNumber;
    private final AndroidDevicesService devicesService;

    public CloudChromeDriverTabController(DeviceInfoImpl deviceDescriptor) {
        this.serialNumber = deviceDescriptor.getSerialNumber();
        // agentHost is split into host, port and agent name at indexes 0, 1 and 2. A non-numeric
        // port makes Integer.parseInt throw NumberFormatException.
        String[] hostAndPort = RemoteAgentManager.splitHostAndPort(deviceDescriptor.getAgentHost());
        final String host = hostAndPort[0];
        final String agentName = hostAndPort[2];
        // The service is created with a fixed 60000 timeout and the descriptor's secured flag.
        devicesService = AgentManagementClientFactory
            .createAndroidService(host, Integer.parseInt(hostAndPort[1]), agentName, 60000, deviceDescriptor.isSecured());
    }

    @Override
    public String executeScript(String script, long timeout) {
        return devicesService.chromeDriverExecuteScript(serialNumber, script, timeout);
    }

    @Override
    public void navigate(String url) {
        devicesService.chromeDriverNavigate(serialNumber, url);
    }

    @Override
    public void close() {
        devicesService.chromeDriverClose(serialNumber);
    }

    /**
     * Makes the same remote call as navigate.
     */
    @Override
    public void get(String url) {
        devicesService.chromeDriverNavigate(serialNumber, url);
    }

    @Override
    public String getActiveTabId() {
        return devicesService.chromeDriverGetActiveTabId(serialNumber);
    }

    @Override
    public List<String> getTabIdList() {
        return devicesService.chromeDriverGetTabIdList(serialNumber);
    }

    @Override
    public boolean switchToTab(String tabId) {
        return devicesService.chromeDriverSwitchToTab(serialNumber, tabId);
    }


}
