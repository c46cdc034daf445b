/*
 * JVM shutdown thread that calls the registry's killRunners when the process exits.
 */
package com.torlelin.device.ios;

class ShutdownHook
   extends Thread
{
   final RunnerProcessRegistry outer;

   ShutdownHook(RunnerProcessRegistry arg)
   {
      this.outer = arg;
   }

   @Override
   public void run()
   {
      outer.killRunners();
   }
}
