package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.spi.DiskEntry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Reads stored files into disk entries.
 */
public class DiskEntryProvider {

    public DiskEntry read(File file) throws IOException {
        return new DiskEntryImpl(this, file, file.getName(), FileUtils.readFileToByteArray(file));
    }
}
