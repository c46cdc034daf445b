/*
 * Contract for reading, adding and deleting cookies, each one carried as a JSCookie and found by
 * name.
 */
package com.torlelin.device.cookie.js;

import java.util.Set;

public interface CookieManager {
    public void addCookie(JSCookie cookie);
    public void deleteCookieNamed(String key);
    public void deleteAllCookies();
    public Set<JSCookie> getCookies();
    public JSCookie getCookieNamed(String key);
}
