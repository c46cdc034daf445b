/*
 * A fixed list of fully qualified Android widget class names, filled in the constructor. A lookup
 * with contains compares exact strings, so each entry must keep its full package prefix.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

final class AndroidTextClasses extends ArrayList<String> {
    AndroidTextClasses(final ClassNamesMap map) {
        this.add("android.widget.EditText");
        this.add("android.widget.ExtractEditText");
        this.add("android.widget.AutoCompleteTextView");
        this.add("android.widget.MultiAutoCompleteTextView");
        this.add("android.widget.TextClock");
        this.add("android.widget.DigitalClock");
        this.add("android.widget.Chronometer");
        this.add("android.widget.Switch");
    }
}
