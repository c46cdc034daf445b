/*
 * Decides whether an Android device counts as locked by running three window-manager dumps through
 * the controller. It checks a lockscreen flag, the focused window's name and a fully-on screen
 * flag, and treats any one of them as enough to report locked.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockStateCommand extends PlatformCommand {

    /**
     * Finds a name=value token in space-separated output, so "a=1 mShowingLockscreen=true" gives
     * "true". It returns null when no token matches, or on any exception such as null output or a
     * matching token with no '='.
     */
    private static String findValue(String output, String propName) {
        try {
            String[] lines = output.trim().split(" ");
            for (String line : lines) {
                String[] vars = line.trim().split("=");
                if (vars[0].equals(propName)) {
                    return vars[1];
                }
            }
            return null;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            return null;
        }
    }

    @Override
    protected void executeOnAndroid() {
        setResult(isLocked());
    }

    private boolean isLocked() {
        String result = (String) mController.run("dumpsys window | grep mShowingLockscreen").get("text");
        String res = findValue(result, "mShowingLockscreen");
        boolean showingLockscreen = "true".equals(res);

        String currentFocusResult = (String) mController.run("dumpsys window windows | grep mCurrentFocus").get("text");
        boolean keyguardInFocus = false;
        // Group 3 is the window name after the hex id and user number, such as "Keyguard" in
        // "mCurrentFocus=Window{1a2b u0 Keyguard}"; with no match the focus check stays false.
        Matcher matcher = Pattern.compile("mCurrentFocus=Window\\{([0-9a-fA-F]+) u(\\d+) (\\S+)\\}").matcher(currentFocusResult);
        if (matcher.find()) {
            String windowName = matcher.group(3);
            keyguardInFocus = "Keyguard".equals(windowName);
        }

        // A screen that is not fully on is treated as locked
        boolean screenOnFully = "true".equals(findValue(
            (String) mController.run("dumpsys window | grep mScreenOnFully").get("text"),
            "mScreenOnFully"));
        return showingLockscreen || keyguardInFocus || !screenOnFully;
    }
}
