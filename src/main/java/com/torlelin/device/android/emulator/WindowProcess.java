/*
 * Holds one tasklist row that ProcessUtils fills in directly: image name, process id and window
 * title, with a readable toString.
 */
package com.torlelin.device.android.emulator;

public class WindowProcess {

    String imageName;
    int pid;
    String windowTitle;

    @Override
    public String toString() {
        return "WindowProcess{" +
                "imageName='" + imageName + '\'' +
                ", pid=" + pid +
                ", windowTitle='" + windowTitle + '\'' +
                '}';
    }
}
