/*
 * On iOS, fetches every cookie from the controller and returns them as a list of name/value maps
 * built by GetCookie.toCookieMap.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.device.cookie.js.JSCookie;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * List all cookies
 */
public class GetAllCookies extends PlatformCommand {
    @Override
    protected void executeOnIos() {
        // The controller response holds the cookie set under the "cookies" key.
        Set<JSCookie> actual = (Set<JSCookie>) mController.getAllCookiesCommand().get("cookies");
        List<Object> result = actual.stream().map(GetCookie::toCookieMap).collect(Collectors.toList());
        setResult(result);
    }
}
