/*
 * Background task that ends a blocked app through the device's InstrumentsConnection, then marks
 * the springboard as the current bundle.
 */
package com.torlelin.device.appblock;

import com.torlelin.device.appstate.AppDescriptor;
import com.torlelin.device.ios.InstrumentsConnection;

import java.util.concurrent.Callable;

class KillAppCallable implements Callable<Void> {
  final AppBlockManager blockManager;
  final AppDescriptor app;

  KillAppCallable(AppBlockManager blockManager, AppDescriptor app) {
    this.blockManager = blockManager;
    this.app = app;
  }

  @Override
  public Void call() {
  // A positive retryCount goes to killProcessIfValid. A null, zero or negative value falls back to
  // killing by bundle id.
  if ((app.retryCount!= null) && (app.retryCount > 0)){
  InstrumentsConnection.getInstrumentsConnection(app.deviceId).killProcessIfValid(app.retryCount);
  }
  else{
    InstrumentsConnection.getInstrumentsConnection(app.deviceId).killApp(app.bundleId);
  }
   // Runs after either branch, unless that branch threw.
   InstrumentsConnection.getInstrumentsConnection(app.deviceId).setCurrentBundleId("com.apple.springboard");

    return null;

  }


}
