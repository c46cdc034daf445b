/*
 * Wraps an Android automator node as a device UI node, copying its class, known superclass,
 * description, text, id, state flags and bounds into the property map and building a child element
 * for each child node. Construction runs init at once, and the locked flag makes any later init
 * call return without rebuilding. When the add-on flag is set, several properties are stored under
 * add-on key names, and getPropertyValue maps the generic names to them. That flag also adds a
 * micclass property.
 */
package com.torlelin.device;

import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;

public final class AndroidAutomatorElement extends DeviceUiNode {

    /**
     * Source node that init reads every value from.
     */
    private AndroidAutomatorNode automatorNode = null;

    private AndroidAutomatorElement(UiNode parent, AndroidAutomatorNode childNode, boolean isMobile,
                                    String cachedAppPackage) {
        super(parent, cachedAppPackage);
        this.automatorNode = childNode;
        // Both fields must be set before init, which reads the node and runs inside this
        // constructor.
        this.isAutomator = true;
        this.init();
    }

    /**
     * Child elements are built through this constructor with a null cached app package.
     */
    public AndroidAutomatorElement(UiNode parent, AndroidAutomatorNode childNode, String cachedAppPackage) {
        this(parent, childNode, true, cachedAppPackage);
    }

    @Override
    public final String getPropertyValue(String key) {
        if (AgentFlags.uftAddon) {
            // Only these four keys are renamed, to the names init uses under the same flag; for
            // example "id" is looked up as "identifier", and any other key passes through
            // unchanged.
            switch (key) {
                case "class":
                    key = "android_class";
                    break;
                case "id":
                    key = "identifier";
                    break;
                case "contentDescription":
                    key = "accessibilitylabel";
                    break;
                case "hint":
                    key = "placeholder";
                    break;
            }
        }
        return super.getPropertyValue(key);
    }

    @Override
    public final void init() {
        // Locked is set only at the end, so a second call cannot add the children a second time.
        if (this.locked) {
            return;
        }

        this.init(this.automatorNode.getClazz());

        if (null == this.automatorNode) {
            return;
        }

        // bounds come as "[left,top][right,bottom]"
        String boundStr = this.automatorNode.getBounds();
        if (null != boundStr) {
            // Splitting on '[', ',' and ']' gives empty strings at indexes 0 and 3, so
            // "[0,48][1080,200]" yields x=0, y=48, width=1080-0=1080, height=200-48=152.
            String[] strs = boundStr.split("[\\[\\,\\]]");
            int x = Integer.parseInt(strs[1]);
            int y = Integer.parseInt(strs[2]);
            int width = Integer.parseInt(strs[4]) - x;
            int height = Integer.parseInt(strs[5]) - y;
            this.setBounds(new Rectangle(x, y, width, height));
        }

        String clazz = this.automatorNode.getClazz();
        if (null != clazz) {
            String key = AgentFlags.uftAddon ? "android_class" : "class";
            this.properties.put(key, new NodeAttribute(key, clazz, false));
        }

        String knownSuperClass = this.automatorNode.getKnownSuperClass();
        if (null != knownSuperClass) {
            String key = AgentFlags.uftAddon ? "known_class" : "knownSuperClass";
            this.properties.put(key, new NodeAttribute(key, knownSuperClass, false));
        }

        String contentDesc = this.automatorNode.getContentDesc();
        // Unlike text and id, this value is stored even when empty.
        if (null != contentDesc) {
            String key = AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription";
            this.properties.put(key, new NodeAttribute(key, contentDesc, true));
        }

        String Text = this.automatorNode.getText();
        if (Text != null && !Text.isEmpty()) {
            this.properties.put("text", new NodeAttribute("text", Text, false));
        }

        String id = this.automatorNode.getId();
        if (id != null && !id.isEmpty()) {
            // Only the part after the first slash is kept, so "com.app:id/login" becomes "login".
            if (id.indexOf('/') >= 0) {
                String[] strs = id.split("/");
                id = strs[1];
            }
            String key = AgentFlags.uftAddon ? "identifier" : "id";
            this.properties.put(key, new NodeAttribute(key, id, false));
        }

        String strHidden = this.automatorNode.getHidden();
        if (null != strHidden) {
            this.properties.put("hidden", new NodeAttribute("hidden", strHidden, false));
        }

        // Boolean.toString never returns null, so enabled, scrollable and checked are always
        // stored as "true" or "false".
        String strEnable = Boolean.toString(this.automatorNode.isEnabled());
        if (null != strEnable) {
            this.properties.put("enabled", new NodeAttribute("enabled", strEnable, false));
        }

        String strScrollable = Boolean.toString(this.automatorNode.isScrollable());
        if (null != strScrollable) {
            this.properties.put("scrollable", new NodeAttribute("scrollable", strScrollable, false));
        }

        String strChecked = Boolean.toString(this.automatorNode.isChecked());
        if (null != strChecked && !strChecked.isEmpty()) {
            this.properties.put("checked", new NodeAttribute("checked", strChecked, false));
        }

        // Bounds stay unset when the node has no bounds string, and then no coordinate properties
        // are written.
        if (null != this.bounds) {
            String key = AgentFlags.uftAddon ? "dev_x" : "x";
            this.properties.put(key,
                    new NodeAttribute(key, String.valueOf(this.bounds.x), false));

            key = AgentFlags.uftAddon ? "dev_y" : "y";
            this.properties.put(key,
                    new NodeAttribute(key, String.valueOf(this.bounds.y), false));

            key = AgentFlags.uftAddon ? "dev_width" : "width";
            this.properties.put(key,
                    new NodeAttribute(key, String.valueOf(this.bounds.width), false));

            key = AgentFlags.uftAddon ? "dev_height" : "height";
            this.properties.put(key,
                    new NodeAttribute(key, String.valueOf(this.bounds.height), false));
        }

        if (null != this.automatorNode.getChild()) {
            for (int i = 0; i < this.automatorNode.getChild().length; ++i) {
                AndroidAutomatorNode child = this.automatorNode.getChild()[i];
                // Each child runs its own init in its constructor, so the whole subtree is built
                // depth-first before this call returns.
                this.children.add(new AndroidAutomatorElement(this, child, null));
            }
        }

        if (AgentFlags.uftAddon) {
            // This runs after every other property and all children are in place, since getMClass
            // receives the finished element.
            this.properties.put("micclass", new NodeAttribute("micclass", TestableFactory.getMClass(this).getSimpleName(), false));
        }

        this.locked = true;
    }
}
