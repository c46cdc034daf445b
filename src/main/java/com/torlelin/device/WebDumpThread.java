/*
 * Builds a web dump off the calling thread for an Android device. With isChrome it launches the
 * Chrome client and dumps its web view; otherwise it collects web elements of the device's web
 * view class and builds the dump from them. completion.complete runs in the finally block, so it
 * is called on success and on failure.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.utils.ProgressReporter;

import java.util.List;

import org.openqa.selenium.WebElement;

final class WebDumpThread extends Thread {
    final boolean isChrome;
    final Device device;
    final DumpTarget target;
    final ViewNode screenCapture;
    final ProgressReporter resource;
    final Completable completion;

    WebDumpThread(boolean isChrome, Device device, DumpTarget target, ViewNode screenCapture, ProgressReporter resource, Completable completion) {
        this.isChrome = isChrome;
        this.device = device;
        this.target = target;
        this.screenCapture = screenCapture;
        this.resource = resource;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
        if (isChrome) {
            try {
                ((AndroidDeviceApi) device).launchChromeClient(null, true, null, null);
                ChromeWebElement.dumpChromeWebView((AndroidDevice) device, target, screenCapture, resource);
            } catch (Exception ex) {
                WebViewDumper._log.warn("Failed to create chrome web dump on the current tab. Please, try again on a new tab", ex);
                resource.dispose();
            }
        } else {
            List<WebElement> list = device.getWebElements("class",
                    ((AndroidDeviceApi) device).getWebViewType());
            // A null or empty element list disposes the reporter without building a dump.
            if (list != null && list.size() > 0) {
                WebViewDumpBuilder.build(device, target, list, resource);
            } else {
                resource.dispose();
            }
        }
        } finally {
            completion.complete();
        }
    }
}
