/*
 * Installs the agent on the device selected in the dialog. It extracts three bundled agent files
 * from the classpath into the working directory. It then runs the loader tool on the .jad file
 * with the PIN and an optional password, retrying until the output contains "Done". Any failure is
 * reported and shown to the user as an error message.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

final class DeployAction
  implements ActionListener
{
  private AddDeviceDialog dialog;
  
  DeployAction(AddDeviceDialog d)
  {
    this.dialog = d;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    try
    {
      // An entry such as "2a3b4c5d:x" is cut to "2a3b4c5d", which is later passed as -p0x2a3b4c5d.
      String pin = this.dialog.deviceComboBox.getSelectedItem().toString();
      if (pin.contains(":")) {
        pin = pin.split(":")[0];
      }
      String password = this.dialog.passwordField.getText();
      

      JavaLoaderInstaller javaLoaderInstaller = JavaLoaderInstaller.getInstance();
      String tempPin = pin;
      String tempPassword = password;
      // init must run before loaderFile is used below.
      javaLoaderInstaller.init();
      String fileName = "BlackberryRemoteClient";
      File codFile = new File(AppSettings.getWorkingDirectory().getAbsolutePath(), fileName + ".cod");
      File jadFile = new File(AppSettings.getWorkingDirectory().getAbsolutePath(), fileName + ".jad");
      File jarFile = new File(AppSettings.getWorkingDirectory().getAbsolutePath(), fileName + ".jar");
      try
      {
        // An extraction error is reported, but the load below is still attempted.
        FileUtils.saveInputStreamToFile(WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/bb/" + fileName + ".cod"), codFile);
        FileUtils.saveInputStreamToFile(WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/bb/" + fileName + ".jad"), jadFile);
        FileUtils.saveInputStreamToFile(WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/bb/" + fileName + ".jar"), jarFile);
      }
      catch (IOException e)
      {
        ErrorReporter.getInstance().report(e);
      }
      // Up to three attempts, 400 ms apart. Success is recognized only by "Done" in the loader
      // output.
      int counter = 0;
      while (counter < 3)
      {
        String result;
        // The -w password switch is added only when a password was entered.
        if ((tempPassword == null) || (tempPassword.isEmpty()))
        {
          // The loader runs with its own directory as the working directory.
          result = JavaLoaderInstaller.runCommand(JavaLoaderInstaller.getLoaderFile().getParentFile(), new String[] {javaLoaderInstaller.loaderFile
            .getAbsolutePath(), 
            "-p0x" + tempPin, "load", 
            
            jadFile.getAbsolutePath() });
        }
        else
        {
          result = JavaLoaderInstaller.runCommand(JavaLoaderInstaller.getLoaderFile().getParentFile(), new String[] {javaLoaderInstaller.loaderFile
            .getAbsolutePath(), 
            "-p0x" + tempPin, 
            "-w" + tempPassword, "load", 
            
            jadFile.getAbsolutePath() });
        }
        LoggerFactory.getLogger(javaLoaderInstaller).info(result);
        if (result.contains("Done"))
        {
          ImageStudioHelpers.logInfo("Please launch the agent", "BlackBerry Connect");
          return;
        }
        JavaLoaderInstaller.sleep(400L);
        counter++;
      }
      // Thrown after three failed attempts and handled by the catch below like any other failure.
      throw new RuntimeException("Failed to deploy the Blackberry agent");
    }
    catch (Exception e)
    {
      ErrorReporter.getInstance().report(e);
      // Every failure, including a failed load, shows this same message after being reported.
      ImageStudioHelpers.reportError("Failed to identify the device", "BlackBerry Connect"); return;
    }
  }
}
