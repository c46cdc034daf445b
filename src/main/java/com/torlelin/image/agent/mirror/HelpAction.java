/*
 * Opens the help page about connecting a BlackBerry when the dialog's link button is pressed. The
 * dialog passed in is not used. The page name is added as a fragment to the configured help URL,
 * and an error in opening it is reported, not thrown.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.License.ImageStudioHelpers;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpAction
  implements ActionListener
{
  HelpAction(AddDeviceDialog dialog) {}
  
  public final void actionPerformed(ActionEvent event)
  {
    String str = "Connect_Blackberry1.htm";
    try
    {
      ImageStudioHelpers.openURL(AppSettings.getInstance().getHelpUrl() + "#" + str);
    }
    catch (Exception e)
    {
      ErrorReporter.getInstance().report(e);
    }
  }
}
