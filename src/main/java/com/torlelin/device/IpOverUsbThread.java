package com.torlelin.device;

import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.service.AutomationAssistantServiceConnector;
import com.torlelin.service.ServiceResult;

import org.apache.log4j.Logger;

/**
 * Thread to restart IP over USB service.
 * 
 */
final class IpOverUsbThread extends Thread {

    /**
     * 
     * @param name String
     */
    IpOverUsbThread(DeviceRegistry registry, String name) {
        super(name);
    }

    /** Restarts the service and logs the reason. */
    @Override
    public final void run() {
        WPDeviceManager deviceManager = WPDeviceManager.getInstance();
        AutomationAssistantServiceConnector client = new AutomationAssistantServiceConnector();
        // Restarts the service named "IpOverUsbSvc" through the connector.
        ServiceResult result = client.restartService("IpOverUsbSvc");
        // The reason is logged under a logger named for the device manager instance's runtime
        // class.
        Logger.getLogger(deviceManager.getClass()).info(result.getReason());
    }

}
