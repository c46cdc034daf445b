/*
 * Accepts any file or folder whose name contains "smali" anywhere, such as "smali_classes2" or
 * "a.smali".
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.FileFilter;

final class SmaliFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.getName().contains("smali");
    }
}
