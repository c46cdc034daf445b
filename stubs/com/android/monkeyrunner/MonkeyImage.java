// Stand-in for com.android.monkeyrunner.MonkeyImage (monkeyrunner, not served by Maven Central): a
// device screenshot that can be turned into a BufferedImage.
package com.android.monkeyrunner;

import java.awt.image.BufferedImage;

public abstract class MonkeyImage {

	public abstract BufferedImage createBufferedImage();
}
