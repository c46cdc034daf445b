/*
 * Returns a named attribute of an element as a string, normalising the multiple attribute to
 * "true" or "false".
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.Attribute;

public class GetAttributeCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        Attribute attr = Attribute.create(getFirstString("name"));
        try {
            String attrToRetrive =
                    getElementAttribute(getFirstString("id"), attr);

            if (Attribute.multipleAttr.equals(attr)) {
                // Anything other than exactly "false", including null, becomes "true".
                attrToRetrive = "false".equals(attrToRetrive) ? "false" : "true";
            }
            setResult(attrToRetrive);
        } catch (Exception ignore) {
            setResult("");
        }
    }
}
