/*
 * Classifies devices as phone, tablet, watch or unknown, mapping to and from names.
 */
package com.torlelin.device;

public enum DeviceCategory {
   PHONE,
   TABLET,
   WATCH,
   UNKNOWN;

   private DeviceCategory() {
   }

   @Override
   public final String toString() {
      // Yields the upper-case constant name, so fromName(c.toString()) returns c for every
      // constant.
      switch(this) {
      case PHONE:
         return "PHONE";
      case TABLET:
         return "TABLET";
      case WATCH:
         return "WATCH";
      case UNKNOWN:
         return "UNKNOWN";
      default:
         return "UNKNOWN";
      }
   }

   /**
    * Matches case-insensitively, so "Tablet" gives TABLET; null or any other text gives UNKNOWN.
    */
   public static DeviceCategory fromName(String name) {
      if (name == null) {
         return UNKNOWN;
      } else {
         switch(name.toLowerCase()) {
         case "phone":
            return PHONE;
         case "tablet":
            return TABLET;
         case "watch":
            return WATCH;
         default:
            return UNKNOWN;
         }
      }
   }

   /** As fromName, by the name the cloud server and the device properties give. */
   public static DeviceCategory toDeviceCategory(String name) {
      return fromName(name);
   }

   /**
    * Same mapping as fromName, including UNKNOWN for null.
    */
   public static DeviceCategory fromString(String name) {
      return fromName(name);
   }
}
