/*
 * Binds the experidevice native library with JNA direct mapping: the static block loads it once
 * and registers the static native methods below by name, so calls go straight to C functions. Most
 * functions come in pairs: a deprecated overload taking raw Pointers and a newer one taking
 * Strings, typed handles and buffers. Create functions return handles through PointerByReference;
 * these are wrapped in the PointerType classes and passed back to the use and cleanup calls, while
 * the callback interfaces let native threads call into Java.
 */
package com.torlelin.device.ios;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.List;

public class ExperideviceLibrary implements Library {
   public static final String JNA_LIBRARY_NAME = "experidevice";
   public static final NativeLibrary JNA_NATIVE_LIB;
   /**
    * Status values: SUCCESS is 0 and the named failures are negative. The INSTRUMENTS_* constants
    * are callback message kinds, so 0 means SUCCESS when a call returns it but INSTRUMENTS_MESSAGE
    * when it arrives as a callback type, and the caller must know which one it holds.
    */
   public static final int EXPERIDEVICE_INVALID_ARG = -1;
   public static final int EXPERIDEVICE_CONNECTION_ERROR = -3;
   public static final int EXPERIDEVICE_INSTRUMENTS_IS_CLOSING = 4;
   public static final int EXPERIDEVICE_WEBINSPECTOR_RESULT = 5;
   public static final int EXPERIDEVICE_UNKNOWN_ERROR = -2;
   public static final int EXPERIDEVICE_INTERNAL_ERROR_PREFIX = -10000;
   public static final int EXPERIDEVICE_SUCCESS = 0;
   public static final int EXPERIDEVICE_INSTRUMENTS_RUN_TASK_RESPONSE = 6;
   public static final int EXPERIDEVICE_INSTRUMENTS_NOTIFICATION = 1;
   public static final int EXPERIDEVICE_INSTRUMENTS_MESSAGE = 0;
   public static final int EXPERIDEVICE_INSTRUMENTS_ERROR = 2;
   public static final int EXPERIDEVICE_WEBINSPECTOR_NO_PAGE = -50;
   public static final int EXPERIDEVICE_INSTRUMENTS_IS_ALIVE_QUERY = 3;
   public static final int EXPERIDEVICE_SERVICE_ERROR = -4;

   static {
      // Loads the library by name from JNA's search path once, at class initialization; if it
      // cannot be found, the class fails to initialize and every later use of it fails too.
      JNA_NATIVE_LIB = NativeLibrary.getInstance("experidevice");
      // All overloads of a name bind to the same C symbol, which is why the Pointer, String and
      // handle variants can sit side by side.
      Native.register(ExperideviceLibrary.class, JNA_NATIVE_LIB);
   }

   /**
    * Deprecated forms take raw Pointers for strings and out-slots, so the caller must supply
    * native memory itself. The String forms let JNA copy each Java string into a temporary native
    * char* for the duration of the call.
    */
   @Deprecated
   public static native Pointer get_applications_info(Pointer udid);

   /**
    * Returns a raw Pointer to native data rather than a String, so reading it is left to the
    * caller.
    */
   public static native Pointer get_applications_info(String udid);

   public static native void experifree(Pointer ptr);

   @Deprecated
   public static native int retrieve_app_path(Pointer udid, Pointer bundleId, PointerByReference path, IntByReference length);

   /**
    * The path address comes back through the PointerByReference and its length through the
    * IntBuffer, which therefore needs room for at least one int.
    */
   public static native int retrieve_app_path(String udid, String bundleId, PointerByReference path, IntBuffer length);

   @Deprecated
   public static native int create_experishotr(Pointer udid, Pointer screenshotr);

   /**
    * The handle address comes back in screenshotr; wrapped in experi_screenshotr_t, it feeds the
    * get_one_* calls and clean_experishotr.
    */
   public static native int create_experishotr(String udid, PointerByReference screenshotr);

   /**
    * Same call, for a udid that already sits in native memory.
    */
   public static native int create_experishotr(Pointer udid, PointerByReference screenshotr);

   @Deprecated
   public static native int get_one_screen(Pointer screenshotr, PointerByReference data, LongByReference size);

   /**
    * Image bytes come back as an address in data and a byte count in size.
    */
   public static native int get_one_screen(ExperideviceLibrary.experi_screenshotr_t screenshotr, PointerByReference data, LongBuffer size);

   @Deprecated
   public static native int get_one_sliced_screen(Pointer screenshotr, PointerByReference data, LongByReference size, PointerByReference slices, LongByReference slicesSize, int columns, int rows, int quality);

   /**
    * Also fills slices and slicesSize; columns, rows and quality pass through unchanged.
    */
   public static native int get_one_sliced_screen(ExperideviceLibrary.experi_screenshotr_t screenshotr, PointerByReference data, LongBuffer size, PointerByReference slices, LongBuffer slicesSize, int columns, int rows, int quality);

   @Deprecated
   public static native int get_one_compressed_screen(Pointer screenshotr, PointerByReference data, LongByReference size, int quality);

   public static native int get_one_compressed_screen(ExperideviceLibrary.experi_screenshotr_t screenshotr, PointerByReference data, LongBuffer size, int quality);

   @Deprecated
   public static native void clean_experishotr(Pointer screenshotr);

   public static native void clean_experishotr(ExperideviceLibrary.experi_screenshotr_t screenshotr);

   @Deprecated
   public static native void enable_xcode6_mode(Pointer instruments);

   public static native void enable_xcode6_mode(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native void enable_ios8_mode(Pointer instruments);

   public static native void enable_ios8_mode(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native int enqueue_automation_command(Pointer instruments, Pointer command);

   /**
    * Queues a command on an instruments handle; JNA's native copy of the String lives only for
    * this call.
    */
   public static native int enqueue_automation_command(ExperideviceLibrary.experi_instruments_t instruments, String command);

   @Deprecated
   public static native int create_instruments(Pointer udid, int flags, ExperideviceLibrary.on_instruments_message callback, Pointer instruments);

   /**
    * The callback object must stay strongly referenced on the Java side for as long as native code
    * may invoke it; if it is garbage collected, later native calls into it fail.
    */
   public static native int create_instruments(String udid, int flags, ExperideviceLibrary.on_instruments_message callback, PointerByReference instruments);

   public static native int create_instruments(Pointer udid, int flags, ExperideviceLibrary.on_instruments_message callback, PointerByReference instruments);

   @Deprecated
   public static native int run_instruments(Pointer instruments, Pointer appPath, Pointer script, Pointer output);

   public static native int run_instruments(ExperideviceLibrary.experi_instruments_t instruments, String appPath, String script, String output);

   @Deprecated
   public static native int launch_via_instruments(Pointer instruments, Pointer bundleId, Pointer arguments);

   public static native int launch_via_instruments(ExperideviceLibrary.experi_instruments_t instruments, String bundleId, String arguments);

   @Deprecated
   public static native void clean_instruments(Pointer instruments);

   public static native void clean_instruments(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native int monitor_instruments_connection(Pointer instruments);

   public static native int monitor_instruments_connection(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native void send_home(Pointer instruments);

   public static native void send_home(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native int getPidForProcess(Pointer instruments, Pointer processName);

   public static native int getPidForProcess(ExperideviceLibrary.experi_instruments_t instruments, String processName);

   @Deprecated
   public static native Pointer instrumens_get_running_processes(Pointer instruments);

   public static native Pointer instrumens_get_running_processes(ExperideviceLibrary.experi_instruments_t instruments);

   @Deprecated
   public static native void killPid(Pointer instruments, long pid);

   /**
    * pid is a long here while getPidForProcess returns an int, so a caller widens the value it
    * got.
    */
   public static native void killPid(ExperideviceLibrary.experi_instruments_t instruments, long pid);

   @Deprecated
   public static native int processIdentifierForBundleIdentifier(Pointer instruments, Pointer bundleId);

   public static native int processIdentifierForBundleIdentifier(ExperideviceLibrary.experi_instruments_t instruments, String bundleId);

   @Deprecated
   public static native int webinspector_create(Pointer udid, int flags, ExperideviceLibrary.on_instruments_message callback, int timeout, Pointer inspector);

   /**
    * Adds a timeout to what create_instruments takes; the callback must likewise stay reachable
    * while native code can call it.
    */
   public static native int webinspector_create(String udid, int flags, ExperideviceLibrary.on_instruments_message callback, int timeout, PointerByReference inspector);

   public static native int webinspector_create(Pointer udid, int flags, ExperideviceLibrary.on_instruments_message callback, int timeout, PointerByReference inspector);

   @Deprecated
   public static native int webinspector_send_command(Pointer command, Pointer inspector, int timeout);

   public static native int webinspector_send_command(String command, ExperideviceLibrary.experi_webinspector_t inspector, int timeout);

   @Deprecated
   public static native int webinspector_send_command_to_tab(Pointer command, int tabId, Pointer inspector, int timeout);

   /**
    * Like webinspector_send_command, but aimed at one tab whose id comes from
    * webinspector_list_tabs.
    */
   public static native int webinspector_send_command_to_tab(String command, int tabId, ExperideviceLibrary.experi_webinspector_t inspector, int timeout);

   @Deprecated
   public static native int webinspector_navigate(int tabId, Pointer url, Pointer inspector, int timeout);

   public static native int webinspector_navigate(int tabId, String url, ExperideviceLibrary.experi_webinspector_t inspector, int timeout);

   @Deprecated
   public static native int webinspector_list_tabs(Pointer inspector, PointerByReference tabs, IntByReference count);

   /**
    * Writes the address of an array of experi_webinspector_tab entries into tabs and their number
    * into count; element i starts at i times the struct size.
    */
   public static native int webinspector_list_tabs(ExperideviceLibrary.experi_webinspector_t inspector, PointerByReference tabs, IntBuffer count);

   /**
    * Expects the tabs address and the count that webinspector_list_tabs produced.
    */
   public static native void webinspector_free_tabs(Pointer tabs, int count);

   @Deprecated
   public static native void webinspector_free(Pointer inspector);

   public static native void webinspector_free(ExperideviceLibrary.experi_webinspector_t inspector);

   @Deprecated
   public static native int launch_via_debugserver(Pointer udid, Pointer appPath, Pointer arguments, ExperideviceLibrary.on_instruments_message callback, int flags, int timeout);

   /**
    * Launches through debugserver straight from a udid, with no instruments handle; the callback
    * must stay reachable while native code can call it.
    */
   public static native int launch_via_debugserver(String udid, String appPath, String arguments, ExperideviceLibrary.on_instruments_message callback, int flags, int timeout);

   @Deprecated
   public static native Pointer get_device_info(Pointer udid, int infoType);

   public static native Pointer get_device_info(String udid, int infoType);

   @Deprecated
   public static native int is_device_paired(Pointer udid);

   public static native int is_device_paired(String udid);

   @Deprecated
   public static native int is_developer_mode_enabled(Pointer udid);

   public static native int is_developer_mode_enabled(String udid);

   /**
    * The logger callback must stay referenced for as long as the library may log through it.
    */
   public static native int register_logger(ExperideviceLibrary.log_message logger);

   public static native int ignore_abort_signal();

   public static native void set_usb_debug_level(int level);

   @Deprecated
   public static native int experi_install_app(Pointer udid, Pointer appPath, PointerByReference error);

   /**
    * An error message address comes back through error.
    */
   public static native int experi_install_app(String udid, String appPath, PointerByReference error);

   @Deprecated
   public static native int experi_uninstall_app(Pointer udid, Pointer bundleId, PointerByReference error);

   public static native int experi_uninstall_app(String udid, String bundleId, PointerByReference error);

   @Deprecated
   public static native int experi_device_restart(Pointer udid);

   public static native int experi_device_restart(String udid);

   @Deprecated
   public static native int experi_device_sleep(Pointer udid);

   public static native int experi_device_sleep(String udid);

   @Deprecated
   public static native int experi_start_syslog(Pointer udid, ExperideviceLibrary.syslog_cb callback, Pointer syslog);

   /**
    * The callback receives one byte per call, so any line assembly is up to the Java side; the
    * session handle comes back in syslog.
    */
   public static native int experi_start_syslog(String udid, ExperideviceLibrary.syslog_cb callback, PointerByReference syslog);

   public static native int experi_start_syslog(Pointer udid, ExperideviceLibrary.syslog_cb callback, PointerByReference syslog);

   @Deprecated
   public static native int experi_stop_syslog(Pointer syslog);

   /**
    * Takes the handle made from what experi_start_syslog wrote.
    */
   public static native int experi_stop_syslog(ExperideviceLibrary.experi_syslog_t syslog);

   public static native Pointer experi_syslog_get(ExperideviceLibrary.experi_syslog_t syslog);

   public static native void enable_restart_dtservicehub(ExperideviceLibrary.experi_instruments_t instruments);

   public static native void disable_restart_dtservicehub(ExperideviceLibrary.experi_instruments_t instruments);

   /**
    * Pairs with disable_sampling_pid; sample_energy_attributes_of_pid reads the same pid in
    * between.
    */
   public static native void enable_sampling_pid(ExperideviceLibrary.experi_instruments_t instruments, int pid);

   /**
    * Returns a plist string owned by native code; release it with experifree.
    */
   public static native Pointer sample_energy_attributes_of_pid(ExperideviceLibrary.experi_instruments_t instruments, int pid);

   public static native void disable_sampling_pid(ExperideviceLibrary.experi_instruments_t instruments, int pid);

   /**
    * The callback receives usage XML as a Pointer; keep it referenced until
    * stop_resource_usage_info has run.
    */
   public static native void start_resource_usage_info(ExperideviceLibrary.experi_instruments_t instruments, ExperideviceLibrary.on_resource_usage_message callback);

   public static native void stop_resource_usage_info(ExperideviceLibrary.experi_instruments_t instruments);

   /**
    * Latitude and longitude travel as strings, so the caller chooses their formatting.
    */
   public static native int set_device_location(String udid, String latitude, String longitude);

   public static native int reset_device_location(String udid);

   public static native int device_pairing_status(String udid);

   /**
    * Turns a status returned by device_pairing_status into a text Pointer.
    */
   public static native Pointer str_pairing_status(int status);

   public static native int experi_download_container(String udid, String bundleId, String destinationPath);

   public static native int get_device_crash_log(String udid, String destinationPath);

   public static native int copy_device_crash_logs_since(String udid, String destinationPath, long sinceSeconds);

   /**
    * The service handle comes back in service; wrapped in experi_dtxservice, it serves the other
    * accessibility calls and dtxservice_cleanup. The callback must stay reachable meanwhile.
    */
   public static native int accessibility_inspector_create(String udid, PointerByReference service, ExperideviceLibrary.on_message_callback callback);

   /**
    * JNA copies the returned char* into a new Java String and does not free the native buffer.
    */
   public static native String accessibility_inspector_get_attribute(ExperideviceLibrary.experi_dtxservice service, String elementId, String attributeName);

   public static native void accessibility_inspector_move(ExperideviceLibrary.experi_dtxservice service, int direction);

   public static native void accessibility_inspector_perform_activate(ExperideviceLibrary.experi_dtxservice service, String elementId);

   public static native void dtxservice_cleanup(ExperideviceLibrary.experi_dtxservice service);

   /**
    * Opaque native handles: the address is written by the create functions and handed back to the
    * native calls unchanged.
    */
   public static class experi_screenshotr_t extends PointerType {
      public experi_screenshotr_t(Pointer address) {
         super(address);
      }

      /**
       * Leaves the address null; JNA needs this constructor when it creates an instance itself.
       */
      public experi_screenshotr_t() {
         super();
      }
   }

   /**
    * A separate subclass per handle kind means the compiler rejects, for example, a screenshot
    * handle where an instruments handle is expected.
    */
   public static class experi_instruments_t extends PointerType {
      public experi_instruments_t(Pointer address) {
         super(address);
      }

      public experi_instruments_t() {
         super();
      }
   }

   public static class experi_webinspector_t extends PointerType {
      public experi_webinspector_t(Pointer address) {
         super(address);
      }

      public experi_webinspector_t() {
         super();
      }
   }

   public static class experi_syslog_t extends PointerType {
      public experi_syslog_t(Pointer address) {
         super(address);
      }

      public experi_syslog_t() {
         super();
      }
   }

   public static class experi_dtxservice extends PointerType {
      public experi_dtxservice(Pointer address) {
         super(address);
      }

      public experi_dtxservice() {
         super();
      }
   }

   /**
    * One entry of the array that webinspector_list_tabs returns; the array is released with
    * webinspector_free_tabs.
    */
   public static class experi_webinspector_tab extends Structure {
      /**
       * The field order below must match the native layout: an int id followed by two char*
       * strings, which JNA reads into Java Strings.
       */
      public int id;
      public String title;
      public String url;

      public experi_webinspector_tab() {
         super();
      }

      public experi_webinspector_tab(Pointer address) {
         super(address);
         // Copies the native bytes into id, title and url at once; without read(), the fields
         // would keep their defaults (0 and null).
         read();
      }

      @Override
      protected List<String> getFieldOrder() {
         return Arrays.asList("id", "title", "url");
      }
   }

   /**
    * Called from a native thread with the message kind (EXPERIDEVICE_INSTRUMENTS_*) and the text.
    */
   public interface on_instruments_message extends com.sun.jna.Callback {
      int apply(int type, Pointer message);
   }

   public interface on_message_callback extends com.sun.jna.Callback {
      int apply(int code, Pointer message);
   }

   public interface on_resource_usage_message extends com.sun.jna.Callback {
      /**
       * usageXml is the native address of the text; turning it into a string is up to the
       * implementation.
       */
      void apply(Pointer usageXml);
   }

   /**
    * Log level 0 is error, 1 is info, any other is debug.
    */
   public interface log_message extends com.sun.jna.Callback {
      void apply(int level, Pointer message);
   }

   public interface syslog_cb extends com.sun.jna.Callback {
      void apply(byte c);
   }
}
