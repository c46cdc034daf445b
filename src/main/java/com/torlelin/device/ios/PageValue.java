/*
 * JNA by-value form of the native web-inspector tab structure.
 */
package com.torlelin.device.ios;

import com.sun.jna.Structure;

public class PageValue extends ExperideviceLibrary.experi_webinspector_tab implements Structure.ByValue {
}
