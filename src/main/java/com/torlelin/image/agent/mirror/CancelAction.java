/*
 * Closes the add-device dialog without setting confirmed, so its caller sees the choice as
 * cancelled.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelAction
  implements ActionListener
{
  private AddDeviceDialog dialog;
  
  CancelAction(AddDeviceDialog d)
  {
    this.dialog = d;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.dispose();
  }
}
