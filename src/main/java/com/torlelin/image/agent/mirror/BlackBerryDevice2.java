/*
 * Drives one BlackBerry device over a remote channel. Input calls from InputController become
 * touch, navigation, swipe and key messages, and screen images are pulled through the same channel
 * by a ScreenshotThread started in the constructor. Every method in this class that uses
 * remoteComm is synchronized on this object, so screenshot fetches from that thread never overlap
 * with input on the channel. I/O failures go to handleIoError, which counts them and closes the
 * owning BlackBerryDevice after too many. The static helpers translate AWT key data into the
 * values this path sends.
 */
package com.torlelin.image.agent.mirror;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestRemoteCommImpl;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.TouchEventImpl;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

public final class BlackBerryDevice2
  extends InputController
  implements ImageBytesSource
{
  ExperitestRemoteCommImpl remoteComm;
  ScreenshotThread screenshotThread;
  /**
   * Counts I/O failures in a row. Successful touch, navigation and key sends reset it to 0.
   */
  int failureCount = 0;
  private BlackBerryDevice owner;
  
  public BlackBerryDevice2(BlackBerryDevice owner, long pin, String password)
    throws IOException
  {
    this.owner = owner;
    // A null password is sent as an empty string.
    this.remoteComm = new ExperitestRemoteCommImpl(pin, 
      password == null ? "" : password);
    // The thread starts at once and begins calling getBytes, so remoteComm must already be
    // assigned above.
    this.screenshotThread = new ScreenshotThread(owner, this);
    this.screenshotThread.start();
  }
  
  public final synchronized void touchEvent(String type, int x, int y)
  {
    ExperitestRemoteComm.TouchEvent[] events = new ExperitestRemoteComm.TouchEvent[1];
    events[0] = new TouchEventImpl(type, x, y);
    try
    {
      // The 100 ms pause happens while holding the lock, so screenshots and other input also wait
      // for it. If the pause is interrupted, the event is not sent.
      Thread.sleep(100L);
      this.remoteComm.sendTouchEvent(events);
      this.failureCount = 0;
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      handleIoError(e);
    }
  }
  
  public final synchronized String getUiDump()
    throws IOException
  {
    // The UI dump arrives as bytes and is decoded as UTF-8.
    return new String(this.remoteComm.getUIDump(), "utf-8");
  }
  
  public final synchronized String getLocator(String locator)
    throws IOException
  {
    return 
      new String(this.remoteComm.getLocator(locator), "utf-8");
  }
  
  void handleIoError(IOException e)
  {
    e.printStackTrace();
    // The post-increment compares the old count. Failures 1 through 11 only log, and the 12th (old
    // value 11) closes the owner.
    if (this.failureCount++ > 10) {
      this.owner.close();
    }
  }
  
  public final synchronized void sendNavigation(int dx, int dy, int modifiers)
  {
    try
    {
      // pressArrowKey passes single steps here, for example (0, 1) for Down.
      this.remoteComm.sendNavigationEvent("movement", dx, dy, modifiers);
      this.failureCount = 0;
    }
    catch (IOException e)
    {
      handleIoError(e);
    }
  }
  
  public final synchronized void sendSwipe(int x1, int y1, int x2, int y2)
  {
    try
    {
      this.remoteComm.sendSwipeEvent("swipe", x1, y1, x2, y2);
    }
    catch (IOException e)
    {
      handleIoError(e);
    }
  }
  
  public final synchronized void sendClick()
  {
    try
    {
      // A click is sent as a press followed at once by a release, with zero offsets and modifiers.
      this.remoteComm.sendNavigationEvent("click", 0, 0, 0);
      this.remoteComm.sendNavigationEvent("unclick", 0, 0, 0);
    }
    catch (IOException e)
    {
      handleIoError(e);
    }
  }
  
  public final synchronized void sendKey(String keyEvent, int keyCode, int modifiers)
  {
    try
    {
      this.remoteComm.sendKeyEvent(keyCode, modifiers, keyEvent);
      System.out.println("Send " + keyCode);
      this.failureCount = 0;
    }
    catch (IOException e)
    {
      handleIoError(e);
    }
  }
  
  @Override
  public final Snapshot getLanguage(boolean paramBoolean)
  {
    // Delegates to the screenshot thread. false accepts the latest image at once; true waits for
    // one newer than the last one returned.
    return this.screenshotThread.awaitImage(paramBoolean);
  }
  
  /**
   * Alt, given as either ALT_DOWN_MASK (0x200) or the legacy ALT_MASK (0x8), sets bit 0x1.
   * SHIFT_MASK (0x1) sets 0x2, plus 0x20 if the key location is KEY_LOCATION_LEFT (2) and 0x40
   * otherwise, including for non-key events. For example, left Shift gives 0x22.
   */
  public static int getModifierFlags(InputEvent event)
  {
    int modifiers = 0;
    int keyLocation = 0;
    if ((event instanceof KeyEvent)) {
      keyLocation = ((KeyEvent)event).getKeyLocation();
    }
    if (((event.getModifiers() & 0x200) != 0) || (
      (event.getModifiers() & 0x8) != 0)) {
      modifiers |= 0x1;
    }
    if ((event.getModifiers() & 0x1) != 0)
    {
      modifiers |= 0x2;
      if (keyLocation == 2) {
        modifiers |= 0x20;
      } else {
        modifiers |= 0x40;
      }
    }
    return modifiers;
  }
  
  /**
   * 37 to 40 are KeyEvent.VK_LEFT, VK_UP, VK_RIGHT and VK_DOWN. Any other code gives false.
   */
  public static boolean isArrowKey(int keyCode)
  {
    boolean arrowKey = false;
    switch (keyCode)
    {
    case 40: 
    case 37: 
    case 39: 
    case 38: 
      arrowKey = true;
    }
    return arrowKey;
  }
  
  /**
   * Each arrow becomes one navigation step: Down (40) is (0, 1), Left (37) is (-1, 0), Right (39)
   * is (1, 0) and Up (38) is (0, -1). Other codes send nothing.
   */
  public final void pressArrowKey(int keyCode, int modifiers)
  {
    switch (keyCode)
    {
    case 40: 
      sendNavigation(0, 1, modifiers);
      break;
    case 37: 
      sendNavigation(-1, 0, modifiers);
      break;
    case 39: 
      sendNavigation(1, 0, modifiers);
      break;
    case 38: 
      sendNavigation(0, -1, modifiers);
    }
  }
  
  /**
   * Digits 1 through 9 are replaced by the letter codes VK_W, VK_E, VK_R, VK_S, VK_D, VK_F, VK_Z,
   * VK_X and VK_C. For example, '5' yields 68 (VK_D). '0' and non-digits return keyCode unchanged.
   */
  public static int mapDigitKey(int keyCode, char ch)
  {
    if (Character.isDigit(ch)) {
      if (ch == '1') {
        keyCode = 87;
      } else if (ch == '3') {
        keyCode = 82;
      } else if (ch == '2') {
        keyCode = 69;
      } else if (ch == '4') {
        keyCode = 83;
      } else if (ch == '5') {
        keyCode = 68;
      } else if (ch == '6') {
        keyCode = 70;
      } else if (ch == '7') {
        keyCode = 90;
      } else if (ch == '8') {
        keyCode = 88;
      } else if (ch == '9') {
        keyCode = 67;
      }
    }
    return keyCode;
  }
  
  @Override
  public final boolean touchDown(int x, int y)
  {
    // touchEvent handles I/O errors itself, so false here comes only from an unchecked exception.
    try
    {
      touchEvent("fingerDown", x, y);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  @Override
  public final boolean touchUp(int x, int y)
  {
    try
    {
      touchEvent("fingerUp", x, y);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  @Override
  public final boolean touchMove(int x, int y)
  {
    // Moves are not forwarded, and the result is always false.
    return false;
  }
  
  @Override
  public final boolean tapElement(HardwareKey element)
  {
    // The hardware key's defaultValue names the button, and a tap sends it with the keydown event
    // type.
    return pressButton("keydown", element.defaultValue);
  }
  
  @Override
  public final boolean longPressElement(HardwareKey element)
  {
    // A long press sends the same button name with the keyup event type.
    return pressButton("keyup", element.defaultValue);
  }
  
  private boolean pressButton(String eventType, String button)
  {
    try
    {
      int key;
      // Names are matched case-insensitively. An unknown name throws, and the catch turns that
      // into false. The up, down, right and left codes are the same values isArrowKey tests.
      if (button.equalsIgnoreCase("menu")) {
        key = 4098;
      } else if (button.equalsIgnoreCase("back")) {
        key = 8;
      } else if (button.equalsIgnoreCase("on")) {
        key = 17;
      } else if (button.equalsIgnoreCase("off")) {
        key = 18;
      } else if (button.equalsIgnoreCase("up")) {
        key = 38;
      } else if (button.equalsIgnoreCase("down")) {
        key = 40;
      } else if (button.equalsIgnoreCase("right")) {
        key = 39;
      } else if (button.equalsIgnoreCase("left")) {
        key = 37;
      } else {
        throw new IllegalArgumentException("No KeyCode found for button: " + 
          button);
      }
      sendKey(eventType, key, 0);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  @Override
  public final boolean sendKey(KeyEvent event)
  {
    try
    {
      // The typed character goes through the owner's sendText as a one-character string, not as a
      // raw key code.
      this.owner.sendText(new String(new char[] { event.getKeyChar() }), null, -1, false, 0, 0);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  @Override
  public final boolean releaseKey(KeyEvent event)
  {
    // Releases are not forwarded, and the result is always false.
    return false;
  }
  
  @Override
  public final synchronized byte[] getBytes()
  {
    // Called in a loop by ScreenshotThread, which decodes the bytes with ImageIO and treats a null
    // result as a failed capture. The lock keeps each capture from interleaving with input.
    return this.remoteComm
      .getScreenshot(new StringBuffer("image/png"));
  }
}
