/*
 * Maps widget class names from Android and iOS UI trees to the command class used when a click
 * lands on such a widget. Keys are exact class-name strings, so get returns null for any class not
 * listed. Seek bars map to SlideAction, checkable widgets to CheckCommand, and the other listed
 * buttons, text fields, spinners and segments to LongClickCommand.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

import java.util.HashMap;

final class ClickTypeMap
		extends HashMap<String, Class<? extends DeviceCommand>> {

	ClickTypeMap(final ActionCommandMap commandMap) {
		this.put("android.widget.SeekBar", com.torlelin.image.deviceactions.analyzer.actions.SlideAction.class);
		// A check box and a toggle button both get CheckCommand, which compares the element's
		// checked state before clicking.
		this.put("android.widget.CheckBox", com.torlelin.image.deviceactions.analyzer.actions.CheckCommand.class);
		this.put("android.widget.ToggleButton", com.torlelin.image.deviceactions.analyzer.actions.CheckCommand.class);
		this.put("android.widget.Button", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("android.widget.EditText", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("android.widget.TextView", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("android.widget.CheckedTextView",
				com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("android.widget.Spinner", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("android.widget.RadioButton",
				com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);

		// ios
		this.put("UISwitch", com.torlelin.image.deviceactions.analyzer.actions.CheckCommand.class);
		// iOS names are matched without a package prefix.
		this.put("UIButton", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("UISegment", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("UIRoundedRectButton", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("UITextField", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
		this.put("UISearchBarTextField", com.torlelin.image.deviceactions.analyzer.actions.LongClickCommand.class);
	}
}
