/*
 * Tree cell renderer that keeps the default text rendering but picks the icon from the node's
 * widget type. A DeviceUiNode with a class attribute gets an icon by exact or patterned class name
 * across Android, UI-prefixed and other class names. An encoded node without a class attribute
 * gets one by nodeName instead. Every other case keeps the default icon, including other user
 * objects and unmatched names.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.DeviceUiNode;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

final class NodeIconRenderer extends DefaultTreeCellRenderer {

    private ImageIcon defaultIcon;
    private ImageIcon viewIcon;
    private ImageIcon labelIcon;
    private ImageIcon buttonIcon;
    private ImageIcon textFieldIcon;
    private ImageIcon imageIcon;
    private ImageIcon webIcon;
    private ImageIcon switchIcon;
    private ImageIcon sliderIcon;
    private ImageIcon tableIcon;
    private ImageIcon linkIcon;

    NodeIconRenderer(PropertiesDialog dialog, ImageIcon defaultIcon, ImageIcon viewIcon, ImageIcon labelIcon, ImageIcon buttonIcon,
                     ImageIcon textFieldIcon, ImageIcon imageIcon, ImageIcon webIcon, ImageIcon switchIcon, ImageIcon sliderIcon,
                     ImageIcon tableIcon, ImageIcon linkIcon) {
        this.defaultIcon = defaultIcon;
        this.viewIcon = viewIcon;
        this.labelIcon = labelIcon;
        this.buttonIcon = buttonIcon;
        this.textFieldIcon = textFieldIcon;
        this.imageIcon = imageIcon;
        this.webIcon = webIcon;
        this.switchIcon = switchIcon;
        this.sliderIcon = sliderIcon;
        this.tableIcon = tableIcon;
        this.linkIcon = linkIcon;
    }

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets text, colors and selection look; only the icon is overridden
        // afterwards.
        Component result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Requires the tree model to use DefaultMutableTreeNode; any other node type makes this
        // cast throw.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        // The renderer is one reused component, so the default is set first on every call;
        // otherwise a row could keep the previous row's icon.
        setIcon(defaultIcon);
        if (node != null && node.getUserObject() instanceof DeviceUiNode) {
            final DeviceUiNode uiNode;
            // Having the class key is enough to choose this branch, even when its value is null.
            // In that case the default icon stays and nodeName is never checked.
            if ((uiNode = (DeviceUiNode) node.getUserObject()).getAttributes().containsKey("class")) {

                // Native widget class
                final String clazz;
                if ((clazz = uiNode.getPropertyValue("class")) != null) {
                    // "View" matches only exactly, so "android.view.View" keeps the default icon.
                    if (clazz.equals("View")) {
                        setIcon(viewIcon);
                    } else if (clazz.equals("android.widget.TextView")
                        || (clazz.startsWith("UI") || clazz.startsWith("_UI")) && clazz.endsWith("Label")
                        || clazz.equals("TextBlock"))
                    {
                        // The label test comes before the button test, so "_UIButtonLabel" (starts
                        // with _UI, ends in Label) gets the label icon, not the button icon. The
                        // && binds tighter than the ||, so the prefix and suffix test stands as
                        // one alternative.
                        setIcon(labelIcon);
                    } else if (clazz.equals("android.widget.Button") || clazz.equals("UIButton") || clazz.equals("UINavigationButtonView")
                        || clazz.equals("UINavigationItemButtonView") || clazz.equals("Button"))
                    {
                        setIcon(buttonIcon);
                    } else if (clazz.equals("android.widget.EditText") || clazz.equals("UITextField")
                        || clazz.equals("UISearchBarTextField") || clazz.equals("UITextEditor")
                        || clazz.equals("TextBox"))
                    {
                        setIcon(textFieldIcon);
                    } else if (clazz.equals("android.widget.ImageView") || clazz.equals("UIImageView") || clazz.equals("Image")) {
                        setIcon(imageIcon);
                    } else if (clazz.equals("android.webkit.WebView") || clazz.equals("UIWebBrowserView") || clazz.equals("WebBrowser")) {
                        setIcon(webIcon);
                    } else if (clazz.equals("android.widget.Switch") || clazz.equals("UISwitch") || clazz.equals("ToggleSwitch")) {
                        setIcon(switchIcon);
                    } else if (clazz.equals("android.widget.SeekBar") || clazz.equals("UISlider") || clazz.equals("UIProgressView")
                        || clazz.equals("android.widget.ProgressBar"))
                    {
                        setIcon(sliderIcon);
                    } else if (clazz.equals("UITableView") || clazz.equals("UIPickerView") || clazz.equals("UIDateView")) {
                        // Picker and date views share the table icon; a class that matches none of
                        // these keeps the default.
                        setIcon(tableIcon);
                    }
                }
            } else if (uiNode.isEncoded()) {
                // Web element by node name
                final String nodename;
                if ((nodename = uiNode.getPropertyValue("nodeName")) != null) {
                    // The name is lowercased first, so "IMG" also gets the image icon. Every input
                    // gets the button icon whatever its type, and any other name keeps the
                    // default.
                    switch (nodename.toLowerCase()) {
                        case "img": setIcon(imageIcon); break;
                        case "input": setIcon(buttonIcon); break;
                        case "a": setIcon(linkIcon); break;
                    }
                }
            }
        }
        return result;
    }
}
