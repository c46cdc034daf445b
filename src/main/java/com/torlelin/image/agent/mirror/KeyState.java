/*
 * Holds a key code with extended and sticky flags; the constructor's fourth argument is ignored.
 */
package com.torlelin.image.agent.mirror;

final class KeyState
{
  public int key;
  public boolean extended = false;
  public boolean sticky = false;
  
  public KeyState() {}
  
  public KeyState(final int pkey, final boolean pextended, final boolean psticky, final boolean reserved)
  {
    this.key = pkey;
    this.extended = pextended;
    this.sticky = psticky;
  }
}
