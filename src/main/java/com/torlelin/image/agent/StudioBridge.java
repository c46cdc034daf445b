/*
 * Declares the studio-side operations: screen capture, script step recording and finishing, file
 * checksums, a configuration dialog, exit, focusing a session window and app information.
 * StudioBridgeImpl implements them.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ScreenshotSource;
import com.torlelin.imagestudio.script.ScriptAction;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public interface StudioBridge {

    BufferedImage captureScreen(ScreenshotSource source);

    void addScriptStep(String cmd, String args, ScriptAction action);

    int getScriptStepCount();

    void finishScript();

    String getFileChecksum(File file, String algorithm);

    String[] showConfigDialog();

    void exit();

    boolean focusWindow(String deviceSN, String sessionID);

    Map<String, String> getAppInfo(String target, String deviceInfo, boolean withXML);

}
