/*
 * Captures the device screen through the controller, maps the reported output file to a local
 * path, and returns the image as Base64-encoded PNG bytes. A failure during capture or path
 * mapping, and an IOException while reading the file, both surface as UNABLE_TO_CAPTURE_SCREEN.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.PngEncoder;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class GetScreenshotCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        String imgPath = null;
        File imgFile = null;
        try {
            Map<String, Object> ret = controller.capture("Get Screenshot");
            // String.valueOf turns a missing "outFile" entry into the text "null" instead of
            // throwing.
            String outFile = String.valueOf(ret.get("outFile"));
            imgPath = controller.convertClientPathToLocalPath(outFile);
        } catch (Exception e) {
            throw STAppiumException.newUnableToCaptureScreenException(e.getMessage());
        }
        byte bs[] = null;
        try {
            imgFile = new File(imgPath);
            // Files whose path ends in "png", in any letter case, are sent byte for byte; others
            // are decoded with ImageIO and re-encoded, so the result is PNG either way.
            if (imgPath.toLowerCase().endsWith("png")) {
                bs = FileUtils.readFileToByteArray(imgFile);
            } else {
                BufferedImage orig = ImageIO.read(imgFile);
                bs = new PngEncoder(orig).pngEncode();
            }
            setResult(Base64.getEncoder().encodeToString(bs));
        } catch (IOException e) {
            String s = "Could not read image " + imgPath;
            _log.error(s, e);
            throw STAppiumException.newUnableToCaptureScreenException(s);
        }
    }
}
