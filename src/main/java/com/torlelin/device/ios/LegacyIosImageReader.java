/*
 * Streams one iOS device's screen as whole PNG frames. The constructor opens an IosDevicesService
 * to the agent, starts a LegacyScreenCaptureTask on a shared cached pool and registers itself by
 * serial, stopping the previous reader for that serial. The task fetches through screenService,
 * stores frames in lastImage, notifies listener and paces itself by getImageRate; close stops the
 * task and closes the service.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.utils.NamedThreadFactory;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class LegacyIosImageReader implements ScreenStream {
   DeviceInfoImpl device;
   AtomicReference<BufferedImage> lastImage = new AtomicReference<BufferedImage>(null);
   static final Logger _log = Logger.getLogger(LegacyIosImageReader.class);
   private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
   private Future<?> captureFuture = null;
   ImageListener listener;
   private Lock lock = new ReentrantLock(false);
   private static AtomicLong idCounter = new AtomicLong();
   private LegacyScreenCaptureTask captureTask = null;
   private long id = -1L;
   private AtomicLong imageRate = new AtomicLong(-1L);
   private static HashMap<String, LegacyIosImageReader> readersBySerial = new HashMap<String, LegacyIosImageReader>();
   /**
    * Kept open for the capture task's screenshot calls and closed in close().
    */
   IosDevicesService screenService;

   public LegacyIosImageReader(DeviceInfoImpl device) {
      this.device = device;
      this.id = idCounter.incrementAndGet();
      screenService = null;

      try {
         // getAgentHost must be "host:port"; a missing or non-numeric port lands in the catch and
         // becomes a RuntimeException.
         String[] hp = this.device.getAgentHost().split(":");
         // A host string without a colon makes hp[1] throw, which the catch turns into the
         // RuntimeException.
         int port = Integer.parseInt(hp[1]);
         screenService = AgentManagementClientFactory.createIosService(hp[0], port, 5000);
      } catch (Exception e) {
         _log.error("could not connect to device on " + this.device.getAgentHost(), e);
         if (screenService != null) {
            AgentManagementClientFactory.closeClient(screenService);
         }

         throw new RuntimeException("Could not create connection to device screen");
      }

      this.captureTask = new LegacyScreenCaptureTask(this);
      this.captureFuture = executor.submit(this.captureTask);
      // The old reader is stopped only after the new task is already running, so for a moment both
      // can capture from the same device.
      if (readersBySerial.containsKey(device.getSerialNumber())) {
         LegacyIosImageReader oldReader = readersBySerial.remove(device.getSerialNumber());
         if (oldReader.captureTask != null) {
            oldReader.captureTask.stop = true;
            _log.info("Titan " + oldReader.id + " was removed and stopped");
         }
      }

      readersBySerial.put(device.getSerialNumber(), this);
   }

   @Override
   public final void setListener(ImageListener listener) {
      this.listener = listener;
   }

   /**
    * The capture task also calls close when reading fails, so close can run more than once on the
    * same reader.
    */
   @Override
   public final void close() {
      _log.info("Closing image reader for " + this.device);
      if (this.captureTask != null) {
         this.captureTask.stop = true;
      }

      if (this.captureFuture != null) {
         // Without interruption, the task finishes its current fetch or sleep before it sees stop.
         this.captureFuture.cancel(false);
      }

      if (this.listener != null) {
         this.listener.onImage(null);
      }

      this.lock.lock();

      try {
         if (screenService != null) {
            AgentManagementClientFactory.closeClient(screenService);
         }
      } finally {
         this.lock.unlock();
      }

   }

   @Override
   public final boolean isAlive() {
      // True until close runs, the task hits an error, or a newer reader for the same serial
      // replaces this one.
      return !this.captureTask.stop;
   }

   @Override
   public final void setDelay(long millis) {
      this.imageRate.set(millis);
   }

   /**
    * Read by the capture task before every frame; the first call fixes the default of 1000 ms or
    * the parsed image.rate property, e.g. "500" spaces frames 500 ms apart.
    */
   final long getImageRate() {
      if (this.imageRate.get() == -1L) {
         this.imageRate.set(1000L);
         AbstractDevice d = DeviceRegistry.getInstance().findBySerialNumber(this.device.getSerialNumber());
         if (d != null) {
            String trate = d.getDeviceProperty("image.rate");
            if (trate != null) {
               try {
                  this.imageRate.set(Integer.parseInt(trate));
               } catch (Exception e) {
                  _log.warn("Invalid image.rate value");
               }
            }
         }
      }

      return this.imageRate.get();
   }
}
