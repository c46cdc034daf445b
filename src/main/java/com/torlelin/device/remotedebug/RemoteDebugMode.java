/*
 * Remote debug states; RemoteDebugManager's mode starts as NON.
 */
package com.torlelin.device.remotedebug;

public enum RemoteDebugMode
  {
	NON, DEBUG, APPIUM;
  }
