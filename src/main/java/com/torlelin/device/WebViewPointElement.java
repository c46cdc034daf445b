/*
 * Clicks a web view element at the top-left corner of its native bounds, ignoring the touch's own
 * coordinates.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebViewPointElement extends WebViewBase {
  public WebViewPointElement(Device device, WebElement webViewElement) {
    super(device, webViewElement);
  }

  @Override
  public Point getClickPoint(Touch touch) {
    Rectangle bounds = ((NativeElement) webViewElement).getBounds();
    return new Point(bounds.x, bounds.y);
  }
}
