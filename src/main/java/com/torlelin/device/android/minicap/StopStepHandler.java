/*
 * Stops minicap for a requested device state and records whether the stop was accepted. On success
 * it requests the transition to that state.
 */
package com.torlelin.device.android.minicap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableObject;

class StopStepHandler implements ClientProcessor
{
  final StopTiming restartTask;
  final AtomicBoolean restarted;
  final DeviceState state;
  final DeviceStateManager next;
  final MinicapClient owner;

  StopStepHandler(MinicapClient owner, StopTiming restartTask, AtomicBoolean restarted, DeviceState state, DeviceStateManager next)
  {
    this.owner = owner;
    this.restartTask = restartTask;
    this.restarted = restarted;
    this.state = state;
    this.next = next;
  }

  @Override
  public void process(MinicapClient self, int nextActionId)
  {
    final MutableObject pid = new MutableObject(null);
    // The clean-up action stops and cleans using the pid that stop places in the shared holder.
    boolean stopped = self.stop(() -> self.stopAndClean(pid), pid, restartTask);
    restarted.set(stopped);
    if (stopped)
    {
      // For ALMOST_STOPPED, a listener is registered first, so reaching that state then triggers a
      // request for STOPPED with the following action id.
      if (state == DeviceState.ALMOST_STOPPED)
        DeviceState.ALMOST_STOPPED.addListener(owner.deviceId, (modifier, preparedActionId) -> next.requestTransit(DeviceState.STOPPED, preparedActionId + 1, modifier));

      next.requestTransit(state, nextActionId + 1, self);
    }
  }
}
