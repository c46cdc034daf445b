package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

/**
 * Extend to specialize a command for platform (extracting and parsing parameters needs to be done from inside: executeAndroid/executeIos).
 */
public abstract class PlatformSpecificCommand extends BaseCommand {
    protected abstract void executeIos();

    protected abstract void executeAndroid();

    @Override
    protected final void doExecute() {
        // IOS and IOS_APP share executeIos. The factory only assigns ANDROID or IOS, so UNKNOWN
        // reaches here only if set elsewhere.
        switch (deviceType) {
            case ANDROID:
                executeAndroid();
                break;
            case IOS:
            case IOS_APP:
                executeIos();
                break;
            case UNKNOWN:
            default:
                throw STAppiumException.newUnknownErrorException(this, "Unknown device type: " + deviceType);
        }
    }
}
