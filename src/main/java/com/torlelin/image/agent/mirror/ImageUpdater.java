/*
 * Runs on the Swing event thread. It hands the screenshot thread's current frame to its
 * FrameListener, then marks the frame ready so a waiting awaitImage can return.
 */
package com.torlelin.image.agent.mirror;

final class ImageUpdater
  implements Runnable
{
  private ScreenshotThread owner;
  
  ImageUpdater(ScreenshotThread owner1)
  {
    this.owner = owner1;
  }
  
  public final void run()
  {
    // The fields are read when this runs, so if a newer frame arrived after it was queued, that
    // newer frame is the one delivered.
    this.owner.injector.onFrame(this.owner.size, this.owner.image, false);
    this.owner.imageReady = true;
  }
}
