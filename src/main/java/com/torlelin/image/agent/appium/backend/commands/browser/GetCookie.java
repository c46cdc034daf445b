/*
 * On iOS, looks up one cookie by the name argument and reduces it to a map holding only its name
 * and value.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.device.cookie.js.JSCookie;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Retrieve a cookie by name
 */
public class GetCookie extends PlatformCommand {
    private static final Gson gson = new Gson();

    @Override
    protected void executeOnIos() {
        String name = getFirstString("name");
        JSCookie actual = (JSCookie) mController.getCookie(name).get("cookies");
        setResult(toCookieMap(actual));
    }

    /**
     * Parses the cookie's JSON form with Gson and copies just "name" and "value". Any other fields
     * are dropped, and a key absent from the JSON is stored as a null entry.
     */
    public static Map<String, Object> toCookieMap(JSCookie cookie) {
        Map<String, Object> map = gson.fromJson(cookie.asJsonString(), Map.class);
        Map<String, Object> result = new HashMap<>();
        result.put("name", map.get("name"));
        result.put("value", map.get("value"));
        return result;
    }
}
