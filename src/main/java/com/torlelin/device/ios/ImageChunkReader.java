/*
 * First stage of the screen pipeline. Each process call reads one response from the streamer's
 * socket, stores the session id on the reader, queues an AckSender and emits the image bytes to
 * the next stage. A zero image length republishes the last image instead of emitting anything. An
 * unknown response tag, or a stopped reader, ends the stage. waitStart carries the timestamp for
 * the trace timings from one call to the next.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.AgentMessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

class ImageChunkReader
      extends PipelineStage<Void, byte[]>
{
   final ScreenImageReader owner;
   private long waitStart;
   private final DataInputStream socketInput;
   private final AckQueue ackQueue;
   private final int maxFrameSize = 256 * 1024; // 256 KB
   private final int minHeaderLength = 20; // minimal header length in bytes.

   ImageChunkReader(ScreenImageReader arg, long syncInfo, DataInputStream stream, AckQueue ackQ)
   {
      owner = arg;
      waitStart = syncInfo;
      this.socketInput = stream;
      ackQueue = ackQ;
   }

   protected boolean readFrame(ScreenFrameHeader h, DataInputStream stream)
       throws IOException, InterruptedException
   {
      // Checked only when assertions are enabled. With the low 17 bits of frameFlags cleared, the
      // rest must equal exactly 0x40000, the value of maxFrameSize.
      assert ((h.frameFlags & ~0x1ffff) == maxFrameSize);
      // Read image:
      final int length = ValeriaScreenshotSupplier.readInt(stream);
      byte[] imageIn = readBytes(length, stream);

      // Always returns true; process combines the result with isRunning.
      emit(imageIn);
      return true;
   }

   @Override
   public boolean process()
      throws IOException, InterruptedException
   {
      // Blocks until the next response tag arrives; end of stream throws EOFException, which is an
      // IOException.
      byte response = socketInput.readByte();
      waitStart = owner.logElapsedTime(waitStart, "Has been waiting for a response: %d ms");
      boolean keepGoing = true;

      if (response == AgentMessageType.MSG_RESPONSE_SCREEN_DATA.getCode())
      {
         // Skip a long value that is not used.
         ValeriaScreenshotSupplier.readLong(socketInput);

         int dataLength = ValeriaScreenshotSupplier.readInt(socketInput);
         ValeriaScreenshotSupplier._log.traceLazy(() -> "Data length from Valeria streamer=" + dataLength);

         // A data length under 20 sends no ACK and reads nothing more for this response.
         if (dataLength >= minHeaderLength)
         {
            ScreenFrameHeader h = new ScreenFrameHeader(owner);

            // AckSender reads this field when the sender thread writes the ACK, so it sends the
            // latest id stored here.
            owner.sessionId = ValeriaScreenshotSupplier.readLong(socketInput);
            h.width = ValeriaScreenshotSupplier.readInt(socketInput);
            h.height = ValeriaScreenshotSupplier.readInt(socketInput);
            final int imageLength = ValeriaScreenshotSupplier.readInt(socketInput);

            // The ACK is queued once the header is read and before the image bytes, so
            // acknowledgement overlaps the image transfer.
            ackQueue.enqueue(new AckSender(this));

            if (imageLength > 0)
            {
               // Read frame header:
               h.frameFlags = ValeriaScreenshotSupplier.readInt(socketInput);

               // Read actual frame:
               owner.logElapsedTime(waitStart, "Has been receiving data: %d ms");
               keepGoing = readFrame(h, socketInput);
            }
            else
            {
               // There is no new image, so the last stored image or bytes are published again.
               owner.publishImage();
               owner.logElapsedTime(waitStart, "Has been receiving no image change: %d ms");
            }
         }
      }
      else
      {
         ValeriaScreenshotSupplier._log.warnLazy(() -> "Unknown response " + response);
         return false;
      }

      return keepGoing && owner.isRunning();
   }

   @Override
   public int getPriority()
   {
      return 10;
   }

   protected byte[] readBytes(int length, DataInputStream stream)
     throws IOException
   {
      // Lengths up to 262,144 bytes are read into an exact-size array. Above that, reads go in
      // 262,144-byte chunks; for example, 600,000 bytes are read as 262,144, then 262,144, then
      // 75,712.
      if (length < 0)
      {
         throw new IOException("Invalid frame length " + length);
      }
      if (length <= maxFrameSize)
      {
         byte[] imageIn = new byte[length];
         stream.readFully(imageIn);
         return imageIn;
      }
      // Larger frames are collected as the bytes arrive rather than allocated up front.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(maxFrameSize);
      byte[] chunk = new byte[maxFrameSize];
      int remaining = length;
      while (remaining > 0)
      {
         final int n = Math.min(remaining, chunk.length);
         stream.readFully(chunk, 0, n);
         buffer.write(chunk, 0, n);
         remaining -= n;
      }
      return buffer.toByteArray();
   }
}
