/*
 * Map the aggregator starts with, holding one empty pending list per action category.
 * ActionAggregator.add matches each new action against these keys, and aggregate and
 * AggregationTimer cast the lists they get back, so all three entries must stay present.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.EventAction;
import com.torlelin.image.deviceactions.action.KeyAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.UiEventAction;

import java.util.ArrayList;
import java.util.HashMap;

final class ActionsByTypeMap 
extends HashMap<Class<? extends EventAction>, ArrayList<? extends EventAction>> {
			
	/**
	 * Initialize the map's ArrayLists.
	 */
	ActionsByTypeMap(ActionAggregator aggregator) {
	
		// Initialize lists of EventActions
		put(UiEventAction.class, new ArrayList<UiEventAction>());
		put(KeyAction.class, new ArrayList<KeyAction>());
		put(MouseAction.class, new ArrayList<MouseAction>());
	}
}
