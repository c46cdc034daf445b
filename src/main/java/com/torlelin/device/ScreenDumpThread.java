/*
 * Runs a per-device daemon producer that captures UI frames on demand and hands the newest one to
 * callers. requestDump records the request time and wakes the producer through requestLock. It
 * then returns the latest frame if it is young enough, or waits on dumpReadyLock for the next one.
 * run captures at most one frame per second while requests arrive, and blocks on requestLock while
 * the device is offline or suspended, or after 15 seconds without a request. Frames are shared
 * across instances through a static LRU cache of 20 entries keyed by page source.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.data.LRUMap;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.tree.UiNode;

import imagestudio.ImageStudioApp;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScreenDumpThread extends Thread {
   private long lastRequestTime = 0L;
   private long lastDumpTime = 0L;
   private IndexedFrame latestDump = null;
   /**
    * Static and keyed by page source, so devices showing identical source share one IndexedFrame,
    * whose stored device and time are those of the first capture.
    */
   private static Map<String, IndexedFrame> dumpCache = LRUMap.createLRUMap(20);
   final Object requestLock = new Object();
   final Object dumpReadyLock = new Object();
   /**
    * The weak reference does not keep the device reachable; once it is collected, the device
    * counts as offline.
    */
   private final WeakReference<AbstractDevice> deviceRef;
   private final Logger log = Logger.getLogger(ScreenDumpThread.class);
   /**
    * stopped is checked only after the producer wakes from requestLock.
    */
   boolean stopped = false;
   public boolean suspended = false;

   public ScreenDumpThread(AbstractDevice device) {
      super("dump.thread." + device.getDeviceInfo().getSerialNumber());
      this.setDaemon(true);
      this.deviceRef = new WeakReference(device);
      // With duplicates set, each new thread swaps the static cache for an empty one, which every
      // instance then shares.
      if (ImageStudioApp.duplicates) {
         dumpCache = LRUMap.createLRUMap(20);
      }

   }

   private boolean isDeviceOnline() {
      AbstractDevice device = this.deviceRef.get();
      return device != null && !device.getState().equals(DeviceStatus.Error) && !device.getState().equals(DeviceStatus.Offline) ? true : false;
   }

   public final UiNode getDump(long maxAge, long maxWaitTime) {
      if (!this.isDeviceOnline()) {
         return null;
      } else {
         IndexedFrame indexedDump = this.requestDump(maxAge, maxWaitTime);
         return indexedDump != null ? indexedDump.frame : null;
      }
   }

   public final IndexedFrame requestDump(long maxAge, long maxAwaitTime) {
      if (!this.isDeviceOnline()) {
         return null;
      } else {
         this.lastRequestTime = System.currentTimeMillis();
         // Snapshot of the last dump time; if it is unchanged after the wait, no new frame arrived
         // and null is returned.
         long confirmationStamp = this.lastDumpTime;
         synchronized(this.requestLock) {
            try {
               this.requestLock.notifyAll();
            } catch (Exception e) {
               this.log.error("", e);
               throw e;
            }
         }

         synchronized(this.dumpReadyLock) {
            // E.g. maxAge 500 with a frame taken 300 ms ago returns that frame at once; at 700 ms
            // the caller waits up to maxAwaitTime.
            if (this.lastDumpTime + maxAge > System.currentTimeMillis()) {
               return this.latestDump;
            } else {
               try {
                  // A non-positive maxAwaitTime skips waiting, so the result is null unless a dump
                  // finished since the snapshot.
                  if (maxAwaitTime > 0L) {
                     this.dumpReadyLock.wait(maxAwaitTime);
                  }

                  if (confirmationStamp == this.lastDumpTime) {
                     return null;
                  } else {
                     return this.latestDump;
                  }
               } catch (InterruptedException e) {
                  this.log.error("", e);
                  return null;
               }
            }
         }
      }
   }

   @Override
   public void run() {
      while(true) {
         while(true) {
            try {
               // The producer blocks until requestDump notifies; e.g. with the last request 16 s
               // ago it waits even when the device is online.
               if (!this.isDeviceOnline() || this.suspended || this.lastRequestTime + 15000L < System.currentTimeMillis()) {
                  synchronized(this.requestLock) {
                     this.requestLock.wait();
                     if (this.stopped) {
                        return;
                     }
                  }
               }

               long currentTime = System.currentTimeMillis();
               // Keeps captures at least one second apart: a dump taken 400 ms ago means sleeping
               // 600 ms.
               if (currentTime - this.lastDumpTime < 1000L) {
                  ImageStudioHelpers.sleep(1000L - (currentTime - this.lastDumpTime));
               }

               AbstractDevice device = this.deviceRef.get();
               if (device != null) {
                  long dumpTime = System.currentTimeMillis();
                  UiNode deviceUiNode = device.captureFrame(false, true, false, false);
                  if (deviceUiNode == null) {
                     throw new InternalException(null, "dump is null", InternalException.DEVICE_INTERACTION);
                  }

                  // Fallback label used when no app info is available or its lookup fails.
                  String activity = "default";

                  try {
                     Map appInfo;
                     if (device instanceof AndroidDeviceController) {
                        AppInfo current = ((AndroidDeviceController)device).getCurrentPackage();
                        activity = current.getActivityName();
                        if (activity == null) {
                           activity = current.getPackageName();
                        }
                     } else if (device instanceof IosDeviceController) {
                        appInfo = ((IosDeviceController)device).getAppInfo();
                        activity = (String)appInfo.get(AppInfoEndpoint.BUNDLE_DYSPLAY_NAME);
                        if (activity == null) {
                           activity = (String)appInfo.get(AppInfoEndpoint.BUNDLE_IDENTIFIER);
                        }
                     }
                  } catch (Exception e) {
                     this.log.warn("Failed to get running app info", e);
                  }

                  // The captured node's activity is replaced when it has none or a real app name
                  // was found.
                  if (((DeviceUiNode)deviceUiNode).getActivity() == null || activity != null && !activity.equals("default")) {
                     ((DeviceUiNode)deviceUiNode).setActivity(activity);
                  }

                  Iterator iterator;
                  UiNode node;
                  // For Chrome pages, children of recognized elements are cleared so those
                  // elements become leaves.
                  if (device.isChrome()) {
                     List<UiNode> nodes = new LinkedList();
                     ElementAnalyzer.collectKnownElements(deviceUiNode, nodes);
                     iterator = nodes.iterator();

                     while(iterator.hasNext()) {
                        node = (UiNode)iterator.next();
                        node.getChildren().clear();
                     }
                  }

                  // Marks on-screen and top-most nodes before the frame is cached or published.
                  NativeElementNode.updateOnScreen(deviceUiNode, device.getScreenBounds());
                  NativeElementNode.markTop(deviceUiNode);
                  // reuse the cached frame when the page source is unchanged
                  IndexedFrame newDump = dumpCache.get(deviceUiNode.getSource());
                  if (newDump == null) {
                     newDump = new IndexedFrame(deviceUiNode.getSource(), deviceUiNode, dumpTime, device);
                     dumpCache.put(deviceUiNode.getSource(), newDump);
                  }

                  // latestDump and lastDumpTime change together under dumpReadyLock before waiting
                  // requesters are woken.
                  synchronized(this.dumpReadyLock) {
                     this.latestDump = newDump;
                     this.lastDumpTime = dumpTime;
                     this.dumpReadyLock.notifyAll();
                  }
               }
            } catch (Exception e) {
               this.log.error("Error in producer dump thread", e);
            }
         }
      }
   }
}
