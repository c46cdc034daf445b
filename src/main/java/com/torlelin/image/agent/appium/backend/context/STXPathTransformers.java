/*
 * Rewrites XPath and selector strings through chains of transformers, one chain for each platform
 * and context. Android and web XPath goes through the element-name transformer only. iOS XPath
 * goes through a sequence chosen by the simpleClassMatch, instrumented and web flags.
 * replaceGroups is a helper that substitutes every match of a regex group.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class STXPathTransformers {

    /**
     * Replaces the text of capture group 1 in every match with eval's result. For "a[X]b[Y]c" and
     * the pattern \[(\w)\], indexes become [0,2,3,6,7,9], the kept pieces are "a[", "]b[" and
     * "]c", and the result is "a[" + eval(X) + "]b[" + eval(Y) + "]c". With no match, the string
     * comes back unchanged. The pattern must define group 1.
     */
    static String replaceGroups(String str, Pattern pattern, Function<String, String> eval) {

        var matcher = pattern.matcher(str);

        var tokens = new ArrayList<String>();
        var indexes = new ArrayList<Integer>();
        indexes.add(0);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
            indexes.add(matcher.start(1));
            indexes.add(matcher.end(1));
        }
        indexes.add(str.length());

        var strings = new ArrayList<String>();
        // The indexes alternate between the start and end of each kept piece, so stepping by two
        // yields one more piece than there are tokens.
        for (var i = 0; i < indexes.size() - 1; i += 2) {
            strings.add(str.substring(indexes.get(i), indexes.get(i + 1)));
        }

        var buffer = new StringBuffer();
        for (var i = 0; i < tokens.size(); i++) {
            buffer.append(strings.get(i));
            buffer.append((String) eval.apply(tokens.get(i)));
        }
        buffer.append(strings.get(strings.size() - 1));
        return buffer.toString();
    }

    private static XPathTransformer xpathTransformer = null;

    public static String transformXPath(boolean isWeb, String xpath) {
        XPathTransformer transformer = new ElementNameTransformer(isWeb);
        xpathTransformer = transformer;
        return transformer.transform(xpath);
    }

    private final static XPathTransformer nameTransformer = new AttributeRenameTransformer("name", "text");
    private final static XPathTransformer visibleTransformer = new AttributeRenameTransformer("visible", "onScreen");

    private static XPathTransformer typeTransformer = null;

    public static String transformForIos(boolean simpleClassMatch, boolean isInstrumented, boolean isWeb, String xpath) {
        // The type attribute becomes class under simple class matching and XCElementType
        // otherwise.
        XPathTransformer localTypeTransformer = new AttributeRenameTransformer("type", simpleClassMatch ? "class" : "XCElementType");
        typeTransformer = localTypeTransformer;

        // The order matters: element names are rewritten first, then name becomes text (native
        // instrumented only), then type is renamed (native only), and visible becomes onScreen in
        // every case.
        if (simpleClassMatch) {
            xpath = new ElementNameTransformer(isWeb).transform(xpath);
        }
        if (!isWeb) {
            if (isInstrumented) {
                xpath = nameTransformer.transform(xpath);
            }
            xpath = localTypeTransformer.transform(xpath);
        }
        xpath = visibleTransformer.transform(xpath);
        return xpath;
    }

    private static TextTransformer stripTransformer = new TextTransformer();
    private static NodeNameCaseTransformer normalizeTransformer = new NodeNameCaseTransformer();

    /**
     * Strips text first and then normalizes node-name case, in that order.
     */
    public static String transformSelector(String selector) {
        selector = stripTransformer.transform(selector);
        selector = normalizeTransformer.transform(selector);
        return selector;
    }

    /**
     * Prints two sample XPaths next to their WildcardTransformer output, one with a predicate and
     * one with a plain path of element names.
     */
    public static void main(String[] args) {
        WildcardTransformer transformer1 = new WildcardTransformer();
        System.out.println();
        System.out.println("case 1: ");
        String xpath1 = "//XCUIElementTypeOther[contains(@text, 'xxx')]";
        System.out.println(xpath1);
        System.out.println(transformer1.transform(xpath1));

        System.out.println();
        System.out.println("case 2:");
        String xpath2 = "//XCUIElementTypeApplication/XCUIElementTypeWindow/XCUIElementTypeOther/XCUIElementTypeNavigationBar/XCUIElementTypeButton";
        System.out.println(xpath2);
        WildcardTransformer transformer2 = new WildcardTransformer();
        String output2 = transformer2.transform(xpath2);
        System.out.println(output2);
    }
}
