/*
 * Decides which UI tree nodes count as known elements and which attributes describe a node, using
 * static class and attribute tables. A node's runtime type gives its platform name, which picks
 * the attribute set for getAttributeDefs and the class list for isInputElement. The uftAddon flag
 * is read on each call and switches property keys between plain names such as class and prefixed
 * ones such as android_class.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.AndroidAutomatorElement;
import com.torlelin.device.BBFieldNode;
import com.torlelin.device.DeviceType;
import com.torlelin.device.NativeElementNode;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.ScaledUiElement;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.wp.WPScreenElement;
import com.torlelin.image.tree.AttributeDef;
import com.torlelin.image.tree.AttributeProvider;
import com.torlelin.image.tree.UiNode;

import com.torlelin.config.AgentFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ElementAnalyzer implements AttributeProvider {

    public final static ElementAnalyzer INSTANCE = new ElementAnalyzer();

    /**
     * Maps an MObject type to its class names. The entry under the null key is read as the
     * base-class set, so both base lookups need that entry to be present.
     */
    public final static Map<Class<? extends MObject>, PlatformClassSet> knownClassesByType = new KnownClassMap();

    // Looks through every typed entry; the untyped (null key) base classes are skipped.
    public static boolean containsKnownClassName(String className) {
        if (className == null) {
            return false;
        }
        for (Map.Entry<Class<? extends MObject>, PlatformClassSet> entry : knownClassesByType.entrySet()) {
            if (entry.getKey() != null) {
                for (ImmutablePair<DeviceType, String> pair : entry.getValue().platformClasses) {
                    if (pair.getRight().equals(className)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean containsBaseClassName(String className) {
        if (className == null) {
            return false;
        }
        final PlatformClassSet classSet = knownClassesByType.get(null);
        for (ImmutablePair<DeviceType, String> pair : classSet.platformClasses) {
            if (pair.getRight().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first and adds a matching node before its descendants. It descends into
     * every child, whether or not the parent matched.
     */
    public static void collectKnownElements(UiNode node, List<UiNode> result) {
        assert result != null;
        if (isKnownWebElement(node)) {
            result.add(node);
        }
        for (UiNode child : node.getChildren()) {
            collectKnownElements(child, result);
        }
    }

    /**
     * Under uftAddon an android node reads known_class and android_class, otherwise
     * knownSuperClass and class. The superclass is tried first, and either match is enough.
     */
    public static boolean isKnownBaseElement(UiNode node) {
        final String superClassName = node.getPropertyValue(AgentFlags.uftAddon ? "known_class"
          : "knownSuperClass");
        final String className = node.getPropertyValue(AgentFlags.uftAddon ? getPlatformName(node) + "_class"
          : "class");
        final PlatformClassSet classSet = knownClassesByType.get(null);
        if (superClassName != null && classSet.hasClassName(superClassName, null)) {
            return true;
        } else if (className != null && classSet.hasClassName(className, null)) {
            return true;
        }
        return false;
    }

    /**
     * The class property is read only when the known-class property is absent. Under uftAddon a
     * web node still reads plain class, while an ios node reads ios_class.
     */
    public static boolean isKnownWebElement(UiNode node) {
        assert knownClassesByType.containsKey(MWebView.class) && knownClassesByType.get(MWebView.class).platformClasses != null;
        String className = node.getPropertyValue(AgentFlags.uftAddon ? "known_class"
          : "knownSuperClass");
        if (className == null) {
            className = node.getPropertyValue(AgentFlags.uftAddon && !"web".equals(getPlatformName(node))
              ? getPlatformName(node) + "_class" : "class");
        }
        assert className != null;

        final PlatformClassSet classSet = knownClassesByType.get(MWebView.class);
        return classSet.hasClassName(className, null);
    }

    /**
     * Attribute names per platform name. A platform with no entry gives getAttributeDefs an empty
     * list, and the ordered sets fix the order of the returned defs.
     */
    private static Map<String, LinkedHashSet<String>> attributeNamesByPlatform = new AttributeNamesMap();
    private final static Map<String, List<String>> classNamesByPlatform = new ClassNamesMap();
    /**
     * When true, text must match exactly on every node, not only on input elements.
     */
    private final boolean strictTextMode;

    public ElementAnalyzer() {
        this(false);
    }

    public ElementAnalyzer(boolean strictTextMode) {
        this.strictTextMode = strictTextMode;
    }

    /**
     * For the name all, every platform's list is searched first. After that, the list stored under
     * the given name is checked, and a name with no list yields false.
     */
    private static boolean matchesClassList(String platform, String className) {
        if (platform.equals("all")) {
            for (List<String> classNames : classNamesByPlatform.values()) {
                if (classNames.contains(className))
                    return true;
            }
        }
        if (classNamesByPlatform.get(platform) != null && classNamesByPlatform.get(platform).contains(className)) {
            return true;
        }
        return false;
    }

    /**
     * A web dump node is an input only when its tag is input, ignoring case. A plain DeviceUiNode,
     * not a subclass, that has a tag is decided the same way. Without a tag it falls through to
     * the class list, as do all other node types.
     */
    public static boolean isInputElement(UiNode node) {
        final String tagKey = AgentFlags.uftAddon ? "html_tag" : "nodeName";
        if (node instanceof WebDumpNode) {
            if (node.getPropertyValue(tagKey) != null && node.getPropertyValue(tagKey).equalsIgnoreCase("input"))
                return true;
            else
                return false;
        } else if (node.getClass().equals(DeviceUiNode.class)) {
            if (node.getPropertyValue(tagKey) != null)
                return node.getPropertyValue(tagKey).equalsIgnoreCase("input");
        }
        String classKey = "class";
        // Under uftAddon, non-web platforms keep the class under a prefixed key, e.g. android
        // becomes android_class.
        if (AgentFlags.uftAddon && !"web".equals(getPlatformName(node))) {
            classKey = getPlatformName(node) + "_" + classKey;
        }
        return matchesClassList(getPlatformName(node), node.getPropertyValue(classKey));
    }

    /**
     * The first matching instanceof wins, so a node of several of these types takes the earliest
     * one; any other type is all.
     */
    private static String getPlatformName(UiNode node) {
        if ((node instanceof ScaledUiElement) || (node instanceof AndroidAutomatorElement)) {
            return "android";
        } else if (node instanceof NativeElementNode) {
            return "ios";
        } else if (node instanceof WPScreenElement) {
            return "wp";
        } else if (node instanceof WebDumpNode) {
            return "web";
        } else if (node instanceof BBFieldNode) {
            return "bb";
        }
        return "all";
    }

    @Override
    public final List<AttributeDef> getAttributeDefs(UiNode _elementData) {
        final LinkedHashSet<String> attrNames = attributeNamesByPlatform.get(getPlatformName(_elementData));
        if (attrNames == null) {
            return Collections.emptyList();
        }
        final List<AttributeDef> result = new ArrayList<>();
        for (String attributeName : attrNames) {
            // Only the text attribute can need exact matching, either in strict mode or on an
            // input element. The AttributeDef flag receives the negation.
            final boolean requireExactTextMatching =
              (strictTextMode || isInputElement(_elementData)) && "text".equalsIgnoreCase(attributeName);
            if (_elementData.getAttributes().containsKey(attributeName))
                result.add(new AttributeDef(attributeName, !requireExactTextMatching));
        }
        try {
            final String WIDTH = AgentFlags.uftAddon ? "dev_width" : "width";
            final String HEIGHT = AgentFlags.uftAddon ? "dev_height" : "height";
            // Both sizes must parse and be positive. A missing or non-numeric value throws
            // NumberFormatException, which is caught below, so neither size def is added. For
            // example, width 1080 with height 0 adds none.
            if (Integer.parseInt(_elementData.getPropertyValue(WIDTH)) > 0 && Integer.parseInt(_elementData.getPropertyValue(HEIGHT)) > 0) {
                result.add(new AttributeDef(WIDTH + ">0", false));
                result.add(new AttributeDef(HEIGHT + ">0", false));
            }
        } catch (Exception e) {
            // Do Nothing
        }
        // Only AndroidAutomatorElement nodes keep contentDescription, and under uftAddon they also
        // keep accessibilitylabel. The removal runs after all defs, including the size defs, are
        // collected.
        if (!(_elementData instanceof AndroidAutomatorElement)) {
            result.removeIf(def -> "contentDescription".equals(def._name));
            if (AgentFlags.uftAddon)
                result.removeIf(def -> "accessibilitylabel".equals(def._name));
        }
        return result;

    }
}
