/*
 * Runs one pass over the owner's listeners, handing the given screenshot to each listener whose
 * throttle allows it now. It then logs how many were reached, and in every case clears the owner's
 * notifying flag at the end.
 */
package com.torlelin.device.android.minicap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ScreenshotNotifier implements Runnable
{
  final int screenshotId;
  final String message;
  final MinicapClient owner;
  ScreenshotNotifier(MinicapClient owner, int screenshotId, String message)
  {
    this.owner = owner;
    this.screenshotId = screenshotId;
    this.message = message;
  }

  @Override
  public void run()
  {
    StringBuilder listenersIds = new StringBuilder();
    String delimiter = "";
    Collection<Throttled> listeners = owner.getListeners();
    try
    {
      List<Throttled> notified = new ArrayList<>(listeners.size());
      int totalCount = 0;
      for (Throttled listener : listeners)
      {
        totalCount++;
        try
        {
          long current = System.currentTimeMillis();
          // The time is read per listener, and that same value is passed to deliverFrame, so the
          // throttle check and the delivered timestamp agree.
          if (((Throttled) listener).shouldNotify(current))
          {
            owner.deliverFrame(listener, screenshotId, () -> current);
            listenersIds.append(delimiter).append(listener);
            delimiter = ", ";
            notified.add(listener);
          }
        }
        catch (Throwable e)
        {
          // totalCount was already incremented, so totalCount - 1 is the zero-based position of
          // the failing listener. A listener that throws is not counted as notified.
          MinicapClient.LOG.error(e, "An error occurred while notifying listener#", totalCount - 1, " about screenshot#", screenshotId, " of ", owner.deviceId);
        }
      }
      MinicapClient.LOG.trace(() -> message + " to " + notified.size() + '/' + listeners.size() + " :\n" + listenersIds);
    }
    finally
    {
      // In finally, so the flag is cleared even if fetching listeners or logging throws.
      owner.notifying.set(false);
    }
  }
}
