/*
 * Records whether a minicap client was obtained, not yet tried, or abandoned.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

enum MinicapClientState {
    NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT,
    CREATED_A_MINICAP_CLIENT,
    DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT
}
