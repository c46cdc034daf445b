package com.torlelin.device.ios;

import com.sun.jna.Structure;

public class PageValue extends webinspector_page implements Structure.ByValue {
}
