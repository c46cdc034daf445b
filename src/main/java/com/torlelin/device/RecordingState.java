package com.torlelin.device;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Mutable state of one recording, created by the frame writer thread and handed to each task it
 * runs.
 */
final class RecordingState {
    int frameCount = 0;

    SeekableByteChannel channel;
    MP4Muxer muxer;
    FramesMP4MuxerTrack track;
    H264Encoder encoder;
    ByteBuffer buffer;

    ArrayList<ByteBuffer> frames;
    ArrayList<ByteBuffer> pendingFrames;

    public RecordingState(final File file, final int frameRate) {
        // The muxer and track below write through this channel.
        try {
            channel = NIOUtils.writableFileChannel(file);
            muxer = new MP4Muxer(channel, Brand.MP4);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        track = muxer.addTrackForCompressed(TrackType.VIDEO, frameRate);
        // Fixed buffer of 1920 * 1080 * 6 = 12,441,600 bytes, allocated once per recording.
        buffer = ByteBuffer.allocate(1920 * 1080 * 6);
        encoder = new H264Encoder();

        frames = new ArrayList<>();
        pendingFrames = new ArrayList<>();
    }
}
