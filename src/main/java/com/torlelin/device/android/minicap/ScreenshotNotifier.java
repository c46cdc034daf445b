/*
 * Delivers one screenshot number to each listener whose throttle is due, holding the listener
 * collection's monitor for the whole pass. A listener that throws is logged and the rest still
 * run. The owner's notifying flag is cleared at the end in every case.
 */
package com.torlelin.device.android.minicap;

class ScreenshotNotifier implements Runnable {
    final MinicapSession    owner;
    final int              screenshotNumber;

    ScreenshotNotifier( MinicapSession owner , int screenshotNumber ) {
        this.owner = owner;
        this.screenshotNumber = screenshotNumber;
    }

    @Override
    public void run() {
        // Position of the current listener for log messages; it starts at -1 so the first listener
        // is 0.
        int count=-1;
        try {
            synchronized (owner.settings.listeners) {
                for(ThrottledKey entry : owner.settings.listeners) {
                    count++;
                    
                    try {
                        final long now = System.currentTimeMillis();
                        
                        if( entry.isDue( now ) ) {
                            owner.deliverFrame( 
                                    entry , screenshotNumber , () -> now );
                        }
                    }
                    catch( Throwable t ) {
                        MinicapSession.LOG.error( t , "An error occurred while notifying listener#" ,
                                count , " about screenshot#" , screenshotNumber , " of " , owner.deviceId );
                    }
                }
            }
        }
        finally {
            owner.notifying.set( false );
        }
    }
}
