package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetTextCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        String text = "";
        try {
            AppElement el = findElement(getFirstString("id"));
            String target = el.getContext().getZone();
            text = mController.elementGetText(target, el.getLocator(), 0).get("text").toString();
            setResult(text == null ? "" : text);
        } catch (Exception ignore) {
            setResult("");
        }
    }
}
