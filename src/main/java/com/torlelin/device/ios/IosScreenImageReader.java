/*
 * Streams one iOS device's screen. The constructor parses the agent host, opens an IosScreenClient
 * for the device serial, starts a SlicedImageUpdater on a shared cached pool and registers the
 * reader in a static per-serial map, stopping the capture task of whatever reader held that serial
 * before. close and any later reader for the same serial end capture through the task's stop flag.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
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

public class IosScreenImageReader implements ScreenStream {
   DeviceInfoImpl device;
   AtomicReference<BufferedImage> lastImage = new AtomicReference<BufferedImage>(null);
   static final Logger _log = Logger.getLogger(IosScreenImageReader.class);
   private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
   private Future<?> captureFuture = null;
   ImageListener listener;
   private Lock lock = new ReentrantLock(false);
   private static AtomicLong idCounter = new AtomicLong();
   private SlicedImageUpdater captureTask = null;
   private long id = -1L;
   private AtomicLong imageRate = new AtomicLong(-1L);
   /**
    * Keyed by serial number, so each new reader replaces the entry of the previous one for that
    * device.
    */
   private static HashMap<String, IosScreenImageReader> readersBySerial = new HashMap<String, IosScreenImageReader>();
   IosScreenClient screenClient;

   public IosScreenImageReader(DeviceInfoImpl device) {
      this.device = device;
      this.id = idCounter.incrementAndGet();
      IosDevicesService screenService = null;

      try {
         // getAgentHost must be "host:port"; a missing or non-numeric port lands in the catch and
         // becomes a RuntimeException.
         String[] hp = this.device.getAgentHost().split(":");
         // For "agenthost:7100", hp[0] is the host and port is 7100; text after a second colon is
         // ignored.
         int port = Integer.parseInt(hp[1]);
         screenService = AgentManagementClientFactory.createIosService(hp[0], port, 5000);
         this.screenClient = new IosScreenClient(port, hp[0], this.device.getSerialNumber());
      } catch (Exception e) {
         _log.error("could not connect to device on " + this.device.getAgentHost(), e);
         if (screenService != null) {
            AgentManagementClientFactory.closeClient(screenService);
         }

         throw new RuntimeException("Could not create connection to device screen");
      }

      this.captureTask = new SlicedImageUpdater(this);
      this.captureFuture = executor.submit(this.captureTask);
      // The older reader only has its capture task's stop flag set here; its future and screen
      // client are not touched.
      if (readersBySerial.containsKey(device.getSerialNumber())) {
         IosScreenImageReader oldReader = readersBySerial.remove(device.getSerialNumber());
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

   @Override
   public final void close() {
      _log.info("Closing image reader for " + this.device);
      if (this.captureTask != null) {
         this.captureTask.stop = true;
      }

      if (this.captureFuture != null) {
         // cancel(false) does not interrupt a running capture task, so the stop flag set above is
         // what ends its loop.
         this.captureFuture.cancel(false);
      }

      if (this.listener != null) {
         // The listener's last call is onImage(null).
         this.listener.onImage(null);
      }

      this.lock.lock();

      try {
         if (this.screenClient != null) {
            this.screenClient.close();
         }
      } finally {
         this.lock.unlock();
      }

   }

   @Override
   public final boolean isAlive() {
      // captureTask is set before the constructor returns, so it is non-null on any reader that
      // was built.
      return !this.captureTask.stop;
   }

   @Override
   public final void setDelay(long millis) {
      // Any value other than -1 is used as-is by getImageRate, skipping the image.rate lookup;
      // setting -1 makes the next call look it up again.
      this.imageRate.set(millis);
   }

   /**
    * Lazily resolves the frame interval in milliseconds: -1 first becomes 1000, then the device
    * property image.rate replaces it if it parses. For example, "250" gives 250, while "abc" or
    * "2.5" logs a warning and leaves 1000. The default is written before the lookup, so a bad
    * value is not retried.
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
