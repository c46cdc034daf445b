/*
 * Turns device actions into overlay data and captions for a VideoRecorder capture. recordAction
 * starts the recording and registers with the global DeviceActionManager, and stopRecording stops
 * it and unregisters, so actions are only observed between those two calls. Before each action
 * runs, doBeforeAction writes its click, swipe or pinch geometry into the recorder's message store
 * with a timestamp and sets a caption. The remaining methods delegate to the recorder.
 */
package com.torlelin.device;

import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.ActionRecord;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.AggregatedPinchAction;
import com.torlelin.image.deviceactions.action.ButtonHolder;
import com.torlelin.image.deviceactions.action.CompositeAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.SwipeAction;

import java.awt.Point;

import org.apache.log4j.Logger;

public class DeviceActionListener implements com.torlelin.image.deviceactions.DeviceActionListener {

  static Logger _log = Logger.getLogger(DeviceActionListener.class);
  private VideoRecorder actionsHost = null;

  public DeviceActionListener(VideoRecorder actionsHost) {
    this.actionsHost = actionsHost;
  }
  
  public boolean recordAction(java.io.File captureFile) {
    // Registration happens even when startRecording returns false; the result is only passed back
    // to the caller.
    boolean started = this.actionsHost.startRecording(captureFile);
    DeviceActionManager.INSTANCE.addDeviceActionListener(this);
    return started;
  }

  public String stopRecording(long endTime) {
    // The recorder returns the name of the capture file, which is passed back after unregistering.
    String captureFilename = actionsHost.stopWithTimeout(endTime);
    DeviceActionManager.INSTANCE.removeDeviceActionListener(this);
    return captureFilename;
  }

  /**
   * The setters are synchronized on this listener, so concurrent actions do not mix fields in the
   * shared message store.
   */
  public synchronized void setRectangle(java.awt.Rectangle frameArea) {
      actionsHost.getMessageStore().bounds = frameArea;
      actionsHost.getMessageStore().endTime = System.currentTimeMillis();
  }

  public synchronized void setClickPoint(java.awt.Point relativeLocation) {
      actionsHost.getMessageStore().location = (Point) relativeLocation.clone();
      actionsHost.getMessageStore().duration = System.currentTimeMillis();
   }
  
  public synchronized void setSwipe(java.awt.Point start, java.awt.Point end) {
      actionsHost.getMessageStore().extras = new DragSegment(start, end);
      actionsHost.getMessageStore().lastUpdate = System.currentTimeMillis();
   }

    public synchronized void setPinch(final java.awt.Point centerPoint, final java.awt.Point pointB, final boolean pinchIn) {
        actionsHost.getMessageStore().meta = new DragGesture(centerPoint, pointB, pinchIn);
        actionsHost.getMessageStore().lastUpdate = System.currentTimeMillis();
    }

  @Override
  public void doBeforeAction(DeviceAction action) {
    // Reference comparison: only actions for the exact device object held by the recorder are
    // overlaid, and actions for other devices are ignored.
    if (this.actionsHost.getDeviceRef().get() == action.getDeviceForExecution()) {
      // Action types without a case here, and the absence of a default, leave the overlay and
      // caption unchanged.
      switch (action.getType()) {
      case MouseClick:
      case MouseMultiClick:
      case LongMouseClick:
        ActionRecord recordedAction = (ActionRecord) action;
        java.awt.Point relativeLocation = recordedAction.getPoint();
        setClickPoint(relativeLocation);
        // Example: a MouseClick at (10,20) gives the caption "Click [10.0,20.0]", and
        // LongMouseClick gives "LongClick [...]", because "Mouse" is removed and getX returns a
        // double.
        this.actionsHost.setMessage(action.getType().name().replace("Mouse", "") + " [" + relativeLocation.getX()
          + "," + relativeLocation.getY() + "]");
        break;
      case MouseSwipe:
        Point swipeStart = ((SwipeAction) action).getSwipeStartCoordinates();
        Point swipeEnd = ((SwipeAction) action).getSwipeEndCoordinates();
        setSwipe(swipeStart, swipeEnd);
        // Example: a swipe from (1,2) to (3,4) gives "Swipe [1.0,2.0] -> [3.0,4.0]".
        this.actionsHost.setMessage(action.getType().name().replace("Mouse", "") + " " + new DragSegment(swipeStart, swipeEnd));
        break;
      case PinchIn:
      case PinchOut:
          // Pinches are overlaid only for composite actions, which are then treated as both
          // ActionRecord and AggregatedPinchAction.
          if (action instanceof CompositeAction) {
              final java.awt.Point center = ((ActionRecord) action).getPoint();
              final int radius = ((AggregatedPinchAction) action).getRadius();
              actionsHost.setMessage(action.getType().name() + " [" + center.getX() + ',' + center.getY() + "]: " + radius);
              // The second point lies radius pixels below the center: center (100,200) with radius
              // 50 gives (100,250), and the caption reads "PinchIn [100.0,200.0]: 50".
              setPinch(center, new java.awt.Point(center.x, center.y + radius), action.getType().equals(ActionType.PinchIn));
          }
          break;
      case ButtonClick:
      case ButtonMultiClick:
      case LongButtonClick:
        DeviceKey button = ((ButtonHolder) action).getButton();
        // Button actions set only a caption and write nothing into the message store.
        this.actionsHost.setMessage(action.getType().name() + " " + button);
        break;
      }
    }
  }

  @Override
  public void doAfterAction(DeviceAction action) {
  }
  
  @Override
  public void actionQueued(DeviceAction action) {
  }

  public void setFrameInterval(long frameInterval) {
    this.actionsHost.setFrameInterval(frameInterval);
  }
  
  public boolean isStopped() {
    return this.actionsHost.isStopped();
  }

  public void abort() {
    this.actionsHost.abort();
  }
}
