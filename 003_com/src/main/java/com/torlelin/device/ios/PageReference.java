package com.torlelin.device.ios;

import com.sun.jna.Structure;

public class PageReference extends webinspector_page implements Structure.ByReference {
}
