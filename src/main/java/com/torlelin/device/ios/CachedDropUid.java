package com.torlelin.device.ios;

import com.google.gson.annotations.SerializedName;

/**
 * A rectangle uid that the device no longer uses, so its cached image can be removed.
 */
class CachedDropUid {
	@SerializedName(value = "UID", alternate = { "uid" })
	private int UID;

	public int getUID() {
		return UID;
	}
}
