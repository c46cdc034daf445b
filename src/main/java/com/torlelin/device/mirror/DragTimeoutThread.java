/*
 * Background thread that checks a MouseWheelDragAdapter every 50 ms and ends its wheel drag once
 * the wheel has gone idle.
 */
package com.torlelin.device.mirror;

public class DragTimeoutThread extends Thread {

    final MouseWheelDragAdapter adapter; 
    
    public DragTimeoutThread(MouseWheelDragAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void run() {

        // Runs until the adapter is stopped or its display has been garbage collected.
        while (!adapter.stopped && adapter.getDisplay()!=null) {
            try
            {
                sleep(50);

                // Locks the adapter, the same monitor that mouseWheelMoved holds, so a wheel event
                // cannot change the accumulator between the check and the release.
                synchronized (adapter) {

                    // release the drag once the wheel has been idle for 600 ms
                    if (adapter.wheelAccumulator!=0 && adapter.lastWheelEvent!=null && (adapter.lastWheelEvent.getWhen()+600L)<System.currentTimeMillis()) {
                        adapter.releaseWheelDrag(adapter.lastWheelEvent);
                        adapter.lastWheelEvent=null;
                    }

                }

            }
            catch (java.lang.InterruptedException e) {
                // Only an interrupt ends the loop early; any other error is logged at trace level
                // and polling goes on.
                return;
            }
            catch (Exception e) {
                MouseWheelDragAdapter.log.trace("Error in mouse wheel drag listener",e);
            }
        }
    }
}
