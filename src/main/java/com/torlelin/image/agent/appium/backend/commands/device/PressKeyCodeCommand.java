/*
 * Handles an Android key press in three tiers. Codes with a named device action go to the
 * controller's deviceAction, other codes declared in KeyCodes are sent as an adb input keyevent,
 * and anything else is rejected as not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.jsonwp.JsonwpCommandHandler;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PressKeyCodeCommand extends PlatformCommand {

    /**
     * Built once from every public field of KeyCodes, each read as a string and parsed as an
     * integer, so a non-numeric field value would fail class initialisation.
     */
    final static Set<Integer> validKeyCodes = Arrays.stream(KeyCodes.class.getFields())
            .map(JsonwpCommandHandler::fieldValueAsString)
            .map(Integer::parseInt)
            .collect(Collectors.toSet());

    /**
     * Checked before validKeyCodes: code 3 goes through deviceAction("Home") even if KeyCodes also
     * lists it.
     */
    private final static Map<Integer, String> keyNames = new ImmutableMap.Builder<Integer, String>()
            .put(3, "Home")
            .put(4, "Back")
            .put(111, "Esc")
            .put(26, "Power")
            .put(224, "Wake")
            .put(82, "Menu")
            .put(132, "F2")
            .put(24, "Volume Up")
            .put(25, "Volume Down")
            .put(187, "Recent Apps")
            .build();

    @Override
    protected void executeOnAndroid() {
        int keycode = getInt("keycode");
        String keyName = keyNames.get(keycode);
        if (keyName != null) {
            mController.deviceAction(keyName);
        } else if (validKeyCodes.contains(keycode)) {
            // For example, keycode 66 with no named action runs "adb shell input keyevent 66".
            String command = "adb shell input keyevent " + keycode;
            mController.run(command);
        } else {
            throw STAppiumException.newNotImplementedException("pressKeyCode with keycode='" + keycode + "' is not available");
        }
    }
}
