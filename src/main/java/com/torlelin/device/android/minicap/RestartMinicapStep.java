/*
 * Begins a restart as a transition callback. It stops minicap with StopTiming.PUT_OFF, hands a
 * RestartStartedAction to run once stopped, and, if the stop is accepted, requests the
 * ALMOST_STOPPED state with a StartMinicapStep to follow.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartMinicapStep implements TransitCallback
{
  final Orientation source;
  final DeviceStateManager stopHandler;

  final MinicapClient owner;

  RestartMinicapStep(MinicapClient owner, Orientation source, DeviceStateManager stopHandler)
  {
    this.owner = owner;
    this.source = source;
    this.stopHandler = stopHandler;
  }

  @Override
  public void run(int preparedActionId)
  {
    MinicapServiceImpl.logStage("Restart 1");
    // This holder is shared with RestartStartedAction, which later waits on the pid that stop
    // places in it.
    MutableObject pid = new MutableObject();

    RestartStartedAction whenStopped = new RestartStartedAction(this, pid);
    // The follow-up transition uses the next action id. When stop refuses, no transition is
    // requested and the restart is only logged as skipped.
    if (owner.stop(whenStopped, pid, StopTiming.PUT_OFF))
      stopHandler.requestTransit(DeviceState.ALMOST_STOPPED, preparedActionId + 1, owner, new StartMinicapStep(this));
    else
      MinicapClient.LOG.info(() -> "Restart of minicap of device#" + owner.deviceId + " did not take place");
  }
}
