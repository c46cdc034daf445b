/*
 * Streams screen images from one streamer. run first fetches JSON metadata (port, quality and
 * screen size) in up to ten attempts. readImageChunks then repeatedly connects, checks the
 * protocol version, sends a screen request and runs a Pipeline. The pipeline's first stage reads
 * frames, and its later stages either store raw bytes or decode and scale images. publishImage
 * forwards the latest image or bytes to the agent's deviceControl. The stopped flag, once set,
 * ends every loop.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.AgentMessageType;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ScreenImageReader
   implements Runnable
{
   final ValeriaScreenshotSupplier agent;
   /**
    * -1 until the first frame header arrives. It is written by ImageChunkReader, read by AckSender
    * on the sender thread, and sent in each new screen request.
    */
   long sessionId;
   /**
    * -1 until the version check; AckSender appends its optional messages only from 10.1 on.
    */
   double protocolVersion;
   /**
    * The period last sent to the streamer; AckSender compares it with the device's current period
    * to detect a change.
    */
   int refreshPeriod;
   private AtomicReference<BufferedImage> lastImage;
   AtomicReference<byte[]> lastImageBytes;
   private AtomicBoolean stopped;
   private AtomicInteger port;
   private Pipeline reader;
   /**
    * Stored with the shorter side as the width. It stays null until the metadata gives two
    * positive sizes, and while it is null no scaling is done.
    */
   private Dimension screenSize;
   String deviceId;

   ScreenImageReader(ValeriaScreenshotSupplier client, String deviceId)
   {
      this.agent = client;
      this.lastImage = new AtomicReference<BufferedImage>();
      this.lastImageBytes = new AtomicReference<byte[]>();
      this.stopped = new AtomicBoolean(false);
      sessionId = -1;
      this.port = new AtomicInteger();
      this.reader = null;
      this.screenSize = null;
      this.protocolVersion = -1;
      this.refreshPeriod = 0;
      this.deviceId = deviceId;
   }

   public boolean isRunning()
   {
      return !stopped.get();
   }

   /**
    * This is the main reading loop of screen-shots in general. Its main task is to continuously
    * read screen-images from the streamer's socket.
    */
   @Override
   public void run()
   {
      try
      {
         // Retrieve the streamer metadata (port, quality, dimensions) first.
         if (retrieveMetadata(10))
         {
            readImageChunks();
         }
         else
         {
            ValeriaScreenshotSupplier._log.error("Could not find out the port# listened by process valeria in cloud-agent " + agent.host);
         }
      }
      catch (Exception e)
      {
         ValeriaScreenshotSupplier._log.error("An error occurred in runLoop().", e);
      }
      finally
      {
         // However the loop ended, the reader is marked stopped and its pipeline is aborted.
         setStop();
      }
   }

   private void readImageChunks()
   {
      // Counts consecutive I/O failures and is reset after each good version check, so only ten
      // failures in a row end the loop.
      int numConnectionAttempts = 0;
      final int threshold = 10;
      AckQueue ackQueue = null;

      ValeriaScreenshotSupplier._log.debugLazy(() -> "Starting retrieving image chunks from " + agent.host + ":" + port.get() + "; quality=" + agent.quality.get());

      do
      {
         Socket socket = null;
         try
         {
            socket = agent.connection.openSocket(agent.host, port.get());
            DataInputStream input2 = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Each connection gets its own ACK queue writing to that socket's output.
            ackQueue = new AckQueue(100, out);

            //
            // Version check
            //
            protocolVersion = IosUtils.toVersionNumber(agent.requestVersion(input2, out));
            if (protocolVersion < 9.0)
            {
               // continue jumps to the isRunning check without counting toward the failure
               // threshold; the finally block still stops the queue and closes the socket.
               continue; // Agent older than 9.0: try again while still running.
            }

            numConnectionAttempts = 0;
            // The returned timestamp seeds the chunk reader's wait timings.
            long waitStart = sendScreenRequest(out);
            reader = new Pipeline();
            reader.addStage(new ImageChunkReader(this, waitStart, input2, ackQueue));

            // Raw mode only stores bytes; otherwise the bytes are decoded and then scaled into
            // images.
            if (agent.device.isRawBytesMode())
            {
               addRawTask();
            }
            else
            {
               addRenderTasks();
            }

            reader.start();
            out.close();
            input2.close();
            socket.close();
         }
         catch (IOException e)
         {
            // For example, after nine earlier failures the tenth logs an error and leaves the
            // loop.
            if (++numConnectionAttempts >= threshold)
            {
               ValeriaScreenshotSupplier._log.error(e, "All ", numConnectionAttempts, " attempts to connect to ", agent.host, ":" + port.get(),
                          " have failed.");
               break;
            }
            ValeriaScreenshotSupplier._log.info(e, "An I/O exception occurred during attempt#", numConnectionAttempts, " to connect to socket ", agent.host, ":",
                      port.get());
         }
         finally
         {
            // Runs for every attempt, including continue and break, so the sender thread is told
            // to stop along with the connection.
            if (null != ackQueue)
            {
               ackQueue.stop();
            }
            if (null != socket)
            {
               try
               {
                  socket.close();
               }
               catch (IOException e)
               {
                  ValeriaScreenshotSupplier._log.debug("Failed to close socket to " + agent.host, e);
               }
            }
         }
      }
      while (isRunning());
   }

   /**
    * The fields are written untagged, one after another, so their order and widths form the
    * request layout. Because JPEG_DONT_CACHE goes out as its enum ordinal, reordering the
    * CompressionFormat constants changes the byte sent. The refresh period sent is also stored for
    * later comparison by AckSender.
    */
   private long sendScreenRequest(DataOutputStream out)
      throws IOException
   {
      long waitStart = System.currentTimeMillis();
      final byte[] chunkSize = ValeriaScreenshotSupplier.intToBytes(agent.device.getChunkSize());

      out.writeByte(AgentMessageType.MSG_REQUEST_SCREEN_DATA.getCode());
      // Session ID:
      out.write(ValeriaScreenshotSupplier.longToBytes(sessionId));
      // Valeria-metadata: Poll-period (millis)
      out.write(ValeriaScreenshotSupplier.intToBytes(1000));
      // Valeria-metadata: Device type:
      out.writeByte(1);
      // Streamer metadata: JPG quality:
      out.writeByte(agent.quality.get());
      // Decompression flags:
      out.writeByte(CompressionFormat.JPEG_DONT_CACHE.ordinal());
      // Dimensions:
      out.write(ValeriaScreenshotSupplier.intToBytes(96));
      // Both dimension ints are sent as 96.
      out.write(ValeriaScreenshotSupplier.intToBytes(96));
      // Optimization metadata:
      out.writeByte(agent.device.getSliceColumns());
      // Optimization metadata:
      out.writeByte(agent.device.getSliceRows());
      // Optimization metadata:
      out.write(chunkSize);
      // refresh:
      refreshPeriod = (int)agent.device.getRefreshPeriod();
      // The long period is cast to int, and the stored value is what AckSender later compares with
      // the device's period.
      out.writeInt(refreshPeriod);
      // Optimization metadata:
      out.write(agent.device.getCompressionFlags());

      out.flush();

      // logElapsedTime reads the clock again after logging, so the time spent logging falls
      // outside the next interval.
      return logElapsedTime(waitStart, "Initial phase: %d ms");
   }

   private void addRenderTasks()
   {
      reader.addStage(new ImageDecodeTask(this));
      reader.addStage(new ImageScaleTask(this));
   }

   private void addRawTask()
   {
      reader.addStage(new RawBytesStoreTask(this));
   }

   public void setStop()
   {
      // getAndSet makes the abort and the log happen only once, even with concurrent callers. If
      // no pipeline was created yet, only the flag is set.
      if (stopped.getAndSet(true) == false)
      {
         if (null != reader)
         {
            reader.abort(null);
         }
         ValeriaScreenshotSupplier._log.info(() -> "Closing image reader for " + deviceId);
      }
   }

   /**
    * Returns the size to resize to, or null to keep the image. An image counts as portrait when
    * width <= height. For example, with a screen of 1170x2532, a 585x1266 image gives ratios of
    * 2.0 and 2.0 and the result 1170x2532. A 1266x585 image gives 2532x1170.
    */
   private Dimension computeScaledDimension(BufferedImage image)
   {
      if (screenSize == null)
      {
         ValeriaScreenshotSupplier._log.warn("We do not know the real dimensions of the screen, therefore, we will not scale the received image.");
         return null;
      }

      final boolean portrait = image.getWidth() <= image.getHeight();
      final int minimalImageDimension = portrait ? image.getWidth() : image.getHeight();
      final int maximalImageDimension = portrait ? image.getHeight() : image.getWidth();
      if (minimalImageDimension == screenSize.width && maximalImageDimension == screenSize.height)
      {
         return null;
      }
      final double epsilon = 0.01D;
      final double ratio1 = screenSize.getWidth() / minimalImageDimension;
      final double ratio2 = screenSize.getHeight() / maximalImageDimension;
      // A ratio gap above 0.01 is only logged, and the resize still goes ahead, changing the
      // aspect ratio.
      if (Math.abs(ratio1 - ratio2) > epsilon)
      {
         ValeriaScreenshotSupplier._log.error("The difference between ratios expected vs received is too far: "
                    + screenSize.getWidth() + "/" + minimalImageDimension + "=" + ratio1 + " vs "
                    + screenSize.getHeight() + "/" + maximalImageDimension + "=" + ratio2);
      }
      return portrait ? screenSize : new Dimension(screenSize.height, screenSize.width);
   }

   final void onImageReceived(BufferedImage image)
   {
      long waitStart = System.currentTimeMillis();
      Dimension dim = computeScaledDimension(image);

      if (dim != null)
      {
         try
         {
            // If resizing fails, the error is logged and the unscaled image is stored and
            // published.
            image = ImageUtils.resize(image, dim.width, dim.height);
         }
         catch (Exception e)
         {
            ValeriaScreenshotSupplier._log.error("Failed to scale image from " + image.getWidth() + "x" + image.getHeight()
                       + " to " + dim.width + "x" + dim.height, e);
         }
      }

      logElapsedTime(waitStart, "Image rescaling took %d ms.");

      lastImage.set(image);
      publishImage();
   }

   /**
    * Synchronized, so the chunk reader's republish and the final stages never deliver at the same
    * time, and nothing is delivered after stop. Either stored value may still be null before the
    * first frame.
    */
   final synchronized void publishImage()
   {
      if (isRunning())
      {
         if (agent.device.isRawBytesMode())
         {
            agent.deviceControl.onImageBytes(lastImageBytes.get());
         }
         else
         {
            agent.deviceControl.onImage(lastImage.get());
         }
      }
   }

   /**
    * @param waitStart in millis
    * @param logMessage a format with one %d parameter
    * @return current time millis.
    */
   final long logElapsedTime(long waitStart, String logMessage)
   {
      final long now = System.currentTimeMillis();
      // A negative waitStart or a null message skips logging. For example, a waitStart of 1000 and
      // a clock of 1250 with "Initial phase: %d ms" log "Initial phase: 250 ms" at trace level.
      if (waitStart >= 0 && null != logMessage)
      {
         StringBuilder sb = new StringBuilder();
         Formatter f = new Formatter(sb, Locale.US);
         f.format(logMessage, (now - waitStart));
         ValeriaScreenshotSupplier._log.trace(sb);
         f.close();
         return System.currentTimeMillis();
      }
      return now;
   }

   /**
    * Only a null result or an I/O error leads to another attempt. Metadata without the isValeria
    * marker fails at once. On success the port and quality are set, and the screen size is set
    * only the first time it becomes known. The count in the final log can be below maxAttemptCount
    * if the reader was stopped.
    */
   private boolean retrieveMetadata(int maxAttemptCount)
   {
      Gson json = new Gson();
      int counter = 0;
      for (; counter < maxAttemptCount && !stopped.get(); ++counter)
      {
         try
         {
            ValeriaScreenshotSupplier._log.debug("Trying to retrieve valeria json-meta-data");
            String metadata = agent.connection.getOneSlicedImage();
            if (null != metadata)
            {
               ValeriaScreenshotSupplier._log.debugLazy(() -> "valeria json-meta-data=" + metadata);
            }

            if (null != metadata)
            {
               if (metadata.contains("isValeria"))
               {
                  DataFromValeriaScreenShoter d = json.fromJson(metadata, DataFromValeriaScreenShoter.class);
                  ValeriaScreenshotSupplier._log.debugLazy(() -> "Sliced-image meta-data is as follows: " + d);
                  port.set(d.port);
                  agent.setQualityInternal(d.quality, false);
                  if (null == screenSize)
                  {
                     setScreenDimensions(d.width, d.height);
                  }
               }
               else
               {
                  ValeriaScreenshotSupplier._log.error("screenClient.getOneSlicedImage() returned metadata that was not produced by class ValeriaScreenShoter.");
                  return false;
               }
               return true;
            }
            else
            {
               ValeriaScreenshotSupplier._log.error("screenClient.getOneSlicedImage() returned null.");
            }
         }
         catch (IOException e)
         {
            ValeriaScreenshotSupplier._log.error("screenClient.getOneSlicedImage() ended with an I/O error.", e);
         }
      }
      ValeriaScreenshotSupplier._log.error("screenClient.getOneSlicedImage() failed to return metadata after " + counter + " attempts");
      return false;
   }

   /**
    * Nonpositive sizes are ignored. Otherwise the shorter side becomes the width; for example,
    * (2532, 1170) is stored as 1170x2532.
    */
   protected void setScreenDimensions(int x, int y)
   {
      if (x > 0 && y > 0)
      {
         screenSize = x < y ? new Dimension(x, y) : new Dimension(y, x);
      }
   }
}
