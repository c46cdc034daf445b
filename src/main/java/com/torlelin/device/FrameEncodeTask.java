package com.torlelin.device;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Packet;

/**
 * Writes one picture to the track frameIndex times, so that value sets how long the frame is held.
 */
final class FrameEncodeTask
  implements FrameTask
{
  private final Picture picture;
  private final int frameIndex;
  private final VideoBuilder recorder;
  
  public FrameEncodeTask(Picture picture, int frameIndex, VideoBuilder recorder)
  {
    this.picture = picture;
    this.frameIndex = frameIndex;
    this.recorder = recorder;
  }
  
  @Override
  public final boolean process(RecordingState recordingState)
  {
    try
    {
      // Stops early once the recorder is stopped. Frames already added stay in the track.
      for (int i = 0; i < this.frameIndex; i++)
      {
        if (this.recorder.stopped.get()) {
          break;
        }
        // The shared buffers are cleared before each encode because every pass reuses them.
        recordingState.buffer.clear();
        ByteBuffer buffer = recordingState.encoder.encodeFrame(recordingState.buffer, this.picture);
        recordingState.frames.clear();
        recordingState.pendingFrames.clear();
        H264Utils.encodeMOVPacket(buffer, recordingState.frames, recordingState.pendingFrames);
        // Each packet is a key frame with duration 1. Its timestamp and number both equal
        // frameCount, which advances once per pass.
        MP4Packet packet = new MP4Packet(buffer, recordingState.frameCount, 1L, 1L, recordingState.frameCount, true, null, recordingState.frameCount, 0);
        recordingState.track.addFrame(packet);
        recordingState.frameCount += 1;
      }
    }
    catch (IOException ex)
    {
      // An IOException ends the loop, but the task still returns true.
      ex.printStackTrace();
    }
    return true;
  }
}
