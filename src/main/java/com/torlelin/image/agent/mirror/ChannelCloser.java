/*
 * Closes a device's remote channel on a separate thread. It calls remoteComm directly, so it
 * doesn't take the device's synchronized lock.
 */
package com.torlelin.image.agent.mirror;

final class ChannelCloser
  extends Thread
{
  private BlackBerryDevice2 device;
  
  ChannelCloser(BlackBerryDevice2 d)
  {
    this.device = d;
  }
  
  public final void run()
  {
    this.device.remoteComm.close();
  }
}
