// Stand-in for com.xuggle.mediatool.ToolFactory (Xuggler, not served by Maven Central): makes a
// writer that hands the frames on to jcodec's SequenceEncoder (H.264 in MP4 at a fixed 25 frames a
// second). Each image is repeated until the video reaches its time stamp, so the frames keep their
// timing; the codec asked for is not used.
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.SequenceEncoder;

public class ToolFactory {
	private static final long FRAME_MILLIS = 40;

	public static IMediaWriter makeWriter(final String url) {
		return new IMediaWriter() {
			private SequenceEncoder encoder;
			private long written = 0;

			@Override
			public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
				try {
					encoder = new SequenceEncoder(new File(url));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return 0;
			}

			@Override
			public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
				long millis = timeUnit.toMillis(timeStamp);
				try {
					// at least one frame per image; more while the video lags behind the time stamp
					do {
						encoder.encodeImage(image);
						written++;
					} while (written * FRAME_MILLIS < millis);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public void close() {
				if (encoder == null) {
					return;
				}
				try {
					encoder.finish();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}
}
