/*
 * Marks the add-device dialog confirmed and closes it. confirmed is set first, so it is already
 * true when the modal dialog returns.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkAction
  implements ActionListener
{
  private AddDeviceDialog dialog;
  
  OkAction(AddDeviceDialog d)
  {
    this.dialog = d;
  }
  
  public final void actionPerformed(ActionEvent event)
  {
    this.dialog.confirmed = true;
    this.dialog.dispose();
  }
}
