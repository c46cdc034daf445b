package com.torlelin.device;

/**
 * A screen that can be open/closed.
 * 
 *
 */
public interface Screen {

  void open();

  void close();

  DeviceWindow getScreen();

  void setScreen(DeviceWindow screen);

  /**
   * Ready state of the screen, kept apart from the open, close, initScreen and release steps.
   */
  boolean isReady();
  
  void initScreen();

  void release();
}
