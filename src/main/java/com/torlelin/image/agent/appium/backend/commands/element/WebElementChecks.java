/*
 * Tests whether an element in a web context has a given HTML tag.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableBiMap;

public class WebElementChecks {
    static boolean isWebTagOption(SessionState sessionState, CommandFactory commandFactory, String elementId) {
        return isWebTag(sessionState, commandFactory, "option", elementId);
    }

    /**
     * Outside a web context it returns false without running anything. Otherwise it executes a
     * tag-name command for the id and compares case-insensitively, so "OPTION" matches "option".
     */
    static boolean isWebTag(SessionState sessionState, CommandFactory commandFactory, String tag, String elementId) {
        if (!sessionState.getContext().isWeb()) {
            return false;
        }
        return tag.equalsIgnoreCase(commandFactory.createCommand(CommandName.ELEMENT_GET_TAG_NAME, ImmutableBiMap.of("id", elementId)).execute().value.toString());
    }
}
