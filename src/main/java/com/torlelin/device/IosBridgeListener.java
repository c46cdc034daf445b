package com.torlelin.device;

/*
 * Lets an iOS bridge be registered and removed as a listener
 */
public interface IosBridgeListener {
  /**
   * Registers a bridge as a listener; removeListener undoes the registration.
   */
  void addListener(com.torlelin.image.agent.iphone.devices.IosDevice iosBridge);
  void removeListener(com.torlelin.image.agent.iphone.devices.IosDevice iosBridge);
}
