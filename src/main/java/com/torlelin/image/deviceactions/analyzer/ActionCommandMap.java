/*
 * Builds the lookup from action type to widget-class command map that ActionAnalyzer uses; a type
 * not put here, such as ButtonClick, yields null.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

import java.util.HashMap;
import java.util.Map;

final class ActionCommandMap extends HashMap<ActionType, Map<String, Class<? extends DeviceCommand>>> {
	
	ActionCommandMap() {
		put(ActionType.MouseClick, new ClickCommandMap());
		put(ActionType.MouseMultiClick, new MultiClickCommandMap());
		// These two maps receive this map with the MouseClick and MouseMultiClick entries already
		// present.
		put(ActionType.LongMouseClick, new ClickTypeMap(this));
		put(ActionType.MouseSwipe, new ScrollTypeMap(this));
	}
	
}
