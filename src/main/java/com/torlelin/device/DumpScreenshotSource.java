/*
 * Declares capture operations on a ViewNode: two return a UniqueXPathGenerator and one returns
 * text.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.UniqueXPathGenerator;

public interface DumpScreenshotSource {

	UniqueXPathGenerator capture( ViewNode element, int limit, boolean legacy );
	String captureText( ViewNode element, boolean legacy, boolean reportFailure );
	UniqueXPathGenerator captureDefault( ViewNode element );

}
