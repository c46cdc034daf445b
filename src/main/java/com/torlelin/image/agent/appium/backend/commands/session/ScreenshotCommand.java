/*
 * Captures a screenshot through the controller and maps the capture's output file to a local path.
 * It returns the image as Base64 PNG bytes: a file ending in "png" (any case) is read as-is, and
 * any other file is decoded with ImageIO and re-encoded with PngEncoder. A capture failure and a
 * read failure both surface as unable-to-capture errors.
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

public class ScreenshotCommand extends BaseCommand {

  @Override
  protected void doExecute() {
    String outFilePath = null;

    try {
      // Any exception from capture or from path conversion becomes an unable-to-capture error
      // carrying the original message.
      Map<String, Object> captureInfo = mController.capture("Get Screenshot");
      String outFile = String.valueOf(captureInfo.get("outFile"));
      String path = mController.convertClientPathToLocalPath(outFile);
      outFilePath = path;

    } catch (Exception e) {
      throw STAppiumException.newUnableToCaptureScreenException(e.getMessage());
    }

    String imgBase64;
    try {
      File file = new File(outFilePath);

      byte[] imageInByte;
      // The check is on the path's ending only, so both "shot.PNG" and "shot.png" are read without
      // re-encoding.
      if (outFilePath.toLowerCase().endsWith("png")) {
        imageInByte = FileUtils.readFileToByteArray(file);
      } else {
        BufferedImage img = ImageIO.read(file);
        PngEncoder encoder = new PngEncoder(img);
        imageInByte = encoder.pngEncode();
      }

      imgBase64 = Base64.getEncoder().encodeToString(imageInByte);
    } catch (IOException e) {
      String errorMessage = "Could not read image " + outFilePath;
      _log.error(errorMessage, e);
      throw STAppiumException.newUnableToCaptureScreenException(errorMessage);
    }

    setResult(imgBase64);
  }
}
