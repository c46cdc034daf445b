package com.torlelin.device;

import com.torlelin.image.tree.UiNode;

import org.openqa.selenium.WebElement;

final class ElementAttributeReader implements NameResolver {
    private UiNode elementDescriptor;
    private WebElement webElement;

    ElementAttributeReader(UiNode elementDescriptor, WebElement webElement) {
        this.elementDescriptor = elementDescriptor;
        this.webElement = webElement;
    }

    @Override
    public String resolve(AbstractDevice device, String param) {
        // iOS controllers also receive the UI node; other devices use the web element alone, index
        // 0 and a 10 * 1000 ms timeout.
        if (device instanceof IosDeviceController) {
            return ((IosDeviceController) device).evaluateJs(this.elementDescriptor, this.webElement, param);
        }

        return device.getElementText(this.webElement, 0, param, 10 * 1000L);
    }
}
