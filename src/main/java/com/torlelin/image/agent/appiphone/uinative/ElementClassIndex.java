package com.torlelin.image.agent.appiphone.uinative;

/**
 * UI automation element classes that the native element code names. UIAView is the generic view,
 * which a node of no more specific class is described as.
 */
public enum ElementClassIndex {
	UIAView,
	UIAElement,
	UIAWindow,
	UIAButton,
	UIAStaticText,
	UIATextField,
	UIASecureTextField,
	UIATextView,
	UIASearchBar,
	UIAImage,
	UIASwitch,
	UIASlider,
	UIAScrollView,
	UIATableView,
	UIATableCell,
	UIATableGroup,
	UIACollectionView,
	UIACollectionCell,
	UIAPicker,
	UIAPickerWheel,
	UIADatePicker,
	UIASegmentedControl,
	UIANavigationBar,
	UIATabBar,
	UIAToolbar,
	UIAStatusBar,
	UIAAlert,
	UIAActionSheet,
	UIAPopover,
	UIAActivityIndicator,
	UIAProgressIndicator,
	UIAPageIndicator,
	UIALink,
	UIAWebView,
	UIAKeyboard,
	UIAKey;

	private static final String XCTEST_TYPE_PREFIX = "XCUIElementType";

	/**
	 * The class of a node reported by XCTest: its own class, else its known super class, else the
	 * type that starts its description ("Button, 0x..., label: 'OK'"), the first that names one of
	 * these classes. XCTest type names (XCUIElementTypeButton) and UIKit names (UIButton) are
	 * matched by their UIA form; anything else is a UIAView.
	 */
	public static ElementClassIndex findClass(String description, String knownSuperClass, String clazz) {
		String descriptionType = null;
		if (description != null) {
			descriptionType = description.trim().split("[,\\s]", 2)[0];
		}
		for (String name : new String[] {clazz, knownSuperClass, descriptionType}) {
			ElementClassIndex found = byName(name);
			if (found != null) {
				return found;
			}
		}
		return UIAView;
	}

	private static ElementClassIndex byName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		if (name.startsWith(XCTEST_TYPE_PREFIX)) {
			name = name.substring(XCTEST_TYPE_PREFIX.length());
		} else if (name.startsWith("UIA")) {
			name = name.substring(3);
		} else if (name.startsWith("UI")) {
			name = name.substring(2);
		}
		switch (name) {
			case "Cell":
				return UIATableCell;
			case "Table":
				return UIATableView;
			case "Label":
				return UIAStaticText;
			case "SearchField":
				return UIASearchBar;
			case "ImageView":
				return UIAImage;
			default:
				break;
		}
		for (ElementClassIndex value : values()) {
			if (value.name().substring(3).equalsIgnoreCase(name)) {
				return value;
			}
		}
		return null;
	}
}
