/*
 * The states StartController moves through; it compares them by identity only.
 */
package com.torlelin.utils;

enum RunState {
    DONT_START_YET, MAY_START, RUNNING, STOPPED
}
