package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.recorder.data.NativeData;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Finds the web element at the point of a recorded action from the native data that the device
 * reported there: the element of the dump found at the point stands for the element info that
 * WebElementLocator reads (its class, its bounds and the point).
 */
public class WebElementResolver {

	private final Device device;

	public WebElementResolver(Device device) {
		this.device = device;
	}

	/**
	 * The script result for the web element at the point, or null when the device shows no web
	 * view there.
	 *
	 * @param data          what the device reported at the point
	 * @param searchElement the dump element found at the point; the one in the data when null
	 */
	public String resolveWebElement(NativeData data, ViewNode searchElement) {
		ViewNode element = searchElement != null ? searchElement : data.getSearchElement();
		if (element == null || element.getBounds() == null || !(device instanceof AbstractDevice)) {
			return null;
		}
		Rectangle bounds = element.getBounds();
		ElementInfo info = new ElementInfo();
		info.bounds = new Rectangle(bounds);
		info.point = data.getPoint() != null ? data.getPoint()
				: new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		for (Map.Entry<String, DumpAttribute> property : element.getPropertyMap().entrySet()) {
			info.attributes.put(property.getKey(), property.getValue().getValue());
		}
		return new WebElementLocator((AbstractDevice) device).findElementAtPosition(info, null);
	}
}
