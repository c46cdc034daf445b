/*
 * Forcibly destroys the given process unless it is null, and returns null in every case.
 */
package com.torlelin.device.android.minicap;

import java.util.function.UnaryOperator;

class ProcessDestroyer implements UnaryOperator<Process>
{
  final MinicapClient owner;

  ProcessDestroyer(MinicapClient owner)
  {
    this.owner = owner;
  }

  @Override
  public Process apply(Process proc)
  {
    if (proc != null)
      proc.destroyForcibly();

    return null;
  }
}
