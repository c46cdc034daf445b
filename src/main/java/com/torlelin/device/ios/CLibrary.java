/*
 * JNA binding to the platform C runtime: msvcrt on Windows and libc elsewhere, loaded once into
 * INSTANCE.
 */
package com.torlelin.device.ios;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

public interface CLibrary extends Library {
    public CLibrary INSTANCE = (CLibrary) Native.loadLibrary(
            (Platform.isWindows() ? "msvcrt" : "c"), CLibrary.class);

    void a(Pointer p);
}
