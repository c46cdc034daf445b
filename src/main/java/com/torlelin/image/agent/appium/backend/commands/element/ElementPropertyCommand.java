/*
 * Reads one property of a located element. Each helper resolves the element id to its stored
 * element and queries the controller for the property on match index 0 of that element's XPath
 * within its app. It returns the "text" entry of the reply as a string.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.context.Attribute;
import com.torlelin.image.agent.appium.backend.context.ElementAttribute;

abstract class ElementPropertyCommand extends BaseCommand {

    protected String getElementProperty(String elementId, ElementAttribute attr) {
        AppElement appElement = findElement(elementId);
        return mController.elementGetProperty(appElement.getContext().getSeetestName(), appElement.getSeetestXpath(), 0, attr.name).get("text").toString();
    }

    protected String getElementAttribute(String elementId, Attribute attribute) {
        AppElement appElement = findElement(elementId);
        // The element's own context maps the generic attribute to the property name it uses.
        ElementAttribute attr = appElement.getContext().toElementAttribute(attribute);
        return mController.elementGetProperty(appElement.getContext().getSeetestName(), appElement.getSeetestXpath(), 0, attr.name).get("text").toString();
    }

}
