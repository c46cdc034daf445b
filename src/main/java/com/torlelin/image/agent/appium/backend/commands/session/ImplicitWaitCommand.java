/*
 * Reads "ms", reports an "Implicitly Wait" step, then makes that value the controller's default
 * timeout.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ImplicitWaitCommand extends BaseCommand {

  @Override
  protected void doExecute() {
    int timeout = this.getInt("ms");
    mController.report("Implicitly Wait " + timeout + " ms", true);
    mController.setDefaultTimeout(timeout);
  }
}
