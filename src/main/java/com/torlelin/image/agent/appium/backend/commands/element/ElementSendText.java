/*
 * Types a value into an element, or picks a value on an iOS picker wheel. doExecute resolves the
 * element and then either sets picker values on the wheel's parent or sends the text. For
 * non-native contexts it closes the keyboard afterwards. Picker detection runs a separate tag-name
 * command for the same id.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.google.common.collect.ImmutableBiMap;

public class ElementSendText extends BaseCommand {

    @Override
    protected void doExecute() {
        String elementId = getFirstString("id");
        AppElement appElement = findElement(elementId);
        String v = getString("value");
        String AppName = appElement.getContext().getSeetestName();
        if (isPickerWheel()) {
            // The parent XPath addresses the whole picker, and the wheel's 0-based position among
            // its siblings comes from the trailing [n] of the element's XPath.
            mController.setPickerValues(AppName, appElement.getSeetestXpath() + "/..", 0, parseIndexFromXpath(appElement.getXpath()), v);
        } else {
            if (context.isIOS()) {
                mController.closeKeyboard();
            }
            mController.elementSendText(AppName, appElement.getSeetestXpath(), 0, v);
        }
        if (!appElement.getContext().isNative()) { // close the keyboard without reporting the step
            mController.setShowReport(false);
            mController.closeKeyboard();
            mController.setShowReport(true);
        }

    }

    /**
     * Takes the text after the last '[', drops its final character and converts from 1-based to
     * 0-based: "/a/b[3]" gives "3]", then "3", then 2. Without a trailing [n], for example "/a/b",
     * the remainder "/a/" fails to parse and a NumberFormatException is thrown.
     */
    private static int parseIndexFromXpath(String xpath) {
        final String[] split = xpath.split("\\[");
        final String numberWithSquareBracket = split[split.length - 1];
        final String numberString = numberWithSquareBracket.substring(0, numberWithSquareBracket.length() - 1);
        final int adjustedIndex = Integer.valueOf(numberString) - 1;
        return adjustedIndex;
    }

    /**
     * True only on iOS, in the application context, without UI Automation capabilities, and when
     * the nested tag-name command reports the picker wheel type.
     */
    private boolean isPickerWheel() {
        if (!context.isIOS()) {
            return false;
        }
        if (! session.getContext().isApplicationContext()) {
            return false;
        }
        if (CapabilityReader.isUiAutomation(session.getCapabilities())) {
            return false;
        }
        return "XCUIElementTypePickerWheel".equals(commandFactory.createCommand(CommandName.ELEMENT_GET_TAG_NAME, ImmutableBiMap.of("id", getFirstString("id"))).execute().value.toString());
    }
}
