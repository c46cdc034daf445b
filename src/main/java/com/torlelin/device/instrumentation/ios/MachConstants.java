/*
 * Mach-O magic values matched when detecting byte order, plus the UUID load command type.
 */
package com.torlelin.device.instrumentation.ios;

class MachConstants
{

  public static final int MAGIC_32  = 0xFEEDFACE;
  public static final int MAGIC_64  = 0xFEEDFACF;
  public static final int FAT_MAGIC = 0xCAFEBABE;
 
  public static final int LC_UUID = 0x1b;
  
}
