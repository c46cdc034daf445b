package com.torlelin.device;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.Snapshot;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.appconfig.AppConfiguration;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This class receives images as an image listener.
 * It encodes the incoming images of its target device to video.
 */
public class VideoBuilder implements ImageListener {
    /**
     * Shared by every instance; only info-level stop messages are logged here.
     */
    static Logger _log = LoggerFactory.getLogger(VideoBuilder.class);
    private static final AppConfiguration settings = AppConfiguration.getInstance();
    AtomicBoolean stopped = new AtomicBoolean(true);
    private AtomicBoolean idle = new AtomicBoolean(true);
    private File videoFile;
    public DeviceInfoImpl target;
    AtomicLong stopDeadline = new AtomicLong(0);
    private VideoBuilderEncodeThread encoder;
    // If this property contains a string, we need to draw it over the video.
    public String message = null;
    private Rectangle bounds = null;
    // If this point is not null, we draw it during video encoding as a circle in the snapshot data.
    public Point tapPoint = null;
    // If not null, we draw it as an arrow during video encoding.
    public Arrow pendingArrow = null;
    /**
     * Static, so every constructor call overwrites the value for all builders, including ones
     * already recording.
     */
    private static Integer timeScalePerSecond;
    private static Integer videoMaxSize;

    /**
     * Reads the size limit and time scale from settings, writing the defaults back when absent so
     * they persist. A non-numeric stored value makes parseInt throw NumberFormatException.
     */
    public VideoBuilder(DeviceInfoImpl target) {
        String maxSizeStr = settings.getProperty("VideoBuilder.videoMaxSize");
        if (maxSizeStr == null) {
            // Compared against videoFile.length() in bytes after each enqueued frame.
            videoMaxSize = 100000000;
            settings.setProperty("VideoBuilder.videoMaxSize", videoMaxSize.toString());
        } else {
            videoMaxSize = Integer.parseInt(maxSizeStr);
        }

        String timeScalePerSecondStr = settings.getProperty("VideoBuilder.timeScalePerSecond");
        if (timeScalePerSecondStr == null) {
            timeScalePerSecond = 4;
            settings.setProperty("VideoBuilder.timeScalePerSecond", timeScalePerSecond.toString());
        } else timeScalePerSecond = Integer.parseInt(timeScalePerSecondStr);

        this.target = target;
    }

    /**
     * Starts video recording. If video builder is already recording, it just returns false.
     * Otherwise creates a temporary file for the video, sets up stuff and returns true
     * (or false if the file could not be created).
     */
    public synchronized boolean start() {
        if (!idle.get()) {
            return false;
        }

        try {
            videoFile = File.createTempFile("video", ".mp4");
            // The temp file is removed when the JVM exits, so callers must copy the returned
            // path's content before then.
            videoFile.deleteOnExit();
            setIdle(false);
            stopped.set(false);
            // With no stop requested, every frame timestamp passes isWithinDeadline; stop() later
            // replaces this with a real cutoff.
            stopDeadline.set(Long.MAX_VALUE);
            // The key must match the one built in stop(), which removes the listener by the same
            // target.toString() string.
            ListenerRegistry.getInstance().addListener("VideoBuilder of " + target.toString(), this);
            encoder = new VideoBuilderEncodeThread(this, videoFile, timeScalePerSecond, target);
            encoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stops video recording. Frames are still accepted for three more seconds, then it waits
     * until the video file is released.
     * returns the video file path, or null if there is none.
     */
    public synchronized String stop() {
        long time = System.currentTimeMillis();
        // Already stopped: returns the last recording's path without waiting, or null if start()
        // never succeeded.
        if (idle.get() || videoFile == null) {
            if(videoFile == null) {
                return null;
            }
            return videoFile.getAbsolutePath();
        }

        // Example: stop at t=10000 accepts frames stamped up to 13000.
        stopDeadline.set(time + 3000);
        setIdle(true);
        _log.info("Stopping Video Builder");
        // Blocks until another thread calls notify on videoFile. Only that monitor is released
        // while waiting, so start() and stop() from other threads stay blocked. On interrupt it
        // still unregisters and returns the path.
        synchronized (videoFile) {
            try {
                videoFile.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ListenerRegistry.getInstance().removeListener("VideoBuilder of " + target.toString());
        if (videoFile == null) {
            return null;
        }
        return videoFile.getAbsolutePath();
    }

    private void setIdle(boolean idle) {
        this.idle.set(idle);
    }

    /**
     * Inclusive: a frame stamped exactly at the deadline is still encoded.
     */
    final boolean isWithinDeadline(long time) {
        return time <= stopDeadline.get();
    }


    /**
     * Implements the ImageListener interface. It is invoked whenever a snapshot arrives; snapshots
     * of other devices are ignored. It performs a few minor graphical alteration on the incoming snapshots
     * (such as drawing circles or arrows) and sends them to video encoding if it is not too late.
     * @param snapshot the new snapshot arrived
     */
    @Override
    public final void onImageReceived(Snapshot snapshot) {
        // Drops frames from other devices and frames stamped after the stop deadline.
        if (snapshot == null
                || snapshot.image == null
                || target.toString() == null
                || !target.toString().equals(snapshot.name)
                || !isWithinDeadline(snapshot.timestamp)
                ) {
            return;
        }
        BufferedImage img = ImageUtils.copy(snapshot.image);

        // Draw the message on the image.
        if (message != null && !message.isEmpty()) {
            int width = img.getWidth();
            int height = img.getHeight();
            Graphics2D g2d = img.createGraphics();
            g2d.setBackground(Color.BLACK);
            g2d.drawImage(img, 0, 0, null);
            g2d.setPaint(Color.RED);
            // Font size scales with width, e.g. 720 px wide gives 24 pt.
            g2d.setFont(new Font("Serif", Font.BOLD, width / 30));
            // The text baseline sits 50 px above one line height from the bottom. Example: height
            // 1280 and line height 28 give y=1252, drawn at 1202.
            int y = height - g2d.getFontMetrics().getHeight();
            g2d.drawString(message, 10, y - 50);
            g2d.dispose();
        }

        // Draw the circle around the tap point on the image
        if (tapPoint != null) {
            Graphics2D g2d = prepareGraphics(img);
            // A 20x20 circle centred on the tap point.
            g2d.draw(new Ellipse2D.Double((double) tapPoint.x - 10,
                    (double) tapPoint.y - 10, 20, 20));
            // Cleared after drawing, so the circle appears on one frame only.
            tapPoint = null;
        }

        // Draw the arrow on the image
        if (pendingArrow != null) {
            Graphics2D g2d = prepareGraphics(img);
            int startX = pendingArrow.start.x;
            int startY = pendingArrow.start.y;
            int endX = pendingArrow.end.x;
            int endY = pendingArrow.end.y;
            // arrHeight is the length of the arrow head, and arrWidth is the half of its width.
            final int arrHeight = 15;
            final int arrWidth = 15;

            // Direction of the arrow.
            int dx = endX - startX;
            int dy = endY - startY;
            // Example: start (0,0), end (100,0) gives length 100, baseDistance 85, sin 0, cos 1,
            // so the head corners are (85,15) and (85,-15).
            double length = Math.sqrt(dx * dx + dy * dy);
            double baseDistance = length - arrHeight;
            double sin = dy / length;
            double cos = dx / length;

            // The two base corners of the arrow head, on either side of the segment.
            double leftX = baseDistance * cos - sin * arrWidth + startX;
            double leftY = baseDistance * sin + cos * arrWidth + startY;
            double rightX = baseDistance * cos - sin * -arrWidth + startX;
            double rightY = baseDistance * sin + cos * -arrWidth + startY;

            int[] xPoints = new int[]{endX, (int) leftX, (int) rightX};
            int[] yPoints = new int[]{endY, (int) leftY, (int) rightY};

            // Ok now draw in AWT
            g2d.drawLine(startX, startY, endX, endY);
            // Two extra lines offset by one pixel diagonally thicken the shaft.
            g2d.drawLine(startX + 1, startY + 1, endX + 1, endY + 1);
            g2d.drawLine(startX - 1, startY - 1, endX - 1, endY - 1);
            g2d.fillPolygon(xPoints, yPoints, 3);
            // One-shot, like tapPoint: the arrow is drawn on a single frame.
            pendingArrow = null;
        }
        TimedFrame frame = new TimedFrame(img, snapshot.timestamp);
        encoder.enqueue(frame);
        // Size is checked after enqueueing, against what is already on disk. The frame that
        // triggers the abort is still queued.
        if(videoFile != null) {
            long videoSize = videoFile.length();
            if(videoSize > videoMaxSize) {
                _log.info("Recording is aborted as the video file size " + videoSize + " has exceeded " + videoMaxSize);
                stopped.set(true);
                // stop() is synchronized and waits on videoFile, so this listener call blocks
                // until the file is released.
                stop();
            }
        }
    }

    /**
     * Red, 2 px stroke at 80% opacity with antialiasing, shared by the tap circle and the arrow.
     */
    private static Graphics2D prepareGraphics(BufferedImage img) {
        Graphics2D g2d = (Graphics2D) img.getGraphics();

        g2d.setColor(Color.red);
        g2d.setStroke(new BasicStroke(2));
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return g2d;
    }
}
