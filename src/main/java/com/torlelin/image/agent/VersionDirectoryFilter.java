/*
 * Accepts only directories named v, digits, a dot, digits, then anything: v2.10-beta passes, while
 * v2 or a plain file does not.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.io.FileFilter;

public final class VersionDirectoryFilter implements FileFilter
{
    public final boolean accept(final File pathname) {
        if (pathname.isDirectory()) {
            return pathname.getName().matches("v\\d+\\.\\d+.*");
        }
        return false;
    }
}
