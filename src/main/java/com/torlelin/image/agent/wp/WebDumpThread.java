/*
 * Finds WebBrowser elements among the given elements on the dialog's device. For each one, it
 * builds a web dump with a progress dialog, attaches the dump to the element tree against the
 * device's screen rectangle and repaints the dialog. A failure on one web view prints its trace
 * and moves on to the next, and the progress dialog is disposed either way.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;

import imagestudio.DumpProgressDialog;

import java.util.Iterator;
import java.util.List;

import org.openqa.selenium.WebElement;

final class WebDumpThread extends Thread {
	
	private ProcessScreenThread context;
	private List elements;
	private ElementTree listener;

	WebDumpThread(ProcessScreenThread context, List args, ElementTree listener) {
		super();
		this.context = context;
		this.elements = args;
		this.listener = listener;
	}

	@Override
	public final void run() {
		List elements = 
				this.context.listener.dialog.device.findElementsIn("baseClass", "WebBrowser", this.elements);
		if (elements != null && elements.size() > 0) {
			// The scripts are initialized once per run, and only when at least one web view was
			// found.
			HybridWebElement.initScripts();
			Iterator iterator = elements.iterator();
			while (iterator.hasNext()) {
				WebElement webView = (WebElement) iterator.next();
				DumpProgressDialog handler = new DumpProgressDialog(this.context.listener.dialog);
				try {
					WebDump dump = HybridWebElement
							.createWebDump(this.context.listener.dialog.device, webView, false, handler);
					this.listener.attach(dump, this.context.listener.dialog.device.getScreenRectangle());
					this.context.listener.dialog.repaint();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
				finally {
					handler.dispose();
				}
			}
		}
	}
}
