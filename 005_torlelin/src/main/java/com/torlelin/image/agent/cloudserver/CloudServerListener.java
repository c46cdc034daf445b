package com.torlelin.image.agent.cloudserver;

import com.torlelin.device.U;

/**
 * Callbacks for cloud server registration and device reservation changes.
 */
public interface CloudServerListener {
    void cloudServerAdded(String name, CloudServerDetails cloudServerInfo);
    void cloudServerRemoved(String name, CloudServerDetails cloudServerInfo);
    void cloudServerDeviceReserved(U device);
    void cloudServerDeviceReleased(U device);
}
