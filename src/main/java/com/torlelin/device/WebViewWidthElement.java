/*
 * Positions clicks inside an iOS web view and works out the web view's size. getSize2 hands a
 * WebViewSizeTask to the shared background executor and waits for it. The task calls computeSize,
 * which either uses the element's own size or looks for the enclosing web view. It looks first by
 * walking the element's view dump upward, then by a parent-description query through the device
 * controller. A configuration property can force or disable that lookup.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.config.AgentFlags;
import com.torlelin.image.agent.appiphone.uinative.UINativeElement;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.awt.Rectangle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebViewWidthElement extends WebViewBase {

  private static Logger _log = Logger.getLogger(WebViewWidthElement.class);

  public WebViewWidthElement(Device device, WebElement webViewElement) {
    super(device, webViewElement);
  }

  @Override
  public Point getClickPoint(Touch touch) {
    if (touch.shouldClearLocation()) {
      ((UINativeElement) webViewElement).clearLocation();
    }
    Point location = webViewElement.getLocation();
    int x = location.x;
    int y = location.y;
    // Only positive touch coordinates move the point, scaled and truncated to int. For example,
    // location (10,20), touch y 50, y offset 10 and scale 2 give y 20+(50-10)*2=100, while touch x
    // 0 leaves x at 10.
    if (touch.getY() > 0) {
      y = (int) (location.y + (touch.getY() - touch.getYOffset()) * scale);
    }
    if (touch.getX() > 0) {
      x = (int) (location.x + (touch.getX() * scale));
    }
    return new Point(x, y);
  }
  

  @Override
  public Dimension getSize2() {
    // Runs the size calculation on the shared executor and blocks for it; falls back to the
    // element's own size if interrupted or if the task throws.
    Dimension ret = null;
    WebViewSizeTask webViewSizeTask = new WebViewSizeTask(this);
    Future<Dimension> future = BackgroundExecutor.getInstance().submit("WebViewWidthSubmit",webViewSizeTask);
    
    try {
      ret = (Dimension) future.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      _log.error("WebView size calculation interrupted", e);
      ret = webViewElement.getSize();
    } catch (ExecutionException e) {
      _log.error("WebView size calculation failed", e);
      ret = webViewElement.getSize();
    }
    return ret;
  }
  
  /**
   * Starts at the element's own dump node and climbs its parents. It returns the first node that
   * is a UIWebView or WKWebView by class, or a UIWebView by the fallback property. It returns null
   * when there is no dump or the root is passed.
   */
  private static ViewNode findWebViewNode(WebElement element) {
    ViewNode child = ((UINativeElement) element).getUiDump();
    if (child == null) return null;
    do {
      String hierClass = child.getPropertyValue("class");
      if (hierClass != null && (hierClass.equals("UIWebView") || hierClass.equals("WKWebView"))) {
        return child;
      } else {
        // Which fallback property is read depends on AgentFlags.uftAddon; only UIWebView is
        // accepted there, not WKWebView.
        hierClass = child.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
        if (hierClass != null && hierClass.equals("UIWebView")) {
          return child;
        }
      }
      if (child.getParent() == null) return null;
      child = child.getParent();
    } while (child != null);
    return null;
  }
  
  final Dimension computeSize(IosDeviceController finder,
      WebElement element) {
    String description = ((UINativeElement) element).getDescription();
    // By default the lookup runs unless the description quotes 'UIWebView' or 'webView'. The
    // property overrides this only when it is exactly "true" or "false"; any other value is just
    // logged.
    boolean doCalcIPhone = !(description.contains("'UIWebView'") || description.contains("'webView'"));
    String needGetWidth = ImageStudioConfiguration.getInstance2().getProperty("ios.webview.dimension.override.with");
    if ("true".equals(needGetWidth)) {
      doCalcIPhone = true;
    } else if ("false".equals(needGetWidth)) {
      doCalcIPhone = false;
    }
    if (null != needGetWidth) {
      _log.info("MultiWK: property ios.webview.dimension.override.with is set to " + needGetWidth);
    }
    _log.info("MultiWK: needGetWidth=" + doCalcIPhone);
    Dimension ret;

    if (doCalcIPhone) {
      try {
        ViewNode child = findWebViewNode(element);
        if (child != null) {
          if (((UINativeElement) element).usesElementSize()) {
            ret = element.getSize();
          } else {
            java.awt.Rectangle bounds = child.getBounds();
            ret = new Dimension(bounds.width,bounds.height);
          }
        } else {
          // With no web view found in the dump, the description is turned into a parent query:
          // 'btn timeout:5' becomes 'btn parent webView timeout:5', and 'btn' becomes 'btn parent
          // webView'.
          if (description.contains("timeout:")) {
            description = description.replaceAll("timeout:", "parent webView timeout:");
          } else {
            description += " parent webView";
          }
          WebElement parentWebViewElem = finder.findElement(description,0, null);
          ret = parentWebViewElem.getSize();
        }
      } catch (Exception e) {
        ret = element.getSize();
      }
    } else {
      ret = element.getSize();
    }
    return ret;
  } 
}
