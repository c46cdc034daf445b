/*
 * Reads an element's effective CSS property in a web context by building a JavaScript snippet and
 * running it through the controller. The property name is converted from dashed CSS form to camel
 * case, and both the name and the element XPath are Java-escaped before they are placed in the
 * script. The script finds the element by XPath and tries the computed style first, falling back
 * to the cascaded style. Any context that is not web fails with a not-implemented error.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.model.XPathUtils;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.ResultKey;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class GetCssProperty extends BaseCommand {
    /**
     * Turns a dashed name into camel case, e.g. "background-color" splits into
     * ["background","color"] and becomes "background" + "Color" = "backgroundColor"; the first
     * part is kept exactly as given, so "Background-Color" gives "BackgroundColor". A null name
     * returns null.
     */
    private static String toCamelCase(final String text) {
        if (text == null) return text;
        String newName = text;
        if (!text.startsWith("-")) { // names starting with a dash are kept as they are
            String[] names = text.split("-");
            if (names.length > 1) { // more than one part
                newName = names[0] + Arrays.stream(names).skip(1).map(WordUtils::capitalize).collect(Collectors.joining());
            }
        }

        // The check runs after conversion and ignores case, so "FLOAT", "cssfloat" and
        // "style-float" (which becomes "styleFloat") all give "cssFloat".
        if ("float".equalsIgnoreCase(newName) || "cssFloat".equalsIgnoreCase(newName) || "styleFloat".equalsIgnoreCase(newName)) {
            return "cssFloat";
        }

        return newName;
    }

    /**
     * Fills the two %s placeholders of the template with the escaped XPath first and the property
     * name second; escaping keeps quotes and backslashes in either value from ending the
     * double-quoted JavaScript string literals early.
     */
    private static String buildComputedStyleScript(String xpath, String propertyName) {
        // The name is camel-cased before it is escaped, so the script indexes the style object by
        // its JavaScript property name, e.g. "font-size" becomes "fontSize".
        propertyName = StringEscapeUtils.escapeJava(toCamelCase(propertyName));
        xpath = StringEscapeUtils.escapeJava(xpath);
        // In the script, getEffectiveStyle1 takes the computed style from the document's default
        // view. When that is empty, it uses the element's currentStyle or inline style instead,
        // and while that value is 'inherit' it climbs to the nearest element ancestor. When the
        // XPath matches nothing, result stays an empty string.
        return String.format(
                "var isElement1 = function(node, opt_tagName) {" +
                        "    return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" +
                        "};" +
                        "var getParentElement1 = function(node) {" +
                        "    var elem = node.parentNode;" +
                        "    while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {" +
                        "        elem = elem.parentNode;" +
                        "    }" +
                        "    return (isElement1(elem) ? elem : null);" +
                        "};" +
                        "var getOwnerDocument1 = function(node) {" +
                        "    if (node == null) {" +
                        "        return null;" +
                        "    }" +
                        "    return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" +
                        "};" +
                        "var getCascadedStyle_1 = function(elem, styleName) {" +
                        "    var style = elem.currentStyle || elem.style;" +
                        "    var value = style[styleName];" +
                        "    if (!(value !== void 0)) {" +
                        "        value = style.getPropertyValue(styleName);" +
                        "    }" +
                        "    if (value != 'inherit') {" +
                        "        return (value !== void 0) ? value : null;" +
                        "    }" +
                        "    var parent = getParentElement1(elem);" +
                        "    return parent ? getCascadedStyle_1(parent, styleName) : null;" +
                        "};" +
                        "var getComputedStyle1 = function(element, property) {" +
                        "    var doc = getOwnerDocument1(element);" +
                        "    if (doc.defaultView && doc.defaultView.getComputedStyle) {" +
                        "        var styles = doc.defaultView.getComputedStyle(element, null);" +
                        "        if (styles) {" +
                        "            return styles[property] || styles.getPropertyValue(property) || '';" +
                        "        }" +
                        "    }" +
                        "    return '';" +
                        "};" +
                        "var getEffectiveStyle1 = function(elem, styleName) {" +
                        "    var style = getComputedStyle1(elem, styleName) || getCascadedStyle_1(elem, styleName);" +
                        "    if (style === null) {" +
                        "        return null;" +
                        "    }" +
                        "    return style;" +
                        "};" +
                        "var found = document.evaluate(\"%s\", document, null, XPathResult.ANY_TYP, null);" +
                        "var element = found.iterateNext();" +
                        "var result = '';" +
                        "if (element != null) {" +
                        "    result = getEffectiveStyle1(element, \"%s\")" +
                        "}",
                xpath, propertyName
        );
    }

    @Override
    protected void doExecute() {
        // Only web contexts are handled, because the value is read by page JavaScript; other
        // contexts throw before any element lookup.
        if (!session.getContext().isWeb()) {
            throw STAppiumException.newNotImplementedException(this, session.getContext());
        }

        final Element element = findElement(getStringValue("id"));

        // The XPath placed inside the script first goes through XPathUtils.toSafeXPath, while
        // hybridRunJavascript below receives the element's XPath as it is.
        String script = buildComputedStyleScript(XPathUtils.toSafeXPath(element.getXpath()), getStringValue("propertyName"));

        String result = controller.hybridRunJavascript(element.getXpath(), 0, script);
        // The script output is stored under the TEXT result key, not as a plain result value.
        setResult(ResultKey.TEXT, result);

    }
}
