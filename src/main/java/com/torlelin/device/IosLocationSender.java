/*
 * Sets or clears a mock GPS location for an iOS controller. A local device is handled through
 * IosUtils; a remote one goes through an agent service created from the agent address and closed
 * after each call. Both methods use the same local/remote split and rethrow any failure as
 * InternalException with DEVICE_INTERACTION.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.image.agent.InternalException;

class IosLocationSender implements LocationSender {
    final IosDeviceController owner;

    IosLocationSender(final IosDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public void sendLocation(MockLocation location) {

        // The local path identifies the device by getDeviceSerialNumber, whereas the remote path
        // sends getSerialNumber.
        if (!this.owner.deviceInfo.isRemote()) {
            try {
                IosUtils.setDeviceLocation(this.owner.deviceInfo.getDeviceSerialNumber(),
                        String.valueOf(location.latitude()), String.valueOf(location.longitude()));
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);

            }

        } else {
            IosDevicesService client = null;
            try {
                // The address is split on ":" into host and port, e.g. "agent:8889" becomes
                // "agent" and 8889. A missing port raises an index exception, which the catch
                // wraps like any other failure.
                String[] agentHostPort = this.owner.deviceInfo.getAgentAddress().split(":");
                client = AgentManagementClientFactory.createIosService(agentHostPort[0], Integer.parseInt(agentHostPort[1]),
                        30000, this.owner.deviceInfo.getAgentKey());
                // Coordinates travel as String.valueOf text of the doubles, so 32.5 is sent as
                // "32.5".
                client.setLocation(this.owner.deviceInfo.getSerialNumber(), String.valueOf(location.latitude()), String.valueOf(location.longitude()));
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);

            } finally {
                // The client is closed whether setLocation succeeds or throws. It is null only
                // when creation itself failed.
                if (client != null) {
                    AgentManagementClientFactory.closeClient(client);
                }
            }
        }
    }

    @Override
    public void clearLocation() {

        // Same split as sendLocation, but only the serial number is sent, with no coordinates.
        if (!this.owner.deviceInfo.isRemote()) {
            try {
                IosUtils.clearLocation(this.owner.deviceInfo.getDeviceSerialNumber());
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);

            }

        } else {
            IosDevicesService client = null;
            try {
                String[] agentHostPort = this.owner.deviceInfo.getAgentAddress().split(":");
                client = AgentManagementClientFactory.createIosService(agentHostPort[0], Integer.parseInt(agentHostPort[1]),
                        30000, this.owner.deviceInfo.getAgentKey());
                client.clearLocation(this.owner.deviceInfo.getSerialNumber());
            } catch (Exception e) {
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);

            } finally {
                if (client != null) {
                    AgentManagementClientFactory.closeClient(client);
                }
            }
        }
    }
}
