/*
 * Carries out element lookup for the find commands. A locator name and value become a
 * LocatorStrategy, the context turns that into a Selector, and the controller returns the matching
 * element ids, optionally scoped under a parent element's XPath. The found ids get the context
 * attached and are returned as maps with a single "ELEMENT" key. Single-element finds fail when
 * nothing matches, while multi-element finds return an empty list. Each search is reported as
 * passed or failed under the locator description, and failures are logged and rethrown as
 * STAppiumException.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.backend.model.ContextType;
import com.torlelin.image.agent.appium.backend.model.LocatorStrategy;
import com.torlelin.image.agent.appium.backend.model.Selector;
import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class FindCommand extends BaseCommand {
    protected static String describeLocator(String locatorName, String locatorValue) {
        // Only a description of the locator for the report
        return "Find Element By " + locatorName + "='" + locatorValue + "'";
    }

    /**
     * Takes the first id; find already throws when no id matched, so get(0) never sees an empty
     * list.
     */
    protected Map<String, String> findFirstElement(ContextType context, String locatorName, String locatorValue) {
        return find(context, Optional.empty(), locatorName, locatorValue, false).get(0);
    }

    protected Map<String, String> findChildElement(ContextType context, String parentId, String locatorName, String locatorValue) {
        return find(context, Optional.of(parentId), locatorName, locatorValue, false).get(0);
    }

    protected List<Map<String, String>> findElements(ContextType context, String locatorName, String locatorValue) {
        return find(context, Optional.empty(), locatorName, locatorValue, true);
    }

    protected List<Map<String, String>> findChildElements(ContextType context, String parentId, String locatorName, String locatorValue) {
        return find(context, Optional.of(parentId), locatorName, locatorValue, true);
    }

    private List<Map<String, String>> find(ContextType context, Optional<String> parentId, String locatorName, String locatorValue, boolean multiple) {
        try {
            LocatorStrategy toFind = LocatorStrategy.of(locatorName, locatorValue);
            Selector selector = context.toSelector(toFind);
            // With a parent id, the parent's XPath replaces this empty string, and an id the
            // controller does not know fails with an unknown error that is reported as a failed
            // find.
            String parent = "";
            if (parentId.isPresent()) {
                String id = parentId.get();
                parent = controller.getById(id).map(Element::getXpath).orElseThrow(() -> STAppiumException.newUnknownErrorException("parent id='" + id + "' is not exists"));
            }

            String[] ids = (String[]) controller.findElements(context.getSessionId(), parent, selector.name, selector.value).get("ids");
            // For single finds, a null or empty id array is a no-such-element error; multi finds
            // fall through, and a null array becomes empty below.
            if (!multiple && (ids == null || ids.length == 0)) {
                throw STAppiumException.newNoSuchElementException(toFind);
            }
            if (ids == null) {
                ids = new String[0];
            }
            // Every found id gets this context attached before the success report; for an empty
            // array, only the report happens.
            controller.setAppiumContextForAll(ids, context);
            controller.report(describeLocator(locatorName, locatorValue), true);

            return Arrays.stream(ids).map(id -> ImmutableMap.of("ELEMENT", id)).collect(Collectors.toList());
        } catch (STAppiumException e) {
            controller.report(describeLocator(locatorName, locatorValue), false);
            _log.error(String.valueOf(e), e);
            throw e;
        } catch (Exception e) {
            controller.report(describeLocator(locatorName, locatorValue), false);
            _log.error(String.valueOf(e), e);
            throw STAppiumException.newUnknownErrorException("find elements", e);
        }
    }

}
