/*
 * Drains a MessageQueueSender's queue on its own thread, writing and flushing each message to the
 * stream. It ends when interrupted, when a send fails, or once the owner is stopped.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

class SenderThread extends Thread {
    final DataOutputStream stream;
    final MessageQueueSender owner;

    SenderThread(MessageQueueSender owner, String name, DataOutputStream stream) {
        super(name);
        this.owner = owner;
        this.stream = stream;
    }

    public void run() {
        while (true) {
            Message msg;
            try {
                // Blocks until a message arrives; the empty message that stop() enqueues wakes it.
                msg = owner.queue.take();
            } catch (InterruptedException e) {
                owner._log.error("AckOrHashMgmtQueue2.run() has been interrupted", e);
                break;
            }
            //Send!
            try {
                msg.send(stream);
                stream.flush();
            } catch (Exception e) {
                // Errors are logged only while the owner is running; in either case the thread
                // ends.
                if (!owner.stopped.get()) {
                    owner._log.error("An error occurred during sending a screen-ack or a cache management-message", e);
                }
                return;
            }
            // The check comes after sending, so the message taken when stop is noticed is still
            // written before exit.
            if (owner.stopped.get()) {
                return;
            }
        }
    }
}
