/*
 * The second half of a restart. It copies the current listeners into the shared minicap state and
 * then launches minicap with that state and the owner's settings.
 */
package com.torlelin.device.android.minicap;

class StartMinicapStep implements TransitCallback
{
  final RestartMinicapStep owner;

  StartMinicapStep(RestartMinicapStep owner)
  {
    this.owner = owner;
  }

  @Override
  public void run(int actionId)
  {
    // Stored before launch because the state object itself is passed to the launcher.
    owner.owner.minicapState.listeners = owner.owner.getListeners();
    // A failed launch moves the device to STOPPED
    if (owner.owner.minicapState.launcher.launch(owner.owner.deviceId, owner.owner.reporter, owner.owner.timeouts, owner.owner.minicapState.parameters, owner.owner.minicapState) == null)
      owner.stopHandler.requestTransit(DeviceState.STOPPED, actionId + 1, owner.owner);
  }
}
