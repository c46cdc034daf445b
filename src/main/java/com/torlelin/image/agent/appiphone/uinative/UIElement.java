/*
 * Models one node of a native UI tree as deserialised from JSON with Gson, with nested nodes held
 * in subviews. Its static helpers find the elements under a screen point: nodes that are hidden,
 * transparent or without a frame are pruned along with their subtrees. toString renders the tree
 * as indented text. Some setters are package-private so that converters in the same package can
 * build instances.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

import java.awt.Rectangle;
import java.util.List;

public class UIElement {

    /**
     * The JSON key "class" is mapped here because class cannot be used as a Java field name.
     */
    @SerializedName("class")
    public String clazz;
    public String knownSuperClass;
    public UIElement[] subviews;
    public String accessibilityLabel;
    public String accessibilityIdentifier;
    public String title;
    public String text;
    public String currentTitle;
    public AccessibilityFrame accessibilityFrame;
    public AccessibilityFrame frame;
    /**
     * Stored as text; isHidden treats "true" in any case, or "1", as hidden.
     */
    public String isHidden;
    public String alpha;
    public String isAccessibilityElement;
    /**
     * -1 is the default when the JSON carries no checked value.
     */
    public int checked = -1;
    public String accessibilityHint;
    public String accessibilityValue;
    public String value;
    public String placeholder;

    public IosColor experi_backgroundColor;
    public IosColor experi_textColor;

    public String tag;
    public boolean isEnabled;
    public boolean isFirstResponder;
    /**
     * false by default; XCTestUIElement conversion sets it to true.
     */
    public boolean isAutomator = false;

    public String xcElementType;

    public String name;
    public String label;
    public String bundleId;

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Each nesting level adds four spaces of indent. A "subviews:" header is written before every
     * child, not once per list.
     */
    public String toString(int depth) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            prefix.append(" ");
        }

        StringBuilder sb = new StringBuilder();

        sb.append(prefix).append("clazz: ").append(clazz).append("\n");
        sb.append(prefix).append("accessibilityLabel: ").append(accessibilityLabel).append("\n");
        sb.append(prefix).append("accessibilityIdentifier: ").append(accessibilityIdentifier).append("\n");
        sb.append(prefix).append("tag: ").append(tag).append("\n");
        sb.append(prefix).append("title: ").append(title).append("\n");
        sb.append(prefix).append("text: ").append(text).append("\n");
        sb.append(prefix).append("isEnabled: ").append(isEnabled).append("\n");
        if (accessibilityFrame != null) {
            sb.append(prefix);
            if (accessibilityFrame.origin != null) {
                sb.append(accessibilityFrame.origin.toString()).append("  ");
            }
            if (accessibilityFrame.size != null) {
                sb.append(accessibilityFrame.size.toString());
            }
            sb.append("\n");
        }
        if (subviews != null) {
            for (UIElement subview : subviews) {
                sb.append(prefix).append("subviews:").append("\n");
                sb.append(subview.toString(depth + 4));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Walks the tree depth first in pre-order and adds each visible node whose frame contains (x,
     * y). A node that fails any check is skipped together with all its descendants. Passing x ==
     * -1 ignores y and collects every visible node that has a frame.
     */
    public static void collectElementIn(int x, int y, UIElement e, List<UIElement> elements) {

        if (isHidden(e)) {
            return;
        }

        if (e.accessibilityFrame == null || e.accessibilityFrame.origin == null || e.accessibilityFrame.size == null) {
            return;
        }

        // The (int) casts drop fractions, so an origin of 10.7 becomes 10.
        Rectangle rect = new Rectangle((int) e.accessibilityFrame.origin.x, (int) e.accessibilityFrame.origin.y,
                (int) e.accessibilityFrame.size.width, (int) e.accessibilityFrame.size.height);

        // Rectangle.contains includes the left and top edges but not the right and bottom ones.
        // With origin (10,20) and size (100,50), the point (50,40) matches and (110,40) does not.
        if (x == -1 || rect.contains(x, y)) {
            elements.add(e);

            if (e.getSubviews() != null) {
                for (UIElement mSubView : e.getSubviews()) {
                    collectElementIn(x, y, mSubView, elements);
                }
            }
        }
    }

    /**
     * alpha must be exactly "0", so a value such as "0.0" still counts as visible.
     */
    public static boolean isHidden(UIElement e) {
        boolean res = false;
        /*hidden as string*/
        res = e.isHidden != null && ("true".equalsIgnoreCase(e.isHidden) || "1".equals(e.isHidden));
        res = res || (e.alpha != null && "0".equalsIgnoreCase(e.alpha));
        return res;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getKnownSuperClass() {
        return knownSuperClass;
    }

    public void setKnownSuperClass(String knownSuperClass) {
        this.knownSuperClass = knownSuperClass;
    }

    public UIElement[] getSubviews() {
        return subviews;
    }

    void setSubviews(UIElement[] subviews) {
        this.subviews = subviews;
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    public String getAccessibilityIdentifier() {
        return accessibilityIdentifier;
    }

    public void setAccessibilityIdentifier(String accessibilityIdentifier) {
        this.accessibilityIdentifier = accessibilityIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public AccessibilityFrame getAccessibilityFrame() {
        return accessibilityFrame;
    }

    void setAccessibilityFrame(AccessibilityFrame accessibilityFrame) {
        this.accessibilityFrame = accessibilityFrame;
    }

    public AccessibilityFrame getFrame() {
        return frame;
    }

    public void setFrame(AccessibilityFrame frame) {
        this.frame = frame;
    }

    void setIsHidden(String isHidden) {
        this.isHidden = isHidden;
    }

    public String getAlpha() {
        return alpha;
    }

    public void setAlpha(String alpha) {
        this.alpha = alpha;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public IosColor getExperiBackgroundColor() {
        return experi_backgroundColor;
    }

    public IosColor getExperiTextColor() {
        return experi_textColor;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean getIsFirstResponder() {
        return isFirstResponder;
    }

    public boolean isAutomator() {
        return isAutomator;
    }

    public void setAutomator(boolean automator) {
        isAutomator = automator;
    }

    public String getXcElementType() {
        return xcElementType;
    }

    void setXcElementType(String xcElementType) {
        this.xcElementType = xcElementType;
    }

    public String getBundleId() {
        return bundleId;
    }

    void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns name, the same value as getName.
     */
    public String getID() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
