package com.torlelin.device;

/**
 * A factory that create {@link Screen}s by type.
 * 
 *
 */
public interface ScreenFactory {

  /**
   * Provide the type of screen to create
   */
  Class<? extends Screen> getScreenType();

  /**
   * Create a new screen of given type
   */
  Screen create(Device device);
}
