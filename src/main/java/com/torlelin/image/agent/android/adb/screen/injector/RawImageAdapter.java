/*
 * Wraps a ddmlib RawImage as a monkeyrunner MonkeyImage, converting it to a BufferedImage through
 * ImageUtils each time it is requested, while the raw image stays reachable.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.android.monkeyrunner.MonkeyImage;
import com.android.monkeyrunner.adb.image.ImageUtils;

import java.awt.image.BufferedImage;

public class RawImageAdapter extends MonkeyImage {
    private final RawImage image;

    RawImageAdapter(RawImage image) {
        this.image = image;
    }

    public BufferedImage createBufferedImage() {
        return ImageUtils.convertImage(image);
    }

    public RawImage getRawImage() {
        return image;
    }
}
