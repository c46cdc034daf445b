package com.torlelin.device;

import java.awt.Rectangle;

/**
 * Returns the given rectangle itself, so mapped bounds are the node's own.
 */
final class IdentityBoundsMapper
  implements RectangleMapper
{
  IdentityBoundsMapper(DeviceUiNode node) {}
  
  @Override
  public final Rectangle map(Rectangle bounds)
  {
    return bounds;
  }
}
