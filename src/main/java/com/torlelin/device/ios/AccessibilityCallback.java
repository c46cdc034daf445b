/*
 * Handles numbered notifications from the native accessibility layer. Code 21 stops the owner's
 * inspector by udid, and code 22 is only logged. Code 19 records the focused element's label under
 * the owner's focusLock, wakes waiters on focusChanged and, when a listener is set, looks up the
 * element's attributes on a new thread. getFocusedElement reads the label under the same lock.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class AccessibilityCallback
   implements ExperideviceLibrary.on_message_callback
{
   final AccessibilityInspectorWrapper owner;
   private String focusedElementLabel;

   AccessibilityCallback(AccessibilityInspectorWrapper arg)
   {
      this.owner = arg;
      focusedElementLabel = null;
   }

   @Override
   public int apply(int code, Pointer message)
   {
      switch (code)
      {
         case 21: // close notification
            AccessibilityInspectorWrapper._log.debug("AccessibilityCallback: got CLOSE notification for " + owner.udid + ". Calling stop.");
            AccessibilityInspectorWrapper.stop(owner.udid);
            break;

         case 22: // closed notification
            AccessibilityInspectorWrapper._log.debug("AccessibilityCallback: got CLOSED notification for " + owner.udid);
            break;

         case 19: // focused element changed
            if (message != null)
            {
               owner.focusLock.lock();

               focusedElementLabel = message != Pointer.NULL ? message.getString(0) : null;
               // The local copy gives the lookup thread a stable value even if a later
               // notification overwrites the field.
               final String label = focusedElementLabel;

               AccessibilityInspectorWrapper._log.debug("AccessibilityCallback: " + focusedElementLabel);
               owner.focusChanged.signalAll();
               owner.focusLock.unlock();
               if (owner.inspectorCallback != null)
               {
                  // The lookup runs after the lock is released, and each notification starts its
                  // own thread, so listener calls may arrive out of order.
                  Thread t = new Thread(() -> {
                     final String el = label == null ? null : owner.getAllAttributesFromElement(label);
                     owner.inspectorCallback.focusedElementDidChange(el);
                  });
                  t.start();
               }
            }
            break;
      }
      // Every code returns 0, whether it was handled or not.
      return 0;
   }

   String getFocusedElement()
   {
      try
      {
         owner.focusLock.lock();
         return focusedElementLabel;
      }
      finally
      {
         owner.focusLock.unlock();
      }
   }

}
