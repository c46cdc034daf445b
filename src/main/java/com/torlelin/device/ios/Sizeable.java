package com.torlelin.device.ios;

public interface Sizeable
{
   // An estimated size for this object.
   long getSize();
}
