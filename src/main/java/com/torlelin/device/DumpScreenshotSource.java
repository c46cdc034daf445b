package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.UniqueXPathGenerator;

/**
 * Captures a view-dump element either as an XPath generator or as text.
 */
public interface DumpScreenshotSource {

	UniqueXPathGenerator capture( ViewNode element, int screenShotSize, boolean b );
	String captureText( ViewNode element, boolean b, boolean b3 );
	UniqueXPathGenerator captureDefault( ViewNode element );

}
