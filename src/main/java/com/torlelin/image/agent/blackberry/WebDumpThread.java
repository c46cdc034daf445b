/*
 * Started by HierarchyDumpThread once the native tree exists. It looks up a browser field on the
 * device, builds a web dump of it through HybridWebElement while showing a WebDumpProgress, merges
 * that dump into the NodeTree with the device's screen info, and repaints the window. Exceptions
 * from the dump are printed and swallowed, and the progress window, once created, is always
 * disposed.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.xpath.NodeTree;

import imagestudio.WebDumpProgress;

import org.openqa.selenium.WebElement;

class WebDumpThread extends Thread {

	final NodeTree nd;
	final HierarchyDumpThread hierarcy;

	WebDumpThread(HierarchyDumpThread dumpThread,NodeTree nd) {
		this.hierarcy = dumpThread;
		this.nd =  nd;
	}

	@Override
	public void run() {
		HybridWebElement.initScripts();
		WebElement element = hierarcy.hierarcy.deviceWindow.device.findElement("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000L, null, false, null);
		WebDumpProgress ld = new WebDumpProgress(hierarcy.hierarcy.deviceWindow);
		try {
			
			final WebDumpLoader d = HybridWebElement.createWebDump(hierarcy.hierarcy.deviceWindow.device, element, ld);
			nd.update(d, hierarcy.hierarcy.deviceWindow.device.getScreenInfo());
			hierarcy.hierarcy.deviceWindow.repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			ld.dispose();
		}
	}
}
