package com.torlelin.device;

/**
 * The device or its automation is in a state that an operation cannot recover from by itself;
 * suggestedRecoveryMethod tells the caller what to do. suppressedResult, when set, is the result
 * the failed operation produced anyway, and callers may return it instead of recovering.
 */
public class DeviceNeedsRecoveryException extends RuntimeException {

    public enum DeviceRecoveryMethod {
        Reboot,
        RestartAutomation,
        AutomationRestarted
    }

    public final DeviceRecoveryMethod suggestedRecoveryMethod;

    public final String suppressedResult;

    public DeviceNeedsRecoveryException(DeviceRecoveryMethod suggestedRecoveryMethod, String message) {
        this(suggestedRecoveryMethod, message, null);
    }

    public DeviceNeedsRecoveryException(DeviceRecoveryMethod suggestedRecoveryMethod, String message, String suppressedResult) {
        super(message);
        this.suggestedRecoveryMethod = suggestedRecoveryMethod;
        this.suppressedResult = suppressedResult;
    }
}
