/*
 * Enumerates the profile kinds CERTIFICATE and PROVISION, plus an UNKNOWN constant.
 */
package com.torlelin.device.ios.profile;

public enum ProfileType {
    CERTIFICATE,
    PROVISION,

    UNKNOWN
}
