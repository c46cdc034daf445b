/*
 * Reads a named attribute of an element after mapping the name to an AttributeName. Errors already
 * of the command's own exception type pass through unchanged; any other failure while mapping or
 * reading becomes a no-attribute error that names the attribute.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.AttributeName;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class GetElementAttribute extends PropertyCommand {
    @Override
    protected void doExecute() {
        final String name = getStringValue("name");
        try {
            AttributeName attribute = AttributeName.fromName(name);
            setResult(getAttribute(getStringValue("id"), attribute));
        } catch (STAppiumException ex) {
            throw ex;
        } catch (Exception e) {
            throw STAppiumException.newNoAttributeElementException(name);
        }
    }
}
