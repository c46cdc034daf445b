/*
 * Operating system kinds; ShellExecutor.execute rejects UNKNOWN with
 * UnsupportedOperationException.
 */
package com.torlelin.utils;

public enum OsType {
    MACOSX, WINDOWS, LINUX, UNKNOWN;
}
