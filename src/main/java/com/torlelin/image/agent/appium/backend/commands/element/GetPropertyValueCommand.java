/*
 * Reads the property named by the element context's value property. In a non-native context a
 * non-null value is lowercased, so "True" becomes "true"; in a native context, or for null, the
 * value is returned as read.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetPropertyValueCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        AppElement el = findElement(getFirstString("id"));
        String propertyValue = (String) mController.elementGetProperty(el.getContext().getZone(), el.getLocator(), 0, el.getContext().getValueProperty().name).get("text");
        setResult(el.getContext().isNative() || propertyValue == null ? propertyValue : propertyValue.toLowerCase());
    }
}
