package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;

import org.openqa.selenium.WebElement;

final class WebTextReader implements PropertyResolver {
	final ViewNode dump;
	final WebElement element;

	WebTextReader(ViewNode dump, WebElement element) {
		this.dump = dump;
		this.element = element;
	}

	@Override
	public String resolve(Device d, String name) {
		String ret = null;
		// Other devices read the attribute through getElementText with a 10000 ms timeout.
		// Element index 0 is used on both paths.
		if (!(d instanceof ExtendedDevice)) {
			ret = d.getElementText(element, 0, name, 10000L);
		} else {
			int rotation = d.getDisplayRotation();
			ExtendedDevice ad = (ExtendedDevice) d;
			ret = ad.getWebText(dump, element, 0, name, rotation);
		}
		return ret;
	}

}
