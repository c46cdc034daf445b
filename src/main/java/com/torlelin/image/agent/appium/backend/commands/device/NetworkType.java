/*
 * Lists network modes with a bit mask, the key name the controller is queried with, and display
 * text. ALL's mask 6 is WIFI (2) plus DATA (4). NONE and ALL have empty key names.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

public enum NetworkType {
    NONE(0, "", "None"),
    AIRPLANE(1, "airplane_mode", "Airplane Mode"),
    WIFI(2, "wifi", "WiFi"),
    DATA(4, "mobile_data", "Mobile Data"),
    ALL(6, "", "All");

    final int bitMask;
    final String keyName;
    public final String txt;

    NetworkType(int bitMask, String keyName, String txt) {
        this.keyName = keyName;
        this.bitMask = bitMask;
        this.txt = txt;
    }

    /**
     * Maps exact mask values back to a mode; every other number, including 3, 5 and 6, yields ALL.
     */
    static NetworkType fromNum(long num) {
        if (num == 0)
            return NONE;
        if (num == 1)
            return AIRPLANE;
        if (num == 2)
            return WIFI;
        if (num == 4)
            return DATA;
        return ALL;
    }
}
