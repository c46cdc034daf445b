/*
 * On Android, after requiring a web session, returns the browser tab ids from the controller's
 * "textArray" field as a list.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;

/**
 * Get a list of the currently loaded window handles.
 */
public class GetWindowHandles extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        requireWebSession();
        // An STAppiumException is logged and rethrown unchanged. Any other failure, such as the
        // cast failing when "textArray" is not a String array, is logged and wrapped as an unknown
        // error.
        try {
            String[] tabList = (String[]) mController.getBrowserTabIdList().get("textArray");
            setResult(Arrays.asList(tabList));
        } catch (STAppiumException e) {
            _log.error(String.valueOf(e), e);
            throw e;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            String message = "Failed to get window handles";
            throw STAppiumException.newUnknownErrorException(message, e);
        }
    }
}
