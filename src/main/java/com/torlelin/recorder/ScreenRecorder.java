package com.torlelin.recorder;

import com.torlelin.image.ScreenProvider;
import com.torlelin.device.mirror.Screen;
import com.torlelin.imagecache.CachedImage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Thread that captures the screen about every 660 ms and keeps only the newest maxRecords Scene
 * events: 9, or 2 when mouse moves are skipped. Each event carries the latest mouse, bounds, title
 * and delay seen by onRecord.
 */
public final class ScreenRecorder
extends Thread
implements RecordingListener
{
private ArrayList<RecordedEvent> records = new ArrayList<RecordedEvent>();
volatile boolean stop = false;
private int lastMouseX = -1;
private int lastMouseY = -1;
private String lastWindowTitle = null;
private long lastDelay = -1L;
private boolean hasNewScreenshot = false;
private Rectangle region = null;
ScreenProvider screenSource;
private boolean skipMouseMoves = false;
private int maxRecords = 9;

public ScreenRecorder(ScreenProvider screenSource, boolean skipMouseMoves)
{
    super("Screen recorder");
    this.screenSource = screenSource;
    this.skipMouseMoves = skipMouseMoves;
    if (skipMouseMoves) {
      this.maxRecords = 2;
    }
}

private synchronized void addRecord(BufferedImage image)
{
  RecordedEvent event = new RecordedEvent(EventType.Scene);
  event.screenshot = new CachedImage(image);
  // The next onRecord copies this into modified and clears it, so modified is true only for the
  // first event after each new screenshot.
  this.hasNewScreenshot = true;
  event.x = this.lastMouseX;
  event.y = this.lastMouseY;
  event.bounds = this.region;
  event.windowTitle = this.lastWindowTitle;
  event.delay = this.lastDelay;
  this.records.add(event);
  // One add per call means the size never exceeds maxRecords. The evicted image is flushed to
  // release its pixel memory.
  if (this.records.size() > this.maxRecords)
  {
    RecordedEvent evicted = this.records.remove(0);
    if (evicted.screenshot.getImage() != null) {
      evicted.screenshot.getImage().flush();
    }
  }
}

/**
 * Returns and empties the buffer under the same lock as addRecord, so no capture is lost between
 * the copy and the clear.
 */
public final synchronized RecordedEvent[] drainRecords()
{
  RecordedEvent[] events = null;
  System.out.println("Get all records");
  events = this.records.toArray(new RecordedEvent[0]);
  this.records.clear();
  return events;
}

ImageWriterThread worker = new ImageWriterThread();

public final void run()
{
  long lastCaptureStart = 0L;
  // Priority 1 is Thread.MIN_PRIORITY, so the writer yields to capturing.
  this.worker.setPriority(Thread.MIN_PRIORITY);
  this.worker.start();
  while (!this.stop)
  {
    // For example, if the last capture started 200 ms ago, the loop sleeps 460 ms. Captures that
    // take longer than 660 ms run back to back. An interrupt ends the loop.
    long elapsed = System.currentTimeMillis() - lastCaptureStart;
    if (elapsed < 660L) {
      try
      {
        Thread.sleep(660L - elapsed);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
    lastCaptureStart = System.currentTimeMillis();
    Screen screen = this.screenSource.getScreen(false);
    addRecord(screen.getImage());
  }
}

public final void onRecord(RecordedEvent event)
{
  if ((this.skipMouseMoves) && (event.eventType.equals(EventType.MouseMoved))) {
    return;
  }
  if (event.eventType.equals(EventType.MouseMoved))
  {
    this.lastMouseX = event.x;
    this.lastMouseY = event.y;
  }
  // Bounds are clipped to the screen. For example, on a 1080 wide screen, x=1000 with width 200
  // becomes width 79, and x=-10 becomes x=0.
  if (event.bounds != null)
  {
    Dimension screenSize = this.screenSource.getScreenBoundsSize();
    int left = event.bounds.x;
    int top = event.bounds.y;
    int right = event.bounds.x + event.bounds.width;
    int bottom = event.bounds.y + event.bounds.height;
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    if (right >= screenSize.getWidth()) {
      right = (int) screenSize.getWidth() - 1;
    }
    if (bottom >= screenSize.getHeight()) {
      bottom = (int) screenSize.getHeight() - 1;
    }
    this.region = new Rectangle(left, top, right - left, bottom - top);
  }
  event.modified = this.hasNewScreenshot;
  this.hasNewScreenshot = false;
  this.lastWindowTitle = event.windowTitle;
  this.lastDelay = event.delay;
}
}
