/*
 * Accepts files whose names start with fbsimctl, to locate the fbsimctl archive.
 */
package com.torlelin.ios.simulator;

import java.io.File;
import java.io.FileFilter;

final class FbsimctlFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith("fbsimctl");
    }
}
