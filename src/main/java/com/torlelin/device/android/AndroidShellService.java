package com.torlelin.device.android;

import java.io.File;

public interface AndroidShellService extends ShellService {
    /**
     * Copies local file to device
     */
    String pushToDevice(String path);
    
    /**
     * ApkInstaller passes the source apk and the instrumentation result file.
     */
    void copyFile(File input, File output);
}
