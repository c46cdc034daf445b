/*
 * Six fixed statuses that a device action's outcome can take.
 */
package com.torlelin.image.deviceactions.analyzer;

public enum ActionStatus {
    SUCCESS, PRE_SCREEN, POST_SCREEN, EXECUTION_EXCEPTION, PREPARE_EXCEPTION, ELEMENT_RECTANGLE
}
