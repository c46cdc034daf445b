package com.torlelin.image.layoutTest;

/**
 * NULL_ELEMENT is the only constant, and its int argument is not stored.
 */
enum LayoutElement
{
  NULL_ELEMENT(0);
  
  private LayoutElement(int paramInt) {}
}
