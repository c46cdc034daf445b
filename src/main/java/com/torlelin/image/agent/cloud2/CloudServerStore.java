/*
 * Loads the server list from the cloudserver.list application setting into a CloudServerData and
 * writes it back with store. A missing or empty setting leaves data null, and storing null data
 * writes an empty string, so the two round-trip. getData hands out data.copy() rather than the
 * stored object.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.image.agent.cloud2.CloudServerData;
import imagestudio.model.AppSettings;

import org.apache.log4j.Logger;

public class CloudServerStore {

	public CloudServerStore() {
		Logger.getLogger(CloudServerStore.class);
		data = null;
		String dataStr = AppSettings.getInstance().getValue("cloudserver.list");
		if (dataStr != null && !dataStr.isEmpty()) {
			data = new CloudServerData(dataStr);
		}
	}
	
	public void store() {
		if (data != null) {
			AppSettings.getInstance().setValue("cloudserver.list", data.toString());
		}
		else {
			AppSettings.getInstance().setValue("cloudserver.list", "");
		}
	}
	
	public final CloudServerData getData() {
		if (null == data) {
			return null;
		}
		return data.copy();
	}

	public CloudServerData data;

}
