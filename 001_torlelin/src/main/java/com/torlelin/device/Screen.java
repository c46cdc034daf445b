package com.torlelin.device;

/**
 * A screen that can be open/closed.
 * 
 *
 */
public interface Screen {

  void open();

  void close();

  ScreenHandle getScreen();

  void setScreen(ScreenHandle screen);

  /**
   * Ready state of the screen, kept apart from the open, close, initScreen and release steps.
   */
  boolean isReady();
  
  void initScreen();

  void release();
}
