/*
 * Restarts a minicap session for a new screen orientation. It moves the frame numbering past the
 * frames already counted and applies the rotation. It then waits for the pending output, drops the
 * old streams and asks the host for a new client with the session's existing device and display
 * settings.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.ScreenOrientation;

import org.apache.commons.lang3.mutable.MutableObject;

class MinicapRestarter implements Runnable {
    final MinicapSession        owner;
    final ScreenOrientation    device;
    final MutableObject        output;

    MinicapRestarter( MinicapSession owner , ScreenOrientation device ,
            MutableObject output ) {
        this.owner = owner;
        this.device = device;
        this.output = output;
    }

    @Override
    public void run() {
        MinicapClientManager.ignore( "Restart 2" );
        final int lastIndex = owner.countFramesAfter( owner.settings.indexOffset - 1 );
        // E.g. offset 100 with three frames counted moves it to 103; with none counted it still
        // moves to 101. JpegRequest adds this offset to every reported frame number.
        owner.settings.indexOffset += Math.max( lastIndex , 1 );
        MinicapClientManager.ignore( "Restart 3" );
        owner.settings.setRotationMode( device );
        owner.awaitFuture( output );
        owner.releaseStreams();
        MinicapClientManager.ignore( "Restart 4" );
        owner.settings.host.acquireClient( owner.deviceId , owner.deviceConfig ,
                owner.displayConfig , owner.settings.device , owner.settings );
        MinicapSession.LOG.info(() -> "Restart of minicap of device#" + owner.deviceId + " is done" );
    }
}
