/*
 * Process-wide singleton that tracks runner processes by key, keeping one process per key.
 * shutdown kills the runner executables by name at most once. The hook registered in the
 * constructor calls killRunners at JVM exit whether shutdown ran or not. Every public method
 * except getInstance is synchronized on the instance.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.ProcessUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnerProcessRegistry
{
   protected static final Logger _log = LoggerFactory.getLogger(RunnerProcessRegistry.class);
   private static RunnerProcessRegistry instance = new RunnerProcessRegistry();

   public static RunnerProcessRegistry getInstance()
   {
      return instance;
   }

   private HashMap<String, Process> processes;
   private boolean shutdownDone;

   private RunnerProcessRegistry()
   {
      processes = new HashMap<String, Process>();
      shutdownDone = false;
      Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
   }

   public synchronized void shutdown()
   {
      if (!shutdownDone)
      {
         shutdownDone = true;
         killRunners();
      }
   }

   final void killRunners()
   {
      ProcessUtils.killByName("xcuitest_runner.exe");
      ProcessUtils.killByName("xcuitest_runner2.exe");
   }

   /**
    * Any process already stored under the key is destroyed before the new one replaces it.
    */
   public synchronized void addProcess(String key, Process process)
   {
      killProcess(key);
      processes.put(key, process);
   }

   public synchronized void killProcess(String key)
   {
      Process p = processes.remove(key);
      if (p != null)
      {
         destroyProcess(p);
      }
   }

   /**
    * Destroys every stored process but leaves the entries in the map.
    */
   public synchronized void close()
   {
      for (Process p : processes.values())
      {
         destroyProcess(p);
      }
   }

   /**
    * Waits at most two seconds after destroy. A failure is only logged, so close goes on with the
    * remaining processes.
    */
   private static void destroyProcess(Process p)
   {
      try
      {
         p.destroy();
         p.waitFor(2, TimeUnit.SECONDS);
      }
      catch (Exception e)
      {
         _log.error("Failed to kill xcuitest_runner process", e);
      }
   }
}
