/*
 * Waits for a kill operation running elsewhere and only logs its outcome. It warns if the future
 * yields a reference that still holds a value, and it reports interruption, failure or timeout at
 * info level without rethrowing.
 */
package com.torlelin.device.android.minicap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import com.torlelin.utils.concurrent.Duration;

class KillProcessesTask implements Runnable
{
  final Duration timeout;
  final Future future;
  final MinicapClient owner;

  KillProcessesTask(MinicapClient owner, Duration timeout, Future future)
  {
    this.owner = owner;
    this.timeout = timeout;
    this.future = future;
  }

  @Override
  public void run()
  {
    // The wait is the configured timeout passed through Duration.adjustedBy(50), and the same
    // value appears in the timeout message.
    Duration toWait = timeout.adjustedBy(50);
    try
    {
      // The future's result is cast to AtomicReference. A non-null reference that still holds a
      // value is taken to mean that some process survived.
      AtomicReference pid = (AtomicReference) future.get(toWait.toMillis(), TimeUnit.MILLISECONDS);
      if (pid != null && pid.get() != null)
        MinicapClient.LOG.warn(() -> "Killing some running process(-es) of minicap on device#" + owner.deviceId + " seems to have failed");
    }
    catch (InterruptedException e)
    {
      MinicapClient.LOG.info(() -> "Killing running processes of minicap on device#" + owner.deviceId + " has been interrupted", e);
    }
    catch (ExecutionException e)
    {
      MinicapClient.LOG.info(() -> "Killing running processes of minicap on device#" + owner.deviceId + " seems to have failed", e);
    }
    catch (TimeoutException e)
    {
      MinicapClient.LOG.info(() -> "Killing running processes of minicap on device#" + owner.deviceId + " has not finished even during " + toWait, e);
    }
  }
}
