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
  
  public MouseHandler(RecordingListener[] paramArrayOfRecordingListener, ScreenRecorder paramScreenRecorder, String paramString, boolean paramBoolean1, boolean paramBoolean2, DeviceState paramDeviceState, AbstractDevice paramAbstractDevice, boolean paramBoolean3, boolean paramBoolean4, ScreenImagePanel paramScreenImagePanel)
  {
    // The superclass receives true for both flags, whatever the first two booleans are.
    super(paramArrayOfRecordingListener, paramScreenRecorder, paramString, true, true, paramDeviceState, paramAbstractDevice, paramBoolean3, paramBoolean4, paramScreenImagePanel);
  }
  
  public void mouseReleased(MouseEvent paramMouseEvent) {}
  
  public final void superReleased(MouseEvent paramMouseEvent)
  {
    super.mouseReleased(paramMouseEvent);
  }
  
  public void mousePressed(MouseEvent paramMouseEvent) {}
  
  public final void superPressed(MouseEvent paramMouseEvent)
  {
    super.mousePressed(paramMouseEvent);
  }
  
  public void mouseExited(MouseEvent paramMouseEvent) {}
  
  public void mouseEntered(MouseEvent paramMouseEvent) {}
  
  public void mouseClicked(MouseEvent paramMouseEvent) {}
  
  public void mouseMoved(MouseEvent paramMouseEvent) {}
  
  public static void reset() {}
  
  public void mouseDragged(MouseEvent paramMouseEvent) {}
  
  public final void superDragged(MouseEvent paramMouseEvent)
  {
    super.mouseDragged(paramMouseEvent);
  }
}
