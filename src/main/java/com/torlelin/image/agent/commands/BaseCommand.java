/*
 * Common base for agent commands. It holds the CommandStatus that subclasses fill in, a timeout, a
 * list of string arguments and the serial of the target device. The status starts out not
 * succeeded, and the subclasses here set it to true inside execute. The device is looked up from
 * DeviceManager by serial each time it is needed, so setDeviceSerial has to be called before
 * execute.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.CommandStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand {
    protected List<String> arguments;
    protected CommandStatus status;
    private int timeout;

    protected String deviceSerial;

    public BaseCommand(CommandStatus status, int timeout) {
        this.timeout = timeout;
        this.status = status;
        this.arguments = new ArrayList<>();
        // A null status is accepted here, but getSt then hands null to subclasses.
        if (status != null) {
            status.setStatus(false);
        }
    }

    public abstract void execute();

    protected String getDeviceSerialNumber() {
        return this.deviceSerial;
    }

    protected String getDeviceName() {
        try {
            return getDevice().getDeviceInfo().getName();
        } catch (Exception ignore) {
            return "";
        }
    }

    public Device getDevice() {
        return DeviceManager.getInstance().getDeviceBySerialNumber(getDeviceSerialNumber());
    }

    public CommandStatus getSt() {
        return status;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public int getTimeout() {
        return this.timeout;
    }

    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
}
