/*
 * Thread that waits for a submitted kill task and logs an error naming the bundle id when the task
 * does not complete.
 */
package com.torlelin.device.appblock;

import com.torlelin.device.appstate.AppDescriptor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class KillAppTimer extends Thread {

  final AppBlockManager blockManager;
  final Future future;
  final AppDescriptor app;
  final long timeoutInSec;

  KillAppTimer(AppBlockManager blockManager, Future future, long timeoutInSec, AppDescriptor app) {
    this.blockManager = blockManager;
    this.future = future;
    this.timeoutInSec = timeoutInSec;
    this.app = app;
  }

  @Override
  public void run() {
    try {
      // Blocks for at most timeoutInSec seconds, e.g. 10 from AppBlockManager. Interruption, a
      // failed task and a timeout are all logged the same way, without the exception, and the
      // future is not cancelled.
      future.get(timeoutInSec, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      AppBlockManager._log.error("Failed to kill the app with bundleId: "+app.bundleId+" .");
    }
  }
}
