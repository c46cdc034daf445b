/*
 * Holds the two automation names that session creation chooses between.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

public interface AutomationNames {
  String XCUITEST_AUTOMATION = "XCUITest";
  String UIAUTOMATION_AUTOMATION = "UIAutomation";
}
