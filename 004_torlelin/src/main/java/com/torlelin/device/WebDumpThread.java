/*
 * Runs one web dump for a device on a background thread, taking either the Chrome route or the
 * native web view route. The completion listener is signalled in the finally block, so it fires
 * when run ends whether it succeeds, fails or finds nothing.
 */
package com.torlelin.device;

import com.torlelin.dump.model.DumpElement;
import com.torlelin.image.query.ImageSource;
import com.torlelin.utils.ServerMessage;

import java.util.List;

final class WebDumpThread extends Thread {
	final boolean chromeTab;
	final Device tab;
	final ImageSource imageSource;
	final DumpElement body;
	final ServerMessage serverMessage;
	final CompletionListener completion;

	WebDumpThread(boolean chromeTab, Device tab,
			ImageSource imageSource, DumpElement body,
			ServerMessage serverMessage, CompletionListener completion) {
		this.chromeTab = chromeTab;
		this.tab = tab;
		this.imageSource = imageSource;
		this.body = body;
		this.serverMessage = serverMessage;
		this.completion = completion;
	}

	public void run() {
		try {
		if (chromeTab) {
			try {
				// The Chrome route assumes the device is an AndroidDevice. Any failure, including
				// a failed cast, is logged and the message disposed instead of being propagated.
				AndroidDevice androidDevice = (AndroidDevice) tab;
				androidDevice.prepareChrome(null, true, false);
				WebDumpHelper.dumpChrome((WebViewHost) tab, imageSource, body, serverMessage);
			} catch (Exception e) {
				WebViewDumper._log.warn("Failed to create chrome web dump on the current tab. Please, try again on a new tab", e);
				// Do not throw error.
				serverMessage.dispose();
			}
		} else {
			// The native route searches by the host's web view class name; with no match, the
			// message is disposed without dumping.
			List list = tab.findByAttribute("class", ((WebViewHost) tab).getWebViewClassName());
			if (list != null && list.size() > 0) {
				NativeWebViewDumper.dump((WebViewHost) tab, imageSource, list, serverMessage);
			} else {
				serverMessage.dispose();
			}
		}
		} finally {
			completion.complete();
		}
	}
}
