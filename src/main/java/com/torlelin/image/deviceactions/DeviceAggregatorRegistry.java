/*
 * Holds a package-visible HashMap that links each device to its own action aggregator.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.AbstractDevice;

import java.util.HashMap;
import java.util.Map;

public final class DeviceAggregatorRegistry {
	Map<AbstractDevice, ActionAggregator> aggregators = new HashMap<AbstractDevice, ActionAggregator>();
}
