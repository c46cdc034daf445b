/*
 * Adds web content to an element tree on its own thread, started by DumpWorker. It looks up the
 * browser field element through the session, builds a web dump of it with a progress dialog,
 * attaches the dump to the tree with the session's screen bounds and repaints the window.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;

import imagestudio.DumpDialog;

import org.openqa.selenium.WebElement;

final class WebDumpThread extends Thread {
    private ElementTree result;
    private DumpWorker worker;

    WebDumpThread(DumpWorker worker, ElementTree result) {
        this.worker = worker;
        this.result = result;
    }

    @Override
    public final void run() {
        HybridWebElement.initScripts();

        // This lookup sits before the try, so an exception here ends the thread before any dump
        // dialog is created.
        WebElement webView = (WebElement) worker.owner.window.session.executeOcr("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000L, null, false, null);
        DumpDialog dialog = new DumpDialog(worker.owner.window);
        try {
            WebDump dump = HybridWebElement.createWebDump(worker.owner.window.session, webView, false, dialog);
            result.attach(dump, worker.owner.window.session.getScreenBounds());
            worker.owner.window.repaint();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
            dialog.dispose();
        }
    }
}
