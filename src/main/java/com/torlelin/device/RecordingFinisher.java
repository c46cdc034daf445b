package com.torlelin.device;

import java.io.IOException;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;

/**
 * A task that finishes the recording and closes the output file.
 */
final class RecordingFinisher implements FrameTask {
    private final String message;

    public RecordingFinisher(String message) {
        this.message = message;
    }

    @Override
    public boolean process(RecordingState session) {
        // The sample entry is built from the collected frames before the lists are cleared below;
        // reversing that order would describe empty lists.
        session.track.addSampleEntry(H264Utils.createMOVSampleEntry(session.frames, session.pendingFrames));
        boolean headerWritten = false;
        try {
            session.muxer.writeHeader();
            headerWritten = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        NIOUtils.closeQuietly(session.channel);
        session.frames.clear();
        session.pendingFrames.clear();

        if (headerWritten) {
            VideoBuilder._log.info(this.message);
        }

        // no more tasks are accepted after this one
        return false;
    }
}
