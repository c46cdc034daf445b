package com.torlelin.mock.auth;

import com.torlelin.device.DeviceType;

/**
 Available authentication responses by the OS.
 Containing both the android and iOS relevant values
 */
public enum MockAuthenticationResponse {
    /**
     * iOS values carry only a response code and use 0 as the message code. Android values are
     * grouped by response code: 101 for acquisition messages and 104 for errors. Within a group,
     * the message code tells the values apart.
     */
    MockFullGUI(DeviceType.IOS,2,0), // corresponds to a full mock authentication flow
    Success(DeviceType.IOS,1,0), // authentication success
    StopMock(DeviceType.IOS,0,0), // authentication stop
    AuthenticationFailedError(DeviceType.IOS,-1,0), // error - iOS Authentication was not successful, since user failed to provide valid credentials.
    UserCancelError(DeviceType.IOS,-2,0), // error - Authentication was canceled by user (e.g. tapped Cancel button)
    UserFallbackError(DeviceType.IOS,-3,0), // error - Fallback button was pressed (e.g. Enter Password)
    SystemCancelError(DeviceType.IOS,-4,0), // error - Authentication was canceled by system (e.g. another application went to foreground)
    PasscodeNotSetError(DeviceType.IOS,-5,0), // error - Passcode is not set on the device
    TouchIDNotAvailableError(DeviceType.IOS,-6,0), // error - Touch ID is not available on the device
    TouchIDNotEnrolledError(DeviceType.IOS,-7,0), // error - Touch ID is not enrolled on the device
    TouchIDLockoutError(DeviceType.IOS,-8,0), // error - There were too many failed Touch ID attempts and Touch ID is now locked
    AppCancelError(DeviceType.IOS,-9,0), // error - Authentication was canceled by application (e.g. invalidate was called while authentication was in progress)
    InvalidContextError(DeviceType.IOS,-10,0), // error - The context is invalid. Recheck that it wasn't invalidated with invalidate before
    /**
     * Several Android values share a message code (for example 104/1 and 101/1), so only the pair
     * of response code and message code identifies one value.
     */
    AUTHENTICATION_SUCCEEDED(DeviceType.ANDROID,102,0),
    AUTHENTICATION_FAILED(DeviceType.ANDROID,103,0),
    ERROR_CANCELED(DeviceType.ANDROID,104,5),
    ERROR_HW_UNAVAILABLE(DeviceType.ANDROID,104,1),
    ERROR_LOCKOUT(DeviceType.ANDROID,104,7),
    ERROR_NO_SPACE(DeviceType.ANDROID,104,4),
    ERROR_TIMEOUT(DeviceType.ANDROID,104,3),
    ERROR_UNABLE_TO_PROCESS(DeviceType.ANDROID,104,2),
    ERROR_VENDOR_BASE(DeviceType.ANDROID,104,1000),
    FP_ACQUIRED_GOOD(DeviceType.ANDROID, 101,0), // The image acquired was good
    FP_ACQUIRED_PARTIAL(DeviceType.ANDROID, 101,1), // Only a partial fingerprint image was detected.
    FP_ACQUIRED_INSUFFICIENT(DeviceType.ANDROID, 101,2), // The fingerprint image was too noisy to process due to a detected condition
    FP_ACQUIRED_IMAGER_DIRTY(DeviceType.ANDROID, 101,3), // The fingerprint image was too noisy due to suspected or detected dirt on the sensor
    FP_ACQUIRED_TOO_SLOW(DeviceType.ANDROID, 101,4),
    FP_ACQUIRED_TOO_FAST(DeviceType.ANDROID, 101,5),
    FP_ACQUIRED_VENDOR_BASE(DeviceType.ANDROID, 101,1000);

    /**
     * Each constant fixes its platform, response code and message code.
     */
    MockAuthenticationResponse(final DeviceType type, final int authenticationResponseCode, final int authenticationMsgCode) {
        this.type = type;
        this.authenticationResponseCode = authenticationResponseCode;
        this.authenticationMsgCode = authenticationMsgCode;
    };

    public DeviceType getType() {
        return type;
    }

    public int getAuthenticationResponseCode() {
        return this.authenticationResponseCode;
    }

    public int getAuthenticationMsgCode() {
        return this.authenticationMsgCode;
    }

    /**
     * Looks a value up by its exact, case-sensitive constant name, taken from String.valueOf of
     * the argument. A null argument becomes the text "null", and any unknown name returns null
     * instead of throwing.
     */
    public static MockAuthenticationResponse getAuthenticationResponse(final Object value) {
        try {
            return MockAuthenticationResponse.valueOf(String.valueOf(value));
        }
        catch (Exception ignore)
        {
            return null;
        }
    }

    private final int authenticationResponseCode;
    private final DeviceType type;
    private final int authenticationMsgCode;
}
