package com.torlelin.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang.time.StopWatch;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.RgbToYuv420;

final class VideoEncoder
{
  private RgbToYuv420 encoder;
  private final VideoBuilder recorder;
  int timescale;
  FrameWriterThread muxerThread;
  
  public VideoEncoder(VideoBuilder recorder, int timescale)
  {
    this.muxerThread = null;
    this.encoder = new RgbToYuv420(0, 0);
    this.timescale = timescale;
    this.recorder = recorder;
  }
  
  /**
   * Fits the image inside width by height while keeping its aspect ratio, e.g. 300x600 into
   * 900x900 gives 450x900. Type 1 is TYPE_INT_RGB.
   */
  private static BufferedImage scaleImage(BufferedImage image, int width, int height, Color backgroundColor)
  {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    if (imageWidth * height < imageHeight * width) {
      width = imageWidth * height / imageHeight;
    } else {
      height = imageHeight * width / imageWidth;
    }
    BufferedImage newImage = new BufferedImage(width, height, 1);
    Graphics2D graphics = newImage.createGraphics();
    try
    {
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      graphics.setBackground(backgroundColor);
      graphics.clearRect(0, 0, width, height);
      graphics.drawImage(image, 0, 0, width, height, null);
    }
    finally
    {
      graphics.dispose();
    }
    return newImage;
  }
  
  public final void encodeFrame(BufferedImage frame, int frameNumber, StopWatch stopwatch)
  {
    // Nothing is encoded after stop, for a null frame, or for a frame number of zero or less.
    if ((this.recorder.stopped.get()) || (frame == null) || (frameNumber <= 0))
    {
      return;
    }
    int width = frame.getWidth();
    int height = frame.getHeight();
    // TYPE_CUSTOM (0) cannot be used to create an image, so TYPE_INT_ARGB (2) is used instead.
    int imageType = frame.getType() == 0 ? 2 : frame.getType();
    int maxSize = Math.max(width, height);
    // Small frames are upscaled first, then the frame is drawn onto a square canvas
    if (maxSize < 1200)
    {
      // Example: a longest side of 500 gives a factor of 1200/500+1 = 3, so 500x300 becomes
      // 1500x900. The longest side always ends above 1200.
      int newSize = 1200 / maxSize + 1;
      frame = scaleImage(frame, width * newSize, height * newSize, Color.BLACK);
      width = frame.getWidth();
      height = frame.getHeight();
      maxSize = Math.max(width, height);
    }
    // The frame sits in the top-left corner, and the rest of the square stays at zero pixels.
    BufferedImage squareImage = new BufferedImage(maxSize, maxSize, imageType);
    Graphics2D graphics = squareImage.createGraphics();
    graphics.drawImage(frame, 0, 0, width, height, null);
    graphics.dispose();
    Picture picture = Picture.create(squareImage.getWidth(), squareImage.getHeight(), ColorSpace.YUV420);
    for (int i = 0; i < 3; i++) {
      Arrays.fill(picture.getData()[i], 0);
    }
    this.encoder.transform(AWTUtil.fromBufferedImage(squareImage), picture);
    if (stopwatch != null) {
      VideoBuilder._log.info("Video transformation took " + stopwatch.getTime() + "ms.");
    }
    // startMuxer must have run first, since muxerThread is null until then. frameNumber becomes
    // the number of times the task repeats this picture.
    this.muxerThread.enqueue(new FrameEncodeTask(picture, frameNumber, this.recorder));
  }
  
  public final synchronized void startMuxer(File outputFile, int totalFrames)
  {
    // Only the first call creates and starts the thread. Later calls are ignored.
    if (this.muxerThread == null)
    {
      this.muxerThread = new FrameWriterThread(outputFile, totalFrames);
      this.muxerThread.start();
    }
  }
}
