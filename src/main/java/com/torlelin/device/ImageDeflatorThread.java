package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;

/**
 * Keeps compressing the recorder's frames while its session is active.
 */
final class ImageDeflatorThread extends Thread {

    // The recording session
    private VideoBuilderEncodeThread recorder;

    /**
     * Daemon thread, so a running deflator never keeps the JVM alive; i only distinguishes the
     * thread name.
     */
    ImageDeflatorThread(VideoBuilderEncodeThread recorder, int i) {
        this.recorder = recorder;
        setName("Deflator image#" + i);
        setDaemon(true);
        setPriority(5);
    }

    @Override
    public void run() {
        // Runs while the session showed activity within the last 10 * 1000 ms; after ten idle
        // seconds the thread ends.
        while (recorder.session.isWithinDeadline(System.currentTimeMillis() - 10 * 1000L)) {
            TimedFrame frame;

            // Take the next frame to compress, if there is one
            if ((frame = recorder.pollLastFrame()) != null) {
                // Compress the current frame (this will block a little bit)
                int compressedBytes;

                compressedBytes = frame.compress();

                // Report the compressed size to the recorder
                recorder.addPendingBytes(compressedBytes);
            } else {
                // Nothing to compress, wait a little
                ImageStudioHelpers.sleep(100L);
            }
        }
    }
}
