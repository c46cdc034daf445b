/*
 * Runs after the stop of a restart. It advances the frame-index offset, applies the orientation
 * saved by the restart step, and then blocks until the stopped process whose pid the stop recorded
 * has ended.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartStartedAction implements Runnable
{
  final MutableObject pid;
  final RestartMinicapStep owner;

  RestartStartedAction(RestartMinicapStep owner, MutableObject pid)
  {
    this.owner = owner;
    this.pid = pid;
  }

  @Override
  public void run()
  {
    MinicapServiceImpl.logStage("Restart 2");
    // Shift the frame index by at least one so numbering continues after the restart
    int shift = Math.max(owner.owner.frameDistance(owner.owner.minicapState.indexOffset - 1), 1);
    owner.owner.minicapState.indexOffset += shift;
    MinicapServiceImpl.logStage("Restart 3");
    owner.owner.minicapState.applyOrientation(owner.source);
    owner.owner.awaitStop(pid);

    MinicapClient.LOG.info(() -> "Restart of minicap of device#" + owner.owner.deviceId + " is done");
  }
}
