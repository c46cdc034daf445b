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
  
  public WebElementLocator(AbstractDevice paramAbstractDevice)
  {
    device = paramAbstractDevice;
  }
  
  /**
   * Returns the script result for the element at the point. Returns null when no web-view selector
   * is found on a non-Chrome device, or when the result is empty.
   */
  public final synchronized String findElementAtPosition(ElementInfo paramElementInfo, UiNode paramUiNode)
  {
    String str = findWebViewSelector(paramElementInfo);
    // Chrome proceeds even without a selector, and the null or empty selector is passed to monitor
    // as-is.
    if ((str != null) && (!str.isEmpty()) || (device.isChrome()))
    {
      double[] arrayOfDouble = new double[9];
      // query the document parameters of the web view as a ';' separated list
      String str4 = HybridWebElement.initScript(device, "*", "dump", "getdocumentParameters", null, 0, null, 0, 0, device.isChrome()).toString();
      // Needs at least nine ';'-separated fields, otherwise indexing throws. Fields 1, 2, 7 and 8
      // have no default, so an unparsable value there aborts the lookup. Field 0 defaults to 1.0,
      // and fields 3 to 6 default to 0.0.
      String[] arrayOfString = JSResult.extractResult(device.getElementText(str, 0, str4, 0L)).split(";");
      arrayOfDouble[0] = parseOrDefault(arrayOfString[0], new Double(1.0D));
      arrayOfDouble[1] = parseOrDefault(arrayOfString[1], null);
      arrayOfDouble[2] = parseOrDefault(arrayOfString[2], null);
      arrayOfDouble[3] = parseOrDefault(arrayOfString[3], new Double(0.0D));
      arrayOfDouble[4] = parseOrDefault(arrayOfString[4], new Double(0.0D));
      arrayOfDouble[5] = parseOrDefault(arrayOfString[5], new Double(0.0D));
      arrayOfDouble[6] = parseOrDefault(arrayOfString[6], new Double(0.0D));
      arrayOfDouble[7] = parseOrDefault(arrayOfString[7], null);
      arrayOfDouble[8] = parseOrDefault(arrayOfString[8], null);
      
      double d1 = arrayOfDouble[0];
      double d2 = arrayOfDouble[1];
      
      double d3 = arrayOfDouble[5];
      
      double d4 = arrayOfDouble[6];
      
      double d5 = arrayOfDouble[7];
      
      double d6 = arrayOfDouble[8];
      double d7 = getWebViewScale(paramElementInfo.bounds);
      // Normally d2/d5, or d2/d6 on an iOS device in landscape. For example, 980/320 = 3.0625.
      // Double division never throws, so a zero divisor gives Infinity or NaN.
      double d8 = computeScale(d6, d5, d2);
      // the horizontal axis starts again from the unadjusted factors
      double d14 = d8;
      double d15 = d1;
      
      UiNode localUiNode = paramElementInfo.source;
      if (localUiNode == null) {
        localUiNode = paramUiNode;
      }
      if (localUiNode == null) {
        localUiNode = device.getFrame2(false);
      }
      Rectangle localRectangle = findWebViewBounds(paramElementInfo.bounds, localUiNode);
      
      double d9 = paramElementInfo.point.y - localRectangle.y;
      // When the Android getScale is available, the factor is its reciprocal and the ratio is 1; a
      // scale of 1.5 gives 0.667. Otherwise only the larger of d8 and d1 is kept and the other
      // becomes 1.0.
      if (device.getDeviceType() == DeviceType.ANDROID) {
        if (d7 != -1.0)
        {
          d8 = 1.0 / d7;
          d1 = 1.0;
        }
        else if (d8 > d1)
        {
          d1 = 1.0;
        }
        else
        {
          d8 = 1.0;
        }
      }
      // For example, 100 px below the view top with d8 = 2 and d1 = 1 gives Py = 200.
      double d10 = d9 * d8 / d1;
      
      // The offset is always subtracted when the view starts above the screen. Otherwise it is
      // subtracted only on devices that are neither Android nor WP8, and only if the result stays
      // non-negative.
      if (d3 > 0.0D) {
        if (localRectangle.y < 0) {
          d10 -= d3;
        } else if (device.getDeviceType() != DeviceType.ANDROID) {
          if (device.getDeviceType() != DeviceType.WP8)
          {
            if (d10 - d3 >= 0.0D) {
              d10 -= d3;
            }
          }
        }
      }
      double d12 = paramElementInfo.point.x - localRectangle.x;
      if (device.getDeviceType() == DeviceType.ANDROID) {
        if (d7 != -1.0)
        {
          d14 = 1.0 / d7;
          d15 = 1.0;
        }
        else if (d14 > d15)
        {
          d15 = 1.0;
        }
        else
        {
          d14 = 1.0;
        }
      }
      double d13 = d12 * d14 / d15;
      
      // Unlike the vertical case, WP8 also subtracts the horizontal offset here.
      if (d4 > 0.0D) {
        if (localRectangle.x < 0) {
          d13 -= d4;
        } else if (device.getDeviceType() != DeviceType.ANDROID) {
          if (d13 - d4 >= 0.0D) {
            d13 -= d4;
          }
        }
      }
      String str1 = str;
      StringBuffer localStringBuffer1 = new StringBuffer();
      // Px and Py are injected as JavaScript variables ahead of the element-from-position script.
      localStringBuffer1.append("  var Px=").append(d13);
      localStringBuffer1.append(";    var Py=").append(d10).append(";  ");
      HybridWebElement.initScripts();
      String str2 = HybridWebElement.initScript(device, null, "dump", "elemenetFromPosition", "", 0, localStringBuffer1.toString(), device.isChrome()).toString();
      String str3 = device.getElementText(str1, 0, str2, 0L);
      str3 = JSResult.extractResult(str3);
      if (str3.isEmpty()) {
        return null;
      }
      return str3;
    }
    return null;
  }
  
  /**
   * A null default makes the field mandatory: the parse failure is logged and then rethrown.
   */
  private static double parseOrDefault(String paramString, Double paramDouble)
  {
    try
    {
      return Double.parseDouble(paramString);
    }
    catch (Exception localException)
    {
      log.debug("parseDouble Exception" + localException.getMessage());
      if (paramDouble == null) {
        throw localException;
      }
    }
    return paramDouble.doubleValue();
  }
  
  /**
   * Chrome uses computed bounds. Android looks up WEBVIEW within the given rectangle and falls
   * back to that rectangle on null or failure. Other devices get the rectangle unchanged.
   */
  private Rectangle findWebViewBounds(Rectangle paramRectangle, UiNode paramUiNode)
  {
    if (device.isChrome()) {
      return ChromeElement.safeComputeBounds(paramUiNode, device);
    }
    if (device.getDeviceType() == DeviceType.ANDROID) {
      try
      {
        AndroidDeviceController localAbstractAndroidDevice = (AndroidDeviceController)device;
        WebElement localWebElement = localAbstractAndroidDevice.findWebElement("class", "WEBVIEW", 0, 0L, paramRectangle, false, null);
        if (localWebElement == null) {
          return paramRectangle;
        }
        return new Rectangle(localWebElement.getLocation().getX(), localWebElement.getLocation().getY(), localWebElement.getSize().getWidth(), localWebElement.getSize().getHeight());
      }
      catch (Exception localException)
      {
        log.warn("Cannot find WEBVIEW", localException);
        return paramRectangle;
      }
    }
    return paramRectangle;
  }
  
  /**
   * On Android, if the direct lookup throws, the code scans every WEBVIEW for one containing rec
   * and replaces paramElementInfo.bounds with its bounds. Failures fall through to the
   * class-attribute checks below.
   */
  private String findWebViewSelector(ElementInfo paramElementInfo)
  {
    Rectangle localRectangle1;
    if (device.getDeviceType() == DeviceType.ANDROID) {
      try
      {
        device.findWebElement("class", "WEBVIEW", 0, 0L, paramElementInfo.bounds, false, null);
        return "class=WEBVIEW";
      }
      catch (Exception localException1)
      {
        try
        {
          AndroidDeviceController localAbstractAndroidDevice = (AndroidDeviceController)device;
          List localList;
          if ((localList = localAbstractAndroidDevice.getWebElements("class", "WEBVIEW")) != null)
          {
            if (!localList.isEmpty())
            {
              Iterator localIterator = localList.iterator();
              while (localIterator.hasNext())
              {
                WebElement localWebElement = (WebElement)localIterator.next();
                localRectangle1 = new Rectangle(localWebElement.getLocation().getX(), localWebElement.getLocation().getY(), localWebElement.getSize().getWidth(), localWebElement.getSize().getHeight());
                if (localRectangle1.contains(paramElementInfo.bounds))
                {
                  Rectangle localRectangle2 = new Rectangle(localWebElement.getLocation().getX(), localWebElement.getLocation().getY(), localWebElement.getSize().getWidth(), localWebElement.getSize().getHeight());
                  
                  paramElementInfo.bounds = localRectangle2;
                  return "class=WEBVIEW";
                }
              }
            }
          }
        }
        catch (Exception localException2) {}
      }
    }
    if (device.getDeviceType() == DeviceType.WP8)
    {
      if ("WebBrowser".equalsIgnoreCase(paramElementInfo.attributes.get(WPScreenElement.propertyKeyClass))) {
        return WPScreenElement.propertyKeyClass + "=WebBrowser";
      }
    }
    else
    {
      String str;
      if ((str = paramElementInfo.attributes.get("class")) == null) {
        return null;
      }
      if (str.isEmpty()) {
        return null;
      }
      if (str.equalsIgnoreCase("WEBVIEW")) {
        return "class=WEBVIEW";
      }
      if (str.equalsIgnoreCase("UIWebBrowserView")) {
        return "class=UIWebBrowserView";
      }
      // UIWebView and its scroll view resolve to the same UIWebBrowserView selector.
      if (str.equalsIgnoreCase("UIWebView")) {
        return "class=UIWebBrowserView";
      }
      if (str.equalsIgnoreCase("_UIWebViewScrollView")) {
        return "class=UIWebBrowserView";
      }
    }
    return null;
  }
  
  /**
   * Only Android 2.4 and below query getScale. Every other device, and any failure, yields -1,
   * which the caller treats as no scale.
   */
  private double getWebViewScale(Rectangle paramRectangle)
  {
    double d = -1.0D;
    if ((device.getDeviceType() != DeviceType.ANDROID) || (((AndroidDeviceController)device).getAndroidVersion() > 2.4D)) {
      return d;
    }
    try
    {
      AndroidDeviceController localAbstractAndroidDevice = (AndroidDeviceController)device;
      WebElement localWebElement = localAbstractAndroidDevice.findWebElement("class", "WEBVIEW", 0, 0L, paramRectangle, false, null);
      if (localWebElement != null)
      {
        String str = localWebElement.getAttribute("method:getScale");
        d = Double.parseDouble(str);
      }
    }
    catch (Exception localException)
    {
      d = -1.0D;
    }
    return d;
  }
  
  private double computeScale(double paramDouble1, double paramDouble2, double paramDouble3)
  {
    if (device.getDeviceType() == DeviceType.WP8) {
      return 1.0D;
    }
    double d = 1.0D;
    try
    {
      d = paramDouble3 / paramDouble2;
      if (((device instanceof IosDeviceController)) && (device.isLandscape())) {
        d = paramDouble3 / paramDouble1;
      }
    }
    catch (ArithmeticException localArithmeticException) {}
    return d;
  }
}
