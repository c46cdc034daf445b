/*
 * Ways stopClient ends a session; reaper stops asynchronously, reset synchronously.
 */
package com.torlelin.device.android.minicap;

public enum StopMode {
  PUT_OFF,
  NOW_ASYNCHRONEOUSLY,
  NOW_SYNCHRONEOUSLY
}
