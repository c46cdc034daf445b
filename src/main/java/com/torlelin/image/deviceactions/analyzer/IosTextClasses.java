/*
 * A list of iOS text-entry and picker class names, each given in both its UI and its UIA prefixed
 * form, so a lookup by either spelling finds it.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

final class IosTextClasses extends ArrayList<String> {
    IosTextClasses(final ClassNamesMap map) {
        this.add("UIPickerView");
        this.add("UISearchBarTextField");
        this.add("UIDatePicker");
        this.add("UITextField");
        this.add("UITextFieldLabel");

        this.add("UIAPickerView");
        this.add("UIASearchBarTextField");
        this.add("UIADatePicker");
        this.add("UIATextField");
        this.add("UIATextFieldLabel");
    }
}
