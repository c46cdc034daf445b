/*
 * Turns the points a LinearInterpolator produces into one touch gesture on a MonkeyManager. start
 * presses down, waits holdTime ms and moves to the same point; each step moves; end moves, waits
 * holdTime and lifts. start and step then sleep iterationTime ms, which paces the drag.
 * IOExceptions are logged rather than thrown, so a failed event does not stop the interpolation.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.monkeyrunner.MonkeyManager;
import com.android.monkeyrunner.adb.LinearInterpolator;
import com.torlelin.logging.LoggerFactory;

import java.io.IOException;

final class DragCallback implements LinearInterpolator.Callback {
    private MonkeyManager manager;
    private long iterationTime;
    /**
     * Milliseconds held at the first and last point, before the move and before the lift.
     */
    private int holdTime;

    DragCallback(MonkeyInjector injector,MonkeyManager manager, long iterationTime,int holdTime) {
        this.manager = manager;
        this.iterationTime = iterationTime;
        this.holdTime=holdTime;
    }

    @Override
    public void end(LinearInterpolator.Point p) {
        try {
            manager.touchMove(p.getX(), p.getY());
            try{
            Thread.sleep(holdTime);
            }catch(Exception e){}
            manager.touchUp(p.getX(), p.getY());
        } catch (IOException e) {
        	LoggerFactory.getLogger(getClass()).error(
                    "Error sending drag end event", e);
        }
    }

    @Override
    public void start(LinearInterpolator.Point p) {
        try {
            manager.touchDown(p.getX(), p.getY());
            try{
            Thread.sleep(holdTime);
            }catch(Exception e){}
            manager.touchMove(p.getX(), p.getY());
        } catch (IOException e) {
        	LoggerFactory.getLogger(getClass()).error(
                    "Error sending drag start event", e);
        }
        try {
            Thread.sleep(iterationTime);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void step(LinearInterpolator.Point p) {
        try {
            manager.touchMove(p.getX(), p.getY());
        } catch (IOException e) {
        	LoggerFactory.getLogger(getClass()).error(
                    "Error sending drag start event", e);
        }
        try {
            Thread.sleep(iterationTime);
        } catch (InterruptedException e) {
        }
    }
}
