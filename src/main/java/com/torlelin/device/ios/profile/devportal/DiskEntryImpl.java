/*
 * Holds a file, its name and its byte content as a DiskEntry, plus a DiskEntryProvider reference
 * that has no getter and is reachable only inside the package. Each getter returns its field as
 * stored, so getBytes hands out the same array every time.
 */
package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.spi.DiskEntry;

import java.io.File;

class DiskEntryImpl implements DiskEntry {
    final File file;
    final String name;
    final byte[] bytes;
    final DiskEntryProvider provider;

    DiskEntryImpl(DiskEntryProvider provider, File file, String name, byte[] bytes) {
        this.provider = provider;
        this.file = file;
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
