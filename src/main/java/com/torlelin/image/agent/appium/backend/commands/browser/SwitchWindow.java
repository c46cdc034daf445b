/*
 * On Android, after requiring a web session, switches to the browser tab whose id equals the name
 * argument.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.List;

/**
 * SwitchTo the specified window handle
 */
public class SwitchWindow extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        requireWebSession();
        String name = getFirstString("name");
        List<String> tabList = Arrays.asList((String[]) mController.getBrowserTabIdList().get("textArray"));
        // The id is checked against the controller's current tab list first. An unknown id raises
        // a no-such-window error that carries the available ids.
        if (!tabList.contains(name)) {
            throw STAppiumException.newNoSuchWindowException(name, tabList);
        }
        mController.switchToBrowserTab(name);
    }
}
