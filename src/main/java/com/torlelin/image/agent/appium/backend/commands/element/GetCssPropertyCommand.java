/*
 * Reads the effective CSS value of a web element by running JavaScript in the page. The element's
 * xpath is turned into a selector, escaped and placed into a script template together with the
 * camel-cased property name. The script takes the first xpath match and reads its computed style,
 * then its cascaded style. The controller runs the script, extractResult stores the text, and
 * non-web contexts are rejected before any lookup.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.PropertyName;
import com.torlelin.image.agent.appium.backend.context.STXPathTransformers;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class GetCssPropertyCommand extends BaseCommand {

    /**
     * Format template with two %s slots, the escaped xpath and then the property name. Computed
     * style is tried first; when that is empty, current or inline style is read, climbing to
     * parent elements while the value is 'inherit'. The variable result stays '' when no element
     * matches.
     */
    private static final String computedStyleScript = "var isElement1 = function(node, opt_tagName) {    " +
            "return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" +
            "};var getParentElement1 = function(node) {    " +
            "var elem = node.parentNode;    " +
            "while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {        " +
            "elem = elem.parentNode;    " +
            "}    " +
            "return (isElement1(elem) ? elem : null);" +
            "};var getOwnerDocument1 = function(node) {    " +
            "if (node == null) {        " +
            "return null;    " +
            "}    " +
            "return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" +
            "};var getCascadedStyle_1 = function(elem, styleName) {    " +
            "var style = elem.currentStyle || elem.style;    " +
            "var value = style[styleName];    " +
            "if (!(value !== void 0)) {        " +
            "value = style.getPropertyValue(styleName);    " +
            "}    " +
            "if (value != 'inherit') {        " +
            "return (value !== void 0) ? value : null;    " +
            "}    " +
            "var parent = getParentElement1(elem);    " +
            "return parent ? getCascadedStyle_1(parent, styleName) : null;" +
            "};var getComputedStyle1 = function(element, property) {    " +
            "var doc = getOwnerDocument1(element);    " +
            "if (doc.defaultView && doc.defaultView.getComputedStyle) {        " +
            "var styles = doc.defaultView.getComputedStyle(element, null);        " +
            "if (styles) {            " +
            "return styles[property] || styles.getPropertyValue(property) || '';        }    " +
            "}    " +
            "return '';" +
            "};var getEffectiveStyle1 = function(elem, styleName) {    " +
            "var style = getComputedStyle1(elem, styleName) || " +
            "getCascadedStyle_1(elem, styleName);    " +
            "if (style === null) {        " +
            "return null;    " +
            "}    " +
            "return style;" +
            "};var found = document.evaluate(\"%s\", document, null, XPathResult.ANY_TYP, null);" +
            "var element = found.iterateNext();var result = '';if (element != null) {    " +
            "result = getEffectiveStyle1(element, \"%s\")}";

    /**
     * Converts hyphenated CSS names to script names, so "background-color" becomes
     * "backgroundColor". Names starting with '-' keep their hyphens, and null passes through.
     */
    private static String toCamelCase(String propertyName) {
        if (propertyName == null) {
            return propertyName;
        }
        String res = propertyName;
        if (!propertyName.startsWith("-")) {
            String[] arr = propertyName.split("-");
            if (arr.length > 1) {
                String rest = Arrays.stream(arr).skip(1).map(WordUtils::capitalize).collect(Collectors.joining());
                res = arr[0] + rest;
            }
        }
        // Every spelling of float, in any case, maps to "cssFloat".
        if ("float".equalsIgnoreCase(res) || "cssFloat".equalsIgnoreCase(res) || "styleFloat".equalsIgnoreCase(res)) {
            res = "cssFloat";
        }
        return res;
    }

    private static String buildStyleScript(String xpath, String propertyName) {
        String jsPropName = toCamelCase(propertyName);
        // escapeJava backslash-escapes quotes and backslashes so they stay inside the
        // double-quoted JavaScript string they are placed in.
        String script = StringEscapeUtils.escapeJava(xpath);
        return String.format(computedStyleScript, script, jsPropName);
    }

    @Override
    protected void doExecute() {
        if (!session.getContext().isWeb()) {
            throw STAppiumException.newNotImplementedException(context, session.getContext());
        }
        AppElement el = findElement(getFirstString("id"));
        String script = buildStyleScript(STXPathTransformers.transformSelector(el.getXpath()), getFirstString("propertyName"));
        // The untransformed xpath locates the element for the controller, while the transformed
        // one is what the script evaluates.
        extractResult(PropertyName.TEXT, mController.hybridRunJavascript(el.getXpath(), 0, script));
    }
}
