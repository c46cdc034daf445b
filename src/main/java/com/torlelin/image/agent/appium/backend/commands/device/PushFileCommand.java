/*
 * Pushes request bytes to a device path on Android by writing them to a local temporary file and
 * running adb push from that file.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class PushFileCommand extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        String path = getFirstString("path");
        File tmpFile = null;
        byte[] bytes = getByteArray("data");
        try {
            // createTempFile already creates the (empty) file
            tmpFile = File.createTempFile("push_" + System.currentTimeMillis(), null);
            FileUtils.writeByteArrayToFile(tmpFile,bytes);
            mController.run(
                    "adb push " + shellQuote(tmpFile.getAbsolutePath()) + " " + shellQuote(path));
        } catch (Exception e) {
            // Any failure, including from the adb run, is rethrown unchecked together with the
            // target path.
            throw new RuntimeException("Failed to push file to " + path, e);
        } finally {
            // Runs on success and on failure; if temp-file creation failed, tmpFile is still null,
            // and deleteQuietly accepts null.
            FileUtils.deleteQuietly(tmpFile);
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner ' into '\'' so the shell reads it
     * literally; null becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
