/*
 * Maps widget class names to the command a multi-click on them becomes, used by findMappedNode for
 * MouseMultiClick actions; most plain widgets become DoubleClickCommand.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.CheckCommand;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.deviceactions.analyzer.actions.DoubleClickCommand;
import com.torlelin.image.deviceactions.analyzer.actions.SlideAction;

import java.util.HashMap;

final class MultiClickCommandMap extends HashMap<String, Class<? extends DeviceCommand>> {
	
	MultiClickCommandMap() {
		//android
		put("android.widget.SeekBar", SlideAction.class);
		put("android.widget.CheckBox", CheckCommand.class);
		put("android.widget.ToggleButton", CheckCommand.class);
		put("android.widget.Button", DoubleClickCommand.class);
		put("android.widget.EditText", DoubleClickCommand.class);
		put("android.widget.TextView", DoubleClickCommand.class);
		// Unlike ClickCommandMap, which maps this class to ClickCommand, a multi-click on it
		// becomes CheckCommand.
		put("android.widget.CheckedTextView", CheckCommand.class);
		put("android.widget.Spinner", DoubleClickCommand.class);
		put("android.widget.RadioButton", DoubleClickCommand.class);
		
		//iphone
	    put("UISwitch", CheckCommand.class); 
		put("UIButton", DoubleClickCommand.class);
		put("UISegment", DoubleClickCommand.class);
		put("UIRoundedRectButton", DoubleClickCommand.class);
		put("UITextField", DoubleClickCommand.class);
		put("UISearchBarTextField", DoubleClickCommand.class);
	}

}
