/*
 * Carries out the cookie operations by running JavaScript on the device, each call sending one
 * script to getElementText along with the stored context id, index and timeout. Writes assign a
 * quoted string to document.cookie, and reads fetch document.cookie and split it into name-value
 * pairs. Deleting first reads all cookies and then writes an expired string for each match, so
 * deleting a cookie that exists takes two script runs.
 */
package com.torlelin.device.cookie.js;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.JSResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ScriptCookieManager implements CookieManager {

    private static Logger _log = Logger.getLogger(ScriptCookieManager.class);

    /**
     * The four fields are fixed at construction and passed unchanged to every script call.
     */
    final AbstractDevice device;
    final String contextId;
    final int index;
    final long timeout;

    public ScriptCookieManager(AbstractDevice _device, String _contextId, int _index, long _timeout) {
        device = _device;
        contextId = _contextId;
        index = _index;
        timeout = _timeout;
    }

    @Override
    public void addCookie(JSCookie cookie) {
        _log.info("Adding cookie : " + cookie);
        JSCookie scrCookie = new JSCookie(cookie);

        try {
            String s = String.format("document.cookie = %s;", scrCookie.serializeForScript());
            _log.debug("Adding cookie script : " + s);
            // The returned text is only logged, not checked.
            String result = device.getElementText(contextId, index, s, timeout);
            _log.debug("Adding cookie result from script: " + result);
        }
        catch (Exception e) {
            // serializeForScript throws UnsupportedEncodingException without declaring it
            if (!(e instanceof UnsupportedEncodingException)) {
                // Runtime exceptions, such as ones from getElementText, pass through as they are;
                // only encoding failures become an InternalException.
                throw e;
            }
            String msg = "Failed to add cookie: " + cookie;
            _log.error(msg, e);
            throw new InternalException(e, msg, "OPERATION_FAILURE");
        }
    }

    @Override
    public void deleteCookieNamed(String name) {
        // The lookup uses the decoded name, and the expired string is built from the parsed
        // cookie, whose name gets URL encoded again.
        JSCookie deletedCookie = getCookieNamed(name);
        if (deletedCookie == null) {
            _log.info("Delete cookie: cookie with name:" + name + " not found. Ignoring.");
            return;
        }
        deleteCookie(deletedCookie);
    }

    /**
     * Writes the name with URL encoding, path "/" and the epoch expiry; the script's reply is only
     * logged.
     */
    private void deleteCookie(JSCookie cookie) {
        _log.info("Deleting cookie : " + cookie);
        try {

            String s = String.format("document.cookie = %s;", cookie.createExpiredCookieString());
            _log.debug("Deleting cookie script : " + s);
            String result = device.getElementText(contextId, index, s, timeout);
            _log.debug("Deleting cookie result from script: " + result);
        }
        catch (UnsupportedEncodingException e) {
            String msg = "Failed to delete cookie: " + cookie;
            _log.error(msg, e);
            throw new InternalException(e, msg, "OPERATION_FAILURE");
        }
    }

    @Override
    public void deleteAllCookies() {
        _log.info("Deleting all cookies");
        // One read, then one script per cookie in the set; a failure partway leaves the cookies
        // not yet reached in place.
        Set<JSCookie> cookies = getCookies();
        cookies.forEach(this::deleteCookie);
    }

    @Override
    public Set<JSCookie> getCookies() {
        _log.info("Getting all cookies");
        // The script stores document.cookie in result, and JSResult.extractResult takes that value
        // out of the device reply.
        String result = device.getElementText(contextId, index, "result=document.cookie;", timeout);
        _log.debug("Getting all cookies result from script: " + result);
        // document.cookie joins pairs with "; ", so splitting on it gives one entry per cookie,
        // and an empty cookie string gives one empty piece that the filter drops. Parsed cookies
        // carry only name and value. JSCookie has no equals, so cookies with the same name each
        // stay in the set.
        return Stream.of(JSResult.extractResult(result).split("; "))
                .filter(s -> !s.isEmpty())
                .map(this::parseCookie)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public JSCookie getCookieNamed(String key) {
        _log.info("Getting cookie by name: " + key);
        Set<JSCookie> cookies = getCookies();
        // Names are compared after URL decoding, so key must be the plain name. Collectors.toSet
        // gives no order, so when several cookies share a name, which one is returned is not
        // fixed; no match gives null.
        JSCookie targetCookie = cookies.stream().filter(c -> c.getName().equals(key)).findFirst().orElse(null);

        return targetCookie;
    }

    private JSCookie parseCookie(String cookieString) {
        _log.debug("parsing cookieFromString: " + cookieString);

        JSCookie cookie = new JSCookie();

        // Splits at the first '=' only, so the value may contain '='. Example: a%20b=x=y gives
        // name "a b" and value "x=y", while "flag" alone gives name "flag" and a null value.
        String[] keyValue = cookieString.split("=", 2);
        try {
            String name = URLDecoder.decode(keyValue[0], "UTF-8");
            cookie.setName(name);
        }
        catch(UnsupportedEncodingException e){
            throw new InternalException(e, "Failed to decode cookie name: " + keyValue[0], "INTERNAL_ERROR");
        }

        // An empty or missing value leaves value null rather than "".
        if(keyValue.length > 1 && !keyValue[1].isEmpty()) {
            String value = keyValue[1];
            // A double-quoted value has its quotes stripped and its JavaScript escapes undone.
            // Otherwise the value is kept as it is, the way addCookie writes it, so '+' and '%'
            // are not URL decoded.
            if (value.charAt(0) == '"') {
                value = StringEscapeUtils.unescapeJavaScript(value.substring(1, value.length() - 1));
            }
            cookie.setValue(value);
        }
        _log.debug("parsed cookieFromString: " + cookieString + ", got cookie: " + cookie);

        return cookie;
    }

}
