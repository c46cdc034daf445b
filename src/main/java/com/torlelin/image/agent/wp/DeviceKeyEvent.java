/*
 * Pairs a device with a desktop key event so both can be passed on as one value; the constructor
 * stores both references as given in public mutable fields.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class DeviceKeyEvent
{

    public static Logger log = Logger.getLogger(DeviceKeyEvent.class);

    public AbstractDevice device = null;
    public KeyEvent keyEvent = null;

    public DeviceKeyEvent(AbstractDevice device, KeyEvent keyEvent)
    {
        this.device = device;
        this.keyEvent = keyEvent;
    }
}
