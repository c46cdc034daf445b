/*
 * Turns a numeric licensing status code into a readable message that always starts with "[Error
 * code: N] ". A static table, filled once when the class loads, is checked first. Codes missing
 * from it fall back to a reflective scan of the static final fields of HaspStatus, and the name of
 * a field whose int value equals the code is used as the message. The map is only written in the
 * static initializer and is only read afterwards.
 */
package com.torlelin.License;

import Aladdin.HaspStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that converts error codes to strings.
 *
 */
public final class HaspErrors {

    /** Map of error codes to messages. */
    private static Map<Integer , String> messages = new HashMap();

    // populate the errors map
    static {
        // Keys are status codes, and the table is sparse. It covers 0 through 78 without gaps,
        // then only a few higher codes, so a code such as 100 has no entry and goes to the
        // reflective fallback.
        messages.put(0, "Request successfully completed");
        messages.put(1, "Request exceeds Sentinel protection key memory range");
        messages.put(2, "Legacy HASP HL Run-time API: Unknown/Invalid Feature ID option");
        messages.put(3, "System out of memory");
        messages.put(4, "Too many open sessions");
        messages.put(5, "Access to Feature denied");
        messages.put(6, "Legacy decryption function cannot work on Feature");
        messages.put(7, "Your License has expired");
        messages.put(8, "Encrypted/decrypted data length too short to execute function call");
        messages.put(9, "Invalid handle passed to function");
        messages.put(10, "Specified File ID not recognized by API");
        messages.put(11, "Installed driver too old to execute function");
        messages.put(12, "Real-time clock (RTC) not available");
        messages.put(13, "Generic error from host system call");
        messages.put(14, "Required driver not installed");
        messages.put(15, "Unrecognized file format for update");
        messages.put(16, "Unable to execute function in this context");
        messages.put(17, "Binary data passed to function does not contain an update");
        messages.put(18, "Sentinel protection key not found");
        messages.put(19, "Required XML tags not found");
        messages.put(20, "Update request not supported by Sentinel protection key");
        messages.put(21, "Update counter not set correctly");
        messages.put(22, "Invalid Vendor Code passed");
        messages.put(23, "Sentinel protection key does not support encryption type");
        messages.put(24, "Passed time value outside supported value range");
        messages.put(25, "Real-time clock battery out of power");
        messages.put(26, "Acknowledge data requested by the update ack_data parameter is NULL");
        messages.put(27, "Program running on a terminal server");
        messages.put(28, "Requested Feature type not implemented");
        messages.put(29, "Unknown algorithm used in V2C file");
        messages.put(30, "Signature verification operation failed");
        messages.put(31, "Requested Feature not found");
        messages.put(32, "Access log not enabled");
        messages.put(33, "Communication error between API and local Sentinel License Manager");
        messages.put(34, "Vendor Code not recognized by API");
        messages.put(35, "Invalid XML specification");
        messages.put(36, "Invalid XML scope");
        messages.put(37, "Too many Sentinel protection keys currently connected");
        messages.put(38, "Too many users currently connected");
        messages.put(39, "Session was interrupted");
        messages.put(40, "Communication error between local and remote Sentinel License Managers");
        messages.put(41, "Feature expired");
        messages.put(42, "Sentinel License Manager version too old");
        messages.put(43, "An input/output error occurred in the secure storage area");
        messages.put(44, "Update installation not permitted");
        messages.put(45, "System time has been tampered with");
        messages.put(46, "Communication error occurred in secure channel");
        messages.put(47, "Corrupt data exists in secure storage area of Sentinel protection key");
        messages.put(48, "Unable to find Vendor library");
        messages.put(49, "Unable to load Vendor library");
        messages.put(50, "Unable to locate any Feature matching scope");
        messages.put(51, "Protected application is running on a virtual machine, but one or more Features are not enabled for virtual machines.");
        messages.put(52, "Sentinel SL key locked to different hardware.");
        messages.put(53, "Login denied because of user restrictions");
        messages.put(54, "Trying to install a V2C file with an update counter that is out of sequence with update counter in the Sentinel protection key. Values of update counter in file are lower than those in Sentinel protection key.");
        messages.put(55, "Trying to install a V2C file with an update counter that is out of sequence with the update counter in the Sentinel protection key. First value in file is more-than-1 greater than value in Sentinel protection key.");
        messages.put(56, "Vendor library is too old");
        messages.put(57, "Check in of a file (such as  V2C, H2R) using Admin Control Center failed, possibly because of illegal format");
        messages.put(58, "Invalid XML RECIPIENT parameter");
        messages.put(59, "Invalid XML detach_action parameter");
        messages.put(60, "hasp_transfer scope does not specify a unique Product");
        messages.put(61, "Invalid Product information");
        messages.put(62, "Update can only be applied to recipient machine specified in hasp_detach(), not to this machine");
        messages.put(63, "Invalid detached license duration period specified. Duration must be less than or equal to maximum allowed for this license Duration extension is to a date earlier than the expiration date of the current detached license.");
        messages.put(64, "Cloned Sentinel SL storage detected. Feature unavailable.");
        messages.put(65, "Specified v2c update was already installed in the LLM");
        messages.put(66, "Specified Key ID is in Inactive state");
        messages.put(67, "No detachable Feature exists in the specified key from which the detached license is requested");
        messages.put(68, "The specified scope does not specify a unique host");
        messages.put(69, "Rehost action is not allowed for the specified HASP  ID");
        messages.put(70, "Original license has been transferred to another machine. Therefore, the license cannot be returned to the source machine.");
        messages.put(71, "Old rehost license cannot be applied. A rehost-counter mismatch occurred ");
        messages.put(72, "A v2c file was not found or access was denied");
        messages.put(73, "The license cannot be extended because the number of detached licenses is greater than the number of concurrent licenses allowed");
        messages.put(74, "On a virtual machine: The user attempted to detach a Product that contains a Feature that is not enabled for virtual machines.");
        messages.put(75, "The user attempted to rehost a protection key from a virtual machine, but the protection key contains a Feature that is not enabled for virtual machines.");
        messages.put(76, "The user attempted to format an SL-AdminMode key or to migrate an SL-Legacy key to an SL-AdminMode key. However, a Product is currently detached from the key.");
        messages.put(77, "For a rehost operation: The fingerprint of the target machine was collected using tools (RUS utility or Licensing API) earlier than Sentinel LDK v.7.0.");
        messages.put(78, "A secure storage ID mismatch occurred.");
        // From here the codes jump: 400, 401, 500 to 503, 525, 698 and 699. Any code in between,
        // such as 450, is resolved by field name or not at all.
        messages.put(400, "Unable to locate dynamic library for API");
        messages.put(401, "Dynamic library for API is invalid");
        messages.put(500, "Object was incorrectly initialized");
        messages.put(501, "Scope string is too long (maximum length is 32 KB)");
        messages.put(502, "Logging in twice to same object");
        messages.put(503, "Logging out twice from same object");
        messages.put(525, "Incorrect use of system or platform");
        messages.put(698, "Requested function was not implemented");
        messages.put(699, "Internal error occurred in the API");
    }

    /*
     * Gets the string field name of the error code from the HaspStatus class with reflection.
     * Used only when there is no pre-defined error message for the code.
     */
    private static String getFieldName(final int status) {
        // getDeclaredFields also returns non-public fields, and its order is not specified. If two
        // constants hold the same value, it isn't fixed which of their names is returned.
        for (Field field : HaspStatus.class.getDeclaredFields()) {
            // The current accessibility flag is saved so the finally block can restore it, leaving
            // each field as it was found.
            boolean accessible = field.isAccessible();
            try {
                // This allows getInt to read constants that are not public.
                field.setAccessible(true);

                int modifiers = field.getModifiers();
                // Only static final fields are compared, because getInt(null) can only read a
                // static field; reading an instance field needs an object.
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    try {
                        // The null target reads the static value. byte, short and char fields are
                        // widened to int by getInt.
                        int value = field.getInt(null);
                        if (value == status) {
                            // The scan stops at the first match, so the returned name comes from
                            // whichever equal constant reflection lists first.
                            return field.getName();
                        }
                    } catch (IllegalAccessException ex) {
                        // skip this field and check the next one
                        continue;
                    }
                }
            } finally {
                // This runs on every path, including the early return of a match, so the flag is
                // always restored before the method leaves.
                field.setAccessible(accessible);
            }
        }
        // This is reached when no constant equals the status. getErrorMessage then appends this
        // empty string, so the result is just "[Error code: N] ".
        return "";
    }

    /**
     * Returns the Hasp error message for the status code.
     *
     * @param status The status code.
     * @return The corresponding error message.
     */
    public static String getErrorMessage(final int status) {
        // The int is autoboxed for the lookup, and null means the code has no table entry.
        String message = messages.get(status);
        if (message != null) {
            // For example, status 7 gives "[Error code: 7] Your License has expired".
            return "[Error code: " + status + "] " + message;
        } else {
            // Nothing is cached, so each call with an unlisted code repeats the full reflective
            // scan. For an unknown code such as 450, the result is "[Error code: 450] " followed
            // by a field name or by nothing.
            return "[Error code: " + status + "] " + getFieldName(status);
        }
    }
}
