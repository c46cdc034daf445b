package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

public interface ScreenListener3
{
   // Notified in case of an error.
   void error(Exception cause);

   // Notified when there is a screen image.
   void onImage(BufferedImage screen);

   void onImageBytes(byte[] screenBytes);

   // Notified when the stream ends.
   void onStreamEnd();
}
