package com.torlelin.device.mirror;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * A MouseAdapter which transforms mouse wheel events into drag events. 'Regular' mouse
 * events, and CTRL wheel events, are passed on to the display.
 *
 * Mouse wheel events are accumulated and immediately generate a mousePressed
 * event (so drag works from the beginning). The drag is released by releaseWheelDrag
 * (from the adapter's thread after the wheel is idle, or on a mouse up event).
 *
 */
public class MouseWheelDragAdapter extends MouseAdapter {


    /**
     * Started by the constructor. Runs until stop() is called or the display is collected.
     */
    Thread dragThread = new DragTimeoutThread(this);
    static Logger log = Logger.getLogger(MouseWheelDragAdapter.class.getName());
    /**
     * How many pixels should a wheel rotation correspond to (we multiply the number of 'clicks' by that)
     */
    private static final int WHEEL_PIXELS_PER_UNIT=42;
    /**
     * After how many milliseconds we should release a drag
     */
    private static final int WHEEL_IDLE_MS=600;

    /**
     * Held weakly. Events are dropped once the display is gone, and the drag thread then ends.
     */
    private WeakReference<InputTarget> displayRef=null;

    final InputTarget getDisplay() {
        return displayRef.get();
    }


    /**
     * Wheel clicks in the current drag, taken as the negated rotation. Zero means no wheel drag is
     * in progress.
     */
    int wheelAccumulator=0;
    /**
     * Create an adapter linked to a given mouse actions receiver
     * @param display
     */
    public MouseWheelDragAdapter(InputTarget display) {

        super();

        this.displayRef = new WeakReference<InputTarget>(display);

        dragThread.start();
    }

    @Override
    public void mouseMoved(MouseEvent event) {

        // Do nothing

    }

    /**
     * Synthetize a release event when we finished a wheel drag
     * @param e
     */
    final void releaseWheelDrag(MouseEvent e) {

        // Does nothing outside a wheel drag, so ordinary releases pass straight through.
        if (wheelAccumulator==0) return;

        // Goes one unit past the last drag point. Three clicks give 5*42 = 210 px below the wheel
        // position; minus three gives -210.
        wheelAccumulator= wheelAccumulator<0?wheelAccumulator-2:wheelAccumulator+2;
        int offset = wheelAccumulator*WHEEL_PIXELS_PER_UNIT;

        // Reset before mouseReleased, which calls back into this method. With zero it returns at
        // once instead of looping.
        wheelAccumulator=0;

        MouseEvent mouseUpEvent = new MouseEvent(
                                                 e.getComponent(),
                                                 MouseEvent.MOUSE_RELEASED,
                                                 System.currentTimeMillis(),
                                                 e.getModifiers() | MouseEvent.BUTTON1_MASK,
                                                 e.getX(),
                                                 e.getY()+offset,
                                                 e.getXOnScreen(),
                                                 e.getYOnScreen()+offset,
                                                 1,
                                                 false,
                                                 MouseEvent.BUTTON1);


        mouseReleased(mouseUpEvent);

        log.debug("mouse up - x:" + e.getX() + " , y:" + (e.getY()+offset));

    }

    @Override
    public void mouseDragged(MouseEvent event) {

        InputTarget display = getDisplay();
        if (display!=null) display.sendMouseEvent(event);
    }

    @Override
    public void mousePressed(MouseEvent event) {

        InputTarget display = getDisplay();
        if (display!=null) display.sendMouseEvent(event);

    }

    @Override
    public void mouseReleased(MouseEvent event) {

        // A real mouse-up first ends any pending wheel drag at its own position plus the offset.
        // Then the release itself is forwarded.
        releaseWheelDrag(event);

        InputTarget display = getDisplay();
        if (display!=null) display.sendMouseEvent(event);
    }


    MouseEvent lastWheelEvent = null;
    @Override
    public synchronized void mouseWheelMoved(MouseWheelEvent e) {

        // CTRL wheel is passed to the display as is
        if (e.isControlDown()) {

            InputTarget display = getDisplay();
            if (display!=null) display.sendMouseEvent(e);
        }
        else
        {

            // Kept for the timeout thread, which releases the drag at this event's position.
            lastWheelEvent = e;

            // The press is sent only on the first click of a drag, at the wheel position.
            if (wheelAccumulator==0)
            {
                mousePressed(new MouseEvent(
                        e.getComponent(),
                        MouseEvent.MOUSE_PRESSED,
                        e.getWhen(),
                        e.getModifiers() | MouseEvent.BUTTON1_MASK,
                        e.getX(),
                        e.getY(),
                        e.getXOnScreen(),
                        e.getYOnScreen(),
                        1,
                        false,
                        MouseEvent.BUTTON1));

                log.debug("mouse down - x:" + e.getX() + " , y:" + e.getY());
            }

            wheelAccumulator-=e.getWheelRotation();

            // The drag target is one unit beyond the accumulator. One upward click gives
            // accumulator 1, so the target is y+84.
            mouseDragged(new MouseEvent(
                    e.getComponent(),
                    MouseEvent.MOUSE_DRAGGED,
                    e.getWhen()+30,
                    e.getModifiers() | MouseEvent.BUTTON1_MASK,
                    e.getX(),
                    e.getY()+(wheelAccumulator>0?(wheelAccumulator+1):(wheelAccumulator-1))*WHEEL_PIXELS_PER_UNIT,
                    e.getXOnScreen(),
                    e.getYOnScreen()+(wheelAccumulator>0?(wheelAccumulator+1):(wheelAccumulator-1))*WHEEL_PIXELS_PER_UNIT,
                    1,
                    false,
                    MouseEvent.BUTTON1));

            log.debug("mouse drag - x:" + e.getX() + " , y:" + (e.getY()+(wheelAccumulator>0?(wheelAccumulator+1):(wheelAccumulator-1))*WHEEL_PIXELS_PER_UNIT));


        }
    }


    /**
     * The thread sees this at its next 50 ms check. A pending drag is not released.
     */
    public synchronized void stop() {

        stopped = true;
    }

    protected boolean stopped=false;

}
