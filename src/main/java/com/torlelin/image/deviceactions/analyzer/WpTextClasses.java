/*
 * A list of five class names for text boxes and pickers on the wp platform, compared as exact
 * strings.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

final class WpTextClasses extends ArrayList<String> {
    WpTextClasses(final ClassNamesMap map) {
        this.add("TextBox");
        this.add("PasswordBox");
        this.add("ListPicker");
        this.add("DatePicker");
        this.add("TimePicker");

    }

}
