package com.torlelin.device.block;

/**
 * The set of apps or activities to block on a device, as the cloud server hands them out. The
 * device side gets it as JSON (field "activities").
 */
public class BlockInstractions {
	private ActivityBlock[] activities = new ActivityBlock[0];

	public ActivityBlock[] getActivities() {
		return activities;
	}

	public void setActivities(ActivityBlock[] activities) {
		this.activities = activities;
	}

	/**
	 * The first block whose text matches the app (bundle id or activity name), or null.
	 */
	public ActivityBlock findActivityBlock(String name) {
		if (activities == null) {
			return null;
		}
		for (ActivityBlock block : activities) {
			if (block != null && block.matches(name)) {
				return block;
			}
		}
		return null;
	}
}
