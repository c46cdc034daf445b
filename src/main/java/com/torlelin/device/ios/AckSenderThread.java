/*
 * Drains an AckQueue on its own thread, writing and flushing each message to the socket stream.
 * The loop ends when the stopped flag is seen after a message, when take is interrupted, or on the
 * first send failure.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

class AckSenderThread
   extends Thread
{
   final DataOutputStream stream;
   final AckQueue ackQueue;

   AckSenderThread(AckQueue arg, String name, DataOutputStream out)
   {
      super(name);
      ackQueue = arg;
      stream = out;
   }

   @Override
   public void run()
   {
      // The stop check comes after each message, so the empty wake-up message from stop is still
      // processed before the thread exits.
      do
      {
         AckMessage ackMessage;
         try
         {
            ackMessage = ackQueue.queue.take();
         }
         catch (InterruptedException e)
         {
            AckQueue._log.error("AckOrHashMgmtQueue2.run() has been interrupted", e);
            return;
         }

         try
         {
            ackMessage.send(stream);
            stream.flush();
         }
         catch (Exception e)
         {
            if (!ackQueue.stopped.get())
            {  // errors after stop() are not reported.
               AckQueue._log.error("An error occurred during sending a screen-ack or a cache management-message", e);
            }
            break;
         }
      }
      while (!ackQueue.stopped.get());
   }
}
