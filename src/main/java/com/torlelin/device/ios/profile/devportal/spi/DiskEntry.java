/*
 * Exposes a stored file together with its name and raw bytes.
 */
package com.torlelin.device.ios.profile.devportal.spi;

import java.io.File;

public interface DiskEntry {

    File getFile();
    String getName();
    byte[] getBytes();
}
