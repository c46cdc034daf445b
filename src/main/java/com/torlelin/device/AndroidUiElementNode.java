/*
 * Wraps one AndroidUiElement as a node of the element tree. The constructor only stores the
 * element and the scale factors; init() then scales the bounds, fills the property map from the
 * element's fields and creates one unscaled child node per child element. When AgentFlags.uftAddon
 * is set, several properties are stored under alternate names, and getPropertyValue maps the
 * legacy names onto them so lookups by either name resolve. This class adds properties and
 * children only inside init().
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Element tree node for one AndroidUiElement. Properties, scaled bounds and children are built
 * lazily in init().
 */
public class AndroidUiElementNode extends SimpleDumpNode {
    /**
     * init() reads this element without a null check, starting with getClazz() before anything is
     * set.
     */
    private AndroidUiElement element = null;
    /**
     * Device coordinates are multiplied by these factors to get node bounds, so 1.0 leaves them
     * unchanged.
     */
    private double scaleX = 1.0, scaleY = 1.0;
    /**
     * Keeps init() from rebuilding properties and from adding the same children a second time.
     */
    private boolean init = false;

    static Logger _log = LoggerFactory.getLogger(AndroidUiElementNode.class);

    /**
     * Child nodes are built with a null nodeName and the parent's factors. E.g. factors 0.5 and 0
     * leave both at 1.0, so one bad factor turns off scaling on both axes.
     */
    public AndroidUiElementNode(AndroidUiElement elem, AndroidUiElementNode parent, String nodeName, double scaleX, double scaleY) {
        super(parent, nodeName);
        this.element = elem;
        // The 1.0 defaults stay unless both factors are positive.
        if (scaleX > 0 && scaleY > 0) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

    }

    @Override
    public String getPropertyValue(String name) {

        // Lets lookups by legacy names find the properties stored under new names.
        if(AgentFlags.uftAddon){
            // Each case matches a name that init() uses under uftAddon, e.g. a lookup of "hint"
            // finds the value stored as "placeholder". Names that are not listed pass through
            // unchanged.
            switch (name){
                case "hint":
                    name = "placeholder";
                    break;
                case "id":
                    name = "identifier";
                    break;
                case "class":
                    name = "android_class";
                    break;
                case "contentDescription":
                    name = "accessibilitylabel";
                    break;
                case "textColor":
                    name = "foreground";
                    break;
                case "backColor":
                    name = "background";
                    break;
            }
        }

        return super.getPropertyValue(name);
    }

    /**
     * The visible argument becomes the attribute's identifying flag. scroll, enabled and the
     * coordinate properties pass false; the others pass true.
     */
    private void addProperty(String propName, String propValue, boolean visible) {
        DumpAttribute prop = new AttributeBuilder()
                .name(propName)
                .value(propValue)
                .identifying(visible)
                .build();
        properties.put(propName, prop);
    }

    @Override
    public String getNodeName() {
        String nodeName = super.getNodeName();
        // Keeps only the part before the first "$", e.g. "a.B$C" gives "a.B".
        if (nodeName.contains("$")) {
            // split takes a regular expression, so the dollar sign has to be escaped.
            nodeName = nodeName.split("\\$")[0];
        }
        return nodeName;
    }

    @Override
    public void init() {
        // Repeated calls do nothing once init has completed.
        if (init) return;
        // The element's class name goes to the base initialization before bounds and properties
        // are set.
        super.init(element.getClazz());
        // Each value is scaled and truncated, e.g. x=101 at scale 0.5 gives 50.
        setBounds(new Rectangle((int) (element.getX() * scaleX), (int) (element.getY() * scaleY), (int) (element.getW() * scaleX), (int) (element.getH() * scaleY)));
        // Visible bounds are the full scaled bounds, with no clipping against the parent.
        setVisibleBounds(getBounds());
        if (element.getId() != null) {
            // The name depends on uftAddon, and getPropertyValue maps "id" to "identifier", so
            // either lookup works.
            addProperty(AgentFlags.uftAddon ? "identifier" : "id", element.getId(), true);
        }
        if (element.getText() != null) {
            addProperty("text", element.getText(), true);
        }
        if (element.getTag() != null) {
            addProperty("tag", element.getTag(), true);
        }
        // The literal text "null" counts as absent.
        if (element.getHint() != null && !element.getHint().isEmpty() && !"null".equals(element.getHint())) {
            addProperty(AgentFlags.uftAddon ? "placeholder" : "hint", element.getHint(), true);
        }
        if (element.getError() != null && !element.getError().isEmpty() && !"null".equals(element.getError())) {
            addProperty("error", element.getError(), true);
        }
        if (element.getClazz() != null) {
            addProperty(AgentFlags.uftAddon ? "android_class" : "class", element.getClazz(), true);
        }
        if (element.getKnownSuperClass() != null) {
            addProperty(AgentFlags.uftAddon ? "known_class" : "knownSuperClass", element.getKnownSuperClass(), true);
        }
        if (element.getChecked() != null) {
            addProperty("checked", element.getChecked(), true);
        }
        if (element.getFocused() != null) {
            addProperty("focused", element.getFocused(), true);
        }
        if (element.getCd() != null) {
            addProperty(AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription", element.getCd(), true);
        }
        if (element.getScroll() != null) {
            addProperty("scroll", element.getScroll(), false);
        }
        if (element.getTextColor() != null) {
            try {
                // Converts a decimal color to "0xRRGGBB", dropping alpha and zero-padding each
                // byte. E.g. -65536 gives "0xFF0000". A value that is not a number adds no
                // property.
                int textColor = Integer.parseInt(element.getTextColor());
                StringBuffer buffer = new StringBuffer();
                buffer.append("0x");
                // Shifting by 16 and masking with 0xff picks out the red byte. The green and blue
                // steps below shift by 8 and 0.
                String s = Integer.toString((textColor >> 16) & 0xff, 16).toUpperCase();
                // Pads to two hex digits, e.g. a red of 10 gives "0A" rather than "A". So 255
                // gives "0x0000FF".
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                s = Integer.toString((textColor >> 8) & 0xff, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                s = Integer.toString((textColor) & 0xff, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                addProperty(AgentFlags.uftAddon ? "foreground" : "textColor", buffer.toString(), true);
            } catch (Exception e) {
            }
        }
        if (element.getBackColor() != null) {
            try {
                // Same conversion as textColor.
                int backColor = Integer.parseInt(element.getBackColor());
                StringBuffer buffer = new StringBuffer();
                buffer.append("0x");
                String s = Integer.toString((backColor >> 16) & 0xff, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                s = Integer.toString((backColor >> 8) & 0xff, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                s = Integer.toString((backColor) & 0xff, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buffer.append(s);
                addProperty(AgentFlags.uftAddon ? "background" : "backColor", buffer.toString(), true);

            } catch (Exception e) {
            }
        }
        if (element.getTime() != null) {
            addProperty("time", element.getTime(), true);
        }
        if (element.getDate() != null) {
            addProperty("date", element.getDate(), true);
        }
        // Added on every init, with no null check, unlike most of the properties above.
        addProperty("enabled", String.valueOf(element.isEnabled()), false);
        if (getBounds() != null) {
            // Uses the scaled bounds, not the element's raw coordinates, and only the uftAddon
            // names differ.
            addProperty(AgentFlags.uftAddon? "dev_x" : "x", String.valueOf(getBounds().x), false);
            addProperty(AgentFlags.uftAddon? "dev_y" : "y", String.valueOf(getBounds().y), false);
            addProperty(AgentFlags.uftAddon? "dev_width" : "width", String.valueOf(getBounds().width), false);
            addProperty(AgentFlags.uftAddon? "dev_height" : "height", String.valueOf(getBounds().height), false);
            // A z of -1 means no z-order is available.
            if (element.getZ() != -1) {
                addProperty("z", String.valueOf(element.getZ()), false);
            }
        }
        // hidden is the inverse of displayed.
        addProperty("hidden", String.valueOf(!element.isDisplayed()), true);
        // Like hidden, this is identifying, unlike enabled.
        addProperty("busy", String.valueOf(element.isBusy()), true);
        AndroidUiElement[] elements = element.getChildren();
        if (elements != null) {
            // Children are created here once, because the init flag stops later calls before this
            // loop.
            for (AndroidUiElement child : elements) {
                // Children inherit the scale factors but are initialized only by their own init().
                AndroidUiElementNode node = new AndroidUiElementNode(child, this, null, scaleX, scaleY);
                getChildren().add(node);
            }
        }

        if(AgentFlags.uftAddon) {
            // Added after all the other properties and children, and marked as non-identifying.
            properties.put("micclass", new AttributeBuilder()
                    .name("micclass")
                    .value(TestableFactory.getMClass(this).getSimpleName())
                    .identifying(false)
                    .build());
        }

        // Set last, so an exception above leaves init false and the next call runs again.
        init = true;
    }
}
