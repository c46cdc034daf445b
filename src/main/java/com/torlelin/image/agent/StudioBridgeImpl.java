/*
 * Implements StudioBridge by delegating each call to the studio application's singletons and
 * services. Calls that touch the main frame reach it through ApplicationController's instance.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ScreenshotSource;
import com.torlelin.imagestudio.script.ScriptAction;
import com.torlelin.lcmt.FileChecksum;

import imagestudio.StudioApp;
import imagestudio.actions.ActionLauncher;
import imagestudio.actions.ExitController;
import imagestudio.app.info.AppInfoProvider;
import imagestudio.app.controller.ApplicationController;
import imagestudio.script.steps.writer.ScriptStepWriter;
import imagestudio.scriptbuilder.ScriptBuilder2;
import imagestudio.scriptbuilder.ScriptBuilderService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class StudioBridgeImpl implements StudioBridge {

    @Override
    public BufferedImage captureScreen(ScreenshotSource source) {
        // Runs the action named by source.toString() first and refreshes the frame before
        // capturing the application window.
        ActionLauncher.launch(source.toString(), null, false);
        ApplicationController.getInstance().getFrame().refreshView();
        return ScreenGrabber.capture(StudioApp.getInstance());
    }

    @Override
    public void addScriptStep(String target, String action, ScriptAction parameter) {
        ScriptStepWriter.write(target, action, parameter);
    }

    @Override
    public int getScriptStepCount() {
        return ScriptBuilderService.getInstance().getStepCount();
    }

    @Override
    public void finishScript() {
        ScriptBuilder2.getInstance().finish();
    }

    @Override
    public String getFileChecksum(File file, String algorithm) {
        return FileChecksum.compute(file, algorithm);
    }

    @Override
    public String[] showConfigDialog() {
        // The dialog is owned by the main frame and centered on it.
        ConfigDialog configDialog = new ConfigDialog(ApplicationController.getInstance().getFrame());
        configDialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
        configDialog.setVisible(true);
        // A cancelled dialog raises a user-input InternalException instead of returning values.
        if (configDialog.isCancelled()) {
            throw new InternalException(null, "Configuration dialog was cancelled", InternalException.USER_INPUT_ERROR);
        }
        return configDialog.getValues();
    }

    @Override
    public void exit() {
        // The exiting flag is set before the exit thread starts.
        ExitController.getInstance().setExiting(true);
        new ExitThread(this).start();
    }

    @Override
    public boolean focusWindow(String imageStudioSN, String clientID) {
        StudioApp studioApp = StudioApp.getInstance();
        // Returns false when the app or its frame is absent or the session cannot be selected;
        // only a successful selection brings the frame to the front and refreshes it.
        if (studioApp != null && ApplicationController.getInstance().getFrame() != null) {
            if (studioApp.selectSession(imageStudioSN, clientID)) {
                ApplicationController.getInstance().getFrame().toFront();
                ApplicationController.getInstance().getFrame().refreshView();
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, String> getAppInfo(String apkPath, String applicationPath, boolean isAndroid) {
        return AppInfoProvider.getAppInfo(apkPath, applicationPath, isAndroid);
    }

}
