/*
 * Deletes a list of files on its own named thread through ApkBuildTools.deleteFiles, so callers
 * return without waiting for cleanup.
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;

final class FileDeleteThread extends Thread {
    private File[] files;
    
    FileDeleteThread(AndroidInstrumentation android, String param, File[] files) {
        super(param);
        this.files = files;
    }

    @Override
    public final void run() {
    	ApkBuildTools.deleteFiles(files);
    }
}
