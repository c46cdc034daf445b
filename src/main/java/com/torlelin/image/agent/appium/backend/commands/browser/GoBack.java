/*
 * Navigates back according to platform and context. On Android, a native context presses the
 * device Back key and any other context runs history.back() in the page. On iOS, a web context
 * uses the same script, and every other context taps the navigation bar's Back control, found by
 * XPath.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

/**
 * Navigate backwards in the browser history, if possible
 */
public class GoBack extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        if (session.getCurrentContext().isNative()) {
            this.mController.deviceAction("Back");
        } else {
            goBackViaScript();
        }
    }

    /**
     * The controller's response is ignored; no result is set.
     */
    private void goBackViaScript() {
        String jsScript = "window.history.back()";
        this.mController.hybridRunJavascript("", 0, jsScript);
    }

    @Override
    protected void executeOnIos() {
        if (session.getCurrentContext().isWeb()) {
            goBackViaScript();
        } else {
            String xpath = "";
            // XCUITest contexts expose element types through XCElementType attributes, while other
            // native contexts expose class names. Each therefore gets its own XPath to the
            // navigation bar's Back button.
            if (session.getCurrentContext().isXcuiTest()) {
                xpath = "//*[@XCElementType='XCUIElementTypeNavigationBar']/*[@XCElementType='XCUIElementTypeButton' and @label='Back']";
            } else {
                xpath = "//*[@class='UINavigationBar']/*[(@class='UINavigationItemButtonView' and @accessibilityLabel='Back') or (@class='UINavigationBarBackIndicatorView')]";
            }

            // The XPath is always resolved in the NATIVE context, whatever non-web context is
            // current.
            String context = "NATIVE";
            this.mController.click(context, xpath, 0, 1);
        }
    }

}
