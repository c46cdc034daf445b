/*
 * Shared element-lookup logic for the find commands. Each helper funnels into findElementsImpl.
 * That method normalizes the locator, optionally scopes the search to a parent's XPath, and asks
 * the controller for matching ids. It ties those ids to the context and returns one map per id
 * under ELEMENT_KEY. Every lookup reports a passed or failed step.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.backend.context.CssOrXPathLocator;
import com.torlelin.image.agent.appium.backend.context.Selector;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joox.selector.CSS2XPath;

public abstract class FindElementCommand extends BaseCommand {

    public static final String ELEMENT_KEY = "ELEMENT";

    /**
     * Builds the report step text: using "id" and value "ok" give Find Element By id='ok'.
     */
    protected static String describeFind(String usingStrategy, String value) {
        return "Find Element By " + usingStrategy + "='" + value + "'";
    }


    protected Map<String, String> findElement(Context2 context2, String using, String value) {
        List<Map<String, String>> list = findElementsImpl(context2, Optional.empty(), using, value, false);
        // Single lookups pass multi=false, so an empty result throws inside findElementsImpl and
        // get(0) always has an entry.
        return list.get(0);
    }

    protected Map<String, String> findChildElement(Context2 context2, String parentId, String using, String value) {
        List<Map<String, String>> list = findElementsImpl(context2, Optional.of(parentId), using, value, false);
        return list.get(0);
    }

    protected List<Map<String, String>> findElements(Context2 context2, String using, String value) {
        return findElementsImpl(context2, Optional.empty(), using, value, true);
    }

    protected List<Map<String, String>> findChildElements(Context2 context2, String parentId, String using, String value) {
        return findElementsImpl(context2, Optional.of(parentId), using, value, true);
    }

    private List<Map<String, String>> findElementsImpl(Context2 context2, Optional<String> parentId, String using, String value, boolean multi) {
        try {
            Selector selector = Selector.fromLocator(using, value);
            // CSS is translated to an equivalent XPath selector before any other handling.
            if (selector.isCss()) {
                selector = Selector.fromLocator("xpath", CSS2XPath.css2xpath(selector.value));
            }
            // On Android, an accessibility id that is a valid XPath starting with "/" or "./" is
            // treated as an XPath locator instead.
            if (context.isAndroid() && selector.isAccessibilityId() && Selector.isValidXPath(selector.value) && (selector.value.startsWith("./") || selector.value.startsWith("/"))) {
                selector = Selector.fromLocator("xpath", selector.value);
            }
            CssOrXPathLocator locator;
            if (selector.isAndroidUiAutomator()) {
                // A bare UiAutomator chain gets a "new UiSelector()" prefix, plus a dot if it
                // lacks one: both "text(\"Ok\")" and ".text(\"Ok\")" become "new
                // UiSelector().text(\"Ok\")".
                String s = selector.value.trim();
                if (!s.startsWith("new UiSelector(") && !s.startsWith("new UiScrollable(")) {
                    String separator = !s.startsWith(".") ? "." : "";
                    s = "new UiSelector()" + separator + s;
                }
                // The controller returns an XPath for each UiAutomator match, and these are joined
                // with " | " into one XPath union.
                locator = CssOrXPathLocator.ofXPath(String.join(" | ", (String[]) mController.findByUiAutomator(s, multi).get("textArray")));
            } else {
                locator = context2.toLocator(selector);
            }
            // An empty parent XPath searches the whole context, while an unknown parent id throws
            // an unknown error.
            String parentXpath = "";
            if (parentId.isPresent()) {
                String requestedId = parentId.get();
                parentXpath = mController.getById(requestedId)
                        .map(AppElement::getXpath)
                        .orElseThrow(() -> STAppiumException.newUnknownErrorException("parent id='" + requestedId + "' is not exists"));
            }
            String[] ids = (String[]) mController.findElements(context2.getSeetestName(), parentXpath, locator.name, locator.value).get("ids");
            // Only single lookups treat no match as an error; multi lookups turn a null or empty
            // result into an empty list.
            if (!multi && (ids == null || ids.length == 0)) {
                throw STAppiumException
                        .newNoSuchElementException(selector);
            }
            if (ids == null) {
                ids = new String[0];
            }
            // Every found id is assigned this context in the controller before the result is
            // built.
            mController.setAppiumContextForAll(ids, context2);
            mController.report(describeFind(using, value), true);
            return Arrays.stream(ids).map(id -> ImmutableMap.of(ELEMENT_KEY, id)).collect(Collectors.toList());
        } catch (STAppiumException e) {
            mController.report(describeFind(using, value), false);
            _log.error(String.valueOf(e), e);
            throw e;
        } catch (Exception e) {
            mController.report(describeFind(using, value), false);
            _log.error(String.valueOf(e), e);
            throw STAppiumException.newUnknownErrorException("find elements", e);
        }
    }

}
