package com.torlelin.recorder;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ChromeElement;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.agent.wp.WPScreenElement;
import com.torlelin.image.tree.UiNode;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * Maps a screen point inside a web view to a DOM element by running scripts on the device.
 */
public class WebElementLocator
{
  private AbstractDevice device;
  private static Logger log = LoggerFactory.getLogger(WebElementLocator.class);
  
  public WebElementLocator(AbstractDevice device)
  {
    this.device = device;
  }
  
  /**
   * Returns the script result for the element at the point. Returns null when no web-view selector
   * is found on a non-Chrome device, or when the result is empty.
   */
  public final synchronized String findElementAtPosition(ElementInfo element, UiNode frame)
  {
    String selector = findWebViewSelector(element);
    // Chrome proceeds even without a selector, and the null or empty selector is passed to monitor
    // as-is.
    if ((selector != null) && (!selector.isEmpty()) || (device.isChrome()))
    {
      double[] docParams = new double[9];
      // query the document parameters of the web view as a ';' separated list
      String paramsScript = HybridWebElement.initScript(device, "*", "dump", "getdocumentParameters", null, 0, null, 0, 0, device.isChrome()).toString();
      // Needs at least nine ';'-separated fields, otherwise indexing throws. Fields 1, 2, 7 and 8
      // have no default, so an unparsable value there aborts the lookup. Field 0 defaults to 1.0,
      // and fields 3 to 6 default to 0.0.
      String[] fields = JSResult.extractResult(device.getElementText(selector, 0, paramsScript, 0L)).split(";");
      docParams[0] = parseOrDefault(fields[0], new Double(1.0D));
      docParams[1] = parseOrDefault(fields[1], null);
      docParams[2] = parseOrDefault(fields[2], null);
      docParams[3] = parseOrDefault(fields[3], new Double(0.0D));
      docParams[4] = parseOrDefault(fields[4], new Double(0.0D));
      docParams[5] = parseOrDefault(fields[5], new Double(0.0D));
      docParams[6] = parseOrDefault(fields[6], new Double(0.0D));
      docParams[7] = parseOrDefault(fields[7], null);
      docParams[8] = parseOrDefault(fields[8], null);
      
      double ratioY = docParams[0];
      double d2 = docParams[1];
      
      double offsetY = docParams[5];
      
      double offsetX = docParams[6];
      
      double d5 = docParams[7];
      
      double d6 = docParams[8];
      double webViewScale = getWebViewScale(element.bounds);
      // Normally d2/d5, or d2/d6 on an iOS device in landscape. For example, 980/320 = 3.0625.
      // Double division never throws, so a zero divisor gives Infinity or NaN.
      double scaleY = computeScale(d6, d5, d2);
      // the horizontal axis starts again from the unadjusted factors
      double scaleX = scaleY;
      double ratioX = ratioY;
      
      UiNode node = element.source;
      if (node == null) {
        node = frame;
      }
      if (node == null) {
        node = device.getFrame2(false);
      }
      Rectangle webViewBounds = findWebViewBounds(element.bounds, node);
      
      double relativeY = element.point.y - webViewBounds.y;
      // When the Android getScale is available, the factor is its reciprocal and the ratio is 1; a
      // scale of 1.5 gives 0.667. Otherwise only the larger of scaleY and ratioY is kept and the other
      // becomes 1.0.
      if (device.getDeviceType() == DeviceType.ANDROID) {
        if (webViewScale != -1.0)
        {
          scaleY = 1.0 / webViewScale;
          ratioY = 1.0;
        }
        else if (scaleY > ratioY)
        {
          ratioY = 1.0;
        }
        else
        {
          scaleY = 1.0;
        }
      }
      // For example, 100 px below the view top with scaleY = 2 and ratioY = 1 gives Py = 200.
      double py = relativeY * scaleY / ratioY;
      
      // The offset is always subtracted when the view starts above the screen. Otherwise it is
      // subtracted only on devices that are neither Android nor WP8, and only if the result stays
      // non-negative.
      if (offsetY > 0.0D) {
        if (webViewBounds.y < 0) {
          py -= offsetY;
        } else if (device.getDeviceType() != DeviceType.ANDROID) {
          if (device.getDeviceType() != DeviceType.WP8)
          {
            if (py - offsetY >= 0.0D) {
              py -= offsetY;
            }
          }
        }
      }
      double relativeX = element.point.x - webViewBounds.x;
      if (device.getDeviceType() == DeviceType.ANDROID) {
        if (webViewScale != -1.0)
        {
          scaleX = 1.0 / webViewScale;
          ratioX = 1.0;
        }
        else if (scaleX > ratioX)
        {
          ratioX = 1.0;
        }
        else
        {
          scaleX = 1.0;
        }
      }
      double px = relativeX * scaleX / ratioX;
      
      // Unlike the vertical case, WP8 also subtracts the horizontal offset here.
      if (offsetX > 0.0D) {
        if (webViewBounds.x < 0) {
          px -= offsetX;
        } else if (device.getDeviceType() != DeviceType.ANDROID) {
          if (px - offsetX >= 0.0D) {
            px -= offsetX;
          }
        }
      }
      StringBuffer variables = new StringBuffer();
      // Px and Py are injected as JavaScript variables ahead of the element-from-position script.
      variables.append("  var Px=").append(px);
      variables.append(";    var Py=").append(py).append(";  ");
      HybridWebElement.initScripts();
      String positionScript = HybridWebElement.initScript(device, null, "dump", "elemenetFromPosition", "", 0, variables.toString(), device.isChrome()).toString();
      String result = device.getElementText(selector, 0, positionScript, 0L);
      result = JSResult.extractResult(result);
      if (result.isEmpty()) {
        return null;
      }
      return result;
    }
    return null;
  }
  
  /**
   * A null default makes the field mandatory: the parse failure is logged and then rethrown.
   */
  private static double parseOrDefault(String text, Double defaultValue)
  {
    try
    {
      return Double.parseDouble(text);
    }
    catch (Exception e)
    {
      log.debug("parseDouble Exception" + e.getMessage());
      if (defaultValue == null) {
        throw e;
      }
    }
    return defaultValue.doubleValue();
  }
  
  /**
   * Chrome uses computed bounds. Android looks up WEBVIEW within the given rectangle and falls
   * back to that rectangle on null or failure. Other devices get the rectangle unchanged.
   */
  private Rectangle findWebViewBounds(Rectangle bounds, UiNode frame)
  {
    if (device.isChrome()) {
      return ChromeElement.safeComputeBounds(frame, device);
    }
    if (device.getDeviceType() == DeviceType.ANDROID) {
      try
      {
        AndroidDeviceController androidDevice = (AndroidDeviceController)device;
        WebElement webView = androidDevice.findWebElement("class", "WEBVIEW", 0, 0L, bounds, false, null);
        if (webView == null) {
          return bounds;
        }
        return new Rectangle(webView.getLocation().getX(), webView.getLocation().getY(), webView.getSize().getWidth(), webView.getSize().getHeight());
      }
      catch (Exception e)
      {
        log.warn("Cannot find WEBVIEW", e);
        return bounds;
      }
    }
    return bounds;
  }
  
  /**
   * On Android, if the direct lookup throws, the code scans every WEBVIEW for one containing element.bounds
   * and replaces element.bounds with its bounds. Failures fall through to the
   * class-attribute checks below.
   */
  private String findWebViewSelector(ElementInfo element)
  {
    Rectangle webViewBounds;
    if (device.getDeviceType() == DeviceType.ANDROID) {
      try
      {
        device.findWebElement("class", "WEBVIEW", 0, 0L, element.bounds, false, null);
        return "class=WEBVIEW";
      }
      catch (Exception e)
      {
        try
        {
          AndroidDeviceController androidDevice = (AndroidDeviceController)device;
          List webViews;
          if ((webViews = androidDevice.getWebElements("class", "WEBVIEW")) != null)
          {
            if (!webViews.isEmpty())
            {
              Iterator iterator = webViews.iterator();
              while (iterator.hasNext())
              {
                WebElement webView = (WebElement)iterator.next();
                webViewBounds = new Rectangle(webView.getLocation().getX(), webView.getLocation().getY(), webView.getSize().getWidth(), webView.getSize().getHeight());
                if (webViewBounds.contains(element.bounds))
                {
                  Rectangle containingBounds = new Rectangle(webView.getLocation().getX(), webView.getLocation().getY(), webView.getSize().getWidth(), webView.getSize().getHeight());
                  
                  element.bounds = containingBounds;
                  return "class=WEBVIEW";
                }
              }
            }
          }
        }
        catch (Exception ignored) {}
      }
    }
    if (device.getDeviceType() == DeviceType.WP8)
    {
      if ("WebBrowser".equalsIgnoreCase(element.attributes.get(WPScreenElement.propertyKeyClass))) {
        return WPScreenElement.propertyKeyClass + "=WebBrowser";
      }
    }
    else
    {
      String className;
      if ((className = element.attributes.get("class")) == null) {
        return null;
      }
      if (className.isEmpty()) {
        return null;
      }
      if (className.equalsIgnoreCase("WEBVIEW")) {
        return "class=WEBVIEW";
      }
      if (className.equalsIgnoreCase("UIWebBrowserView")) {
        return "class=UIWebBrowserView";
      }
      // UIWebView and its scroll view resolve to the same UIWebBrowserView selector.
      if (className.equalsIgnoreCase("UIWebView")) {
        return "class=UIWebBrowserView";
      }
      if (className.equalsIgnoreCase("_UIWebViewScrollView")) {
        return "class=UIWebBrowserView";
      }
    }
    return null;
  }
  
  /**
   * Only Android 2.4 and below query getScale. Every other device, and any failure, yields -1,
   * which the caller treats as no scale.
   */
  private double getWebViewScale(Rectangle bounds)
  {
    double scale = -1.0D;
    if ((device.getDeviceType() != DeviceType.ANDROID) || (((AndroidDeviceController)device).getAndroidVersion() > 2.4D)) {
      return scale;
    }
    try
    {
      AndroidDeviceController androidDevice = (AndroidDeviceController)device;
      WebElement webView = androidDevice.findWebElement("class", "WEBVIEW", 0, 0L, bounds, false, null);
      if (webView != null)
      {
        String scaleText = webView.getAttribute("method:getScale");
        scale = Double.parseDouble(scaleText);
      }
    }
    catch (Exception e)
    {
      scale = -1.0D;
    }
    return scale;
  }
  
  private double computeScale(double landscapeDivisor, double divisor, double dividend)
  {
    if (device.getDeviceType() == DeviceType.WP8) {
      return 1.0D;
    }
    double scale = 1.0D;
    try
    {
      scale = dividend / divisor;
      if (((device instanceof IosDeviceController)) && (device.isLandscape())) {
        scale = dividend / landscapeDivisor;
      }
    }
    catch (ArithmeticException e) {}
    return scale;
  }
}
