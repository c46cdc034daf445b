package com.torlelin.device;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TreeSet;

import org.apache.commons.lang.time.StopWatch;

/**
 * Thread that encodes screenshot images to video.
 * 
 */
final class VideoBuilderEncodeThread extends Thread {

    /**
     * Saved pending frames.
     */
    private Queue<TimedFrame> queue = new PriorityQueue<TimedFrame>();
    /**
     * The same pending frames as the queue, kept in a sorted set for
     * {@link #pollLastFrame()}.
     * 
     */
    private TreeSet<TimedFrame> sortedFrames = new TreeSet<TimedFrame>();

    /**
     * StopWatch passed to the encoder for each frame.
     * 
     */
    private StopWatch stopWatch = new StopWatch();

    /**
     * Memory used by VideoBuilderEncodeThread for queue pending images.
     */
    private long pendingBytes = 0;
    /**
     * Count of frames not enqueued.
     * 
     */
    private int droppedCount = 0;
    /**
     * Count of frames enqueued.
     * 
     */
    private int receivedCount = 0;
    /**
     * Video encoder.
     * 
     */
    private final VideoEncoder encoder;
    /**
     * Backreference.
     * 
     */
    final VideoBuilder session;

    /**
     * Output file.
     * 
     */
    private final File outputFile;
    /**
     * Frame rate to use.
     * 
     */
    private final int frameRate;
    /**
     * Device name.
     * 
     */
    private final String deviceName;
    /**
     * Start time in ms.
     */
    private final long startTime;

    /**
     * @param pSession VideoBuilder
     * @param pVideoFile File
     * @param pFrameRate int
     * @param pDeviceInfo DeviceInfoImpl
     */
    public VideoBuilderEncodeThread(VideoBuilder pSession, File pVideoFile, int pFrameRate, DeviceInfoImpl pDeviceInfo) {
        super();
        setName("EncodeThread");
        // Maximum priority, so encoding keeps pace with frames arriving from other threads.
        setPriority(Thread.MAX_PRIORITY);
        startTime = System.currentTimeMillis();
        session = pSession;
        outputFile = pVideoFile;
        frameRate = pFrameRate;
        encoder = new VideoEncoder(pSession, pFrameRate);
        deviceName = pDeviceInfo.getName();
    }

    /**
     * Queue frame synchronized by instance.
     * 
     * @param f
     *            TimedFrame
     * @return boolean success
     */
    public final synchronized boolean enqueue(TimedFrame f) {
        // This counts every offered frame, dropped or not, so the final message reports dropped
        // out of all received.
        receivedCount++;

        long frameSize = f.getSize();
        // A frame is dropped if pending bytes plus its size exceed half the max heap. For example,
        // with a 1024 MB heap, queued images are capped near 512 MB. Frames of size 0 or less are
        // never dropped.
        if (frameSize + pendingBytes > Runtime.getRuntime().maxMemory() / 2 && frameSize > 0) {
            // not enough memory in queue - skip frame
            VideoBuilder._log.warn("Message of length " + frameSize
                    + " is dropped from video-encoding for the limitation of the waiting-images queue ("
                    + Runtime.getRuntime().maxMemory() / 2 + "). Currently "
                    + (Runtime.getRuntime().freeMemory() >> 20) + "MB are available.");
            droppedCount += 1;
            return false;
        }
        // ready to enqueue
        queue.add(f);
        addPendingBytes(f.getSize());
        // remember what we're doing
        f.setPool(queue);
        // sortedFrames mirrors the queue with the same ordering. A TreeSet ignores a frame that
        // compares equal to one it already holds, while the queue keeps both.
        sortedFrames.add(f);
        return true;
    }

    /**
     * Dequeue synchronized by instance.
     * 
     * @return TimedFrame
     */
    private synchronized TimedFrame dequeue() {
        // PriorityQueue hands out the lowest frame by TimedFrame's ordering, not arrival order.
        TimedFrame poll = queue.poll();
        if (poll == null) {
            return null;
        }
        // processed it
        sortedFrames.remove(poll);
        poll.setPool(null);
        // This must mirror the add in enqueue so pendingBytes returns to zero when the queue
        // empties.
        addPendingBytes(-poll.getSize());
        return poll;
    }

    /**
     * @return boolean
     */
    private synchronized boolean hasQueuedFrames() {
        if (!queue.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Encoder loop:
     * 
     * <ul>
     * <li>waits for data
     * <li>encodes each frame
     * </ul>
     * 
     * Control:
     * 
     * <ul>
     * <li>once the session's deadline has passed with an empty queue, an
     * empty frame is queued and ends the loop
     * </ul>
     */
    @Override
    public final void run() {
        VideoBuilder _this = session;
        TimedFrame last = null;
        // The loop ends when the session stops, or once the end-marker frame has been processed
        // and become last.
        while ((!_this.stopped.get()) && (!(last instanceof EmptyFrameBuffer))) {
            try {
                TimedFrame frame = dequeue();

                if (frame == null) { // no data on queue
                    // Another thread may have enqueued since dequeue, so retry at once without
                    // sleeping.
                    if (hasQueuedFrames()) {
                        continue;
                    } else {
                        long t = System.currentTimeMillis();

                        // Until the session's deadline, an empty queue is polled every 50 ms.
                        if (_this.isWithinDeadline(t)) {
                            // queue unfilled yet and deadline not reached - sleep and wait for next execution
                            sleep(50);
                            continue;
                        }
                        // deadline passed - queue the end marker
                        enqueue(new EmptyFrameBuffer(_this.stopDeadline.get()));
                        continue;
                    }
                }
                // ready for next frame - compare timestamps
                if (last != null) {
                    // Frames older than last are skipped. An equal timestamp passes and gives a
                    // zero frame count below.
                    if (frame.compareTimestamp(last) < 0) {
                        // next frame older than last one
                        continue;
                    }
                }

                if (last == null) { // first frame we ever see
                    BufferedImage img = frame.getImage();
                    // An undecoded first frame is not kept as last. The loop sleeps and continues
                    // with the next dequeued frame.
                    if (img == null) { // not decoded yet
                        sleep(50); // give decoder a bit time to create frame
                        continue;
                    }
                    // start the muxer
                    encoder.startMuxer(outputFile, frameRate);
                    // Four deflator workers, indexed 0 to 3, start only after the muxer exists.
                    for (int i = 0; i < 4; i++) {
                        new ImageDeflatorThread(this, i).start();
                    }
                    // encode the title frame
                    int max = Math.max(img.getWidth(), img.getHeight());
                    BufferedImage bufferedImage = new BufferedImage(max, max, BufferedImage.TYPE_INT_RGB);
                    // draw title on a square image
                    drawTitle(bufferedImage, max, max);
                    // encode the title as a single frame
                    encoder.encodeFrame(bufferedImage, 1, null);
                } else {
                    stopWatch.reset();
                    stopWatch.start();
                    // encode the previous frame for the time up to the current one
                    long elapsed = frame.timestamp - last.timestamp;
                    int frameCount;
                    if (elapsed <= 0L) {
                        frameCount = 0;
                    } else {
                        // The count is the gap divided by milliseconds per frame, rounded up. For
                        // example, with timescale 10 (100 ms), a 250 ms gap gives 3 frames.
                        int count = (int) Math.ceil((double) elapsed / (1000 / encoder.timescale));
                        // A positive gap always yields at least one frame.
                        frameCount = count <= 0 ? 1 : count;
                    }
                    encoder.encodeFrame(last.getImage(), frameCount, stopWatch);
                }

                // The end marker is also stored here; that ends the loop.
                last = frame;
            } catch (Throwable e) {
                VideoBuilder._log.warn(e);
                e.printStackTrace();
            }
        }
        queue.clear();
        try {
            String message = "Video recording has finished with " + droppedCount + " out of " + receivedCount
                    + " screenshots dropped.";
            // The muxer is null if no frame was ever decoded, and then no finish message is
            // written.
            if (encoder.muxerThread != null) {
                encoder.muxerThread.enqueue(new RecordingFinisher(message));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add pending bytes, synchronized by instance.
     * 
     * @param pPendingBytes
     *            long
     */
    public final synchronized void addPendingBytes(long pPendingBytes) {
        pendingBytes += pPendingBytes;
    }

    /**
     * @return TimedFrame
     */
    synchronized TimedFrame pollLastFrame() {
        // Takes the highest frame by ordering. It is removed from sortedFrames only and stays in
        // the queue.
        if (sortedFrames.isEmpty()) {
            return null;
        }
        return sortedFrames.pollLast();
    }

    /**
     * Draw the title into the frame.
     * 
     * @param frame
     *            BufferedImage
     * @param frameWidth
     *            int
     * @param frameHeight
     *            int
     */
    private void drawTitle(BufferedImage frame, int frameWidth, int frameHeight) {
        Date d = new Date(startTime);
        // %tc formats the recording start time as full date and time.
        _drawTitle(frame, frameWidth, frameHeight, Messages.getString("videoRecorder.clip.title",
                new Object[] { deviceName, String.format("%tc", d) }));
    }

    /**
     * Draw the title text and its frame decoration.
     * 
     * @param frame
     *            BufferedImage
     * @param frameWidth
     *            int
     * @param frameHeight
     *            int
     * @param text
     *            String
     */
    private void _drawTitle(BufferedImage frame, int frameWidth, int frameHeight, String text) {
        Graphics g = frame.getGraphics();
        // "###" marks the points where the title may wrap.
        String[] split = text.split("###");
        // find a font size at which the text fits, starting with fontSize 128
        int fontSize = 128;
        boolean stillMoreLines = false;
        int totalStringHeight = 0;
        List<String> idealLines = new ArrayList<String>();
        FontMetrics fontMetrics = null;
        // Sizes tried are 128, 102, 81, 64, 51, 40, 32, 25, 20, 16 and 12. If none fits, the loop
        // exits with 9, and the 12-point metrics and lines are drawn.
        outer: while (fontSize >= 12) {
            g.setFont(new Font("Arial", Font.BOLD, fontSize));
            fontMetrics = g.getFontMetrics();
            totalStringHeight = 0;
            String currText = " ";
            idealLines.clear();
            stillMoreLines = false;
            for (String str : split) {
                String nextText = currText + str + " ";
                // Each line must be narrower than 60% of the width; for example, 1152 px on a 1920
                // px frame.
                if (!(fontMetrics.stringWidth(nextText.trim()) < frameWidth * 6 / 10)) {
                    // If even the accumulated line is too wide, this size fails and no further
                    // pieces are added.
                    stillMoreLines = fontMetrics.stringWidth(currText.trim()) >= frameWidth * 6 / 10;
                    if (!stillMoreLines) {
                        totalStringHeight += fontMetrics.getHeight();
                        idealLines.add(currText.trim());
                        currText = str + " ";
                    } else {
                        break;
                    }
                } else {
                    currText = nextText;
                }
            }
            if (!currText.trim().isEmpty()) {
                // if the current text is still too long, try a smaller font
                if (stillMoreLines || fontMetrics.stringWidth(currText.trim()) >= frameWidth * 6 / 10) {
                    fontSize = 4 * fontSize / 5;
                    continue outer;
                }
                totalStringHeight += fontMetrics.getHeight();
                idealLines.add(currText.trim());
                if (!stillMoreLines) {
                    // The text block must fit in a third of the height; for example, 640 px for a
                    // 1920 px frame.
                    if (totalStringHeight <= frameHeight / 3) {
                        break;
                    }
                }
                // try smaller font size
                fontSize = 4 * fontSize / 5;
                continue outer;
            } else {
                if (!stillMoreLines && totalStringHeight <= frameHeight / 3) {
                    break;
                }
                // try smaller font size
                fontSize = 4 * fontSize / 5;
                continue outer;
            }
        }
        if (fontSize >= 8 && fontMetrics != null) {
            // Gaps between lines; for example, 3 lines totalling 300 px give 75 px each.
            int minLineSpace = totalStringHeight / (idealLines.size() + 1);
            // Text starts so that its block ends at the vertical middle.
            int originaltotalStringHeight = frameHeight / 2 - totalStringHeight;
            // create fix rectangle
            int minFactor = 6;
            // The margin is 3/10 of the width divided by 6, i.e. width/20; for example, 96 px for
            // 1920, which gives arc 64.
            int margin = (frameWidth - frameWidth * 7 / 10) / minFactor;
            int arc = margin * 2 / 3;
            int origOrangeY = originaltotalStringHeight + 2 * (totalStringHeight + arc);
            // y of the last drawn rectangle
            int lastRectY = 0;
            int r = minFactor / 2;
            // Draws three rounded rectangles for r = 2, 1 and 0, each shifted up by 2*text+3*arc.
            // Only r == 1 uses the accent color. The others are white.
            while (r-- > 0) {
                g.setColor(r == 1 ? new Color(193, 219, 92) : Color.WHITE);
                g.fillRoundRect(margin * 3, origOrangeY, frameWidth * 7 / 10, 2 * totalStringHeight + 2 * arc, arc,
                        arc);
                lastRectY = origOrangeY;
                origOrangeY -= 2 * totalStringHeight + 3 * arc;
            }

            // dashed lines
            int dashStep = 2 * arc;
            // The dashes use the last color set, white from r == 0, in strips at the left and
            // right margins.
            for (int y = 0; y < frameHeight; y += dashStep) {
                g.fillRect(margin, y, margin, arc);
            }
            for (int y = 0; y < frameHeight; y += dashStep) {
                g.fillRect(frameWidth - 2 * margin, y, margin, arc);
            }

            // black out the area outside the title
            g.setColor(Color.BLACK);
            if (frameHeight <= frameWidth) {
                g.fillRect(0, frameHeight, frameWidth, frameWidth - frameHeight);
            } else {
                g.fillRect(0, 0, frameWidth, lastRectY + totalStringHeight);
                g.fillRect(0, originaltotalStringHeight + 3 * (totalStringHeight + arc), frameWidth, frameHeight
                        - frameWidth);
            }
            // write title text
            g.setColor(new Color(76, 77, 79));
            for (String strTxt : idealLines) {
                // Each line is centered horizontally, with its baseline one line height below the
                // current y.
                g.drawString(strTxt, (frameWidth - fontMetrics.stringWidth(strTxt)) / 2, originaltotalStringHeight
                        + fontMetrics.getHeight());
                originaltotalStringHeight += fontMetrics.getHeight() + minLineSpace;
            }
        }
        // Releases the Graphics obtained from the image.
        g.dispose();
    }
}
