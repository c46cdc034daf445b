/*
 * Pulls screenshots from an ImageBytesSource in a loop, decodes each into a BufferedImage, numbers
 * it and publishes it to the ListenerRegistry. The image, index, size and imageReady fields are
 * shared with other threads: awaitImage polls imageReady to hand out frames, and getPreferredSize
 * polls size. When a FrameListener is set, ImageUpdater delivers each frame on the Swing event
 * thread before imageReady is raised. Repeated I/O errors end the loop and close the owning
 * device.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.device.ListenerRegistry;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;
import com.torlelin.logging.LoggerFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class ScreenshotThread
  extends Thread
{
  volatile BufferedImage image;
  /**
   * Counts decoded frames; the first frame gets 1.
   */
  private volatile int imageIndex = 0;
  /**
   * Changed in place by run, so the object getPreferredSize returns keeps tracking the latest
   * frame's size.
   */
  volatile Dimension size;
  private ImageBytesSource screenSource = null;
  private boolean stopped = false;
  /**
   * Raised when a frame is available, and cleared by each awaitImage return.
   */
  volatile boolean imageReady = false;
  volatile boolean failed = false;
  private BlackBerryDevice owner;
  private long lastCheck = 0L;
  private Logger _log = LoggerFactory.getLogger(getClass());
  private boolean firstFrame = true;
  /**
   * When set, imageReady is raised only after the listener has received the frame.
   */
  FrameListener injector = null;
  
  public ScreenshotThread(BlackBerryDevice parent, ImageBytesSource source)
  {
    this.owner = parent;
    this.screenSource = source;
    this.size = new Dimension();
  }
  
  /**
   * With requireNew false, imageReady is forced true, so the current image returns at once if one
   * exists. Otherwise it polls every 20 ms for up to 15 s. On timeout it returns the last image if
   * there is one, or else throws.
   */
  public final Snapshot awaitImage(boolean requireNew)
  {
    long startWaiting = System.currentTimeMillis();
    if (!requireNew) {
      this.imageReady = true;
    }
    long startSleeping = System.currentTimeMillis();
    int counter = 0;
    while ((this.image == null) || (!this.imageReady))
    {
      if (System.currentTimeMillis() - startWaiting > 15000L)
      {
        this._log.debug("Timeout getting image from the device");
        if (this.image != null) {
          return new Snapshot(this.image, this.imageIndex, this.owner
            .toString());
        }
        throw new RuntimeException("Timeout getting image from the device");
      }
      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException localInterruptedException) {}
      counter++;
    }
    // Logs how long the caller waited whenever at least one poll was needed.
    if (counter > 0) {
      System.err.println("Delay in wait for image change: " + 
        (System.currentTimeMillis() - startSleeping));
    }
    // Clearing the flag makes the next requireNew call wait for a frame decoded after this one.
    this.imageReady = false;
    return new Snapshot(this.image, this.imageIndex, this.owner.toString());
  }
  
  /**
   * Waits up to 5 s for the first frame to set a size, then returns the shared Dimension, which is
   * still zero on timeout. The wait ends as soon as either dimension is nonzero.
   */
  public final Dimension getPreferredSize()
  {
    long startTime = System.currentTimeMillis();
    while ((this.size.getHeight() == 0.0D) && (this.size.getWidth() == 0.0D))
    {
      if (System.currentTimeMillis() - startTime > 5000L)
      {
        System.err.println("Get dimension timeout");
        break;
      }
      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException localInterruptedException) {}
    }
    return this.size;
  }
  
  public final void run()
  {
    // Counts I/O errors in a row; any pass that completes without one resets it to 0.
    int errorCounter = 0;
    for (;;)
    {
      try
      {
        long startTime = System.currentTimeMillis();
        byte[] data;
        // A null result is printed but not counted as an error, so the loop simply tries again.
        if ((data = this.screenSource.getBytes()) != null)
        {
          BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
          if (decoded == null) {
            // ImageIO.read returns null for data it cannot parse. Turning that into an IOException
            // counts it toward the error limit.
            throw new IOException("Unable to decode screenshot data");
          }
          this.image = decoded;
          this.imageIndex += 1;
          
          // Listeners are notified before size is updated and before imageReady is raised.
          ListenerRegistry.getInstance().notifyListeners(new Snapshot(this.image, this.imageIndex, this.owner.toString()));
          this.size.setSize(this.image.getWidth(), 
            this.image.getHeight());
          if (this.injector != null) {
            // Without a listener the frame is ready at once. With one, ImageUpdater raises the
            // flag after the listener has run on the event thread.
            SwingUtilities.invokeLater(new ImageUpdater(this));
          } else {
            this.imageReady = true;
          }
        }
        else
        {
          System.out.println("failed getting screenshot through BB usb channel");
        }
        if (this.firstFrame)
        {
          this.firstFrame = false;
        }
        // The target frame interval is 0 ms, so this never actually waits.
        long delay = 0L - (System.currentTimeMillis() - startTime);
        if (delay > 0L) {
          try
          {
            Thread.sleep(delay);
          }
          catch (InterruptedException localInterruptedException3) {}
        }
        errorCounter = 0;
      }
      catch (ClosedByInterruptException e)
      {
        break;
      }
      catch (IOException e)
      {
        // Ten errors in a row are tolerated. The eleventh sets failed, closes the owner and stops
        // the loop.
        if (errorCounter >= 10)
        {
          this.failed = true;
          this.owner.close();
          break;
        }
        System.err.println("Exception fetching image: " + e.toString());
        errorCounter++;
      }
      if (this.failed) {
        break;
      }
    }
  }
}
