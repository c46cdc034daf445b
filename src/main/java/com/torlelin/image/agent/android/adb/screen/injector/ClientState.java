/*
 * Marks a minicap client as not yet tried, created, or never to be tried again.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

enum ClientState {
    NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT,
    CREATED_A_MINICAP_CLIENT,
    DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT
}
