package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;

import imagestudio.model.DeviceState;

import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * All plain mouse callbacks do nothing. Events reach the EventRecorder handlers only through
 * superPressed, superReleased and superDragged, which lets the caller decide when a gesture is
 * recorded.
 */
public class MouseHandler
  extends EventRecorder
{
  static
  {
    Logger.getLogger(MouseHandler.class);
  }
  
  public MouseHandler(RecordingListener[] listeners, ScreenRecorder session, String title, boolean asciiOnly, boolean ignoreTab, DeviceState model, AbstractDevice device, boolean dragMode, boolean elementMode, ScreenImagePanel deviceView)
  {
    // The superclass receives true for both flags, whatever the first two booleans are.
    super(listeners, session, title, true, true, model, device, dragMode, elementMode, deviceView);
  }
  
  public void mouseReleased(MouseEvent e) {}
  
  public final void superReleased(MouseEvent e)
  {
    super.mouseReleased(e);
  }
  
  public void mousePressed(MouseEvent e) {}
  
  public final void superPressed(MouseEvent e)
  {
    super.mousePressed(e);
  }
  
  public void mouseExited(MouseEvent e) {}
  
  public void mouseEntered(MouseEvent e) {}
  
  public void mouseClicked(MouseEvent e) {}
  
  public void mouseMoved(MouseEvent e) {}
  
  public static void reset() {}
  
  public void mouseDragged(MouseEvent e) {}
  
  public final void superDragged(MouseEvent e)
  {
    super.mouseDragged(e);
  }
}
