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
private String focusedElement = null;
private long lastTimestamp = -1L;
private boolean hasPendingMove = false;
private Rectangle region = null;
ScreenProvider screenSource;
private boolean skipMouseMoves = false;
private int maxRecords = 9;

public ScreenRecorder(ScreenProvider paramScreenProvider, boolean paramBoolean)
{
    super("Screen recorder");
    this.screenSource = paramScreenProvider;
    this.skipMouseMoves = paramBoolean;
    if (paramBoolean) {
      this.maxRecords = 2;
    }
}

private synchronized void addRecord(BufferedImage paramBufferedImage)
{
  RecordedEvent localRecordedEvent = new RecordedEvent(EventType.Scene);
  localRecordedEvent.screenshot = new CachedImage(paramBufferedImage);
  // The next onRecord copies this into modified and clears it, so modified is true only for the
  // first event after each new screenshot.
  this.hasPendingMove = true;
  localRecordedEvent.x = this.lastMouseX;
  localRecordedEvent.y = this.lastMouseY;
  localRecordedEvent.bounds = this.region;
  localRecordedEvent.windowTitle = this.focusedElement;
  localRecordedEvent.delay = this.lastTimestamp;
  this.records.add(localRecordedEvent);
  // One add per call means the size never exceeds maxRecords. The evicted image is flushed to
  // release its pixel memory.
  if (this.records.size() > this.maxRecords)
  {
    RecordedEvent localRecordedEvent2 = this.records.remove(0);
    if (localRecordedEvent2.screenshot.getImage() != null) {
      localRecordedEvent2.screenshot.getImage().flush();
    }
  }
}

/**
 * Returns and empties the buffer under the same lock as addRecord, so no capture is lost between
 * the copy and the clear.
 */
public final synchronized RecordedEvent[] drainRecords()
{
  RecordedEvent[] arrayOfRecordedEvent = null;
  System.out.println("Get all records");
  arrayOfRecordedEvent = this.records.toArray(new RecordedEvent[0]);
  this.records.clear();
  return arrayOfRecordedEvent;
}

ImageWriterThread worker = new ImageWriterThread();

public final void run()
{
  long l = 0L;
  // Priority 1 is Thread.MIN_PRIORITY, so the writer yields to capturing.
  this.worker.setPriority(1);
  this.worker.start();
  while (!this.stop)
  {
    // For example, if the last capture started 200 ms ago, the loop sleeps 460 ms. Captures that
    // take longer than 660 ms run back to back. An interrupt ends the loop.
    long l1 = System.currentTimeMillis() - l;
    if (l1 < 660L) {
      try
      {
        Thread.sleep(660L - l1);
      }
      catch (InterruptedException localInterruptedException)
      {
        return;
      }
    }
    l = System.currentTimeMillis();
    Screen localSnapshot = this.screenSource.getScreen(false);
    addRecord(localSnapshot.getImage());
  }
}

public final void onRecord(RecordedEvent paramRecordedEvent)
{
  if ((this.skipMouseMoves) && (paramRecordedEvent.eventType.equals(EventType.MouseMoved))) {
    return;
  }
  if (paramRecordedEvent.eventType.equals(EventType.MouseMoved))
  {
    this.lastMouseX = paramRecordedEvent.x;
    this.lastMouseY = paramRecordedEvent.y;
  }
  // Bounds are clipped to the screen. For example, on a 1080 wide screen, x=1000 with width 200
  // becomes width 79, and x=-10 becomes x=0.
  if (paramRecordedEvent.bounds != null)
  {
    Dimension localDimension = this.screenSource.getScreenSize2();
    int i = paramRecordedEvent.bounds.x;
    int j = paramRecordedEvent.bounds.y;
    int k = paramRecordedEvent.bounds.x + paramRecordedEvent.bounds.width;
    int m = paramRecordedEvent.bounds.y + paramRecordedEvent.bounds.height;
    if (i < 0) {
      i = 0;
    }
    if (j < 0) {
      j = 0;
    }
    if (k >= localDimension.getWidth()) {
      k = (int) localDimension.getWidth() - 1;
    }
    if (m >= localDimension.getHeight()) {
      m = (int) localDimension.getHeight() - 1;
    }
    this.region = new Rectangle(i, j, k - i, m - j);
  }
  paramRecordedEvent.modified = this.hasPendingMove;
  this.hasPendingMove = false;
  this.focusedElement = paramRecordedEvent.windowTitle;
  this.lastTimestamp = paramRecordedEvent.delay;
}
}
