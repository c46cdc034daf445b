/*
 * Holds a single device, both in a field and as the list's first element.
 */
package com.torlelin.device;

import java.util.ArrayList;

final class DeviceList extends ArrayList<Device>{

	private Device device;

	DeviceList(Device d) {
		this.device = d;
		add(d);
	}


}
