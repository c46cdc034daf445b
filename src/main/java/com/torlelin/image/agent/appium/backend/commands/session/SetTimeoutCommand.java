/*
 * Sets the controller's default timeout from "ms" only when "type" is "implicit" in any case;
 * other types are accepted and ignored.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SetTimeoutCommand extends BaseCommand {

  @Override
  protected void doExecute() {
    String type = getFirstString("type");
    int timeout = this.getInt("ms");

    if ("implicit".equalsIgnoreCase(type)) {
      mController.setDefaultTimeout(timeout);
    }
  }
}
