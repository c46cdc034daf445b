/*
 * Converts an XCTest element tree into the UIElement model, one node at a time with recursion into
 * subviews. Name, label, text and value fall back across the element's label fields in fixed
 * orders. The element class comes from ElementClassIndex, except that any element with a
 * placeholder is forced to a text field. toString renders the tree as indented text.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

public class XCTestUIElement {

	@SerializedName("class")
	public String clazz = null;
	public String[] classes;
	public XCTestUIElement[] subviews;

	public String text = null;
	public String label = null;
	public String accessibilityLabel = null;
	public boolean checked = false;
	public String placeholder = null;
	public String value = null;

	public AccessibilityFrame accessibilityFrame;
	public AccessibilityFrame visibleFrame;

	public boolean isEnabled = true;
	public boolean visible = true;
	public String knownSuperClass = null;

	public String description = null;
	public String xcElementType = null;

	public String bundleId = null;


	/**
	 * The order of steps matters. clazz is resolved after knownSuperClass is set, because
	 * findClass uses it. decideText sees the class from findClass, before the placeholder override
	 * replaces it. A missing value is filled only after the text has been chosen.
	 */
	public UIElement getAsUIElement() {
		UIElement el = new UIElement();
		el.setAccessibilityFrame(this.accessibilityFrame);
		el.setAutomator(true);
		el.setIsEnabled(this.isEnabled);
		el.setAccessibilityLabel(this.accessibilityLabel);
		el.setXcElementType(this.xcElementType);
		el.setBundleId(this.bundleId);

		el.setName(decideOnName());
		el.setLabel(decideOnLabel());

		el.setValue(this.value);
		el.setPlaceholder(this.placeholder);
		// Becomes "0" or "1", the string forms that UIElement.isHidden reads.
		el.setIsHidden(this.visible ? "0" : "1");
		el.setKnownSuperClass(this.knownSuperClass);
		el.setClazz(ElementClassIndex.findClass(description, el.getKnownSuperClass(), clazz).name());
		el.setText(decideText(el.getClazz(), el.getXcElementType(), el.getValue(), el.getLabel(), el.getPlaceholder(), text));

		if (null != this.placeholder) {
			el.setClazz(ElementClassIndex.UIATextField.name());
		}
		if (null == this.value) {
			el.setValue(decideOnValue(el.getText(), el.getLabel(), el.getAccessibilityLabel()));
		}
		if (null != this.subviews) {
			UIElement[] elems = new UIElement[this.subviews.length];
			for(int i = 0; i < this.subviews.length; i++) {
				elems[i] = this.subviews[i].getAsUIElement();
			}
			el.setSubviews(elems);
		}
		return el;
	}

	/**
	 * A text-field type or class with a value returns that value; otherwise placeholder, then
	 * label, then text. For example, class "UIATextField" with value "abc" and placeholder "Name"
	 * gives "abc", and with value null it gives "Name".
	 */
	private static String decideText(String clazz, String xcType, String value, String label, String placeholder, String text) {
		boolean isTextField =
			(null != xcType && xcType.contains("TextField")) ||
			(null != clazz && clazz.contains("TextField"));
		if (isTextField && null != value) {
			return value;
		}
		if (null != placeholder) {
			return placeholder;
		}
		if (null != label) {
			return label;
		}
		return text;
	}

	/**
	 * Empty strings count as missing here, while decideOnLabel only skips null values, so an empty
	 * label can still become the label.
	 */
	private String decideOnName() {
		if (!Strings.isNullOrEmpty(accessibilityLabel)) {
			return accessibilityLabel;
		}
		if (!Strings.isNullOrEmpty(label)) {
			return label;
		}
		return null;
	}

	private String decideOnLabel() {
		if (null != label) {
			return label;
		}
		if (null != accessibilityLabel) {
			return accessibilityLabel;
		}
		if (null != value) {
			return value;
		}
		return null;
	}

	/**
	 * Runs only when the element has no value of its own. It prefers the text chosen earlier, then
	 * the label, then the accessibility label.
	 */
	private static String decideOnValue(String text, String label, String accessibilityLabel) {
		if (null != text) {
			return text;
		}
		if (null != label) {
			return label;
		}
		if (null != accessibilityLabel) {
			return accessibilityLabel;
		}
		return null;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * The accessibilityIdentifier, tag and title lines are always printed with empty values, since
	 * this element type has no such fields.
	 */
	public String toString(int depth) {
		String prefix = "";
		for (int i = 0; i < depth; i++) {
			prefix += " ";
		}
		StringBuffer sb = new StringBuffer();

		sb.append(prefix).append("clazz: ").append(clazz).append("\n");
        sb.append(prefix).append("accessibilityLabel: ").append(accessibilityLabel).append(
				"\n");
        sb.append(prefix).append("accessibilityIdentifier: ").append("\n");
        sb.append(prefix).append("tag: ").append("\n");
        sb.append(prefix).append("title: ").append("\n");
        sb.append(prefix).append("text: ").append(text).append("\n");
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
			for (XCTestUIElement subview : subviews) {
                sb.append(prefix).append("subviews:").append("\n");
				sb.append(subview.toString(depth + 4));
				sb.append("\n");
			}
		}

		return sb.toString();
	}
}
