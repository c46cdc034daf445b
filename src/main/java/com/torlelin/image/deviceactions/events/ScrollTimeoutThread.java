/*
 * Background poller that ends the emulated wheel swipes of one MouseHandler. Every 50 ms it takes
 * the handler's lock and, when a swipe is open with a pending wheel event more than 600 ms old,
 * sends the release and clears the pending event. Its constructor starts it; it exits when the
 * handler is stopped or the thread is interrupted, and other exceptions are printed and polling
 * goes on.
 */
package com.torlelin.image.deviceactions.events;

final class ScrollTimeoutThread
extends Thread {
    private MouseHandler handler;

    ScrollTimeoutThread(MouseHandler mouseHandler, String name) {
        super(name);
        this.handler = mouseHandler;
        this.start();
    }

    @Override
    public final void run() {
        while (true) {
            try {
                MouseHandler mouseHandler;
                long now;
                ScrollTimeoutThread.sleep(50L);
                synchronized (mouseHandler = this.handler) {
                    if (mouseHandler.finished) {
                        return;
                    }
                    if (mouseHandler.wheelDelta == 0) continue;
                    if (mouseHandler.pendingWheelEvent == null) continue;
                    // For example, with the last notch at t=1000 ms, the release goes out on the
                    // first poll after t=1600.
                    if (mouseHandler.pendingWheelEvent.getWhen() + 600L >= (now = System.currentTimeMillis())) continue;
                    mouseHandler.sendPendingRelease(mouseHandler.pendingWheelEvent);
                    mouseHandler.pendingWheelEvent = null;
                }
            } catch (InterruptedException interruptedException) {
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                continue;
            }
        }
    }
}
