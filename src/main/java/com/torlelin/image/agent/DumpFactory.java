/*
 * Builds a view tree of the device screen for the requested dump type, turning a failed web or app
 * capture into an empty SimpleDumpNode instead of throwing.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.DumpElement;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;

public class DumpFactory {
	public static ViewNode createDump(DumpType dumpType, Device device) {
		ViewNode dump = null;
		switch(dumpType) {		
		case WEB:
			WebDumpLoader webDump = null;
			try {
				webDump = HybridWebElement.createWebDump(device, "");
			}
			catch (Exception e) {
				// A failed web dump returns an empty node without the on-screen and top-level
				// marking.
				return new SimpleDumpNode(null, null);
			}
			SimpleDumpNode parent = new SimpleDumpNode(null, null);
			// The web root hangs under an empty parent node, then is marked against the device
			// screen bounds and as top level.
			WebElementNode webRoot = new WebElementNode(parent, webDump, null);
			DumpElement.markOnScreen(webRoot, device.getScreenBounds());
			DumpElement.markTopLevel(webRoot);
			dump = webRoot;
			break;
			
		case APP:
			try {
				dump = device.getDump(DumpCodeLocs.getDefault(),
						new String[0]);
				if (dump == null) {
					dump = new SimpleDumpNode(null, null);
				}
			}
			catch (Exception e) {
				dump = new SimpleDumpNode(null, null);
			}
			break;
		case OUT_APP:
			try {
				// Unlike APP, a null result here is returned as is.
				dump = device.getLastImage();
			}
			catch (Exception e) {
				dump = new SimpleDumpNode(null, null);
			}
			break;
		default:
			throw new InternalException(null, "Unknown dump type", "USER_INPUT_ERROR");
		}
		return dump;
	}
}
