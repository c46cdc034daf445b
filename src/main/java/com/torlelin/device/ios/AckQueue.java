/*
 * Pairs a bounded queue of outgoing acknowledgement messages with one low-priority daemon
 * AckSenderThread that writes them to the given stream. stop raises the flag and then enqueues an
 * empty message, so a thread blocked in take wakes up and sees the flag.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AckQueue
{
   final BlockingQueue<AckMessage> queue;
   final AtomicBoolean stopped = new AtomicBoolean(false);
   static Logger _log = LoggerFactory.getLogger(AckQueue.class);
   static AtomicInteger threadCounter = new AtomicInteger(0);

   public AckQueue(int id, final DataOutputStream stream)
   {
      // The first argument is used as the capacity, so put blocks once that many messages are
      // waiting.
      queue = new ArrayBlockingQueue<>(id);
      Thread t = new AckSenderThread(this, "AckOrHashMgmtQueue2#" + threadCounter.getAndIncrement(), stream);
      t.setPriority(Thread.MIN_PRIORITY);
      t.setDaemon(true);
      t.start();
   }

   public void stop()
   {
      stopped.set(true);
      enqueue(stream -> {
         // Won't do anything really. Serves just to wake the thread.
      });
   }

   public void enqueue(AckMessage task)
   {
      try
      {
         // If put is interrupted, the message is dropped and the thread's interrupt flag is
         // restored.
         queue.put(task);
      }
      catch (InterruptedException e)
      {
         _log.error("AckOrHashMgmtQueue2.addSender() has been interrupted", e);
         Thread.currentThread().interrupt();
      }
   }
}
