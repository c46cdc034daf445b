// Stand-in for com.incors.plaf.alloy.AlloyRootPaneUI (Alloy look and feel, not served by Maven
// Central): the root pane look of the device windows. Here the plain Swing root pane look.
package com.incors.plaf.alloy;

import javax.swing.plaf.basic.BasicRootPaneUI;

public class AlloyRootPaneUI extends BasicRootPaneUI {
}
