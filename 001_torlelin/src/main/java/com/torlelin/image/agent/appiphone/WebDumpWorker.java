/*
 * Finds a web view on the device off the Swing event thread, builds a WebDump from it and adds it
 * to the shared DumpContext. When the device supports native web views, the web view is the
 * current element. Otherwise it is found by a search by class name, with a fallback over the
 * device's other web view class names. Building and adding a dump is serialized per device serial
 * through a static lock map. Failures are logged, progress is disposed in a finally block, and
 * done then signals the Completable.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceContext;
import com.torlelin.device.Completable;
import com.torlelin.device.NoWebViewExcption;
import com.torlelin.device.NativeElement;
import com.torlelin.dump.model.UiDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.xpath.DumpContext;
import com.torlelin.utils.ProgressReporter;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebDumpWorker extends SwingWorker<Void, Void> {
   private static final Logger _log = Logger.getLogger( WebDumpWorker.class );
   private final DumpContext context;
   private final DeviceContext device;
   private final Completable completion;
   /**
    * Which match findWebView should return; the five-argument constructor leaves it at 0.
    */
   private int index = 0;
   private UiDump target = null;
   /**
    * One lock per device serial, shared by every worker in the process, so dumps for one device
    * are added one at a time while other devices proceed.
    */
   private static final ConcurrentMap<String, Object> deviceLocks = new ConcurrentHashMap<String, Object>();
   ProgressReporter progress;

   public WebDumpWorker( DumpContext context, DeviceContext device, Completable completion, UiDump target,ProgressReporter progress ) {
      this.context = context;
      this.device = device;
      this.completion = completion;
      this.target = target;
      this.progress = progress;
   }

   public WebDumpWorker( DumpContext context, DeviceContext device, Completable completion, UiDump target, int index,ProgressReporter progress ) {
      this( context, device, completion, target ,progress);
      this.index = index;
   }

   @Override
   protected Void doInBackground() {
      WebElement webView = null;
      try {
         // check if native web view
         if( device.supportsNativeWebView() && context.getCurrentElement().isWebView() ) {
            webView = new NativeElement( null, device, context.getCurrentElement() );
         } else {
            //create the class name used to look up the web view
            String wkClassName = "class=UIWebBrowserView";
            // WKWebView targets are searched by WKContentView, all others by UIWebBrowserView.
            if( DeviceContext.isWKWebView( target ) ) {
               wkClassName = "class=WKContentView";
            }

            try {
               webView = device.findWebView( wkClassName, index, null, target );
            } catch( NoWebViewExcption ex ) { // if we got here it means we couldn't find the web view with the desired class name so we try to find another web view with a different class name
               // The first class name whose search does not throw wins; if all fail or the list is
               // null, webView stays null.
               Collection<String> otherWebViewClassNames = device.getWebViewClassNames();
               if( otherWebViewClassNames != null ) {
                  for( String currWebViewClassName : otherWebViewClassNames ) {
                     try {
                        webView = device.findWebView( "class=" + currWebViewClassName, index, null );
                        break;
                     } catch( NoWebViewExcption e ) {
                        // ignore
                     }
                  }
               }
            }
         }
         // create web dump
         synchronized( getDeviceLock() ) {
            _log.info( "MultiWK: synchronized addition of document to dump" );
            WebDump dump = new WebDump( device, webView, target , progress);
            if( dump != null) {
               // add web dump to context
               context.addWebDump(dump, device.getDeviceSettings());
               }
         }
      } catch( Exception e ) {
         // Any exception is logged and swallowed, so done still runs and the caller is completed
         // on failure too.
         _log.warn( "Could not retrieve web dump", e );
      }finally{
          progress.dispose();
      }
      return null;
   }

   @Override
   protected void done() {
      completion.complete();
   }

   private Object getDeviceLock() {
      String deviceUID = device.getDeviceInfo().getSerialNumber();
      // putIfAbsent followed by get means workers racing on a new serial all receive the same
      // stored object.
      deviceLocks.putIfAbsent( deviceUID, new Object() );
      Object deviceLock = deviceLocks.get( deviceUID );
      _log.debug( "MultiWK: for device " + deviceUID + " synchronizing dump on object " + deviceLock );
      return deviceLock;
   }
}
