package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;

/**
 * Callbacks are invoked synchronously on the notifying thread, one listener after another, so slow
 * work in one delays the rest.
 */
public interface AgentEventListener {

    void onAgentAdded(String location, CloudAgentClient agent);

    /**
     * Called when the connection to an agent has been established
     *
     * @param location the agent location on the device
     * @param agent    the agent
     */
    void onAgentReady(String location, CloudAgentClient agent);

    /**
     * Called when the connection to an agent has been closed
     *
     * @param location the agent location on the device
     * @param agent    the agent
     */
    void onAgentClosed(String location, CloudAgentClient agent);


    void onAgentUpdated(String agentHost, CloudAgentClient client);

    /**
     * Called when a session has been started on a device.
     *
     * @param session the session
     */
    void onSessionStarted(DeviceInfoImpl session);


    /**
     * Called when a session has ended on a device.
     *
     * @param session the session
     */
    void onSessionEnded(DeviceInfoImpl session);

}
