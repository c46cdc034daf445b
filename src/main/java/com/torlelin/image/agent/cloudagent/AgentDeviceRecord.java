/*
 * Holds one device as seen by the cloud agent and the cloud server, together with a tag and a
 * numeric state. Owner and status labels are derived from the server info, and equality and
 * hashing use only the tag and the server info. Most server-derived getters need serverDeviceInfo
 * to be set, either through the four-argument constructor or setServerDeviceInfo.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;

import org.joda.time.DateTime;

public class AgentDeviceRecord {

    private DeviceInfoImpl device;
    private CloudDeviceInfo deviceInfo;
    private CloudServerDeviceInfo serverDeviceInfo;
    private String tag;
    /**
     * Starts at -1 until setState is called.
     */
    private int state = -1;

    /**
     * Leaves tag and serverDeviceInfo null, so getNotes, getAudioSupport, getDeviceStatus,
     * getOwnerLabel and getLastUsed need setServerDeviceInfo first.
     */
    public AgentDeviceRecord(DeviceInfoImpl device, CloudDeviceInfo deviceInfo) {
        this.device = device;
        this.deviceInfo = deviceInfo;
    }

    public AgentDeviceRecord(DeviceInfoImpl device, CloudDeviceInfo deviceInfo, CloudServerDeviceInfo serverDeviceInfo, String tag) {
        this.device = device;
        this.deviceInfo = deviceInfo;
        this.tag = tag;
        this.serverDeviceInfo = serverDeviceInfo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public CloudDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceInfoImpl getDevice() {
        return device;
    }

    public void setDevice(DeviceInfoImpl device) {
        this.device = device;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Reads the agent host and name from the local DeviceInfoImpl rather than from the cloud info.
     */
    public String getAgentName() {
        return device.getAgentHost();
    }

    public String getDeviceName() {
        return device.getName();
    }

    public String getNotes() { return serverDeviceInfo.getNotes(); }

    public Boolean getAudioSupport() { return serverDeviceInfo.getAudioSupport(); }

    public String getDeviceId() {
        return device.getSerialNumber();
    }

    public String getDeviceType() {
        return device.getDeviceType().toString();
    }

    public CloudServerDeviceInfo getServerDeviceInfo() {
        return serverDeviceInfo;
    }

    public void setServerDeviceInfo(CloudServerDeviceInfo serverDeviceInfo) {
        this.serverDeviceInfo = serverDeviceInfo;
    }

    /**
     * Prefixes the server status with the reservation state; an owner name with status S gives
     * "reserved S", and no owner gives "unreserved S".
     */
    private String buildStatus() {
        String caStatusStr = serverDeviceInfo.getDeviceStatus();
        String ownerName = serverDeviceInfo.getOwnerUsername();

        String reservationName = ownerName == null ? "unreserved" : "reserved";
        String result = reservationName + " " + caStatusStr;

        return result;
    }

    public String getDeviceStatus() {
        return buildStatus();
    }

    /**
     * True only when cached user info exists and the logic for the current principal reports the
     * device as reserved for that user.
     */
    public boolean isAccessibleByCurrentUser() {
        CloudServerClient cs = CloudServerClient.getInstance();

        String userName = cs.getPrincipal();
        CloudServerUserInfo userInfo = CloudCacheHolder.CACHE.getCloudServerUserInfo();

        CloudServerLogic cloudServerLogic = cs.getLogic(userName);

        if (userInfo != null && cloudServerLogic.isDeviceReservedForMe(getServerDeviceInfo())) {
            return true;
        }

        return false;
    }

    public String getOwnerLabel() {
        // Empty when there is no owner; otherwise user@host.
        return this.serverDeviceInfo.getOwnerUsername() == null ? "" : this.serverDeviceInfo.getOwnerUsername() + "@" + this.serverDeviceInfo.getOwnerHost();
    }

    public DateTime getLastUsed() {
        return this.serverDeviceInfo.getLastUsed();
    }

    /**
     * Device, deviceInfo and state are ignored, so two records for the same tag and server info
     * are equal even if their local data differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AgentDeviceRecord that = (AgentDeviceRecord) o;

        if (tag != null ? !tag.equals(that.tag) : that.tag != null) {
            return false;
        }
        return serverDeviceInfo != null ? serverDeviceInfo.equals(that.serverDeviceInfo) : that.serverDeviceInfo == null;
    }

    /**
     * Built from the same two fields as equals, so equal records hash alike.
     */
    @Override
    public int hashCode() {
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (serverDeviceInfo != null ? serverDeviceInfo.hashCode() : 0);
        return result;
    }
}
