package com.torlelin.device.ios;

class FrameHeader
{
   int width, height, frameFlags;
   final ScreenImageReader owner;

   FrameHeader(ScreenImageReader arg)
   {
      owner = arg;
   }
}
