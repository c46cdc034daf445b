/*
 * Adapts a ddmlib RawImage to the MonkeyImage API by converting it to a BufferedImage through
 * ImageUtils each time createBufferedImage is called.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.android.monkeyrunner.MonkeyImage;
import com.android.monkeyrunner.adb.image.ImageUtils;

import java.awt.image.BufferedImage;

public final class RawImageMonkeyImage extends MonkeyImage {

	private final RawImage rawImage;

	RawImageMonkeyImage(final RawImage rawImage) {
		this.rawImage = rawImage;
	}

	@Override
	public final BufferedImage createBufferedImage() {
		return ImageUtils.convertImage(rawImage);
	}

}
