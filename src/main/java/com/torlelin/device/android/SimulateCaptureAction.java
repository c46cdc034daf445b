/*
 * Delivers an image file to the focused app on a device as a simulated capture. It first validates
 * the image format. It then uses dumpsys to check that a receiver named after the focused package
 * exists. Next it pushes the file to the sdcard under a timestamped name, and finally broadcasts
 * the receiver name with the remote path. Failures surface as IllegalArgumentException or
 * InternalException.
 */
package com.torlelin.device.android;

import com.torlelin.device.ImageFormats;
import com.torlelin.device.AppInfo;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.agent.InternalException;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulateCaptureAction {

    private final ShellService shell;
    private final File imageFile;

    private static Logger log = LoggerFactory.getLogger(SimulateCaptureAction.class);
    private final AndroidDevice device;


    public SimulateCaptureAction(ShellService shell, File imageFile, AndroidDevice device) {
        this.shell = shell;
        this.imageFile = imageFile;
        this.device = device;
    }

    public void execute() {
        String extension = ImageFormats.getImageFormat(imageFile);
        // Anything ImageFormats does not accept, including a file with no detectable format, is
        // rejected before any device work.
        if (extension == null || !ImageFormats.isImageFile(extension)) {
            throw new IllegalArgumentException("file format [" + imageFile.getName() + "] is not supported. Only jpeg, png and bmp supported");
        }

        AppInfo pav = AndroidDeviceUtils.getFocusedApp(shell);
        // For example, the package com.example.app gives com.example.app.mcip.ir.
        String recieverName = pav.getPackageName() + ".mcip.ir";

        String[] dumpsysArgs = new String[]{"|", "grep", recieverName};
        // The grep runs in the device shell with a 10000 ms timeout. Null or empty output means
        // the package has no such receiver.
        String result = shell.adbShell(10000L, ADBCommand.Shell.Dumpsys.PACKAGE, dumpsysArgs);
        if (result == null || result.isEmpty()) {
            throw new InternalException(null, "The application does not support 'Simulate Capture'", "USER_INPUT_ERROR");
        }
        // For example, photo.png becomes /mnt/sdcard/mc_<current millis>.png, keeping the local
        // file's extension as written.
        String filePath = "/mnt/sdcard/mc_" + System.currentTimeMillis() + "." + FilenameUtils.getExtension(imageFile.getName());
        // The receiver name is the broadcast action, and the remote path is passed as a string
        // extra named filepath.
        String[] amArgs = new String[]{"-a", recieverName, "--es", "filepath", filePath};

        // The push must finish before the broadcast so the file exists when the app reads it. A
        // failed push throws, and the broadcast is skipped.
        pushFile(imageFile.getAbsolutePath(), filePath);
        shell.adbShell(10000L, ADBCommand.Shell.AM.BROADCAST, amArgs);

    }

    private void pushFile(String localPath, String remotePath) {
        try {
            device.pushFile(localPath, remotePath);
        } catch (Exception e) {
            String message = "can not push file to device";
            log.error(message, e);
            // Any push exception is wrapped with the OPERATION_FAILURE code after logging.
            throw new InternalException(e, message, "OPERATION_FAILURE");
        }

    }
}
