/*
 * Kinds of execution context the command factory can record.
 */
package com.torlelin.image.agent.appium.backend.commands;

public enum ContextType {
    WEB, NATIVE_NON_INSTRUMENTED, NATIVE_INSTRUMENTED
}
