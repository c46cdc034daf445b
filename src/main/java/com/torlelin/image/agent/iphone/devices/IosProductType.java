/*
 * Maps usbmux product ids to named product types, where several constants share one display name.
 * getProductId scans all constants in order and returns the first one with that id. Any other id
 * logs a warning and gives Unknown, whose id is -1, so -1 returns Unknown without a warning.
 */
package com.torlelin.image.agent.iphone.devices;

public enum IosProductType {
    iPhone1_1(0x1290, "iPhone1"),
    iPhone1_2(0x1292, "iPhone1"),
    iPhone2_1(0x1294, "iPhone2"),
    iPhone3_1(0x1297, "iPhone3"),
    iPhone3_2(0x129B, "iPhone3"),
    iPhone3_3(0x129C, "iPhone3"),
    iPod1_1(0x1291, "iPod1"),
    iPod1_2(0x1293, "iPod1"),
    iPod2_2(0x1296, "iPod2"),
    iPod3_1(0x1299, "iPod3"),
    iPod4_1(0x129E, "iPod4"),
    iPad0_1(0x1295, "iPad0"),
    iPad1_1(0x129A, "iPad1"),
    iPad2_1(0x129F, "iPad2"),
    iPad2_2(0x12A2, "iPad2"),
    iPad2_3(0x12A3, "iPad2"),
    iPad3_1(0x12A4, "iPad3"),
    iPadMini(0x12AB, "iPadMini"),
    iPod5_1(0x12AA, "iPod5"),
    iPhone_c(0x12A8, "iPhoneC"),
    Unknown(-1, "IOSDevice");

    int id;
    String name;

    IosProductType(int i, String name) {
        id = i;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static IosProductType getProductId(int id) {
        for (IosProductType productType : IosProductType.values()) {
            if (productType.getId() == id)
                return productType;
        }
        IosDevice._log.warn("Unknown ios product ID: " + id);
        return Unknown;
    }

};
