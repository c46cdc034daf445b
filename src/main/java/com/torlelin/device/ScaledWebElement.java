/*
 * Decorates a Selenium WebElement, forwarding actions to it while caching attribute, CSS, tag and
 * text results and scaling location and size by per-axis factors. Geometry is loaded lazily by
 * loadGeometry, first from a special attribute query that answers with four comma-separated
 * integers, and otherwise from the wrapped element's own location and size. Cached values are
 * never cleared by this class, so later changes on the page are not seen through the same wrapper.
 */
package com.torlelin.device;

import com.torlelin.utils.JSResult;

import java.util.List;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public final class ScaledWebElement implements WebElement {
  private WebElement element;
  private Properties attributeCache = new Properties();
  private Properties cssCache = new Properties();
  private Point point = null;
  private Dimension size = null;
  private String tag = null;
  private String text = null;
  private double scaleX = 1d, scaleY = 1d;
   
  /**
   * The Double arguments are unboxed into the fields with no range check; a factor of 1 leaves its
   * axis unscaled.
   */
  public ScaledWebElement(WebElement element, Double scaleX, Double scaleY) {
    this.element = element;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
  
  @Override
  public final void clear() {
      element.clear();
  }

  @Override
  public final void click() {
     element.click();
  }

  @Override
  public final WebElement findElement(By by) {
     return element.findElement(by);
  }

  @Override
  public final List<WebElement> findElements(By by) {
     return element.findElements(by);
  }
  
  @Override
  public final String getAttribute(String name) {
     // Only non-null results are stored, so a name that yields null is queried again on every
     // call.
     if (attributeCache.containsKey(name)) {
        return attributeCache.getProperty(name);
     }

     String response = element.getAttribute(name);
     // The cached and returned value is the one extracted by JSResult, not the raw attribute
     // response.
     String result = JSResult.extractResult(response);
     if (result != null) {
        attributeCache.setProperty(name, result);
     }
     
     return result;
  }

  @Override
  public final String getCssValue(String propertyName) {
     if (cssCache.containsKey(propertyName)) {
        return cssCache.getProperty(propertyName);
     }
     
     String response = element.getCssValue(propertyName);
     // CSS values are cached as returned, with no extraction step.
     cssCache.setProperty(propertyName, response);
     return response;
  }

  private void loadGeometry() {
    if (point == null) {
      // The reply is read as x, y, width and height, in that order; any other number of
      // comma-separated parts is ignored.
      String res = element.getAttribute("sync.get.location:");
      if (res != null) {
        String[] params = res.split(",");
        if (params.length == 4) {
          // The position and the size are parsed separately, so a bad size still keeps a good
          // position, and the size then falls back to getSize below.
          try {
            point = new Point(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            size = new Dimension(Integer.parseInt(params[2]), Integer.parseInt(params[3]));
          } catch (Exception e) {
            e.printStackTrace();
          }
          // With scale 0.5, a reply of "100,40,30,11" becomes position (50,20) and size (15,5)
          // after truncation.
          if (scaleX != 1 || scaleY != 1) {
            if (point != null) {
               int x = new Double(point.getX() * scaleX).intValue();
               int y = new Double(point.getY() * scaleY).intValue();
               point = new Point(x, y);
             }
             if (size != null) {
               int width = new Double(size.getWidth() * scaleX).intValue();
               int height = new Double(size.getHeight() * scaleY).intValue();
               size = new Dimension(width, height);
             }
          }
        }
      }
    }
    // The fallback scales as well, so both sources give coordinates in the same scaled space.
    if (point == null) {
      point = element.getLocation();
      int x = new Double(point.getX() * scaleX).intValue();
      int y = new Double(point.getY() * scaleY).intValue();
      point = new Point(x, y);
    }
    if (size == null){
      size = element.getSize();
      int width = new Double(size.getWidth() * scaleX).intValue();
      int height = new Double(size.getHeight() * scaleY).intValue();
      size = new Dimension(width, height);
    }
  }
  
  @Override
  public final Point getLocation() {
     // Elements whose class name contains this string bypass both the cache and scaling and return
     // the raw location; getSize does the same.
     if (element.getClass().getName().contains("com.torlelin.device.android.AndroidDeviceControl")) {
        return element.getLocation();
     }

     loadGeometry();
     return point;
  }

  @Override
  public final Dimension getSize() {
     if (element.getClass().getName().contains("com.torlelin.device.android.AndroidDeviceControl")) {
        return element.getSize();
     }
     loadGeometry();
     return size;    
  }

  @Override
  public final org.openqa.selenium.Rectangle getRect() {
     // Built from the two getters, so the same bypass and scaling apply to the rectangle.
     return new org.openqa.selenium.Rectangle(getLocation(), getSize());
  }

  @Override
  public final String getTagName() {
     // The tag is fetched once and then reused; text below is cached the same way.
     if (tag == null) {
        tag = element.getTagName();
     }
     
     return tag;
  }

  @Override
  public final String getText() {
     if (text == null) {
        text = element.getText();
     }
     
     return text;
  }

  @Override
  public final boolean isDisplayed() {
     return element.isDisplayed();
  }

  @Override
  public final boolean isEnabled() {
     return element.isEnabled();
  }

  @Override
  public final boolean isSelected() {
     return element.isSelected();
  }

  @Override
  public final void sendKeys(CharSequence... keysToSend) {
     element.sendKeys(keysToSend);
  }

  @Override
  public final void submit() {
     element.submit();
  }

  @Override
  public final <X> X getScreenshotAs(OutputType<X> target) {
     return element.getScreenshotAs(target);
  }
}
