/*
 * Classifies Windows Phone UI controls by short type name. A static map turns a fully qualified
 * control class name into its short name. A set of yes/no predicates then tells callers whether a
 * control with that short name is interactive, editable, clickable, an input, a list or an item
 * container. All lookup state is built once in the static initializers and only read afterwards.
 * Each predicate compares with "name".equals(controlName), so a null name makes every predicate
 * return false.
 */
package com.torlelin.image.agent.wp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ControlTypes {

    /**
     * Short names of the known control types, filled once by the static block below. Entries are
     * the bare type names the predicates test, plus one prefixed popup entry kept exactly as
     * written.
     */
    private static Set<String> controlTypes = new HashSet<String>();

    static {
        controlTypes.add("TextBlock");
        controlTypes.add("TextBox");
        controlTypes.add("PasswordBox");
        controlTypes.add("Button");
        controlTypes.add("HyperlinkButton");
        controlTypes.add("ApplicationBarIconButton");
        controlTypes.add("ApplicationBarMenuItem");
        controlTypes.add("MessageBox");
        controlTypes.add("et:Popup");
        controlTypes.add("ListBox");
        controlTypes.add("ListBoxItem");
        controlTypes.add("RadioButton");
        controlTypes.add("CheckBox");
        controlTypes.add("Slider");
        controlTypes.add("DatePicker");
        controlTypes.add("TimePicker");
        controlTypes.add("Image");
        controlTypes.add("WebBrowser");
        controlTypes.add("ToggleSwitch");
        controlTypes.add("ListPicker");
        controlTypes.add("ListPickerItem");
        controlTypes.add("Pivot");
        controlTypes.add("PivotItem");
        controlTypes.add("Panorama");
        controlTypes.add("PanoramaItem");
        controlTypes.add("ScrollContentPresenter");
        controlTypes.add("ScrollViewer");
        controlTypes.add("ViewportControl");
    }

    /**
     * Keys are fully qualified class names and values are the short names the predicates work
     * with, so a short name such as "Button" is not itself a key.
     */
    private static HashMap<String, String> controlClassMap = new HashMap<String, String>();

    static {
        controlClassMap.put("System.Windows.Controls.Button", "Button");
        controlClassMap.put("System.Windows.Controls.HyperlinkButton", "HyperlinkButton");
        controlClassMap.put("System.Windows.Controls.TextBox", "TextBox");
        controlClassMap.put("System.Windows.Controls.PasswordBox", "PasswordBox");
        controlClassMap.put("System.Windows.Controls.TextBlock", "TextBlock");
        controlClassMap.put("System.Windows.Controls.Image", "Image");
        controlClassMap.put("Microsoft.Phone.Controls.ListPicker", "ListPicker");
        controlClassMap.put("Microsoft.Phone.Controls.ListPickerItem", "ListPickerItem");
        controlClassMap.put("System.Windows.Controls.ListBox", "ListBox");
        controlClassMap.put("System.Windows.Controls.ListBoxItem", "ListBoxItem");
        controlClassMap.put("Microsoft.Phone.Controls.WebBrowser", "WebBrowser");
        controlClassMap.put("System.Windows.Controls.RadioButton", "RadioButton");
        controlClassMap.put("System.Windows.Controls.CheckBox", "CheckBox");
        controlClassMap.put("Microsoft.Phone.Controls.ToggleSwitch", "ToggleSwitch");
        controlClassMap.put("System.Windows.Controls.Slider", "Slider");
        controlClassMap.put("Microsoft.Phone.Controls.DatePicker", "DatePicker");
        controlClassMap.put("Microsoft.Phone.Controls.TimePicker", "TimePicker");
        controlClassMap.put("Microsoft.Phone.Controls.Pivot", "Pivot");
        controlClassMap.put("Microsoft.Phone.Controls.PivotItem", "PivotItem");
        controlClassMap.put("Microsoft.Phone.Controls.Panorama", "Panorama");
        controlClassMap.put("Microsoft.Phone.Controls.PanoramaItem", "PanoramaItem");
        controlClassMap.put("System.Windows.Controls.ScrollContentPresenter", "ScrollContentPresenter");
        controlClassMap.put("System.Windows.Controls.ScrollViewer", "ScrollViewer");
        controlClassMap.put("System.Windows.Controls.Primitives.ViewportControl", "ViewportControl");
        controlClassMap.put("Microsoft.Phone.Controls.PhoneApplicationFrame", "PhoneApplicationFrame");
    }

    /**
     * A name can satisfy several predicates at once. For example, "ListBoxItem" is interactive,
     * clickable and an item container, so callers should not treat these checks as exclusive
     * categories.
     */
    public static boolean isInteractive(String controlName) {
        return "TextBox".equals(controlName)
                || "PasswordBox".equals(controlName)
                || "Button".equals(controlName)
                || "HyperlinkButton".equals(controlName)
                || "ListPicker".equals(controlName)
                || "ListBoxItem".equals(controlName)
                || "RadioButton".equals(controlName)
                || "CheckBox".equals(controlName)
                || "ToggleSwitch".equals(controlName)
                || "MessageBoxButton".equals(controlName)
                || "ApplicationBarIconButton".equals(controlName)
                || "WebBrowser".equals(controlName);
    }

    public static boolean isItemContainer(String controlName) {
        return "ListBoxItem".equals(controlName)
                || "ContentPresenter".equals(controlName);
    }

    public static boolean isListControl(String controlName) {
        return "ListBox".equals(controlName)
                || "LongListSelector".equals(controlName);
    }

    /**
     * Editable covers the two text entry boxes and the date and time pickers. ToggleSwitch and
     * Slider count as input controls but not as editable.
     */
    public static boolean isEditable(String controlName) {
        return "TextBox".equals(controlName)
                || "PasswordBox".equals(controlName)
                || "DatePicker".equals(controlName)
                || "TimePicker".equals(controlName);
    }

    public static boolean isInputControl(String controlName) {
        return "TextBox".equals(controlName)
                || "PasswordBox".equals(controlName)
                || "ToggleSwitch".equals(controlName)
                || "Slider".equals(controlName)
                || "DatePicker".equals(controlName)
                || "TimePicker".equals(controlName)
                || "WebBrowser".equals(controlName);
    }

    /**
     * Clickable differs from interactive: "ListPickerItem" is clickable but not interactive, while
     * "TextBox" and "WebBrowser" are interactive but not clickable.
     */
    public static boolean isClickable(String controlName) {
        return "Button".equals(controlName)
                || "HyperlinkButton".equals(controlName)
                || "RadioButton".equals(controlName)
                || "CheckBox".equals(controlName)
                || "ToggleSwitch".equals(controlName)
                || "ListPickerItem".equals(controlName)
                || "ListBoxItem".equals(controlName);
    }

    /**
     * Translates a full class name through the map, for example "System.Windows.Controls.Button"
     * to "Button". A null input, or any name missing from the map, gives null; an already short
     * name like "Button" counts as missing.
     */
    public static String toShortControlName(String controlName) {
        if (controlName == null) {
            return null;
        }
        return controlClassMap.get(controlName);
    }
}
