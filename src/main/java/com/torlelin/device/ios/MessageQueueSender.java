package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Sends queued messages over one stream from a single daemon thread at minimum priority, so
 * callers only block when the queue is full.
 */
class MessageQueueSender {
    static Logger _log = Logger.getLogger(MessageQueueSender.class);

    final BlockingQueue<Message> queue;
    static AtomicInteger threadCounter = new AtomicInteger(0);
    final AtomicBoolean stopped = new AtomicBoolean(false);

    public MessageQueueSender(int size, DataOutputStream out) {
        queue = new ArrayBlockingQueue<Message>(size);
        // The shared counter gives each sender thread a distinct name suffix, starting at 0.
        Thread senderThread = new SenderThread(this, "AckOrHashMgmtQueue2#" + threadCounter.getAndIncrement(), out);
        senderThread.setPriority(Thread.MIN_PRIORITY);
        senderThread.setDaemon(true);
        senderThread.start();
    }

    //Stops the sender thread, messages enqueued afterwards are not sent
    public void stop() {
        stopped.set(true);
        //add a dummy message to keep the thread from being blocked on the take() method if no messages are received.
        enqueue((stream) -> {
        });
    }

    public void enqueue(Message msg) {
        try {
            // Blocks while the queue already holds size messages; if interrupted, the message is
            // dropped and the interrupt status is kept.
            queue.put(msg);
        } catch (InterruptedException exc) {
            _log.error("AckOrHashMgmtQueue2.addSender() has been interrupted", exc);
            Thread.currentThread().interrupt();
        }
    }
}
