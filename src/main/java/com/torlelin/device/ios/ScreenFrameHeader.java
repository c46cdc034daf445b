/*
 * Dimensions and flags of one received frame, filled field by field as the header is read.
 */
package com.torlelin.device.ios;

class ScreenFrameHeader
{
   int width, height, frameFlags;
   final ScreenImageReader owner;

   ScreenFrameHeader(ScreenImageReader arg)
   {
      owner = arg;
   }
}
