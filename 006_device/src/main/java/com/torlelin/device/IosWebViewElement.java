/*
 * Computes where an iOS web view sits on screen and how large it is, working from the native UI
 * dump node behind a web element. getWebViewOffset and getWebViewSize first look for a direct
 * WKScrollView child and use its bounds. Otherwise the offset comes from the element location plus
 * scaled point coordinates, and the size is computed on the shared thread pool. getNativeSize
 * finds the enclosing web view by walking up parent nodes, or by querying for it, and falls back
 * to the element's own size. The wrapped or passed element must be a UiNativeElement, or the casts
 * throw ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.config.Features;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.uinative.UiNativeElement;
import com.torlelin.utils.threads.ThreadPool;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

@SuppressWarnings("unchecked")
public class IosWebViewElement extends WebViewElementBase {

    private static Logger _log = Logger.getLogger(IosWebViewElement.class);
    /**
     * Class names treated as WebKit views; isWebKitNode matches a node when either its class or
     * its knownSuperClass is in this set.
     */
    private static final Set<String> webKitClassNames = new HashSet<String>();

    static {
        webKitClassNames.add("WKWebView");
        webKitClassNames.add("WKContentView");
        webKitClassNames.add("WKScrollView");
    }

    public IosWebViewElement(DeviceElement device, WebElement webViewElement) {
        super(device, webViewElement);
    }

    @Override
    public Point getWebViewOffset(ElementPoint elemPoint) {
        ViewNode root = ((UiNativeElement) webViewElement).getDumpNode();

        // A direct WKScrollView child wins: the top-left of its bounds is returned without scaling
        // or a location refresh.
        for (ViewNode child : root.getChildren()) {
            if (child.getPropertyValue("class").equals("WKScrollView")) {
                return new Point(child.getBounds().getLocation().x,
                        child.getBounds().getLocation().y);
            }
        }
        // For non-WebKit roots, the cached location is cleared when the point asks for it, so the
        // getLocation call below reads a fresh value.
        if (!isWebKitNode(root) && elemPoint.requiresLocationRefresh()) {
            ((UiNativeElement) webViewElement)
                    .clearLocation();
        }

        Point loc = webViewElement.getLocation();
        int x = loc.x;
        int y = loc.y;
        // For non-WebKit roots, the point coordinates are scaled and added, with the top offset
        // subtracted from y first. Example: loc.y 100, point y 40, top offset 10 and scaleFactor 2
        // give y = 100 + 30*2 = 160. A coordinate of 0 or less leaves that axis at the plain
        // location.
        if (!isWebKitNode(root)) {
            if (elemPoint.getY() > 0) {
                y = (int) (loc.y + (elemPoint.getY() - elemPoint.getTopOffset()) * scaleFactor);
            }

            if (elemPoint.getX() > 0) {
                x = (int) (loc.x + (elemPoint.getX()) * scaleFactor);
            }
        }
        return new Point(x, y);
    }

    private boolean isWebKitNode(ViewNode root) {
        String className = root.getPropertyValue("class");
        String superClassName = root.getPropertyValue("knownSuperClass");
        return webKitClassNames.contains(className) || webKitClassNames.contains(superClassName);
    }

    @Override
    public Dimension getWebViewSize() {

        for (ViewNode child : ((UiNativeElement) webViewElement).getDumpNode()
                .getChildren()) {
            if (child.getPropertyValue("class").equals("WKScrollView")) {
                return new Dimension(child.getBounds().getSize().width,
                        child.getBounds().getSize().height);
            }
        }
        Dimension result = null;
        // This blocks on the shared pool with no timeout. It falls back to the element's own size
        // if the task throws or the wait is interrupted.
        WebViewWidthTask webViewWidthTask = new WebViewWidthTask(this);
        Future future = ThreadPool.getInstance().submit("WebViewWidthSubmit",
                webViewWidthTask);
        try {
            result = (Dimension) future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            _log.error("WebView size calculation interrupted", e);
            result = webViewElement.getSize();
        } catch (ExecutionException e) {
            _log.error("WebView size calculation failed", e);
            result = webViewElement.getSize();
        }
        return result;
    }

    /**
     * Walks from the source's dump node up through its parents and returns the first node whose
     * class is UIWebView or WKWebView. A node also matches when its known-class property, chosen
     * by a feature flag, is UIWebView. Returns null when there is no dump node or the root is
     * passed without a match.
     */
    private static ViewNode findWebViewNode(WebElement source) {

        ViewNode currNode = ((UiNativeElement) source).getDumpNode();
        if (currNode == null)
            return null;

        do {
            String className = currNode.getPropertyValue("class");
            if (className != null
                    && (className.equals("UIWebView") || className
                    .equals("WKWebView")))
                return currNode;

            className = currNode.getPropertyValue(Features.useKnownClassProperty ? "known_class"
                    : "knownSuperClass");
            if (className != null && className.equals("UIWebView"))
                return currNode;

            if (currNode.getParent() == null)
                return null;

            currNode = currNode.getParent();
        } while (currNode != null);
        return null;
    }

    final Dimension getNativeSize(NativeRegion uiNative, WebElement source) {
        Dimension size;

        String imQuery = ((UiNativeElement) source).getQuery();

        // The size is measured from the enclosing web view only when the query does not already
        // target one (quoted 'UIWebView' or 'webView'); otherwise the element's own size is used.
        boolean useParam = (!imQuery.contains("'UIWebView'"))
                && (!imQuery.contains("'webView'"));
        if (useParam) {
            _log.debug("iOS Native coordinate system - will get width of web view");
            try {
                ViewNode webViewNode = IosWebViewElement.findWebViewNode(source);
                if (webViewNode != null) {
                    // In landscape the source's own size is used instead of the web view node's
                    // bounds.
                    if (((UiNativeElement) source).isLandscape()) {
                        size = source.getSize();
                    } else {
                        Rectangle rect = webViewNode.getBounds();
                        size = new Dimension(rect.width, rect.height);
                    }
                } else {
                    String newImQuery;
                    // Inserts "parent webView" before every "timeout:" occurrence, or appends it
                    // when there is none, so the query targets the parent web view. Example: "x
                    // timeout:5" becomes "x parent webView timeout:5".
                    if (imQuery.contains("timeout:")) {
                        newImQuery = imQuery.replaceAll("timeout:",
                                "parent webView timeout:");
                    } else {
                        newImQuery = imQuery + " parent webView";
                    }
                    size = uiNative.findElement(newImQuery, 0, null)
                            .getSize();
                }
            } catch (Exception e) {
                // Any failure in the node lookup or the query falls back to the source's own size.
                size = source.getSize();
            }
        } else {
            size = source.getSize();
        }
        return size;
    }

}
