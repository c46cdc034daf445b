/*
 * Wraps one dumped Android UI element as a device tree node, scaling its pixel rectangle by
 * per-axis factors and filling the inherited property map with NodeAttribute entries when init
 * runs. When AgentFlags.uftAddon is set, several properties are stored under alternate keys, and
 * getPropertyValue maps the standard names onto those keys so callers can keep using the standard
 * names. The inherited locked flag makes init populate the node once. init also builds one child
 * node per dumped child, passing the same scale factors down so the whole subtree shares one
 * coordinate space.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.tree.NodeAttribute;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;

public final class ScaledUiElement extends DeviceUiNode {
   private AndroidUiElement element = null;
   /**
    * Both factors default to 1, which leaves coordinates unscaled; the constructor replaces them
    * only as a pair.
    */
   private double scaleX = 1d, scaleY = 1d;

   public ScaledUiElement(AndroidUiElement element, ScaledUiElement parent, String layoutName, double sX, double sY) {
      super(parent, layoutName);
      this.element = element;

      // Scaling applies only when both factors are positive: with sX=2 and sY=0, neither axis is
      // scaled.
      if (sX > 0 && sY > 0) {
         //If coordinates are to be scaled.
         scaleX = sX;
         scaleY = sY;
      }
   }

   @Override
   public final String getPropertyValue(String key) {
      // Without the flag the key passes through unchanged, as do keys the switch does not list,
      // such as "text" or "checked".
      if (AgentFlags.uftAddon) {
         switch(key) {
         case "hint":
            key = "placeholder";
            break;
         case "id":
            key = "identifier";
            break;
         case "class":
            key = "android_class";
            break;
         case "contentDescription":
            key = "accessibilitylabel";
            break;
         case "textColor":
            key = "foreground";
            break;
         case "backColor":
            key = "background";
            break;
         }
      }

      return super.getPropertyValue(key);
   }

   @Override
   public final void init() {
      // locked is set only at the end of a full run, so repeat calls neither rebuild properties
      // nor add the children a second time.
      if (locked) {
         return;
      }

      init(element.getClazz());

      // Each field is scaled on its own and truncated by the int cast: x=101 and width=33 at
      // scaleX=0.5 give x=50 and width=16.
      bounds = new Rectangle((int)(element.getX() * scaleX),(int)(element.getY() * scaleY), (int)(element.getW() * scaleX), (int)(element.getH() * scaleY));
      // deviceBounds refers to the same Rectangle object as bounds, not to a copy, so a change
      // made through one shows through the other.
      deviceBounds = bounds;

      if (element.getId() != null) {
         String k = AgentFlags.uftAddon ? "identifier" : "id";
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = element.getId();
         properties.put(k, att);
      }

      if (element.getText() != null) {
         NodeAttribute a =new NodeAttribute();
         a.type = "text";
         a.value = element.getText();
         properties.put("text", a);
      }
      // The hint is skipped when it is null, empty or the literal text "null"; the error property
      // below follows the same rule.
      if (element.getHint() != null && !element.getHint().isEmpty() && !"null".equals(element.getHint())) {
         String k = AgentFlags.uftAddon ? "placeholder" : "hint";
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = element.getHint();
         att.writable = true;
         properties.put(k, att);
      }
      if (element.getError() != null && !element.getError().isEmpty()
            && !"null".equals(element.getError())) {
         NodeAttribute att = new NodeAttribute();
         att.type = "error";
         att.value = element.getError();
         att.writable = true;
         properties.put("error", att);
      }

      if (element.getClazz() != null) {
         String k = AgentFlags.uftAddon ? "android_class" : "class";
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = element.getClazz();
         properties.put(k, att);
      }

      // Besides writing the property, this step stores the value in the inherited knownSuperClass
      // field.
      if (element.getKnownSuperClass() != null) {
         String k = AgentFlags.uftAddon ? "known_class" : "knownSuperClass";
         knownSuperClass = element.getKnownSuperClass();
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = knownSuperClass;
         properties.put(k, att);
      }

      if (element.getChecked() != null) {
         NodeAttribute att = new NodeAttribute();
         att.type = "checked";
         att.value = element.getChecked();
         att.writable = true;
         properties.put("checked", att);
      }

      if (element.getFocused() != null) {
         NodeAttribute att = new NodeAttribute();
         att.type = "focused";
         att.value = element.getFocused();
         att.writable = true;
         properties.put("focused", att);
      }

      if (element.getCd() != null) {
         String k = AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription";
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = element.getCd();
         att.writable = true;
         properties.put(k, att);
      }

      if (element.getScroll() != null) {
         NodeAttribute att = new NodeAttribute();
         att.type = "scroll";
         att.value = element.getScroll();
         att.writable = false;
         properties.put("scroll", att);
      }
      if (element.getTextColor() != null) {
         try {
            // The colour is parsed as a decimal int and written as six uppercase hex digits for
            // red, green and blue, with any top byte dropped. For 255 the steps give "00", "00"
            // and "FF", so the value is "0x0000FF". A value that does not parse lands in the catch
            // below, and the property is left out.
            int rgb = Integer.parseInt(element.getTextColor());
            StringBuffer sb = new StringBuffer();
            sb.append("0x");
            // The shift binds tighter than the mask, so each channel is (rgb >> 16) & 0xFF, which
            // lies in 0..255; one-digit results are zero-padded to two.
            String cc = Integer.toString(rgb >> 16 & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            cc = Integer.toString(rgb >> 8 & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            cc = Integer.toString(rgb & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            String k = AgentFlags.uftAddon ? "foreground" : "textColor";
            NodeAttribute att = new NodeAttribute();
            att.type = k;
            att.value = sb.toString();
            properties.put(k, att);
         } catch (Exception e) {
         }
      }
      if (element.getBackColor() != null) {
         try {
            // Background colour uses the same decimal parse and six-digit hex layout as the text
            // colour above.
            int rgb = Integer.parseInt(element.getBackColor());
            StringBuffer sb = new StringBuffer();
            sb.append("0x");
            String cc = Integer.toString(rgb >> 16 & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            cc = Integer.toString(rgb >> 8 & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            cc = Integer.toString(rgb & 0xFF, 16).toUpperCase();
            if (cc.length() == 1){
               cc = "0" + cc;
            }
            sb.append(cc);
            String k = AgentFlags.uftAddon ? "background" : "backColor";
            NodeAttribute att = new NodeAttribute();
            att.type = k;
            att.value = sb.toString();
            properties.put(k, att);
         } catch (Exception e) {
         }
      }
      if (element.getTime() != null) {
         NodeAttribute att = new NodeAttribute();
         att.type = "time";
         att.value = element.getTime();
         att.writable = true;
         properties.put("time", att);
      }
      if (element.getDate() != null) {
         NodeAttribute att = new NodeAttribute();
         att.type = "date";
         att.value = element.getDate();
         att.writable = true;
         properties.put("date", att);
      }

      // enabled is written on every run, with no null check, unlike the optional properties above.
      NodeAttribute a = new NodeAttribute();
      a.type = "enabled";
      a.value = String.valueOf(element.isEnabled());
      a.writable = false;
      properties.put("enabled", a);

      //bounds
      if (bounds != null){
         // bounds was assigned a new Rectangle above, so the position and size properties are
         // written on every run of init.
         String k = AgentFlags.uftAddon ? "dev_x" : "x";
         NodeAttribute att = new NodeAttribute();
         att.type = k;
         att.value = String.valueOf(bounds.x);
         att.writable = false;
         properties.put(k, att);
         k = AgentFlags.uftAddon ? "dev_y" : "y";
         att = new NodeAttribute();
         att.type = k;
         att.value = String.valueOf(bounds.y);
         att.writable = false;
         properties.put(k, att);
         k = AgentFlags.uftAddon ? "dev_width" : "width";
         att = new NodeAttribute();
         att.type = k;
         att.value = String.valueOf(bounds.width);
         att.writable = false;
         properties.put(k, att);
         k = AgentFlags.uftAddon ? "dev_height" : "height";
         att = new NodeAttribute();
         att.type = k;
         att.value = String.valueOf(bounds.height);
         att.writable = false;
         properties.put(k, att);
         // A z of -1 marks that no z value is set, and no property is written for it.
         if (element.getZ() != -1) {
            a = new NodeAttribute();
            a.type = "z";
            a.value = String.valueOf(element.getZ());
            a.writable = false;
            properties.put("z", a);
         }
      }

      // hidden is the inverse of isDisplayed; writable is not set here, so it keeps the
      // NodeAttribute default.
      a = new NodeAttribute();
      a.type = "hidden";
      a.value = String.valueOf(!element.isDisplayed());
      properties.put("hidden", a);

      AndroidUiElement [] childs = element.getChildren();

      // Each child gets this node as parent, a null layout name and the same scale factors. A null
      // children array leaves the node as a leaf.
      if (childs != null) {
         for (AndroidUiElement e : childs) {
            children.add(new ScaledUiElement(e, this, null, scaleX, scaleY));
         }
      }

      // micclass is added last, after the children are attached and every other property is in
      // place.
      if (AgentFlags.uftAddon) {
         properties.put("micclass", new NodeAttribute("micclass",
               TestableFactory.getMClass(this).getSimpleName(), false));
      }

      // The lock is set only after all steps above have completed.
      locked = true;
   }
}
