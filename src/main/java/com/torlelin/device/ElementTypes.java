/*
 * Classifies dump nodes as text-bearing and supplies fixed XPath queries for finding such
 * elements. isTextElement applies a different rule for each node kind. Android UI nodes and iOS
 * dump elements are matched against class-name lists, automator nodes need a non-empty description
 * or text, and web nodes need non-empty text or id. Any other node is not a text element.
 */
package com.torlelin.device;

public class ElementTypes {
	private static String[] androidTextClasses = { "android.widget.SeekBar", "android.widget.CheckBox", "android.widget.ToggleButton",
		"android.widget.Button", "android.widget.EditText", "android.widget.TextView", "android.widget.CheckedTextView", "android.widget.Spinner",
		"android.widget.RadioButton", "android.webkit.WebView", "org.chromium.content.browser.JellyBeanContentView", "org.apache.cordova.CordovaWebView" };
	public static String[] iosTextClasses = { "UISwitch", "UIButton", "UIAlertButton", "UINavigationButton", "UITextField",
		"UISearchBarTextField", "UIWebView", "UIWebBrowserView", "UISlider", "UIAButton", "UIAElement", "UIAKey", "UIAImage" };

	
	/**
	 * Matches knownSuperClass by substring, so ImageButton or AppCompatEditText also match, as
	 * does any node with a contentDescription.
	 */
	public static String getAndroidSearchXPath() {
		return "//*[@contentDescription or contains(@knownSuperClass, 'SeekBar') or contains(@knownSuperClass, 'CheckBox') or contains(@knownSuperClass, 'Button') or contains(@knownSuperClass, 'EditText') or contains(@knownSuperClass, 'TextView') or contains(@knownSuperClass, 'CheckedTextView') or contains(@knownSuperClass, 'Spinner') or contains(@knownSuperClass, 'Switch') or contains(@knownSuperClass, 'RadioButton')]";
	}

	/**
	 * Uses exact knownSuperClass equality, unlike the substring matching in the Android query.
	 */
	public static String getIosSearchXPath() {
		return "//*[@knownSuperClass='UISwitch' or @knownSuperClass='UIButton' or @knownSuperClass='UIAlertButton' or @knownSuperClass='UINavigationButton'or @knownSuperClass='UITextField' or @knownSuperClass='UISearchBarTextField' or @knownSuperClass='UISlider' or @knownSuperClass='UIAButton'or @knownSuperClass='UIAElement' or @knownSuperClass='UIAKey' or @knownSuperClass='UIAImage']";
	}
	
	public static String getTextOrIdXPath() {
		return "//*[@text or @id]";		
	}
	
	public static boolean isTextElement(com.torlelin.device.dump.ViewNode node) {
		if (node instanceof AndroidUiElementNode) {
			// Requires an exact knownSuperClass match, so a null value matches nothing.
			String knownSuperClass = node.getPropertyValue("knownSuperClass");
			for (String val : androidTextClasses) {
				if (val.equals(knownSuperClass))
					return true;
			}
		} else if (node instanceof AutomatorNodeElement) {
			String descr = node.getPropertyValue("contentDescription");
			if (descr != null && !descr.isEmpty())
				return true;
			String text = node.getPropertyValue("text");
			if (text != null && !text.isEmpty())
				return true;
			// A Switch counts as text-bearing even without text or a description.
			if ("android.widget.Switch".equals(node.getPropertyValue("class")))
				return true;
		} else if (node instanceof DumpElement) {
			String knownSuperClass = node.getPropertyValue("knownSuperClass");
			// Falls back to class when knownSuperClass is absent. UITextFieldLabel is rejected
			// before the list and text checks, even if it has text.
			if (knownSuperClass == null)
				knownSuperClass = node.getPropertyValue("class");
			if ("UITextFieldLabel".equals(knownSuperClass))
				return false;
			for (String val : iosTextClasses) {
				if (val.equals(knownSuperClass))
					return true;
			}			
			String text = node.getPropertyValue("text");
			if (text != null && !text.isEmpty())
				return true;
			
		} else if (node instanceof WebElementNode) {
			String text = node.getPropertyValue("text");
			if (text != null && !text.isEmpty())
				return true;
			String id = node.getPropertyValue("id");
			if (id != null && !id.isEmpty())
				return true;
		}
		return false;
	}

}
