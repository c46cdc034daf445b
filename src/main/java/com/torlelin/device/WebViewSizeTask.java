package com.torlelin.device;

import java.util.concurrent.Callable;

import org.openqa.selenium.Dimension;

/**
 * Computes the size off the caller's thread; the owner's device must be an IosDeviceController, or the
 * cast throws.
 */
class WebViewSizeTask implements Callable {
  
  final WebViewWidthElement owner;
  
  WebViewSizeTask(WebViewWidthElement owner) {
    this.owner = owner;
  }
  
  public Dimension computeDimension() {
    return this.owner.computeSize((IosDeviceController) owner.device,owner.webViewElement);
  }

  @Override
  public Object call() {
    return computeDimension();
  }
  
  
}
