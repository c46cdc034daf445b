/*
 * Per-category wait times in milliseconds. AggregationTimer compares them against the age of a
 * group's newest action and flushes the group only when that age is strictly greater.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.EventAction;
import com.torlelin.image.deviceactions.action.KeyAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.UiEventAction;

import java.util.HashMap;

final class TimeoutByTypeMap extends HashMap<Class<? extends EventAction>, Integer> {	

	/**
	 * Initializes the map in which the numbers are expressed in miliseconds
	 */
	TimeoutByTypeMap(ActionAggregator aggregator) {
	
		put(UiEventAction.class, 300);
		put(KeyAction.class, 500);
		put(MouseAction.class, 300);
	}
}
