/*
 * Kinds of action; ACTIVATE is the only one.
 */
package com.torlelin.device.ios;

public enum ActionType
{
    ACTIVATE;
}
