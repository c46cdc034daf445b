/*
 * Accepts only names ending in ".smali", case-sensitively, whatever the directory.
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.FilenameFilter;

public final class SmaliFilenameFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String filename) {
        return filename.endsWith(".smali");
    }
}
