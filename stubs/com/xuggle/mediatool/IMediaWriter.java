// Stand-in for com.xuggle.mediatool.IMediaWriter (Xuggler, not served by Maven Central): a writer of
// one video stream; the members that callers use.
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public interface IMediaWriter {
	int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height);

	void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

	void close();
}
