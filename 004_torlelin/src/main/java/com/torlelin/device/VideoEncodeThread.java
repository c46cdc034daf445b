/*
 * Encodes queued VideoFrame images into an MPEG-4 file on its own thread, and the VideoRecorder's
 * abort and stop flags decide when it finishes. Producers call queueFrame. run polls the queue and
 * repeats the last frame every 250 ms when nothing new arrives. It draws the touch, highlight,
 * swipe, pinch and message overlays, then fits each image into a landscape canvas and encodes it
 * with a timestamp relative to the first frame. When the loop ends, the writer is closed, isDone
 * turns true and onFinished is resumed.
 */
package com.torlelin.device;

import com.torlelin.graphics.Drawing;
import com.torlelin.utils.Resumable;
import com.torlelin.utils.Waiter;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class VideoEncodeThread extends Thread {
    
    /**
     * The queue is unbounded, so queueFrame never blocks or drops frames.
     */
    private BlockingQueue<VideoFrame> frameQueue = new LinkedBlockingQueue<VideoFrame>();
    private final VideoRecorder recorder;
    private final IMediaWriter writer;
    private final Resumable onFinished;
    /**
     * Atomic so that other threads calling isDone see the flag once run has set it.
     */
    private AtomicBoolean done = new AtomicBoolean(false);
    
    public VideoEncodeThread(final VideoRecorder recorder, final File f, final Resumable onFinished) {
        setName("EncodeThread");
        setPriority(Thread.MAX_PRIORITY);
        this.recorder = recorder;
        this.onFinished = onFinished;
        // The writer targets the file's absolute path. Its video stream is added only when the
        // first frame fixes the size.
        writer = ToolFactory.makeWriter(f.getAbsolutePath());
    }
    
    public void queueFrame(final VideoFrame frame) {
        frameQueue.add(frame);
    }
    
    public void run() {
        Dimension size = null;
        long offset = -1;
        int videoStreamIndex = 0;
        VideoFrame lastFrame = null;
        long creationTime = 0;
        // Runs until aborted, or until stopped with the queue drained. Frames queued before a stop
        // are still written, but an abort discards them.
        while (!recorder.isAborted() && (!recorder.isStopped() || !frameQueue.isEmpty())) {
            try {
                
                final VideoFrame frame;
                // If frameQueue is empty, repeat the last frame with an advanced timestamp.
                if (frameQueue.isEmpty()) {                        
                    frame = lastFrame;
                    if (frame != null) {
                        // The same frame object is reused and its time changed in place, so the
                        // stream advances 250 ms per idle round.
                        frame.setCreationTime(creationTime + 250);
                    }
                    Waiter.sleep(250);
                } else {
                    //If frameQueue is not empty, then poll frames from the queue.
                    frame = frameQueue.poll(250, TimeUnit.MILLISECONDS);
                    lastFrame = frame;
                }
                // Rounds with no frame yet, or with a frame that has no image, are skipped. Offset
                // and size stay unset until a real image arrives.
                if (frame == null || frame.getImage() == null) {
                    continue;
                }
                
                if (offset < 0) {
                    // The offset puts the first frame at 250 ms: a first creation time of 10000
                    // gives offset 9750 and timestamp 250.
                    offset = frame.getCreationTime() - 250;
                }
                
                drawMarkers(frame);
                
                // The canvas size is fixed by the first image, with its larger side as width, so
                // the video is always landscape; a 1080x1920 frame gives 1920x1080.
                if (size == null) {
                    Dimension computedSize = null;
                    if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                        computedSize = new Dimension(frame.getImage().getWidth(), frame.getImage().getHeight());
                    } else {
                        computedSize = new Dimension(frame.getImage().getHeight(), frame.getImage().getWidth());
                    }
                    size = computedSize;
                    videoStreamIndex = writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4, (int) computedSize.getWidth(),
                            (int) computedSize.getHeight());                    
                }
                final BufferedImage image = new BufferedImage((int) size.getWidth(), (int) size.getHeight(),
                        BufferedImage.TYPE_3BYTE_BGR);
                if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                    image.getGraphics().drawImage(frame.getImage(), 0, 0, null);
                } else {                    
                    // Portrait frames are scaled to the canvas height and centred. Fitting
                    // 1080x1920 into 1920x1080 gives factor 0.5625, so the image is drawn 607x1080
                    // at x 656.
                    double yFactor =  ((double)image.getHeight()) / frame.getImage().getHeight(); 
    
                    int width = (int)(frame.getImage().getWidth() * yFactor);
                    int height = (int)(frame.getImage().getHeight() * yFactor);
                    int sourceX = (image.getWidth() - width) / 2;
                    int sourceY = 0;
                    image.getGraphics().drawImage(frame.getImage(), sourceX, sourceY, width, height, null);                    
                }
                drawMessage(frame, image);
                VideoRecorder._log.debug("Adding video frame: " + (frame.getCreationTime() - offset));
                // Taking the max with 0 keeps the timestamp from going negative for a frame
                // created more than 250 ms before the first one.
                writer.encodeVideo(videoStreamIndex, image, Math.max(frame.getCreationTime() - offset, 0L),
                        TimeUnit.MILLISECONDS);
                creationTime = frame.getCreationTime();
            }
            catch (InterruptedException ignored) {
            }
            catch (Throwable t) {
                // Any other error is logged and the loop moves on to the next round. Interrupts
                // are ignored too, so only the recorder flags end the loop.
                VideoRecorder._log.error("An error occurred while processing an image message", t);
            }
            
        }
        // Frames still queued after an abort are dropped here.
        frameQueue.clear();
        writer.close();
        done.set(true);
        // onFinished is resumed only after the writer is closed and done is set.
        onFinished.resume();
    }
    
    public boolean isDone() {
        return done.get();
    }

    /**
     * Overlays are painted onto the frame's own image, each only while the frame is within the
     * display duration of its event. Example: touchTime 1000, creation 1400 and duration 500 give
     * 400 < 500, so the touch is drawn.
     */
    static void drawMarkers(final VideoFrame frame) {
        if (frame.getOverlay() == null)
            return;
        
        if (frame.getOverlay().touchPoint != null && frame.getCreationTime() - frame.getOverlay().touchTime < frame.getDisplayDuration()) {
            frame.getImage().setData(Drawing.draw(frame.getImage(), frame.getOverlay().touchPoint, Color.RED).getData());
        }
        if (frame.getOverlay().highlight != null && frame.getCreationTime() - frame.getOverlay().highlightTime < frame.getDisplayDuration()) {
            frame.getImage().setData(Drawing.draw(frame.getImage(), frame.getOverlay().highlight, Color.RED, 10).getData());
        }
        if (frame.getOverlay().swipe != null && frame.getCreationTime() - frame.getOverlay().swipeTime < frame.getDisplayDuration()) {
            frame.getImage().setData(
                    Drawing.draw(frame.getImage(), frame.getOverlay().swipe.getStart(),
                                frame.getOverlay().swipe.getEnd(), true, 10, Color.RED).getData());
        }
        if (frame.getOverlay().pinch != null && frame.getCreationTime() - frame.getOverlay().swipeTime < frame.getDisplayDuration()) {
            frame.getImage().setData(Drawing.draw(frame.getImage(), frame.getOverlay().pinch.getStart(),
                        frame.getOverlay().pinch.getMirror(), frame.getOverlay().pinch.getEnd(), frame.getOverlay().pinch.isReversible(), true, 10, Color.RED).
                            getData());
        }
    }

    /**
     * The message is drawn on the canvas in bold serif at size width/30, which is 64 for a 1920
     * wide video. It is white on a black box padded by 5 pixels, with its baseline one line height
     * plus 50 pixels above the bottom edge.
     */
    static void drawMessage(final VideoFrame frame, BufferedImage image) {
        if (frame.getOverlay() == null)
            return;
        final String msg = frame.getOverlay().message;
        if (msg != null && !msg.isEmpty() && frame.getCreationTime() - frame.getOverlay().messageTime < frame.getDisplayDuration()) {
            int w = image.getWidth();
            int h = image.getHeight();
            Graphics2D g = image.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.setFont(new Font("Serif", Font.BOLD, w / 30));
            FontMetrics fm = g.getFontMetrics();
            int x = 10;
            int y = h - fm.getHeight() - 50;

            Rectangle2D r = fm.getStringBounds(msg, g);
            g.setColor(Color.BLACK);
            g.fillRect(x - 5, y - fm.getAscent() - 5, (int) r.getWidth() + 10, (int) r.getHeight() + 10);
            g.setColor(Color.WHITE);
            g.drawString(msg, x, y);
            g.dispose();
        }
    }
}
