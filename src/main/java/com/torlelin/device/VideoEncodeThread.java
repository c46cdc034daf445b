/*
 * Consumes queued frames on its own thread and encodes them into an MPEG-4 file. Producers call
 * enqueue while run drains the queue, draws annotation overlays, fits each image onto a landscape
 * canvas, optionally adds a caption and encodes it with a timestamp relative to the first frame.
 * While the queue is empty it re-encodes the last frame every 250 ms. The loop ends when the
 * recorder aborts, or stops with an empty queue; then the writer is closed, isDone turns true and
 * resumeTarget is resumed.
 */
package com.torlelin.device;

import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.utils.SignalWaiter;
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
    private final IMediaWriter writer;
    /**
     * Thread-safe queue: enqueue runs on producer threads while only run takes frames out.
     */
    private BlockingQueue<CachedElementImage> frameQueue = new LinkedBlockingQueue<CachedElementImage>();
    private final VideoRecorder recorder;
    private final SignalWaiter resumeTarget;
    private final boolean captionEnabled;
    private AtomicBoolean finished = new AtomicBoolean(false);

    public VideoEncodeThread(VideoRecorder recorder, File file, SignalWaiter resumeTarget, boolean captionEnabled) {
        setName("EncodeThread");
        // Maximum priority asks the scheduler to favor encoding over producers, but does not
        // guarantee it.
        setPriority(Thread.MAX_PRIORITY);
        this.recorder = recorder;
        this.resumeTarget = resumeTarget;
        this.captionEnabled = captionEnabled;
        writer = ToolFactory.makeWriter(file.getAbsolutePath());
    }

    public void enqueue(CachedElementImage frame) {
        frameQueue.add(frame);
    }

    @Override
    public void run() {
        Dimension dim = null;
        int streamIndex = 0;
        long firstFrameTime = -1;
        CachedElementImage previousFrame = null;
        CachedElementImage frame;
        long lastFrameTime = 0;
        // An abort exits at once even with frames queued, while a stop first drains every queued
        // frame.
        while (!recorder.isAborted() && (!recorder.isStopped() || !frameQueue.isEmpty())) {
            try {
                if (frameQueue.isEmpty()) {
                    // repeat the previous frame 250ms later while no new frame is queued
                    frame = previousFrame;
                    if (previousFrame != null) {
                        previousFrame.setTimestamp(lastFrameTime + 250);
                    }
                    Waiter.sleep(250);
                } else {
                    // The queue was non-empty just before and only this thread removes frames, so
                    // poll returns a frame here; it becomes previousFrame for idle repeats.
                    frame = frameQueue.poll(250, TimeUnit.MILLISECONDS);
                    previousFrame = frame;
                }
                if (frame != null && frame.getImage() != null) {
                    if (firstFrameTime < 0) {
                        // Offsetting by 250 puts the first frame at 250 ms: creation time 10000
                        // gives firstFrameTime 9750.
                        firstFrameTime = frame.getCreationTime() - 250;
                    }

                    // draw the overlay annotations
                    drawAnnotations(frame);

                    // The canvas size is fixed from the first image, always with the longer side
                    // as width: 720x1280 gives 1280x720. The stream is added once with that size.
                    if (dim == null) {
                        if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                            dim = new Dimension(frame.getImage().getWidth(), frame.getImage().getHeight());
                        } else {
                            dim = new Dimension(frame.getImage().getHeight(), frame.getImage().getWidth());
                        }
                        streamIndex = writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4,
                                (int) dim.getWidth(), (int) dim.getHeight());
                    }

                    BufferedImage finalImage = new BufferedImage((int) dim.getWidth(),
                            (int) dim.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

                    // Landscape frames are drawn unscaled at the origin; portrait frames are
                    // scaled to canvas height and centered. Canvas 1280x720 and image 720x1280
                    // give scale 0.5625, target 405x720 and x = 437.
                    if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                        finalImage.getGraphics().drawImage(frame.getImage(), 0, 0, null);
                    } else {
                        double scale = (double) finalImage.getHeight() / frame.getImage().getHeight();
                        int targetWidth = (int) (frame.getImage().getWidth() * scale);
                        int targetHeight = (int) (frame.getImage().getHeight() * scale);
                        int x = (finalImage.getWidth() - targetWidth) / 2;
                        finalImage.getGraphics().drawImage(frame.getImage(), x, 0, targetWidth, targetHeight, null);
                    }

                    // Now that the image is fully drawn and scaled, add a caption.
                    if (captionEnabled) {
                        drawCaption(frame, finalImage);
                    }

                    // Image is ready, convert it to video.
                    VideoRecorder._log.debug("Adding video frame: " + (frame.getCreationTime() - firstFrameTime));

                    // Math.max keeps the timestamp non-negative when a frame was created before
                    // the first frame.
                    writer.encodeVideo(streamIndex, finalImage,
                            Math.max(frame.getCreationTime() - firstFrameTime, 0), TimeUnit.MILLISECONDS);
                    lastFrameTime = frame.getCreationTime();
                }
            } catch (InterruptedException ex) {
                // interrupted while polling; the loop condition is checked again
            } catch (Throwable ex) {
                // Any throwable is logged and the loop continues, so one bad frame does not end
                // encoding.
                VideoRecorder._log.error("An error occurred while processing an image message", ex);
            }
        }
        // Frames left after an abort are discarded. finished is set before resume, so a woken
        // waiter sees isDone true.
        frameQueue.clear();
        writer.close();
        finished.set(true);
        resumeTarget.resume();
    }

    public boolean isDone() {
        return finished.get();
    }

    /**
     * Each overlay is drawn only while the frame's creation time minus the element's time field is
     * below frame.getSourceId(); e.g. creation 5000, endTime 4000, source id 2000 draws the
     * rectangle. Results are written back into the frame image through setData.
     */
    static void drawAnnotations(CachedElementImage frame) {
        if (frame.getElement() == null) {
            return;
        }
        if (frame.getElement().bounds != null
                && frame.getCreationTime() - frame.getElement().endTime < frame.getSourceId()) {
            frame.getImage().setData(ImageAnnotator.drawRectangle(frame.getImage(),
                    frame.getElement().bounds, Color.RED).getData());
        }

        if (frame.getElement().location != null
                && frame.getCreationTime() - frame.getElement().duration < frame.getSourceId()) {
            frame.getImage().setData(ImageAnnotator.drawPoint(frame.getImage(),
                    frame.getElement().location, Color.RED, 10).getData());
        }

        if (frame.getElement().extras != null
                && frame.getCreationTime() - frame.getElement().lastUpdate < frame.getSourceId()) {
            frame.getImage().setData(ImageAnnotator.drawArrow(frame.getImage(), frame.getElement().extras.getStart(),
                    frame.getElement().extras.getEnd(), true, 10, Color.RED).getData());
        }

        if (frame.getElement().meta != null
                && frame.getCreationTime() - frame.getElement().lastUpdate < frame.getSourceId()) {
            frame.getImage().setData(ImageAnnotator.drawDoubleArrow(frame.getImage(),
                    frame.getElement().meta.getStart(), frame.getElement().meta.getEnd(),
                    frame.getElement().meta.getControlPoint(), frame.getElement().meta.isInverted(), true, 10,
                    Color.RED).getData());
        }

    }

    /**
     * Font size is a thirtieth of the canvas width, so 1280 gives 42. The baseline sits 50 pixels
     * plus one font height above the bottom, over a black box padded by 5 pixels.
     */
    static void drawCaption(CachedElementImage frame, BufferedImage finalImage) {
        if (frame.getElement() == null) {
            return;
        }
        String message = frame.getElement().message;
        if (message != null && !message.isEmpty()
                && frame.getCreationTime() - frame.getElement().startTime < frame.getSourceId()) {

            int imageWidth = finalImage.getWidth();
            int imageHeight = finalImage.getHeight();
            Graphics2D g = finalImage.createGraphics();
            g.drawImage(finalImage, 0, 0, null);
            g.setFont(new Font("Serif", Font.BOLD, imageWidth / 30));
            FontMetrics fontMetrics = g.getFontMetrics();
            int textX = 10;
            int textY = imageHeight - fontMetrics.getHeight() - 50;
            Rectangle2D messageBounds = fontMetrics.getStringBounds(message, g);
            g.setColor(Color.BLACK);
            g.fillRect(textX - 5, textY - fontMetrics.getAscent() - 5, (int) messageBounds.getWidth() + 10, (int) messageBounds.getHeight() + 10);
            g.setColor(Color.WHITE);
            g.drawString(message, textX, textY);
            g.dispose();
        }
    }
}
