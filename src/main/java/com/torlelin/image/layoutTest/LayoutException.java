package com.torlelin.image.layoutTest;

public class LayoutException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  LayoutElement cause;
  
  /**
   * The message is the constant's enum name, and the element itself is kept for the handler.
   */
  public LayoutException(LayoutElement element)
  {
    super(element.name());
    cause = element;
  }
}
