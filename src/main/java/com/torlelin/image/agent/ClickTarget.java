/*
 * Strips an optional case-insensitive "nclick:" or "rclick:" prefix from an element name and
 * records which click style to use. Callers construct it, call configureClick once, then read the
 * flags and the stripped name.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.ElementType2;

/**
 * Parses a click target string to extract click modifiers (nclick/rclick/hybrid).
 */
class ClickTarget {

    private boolean rclickFlag;
    private boolean nclickFlag;
    private String elementName;

    final Controller controller;

    ClickTarget(Controller controller, String elementName) {
        this.controller = controller;
        this.elementName = elementName;
        this.nclickFlag = false;
        this.rclickFlag = false;
    }

    public String getElementName() {
        return elementName;
    }

    boolean isNclick() {
        return nclickFlag;
    }

    boolean isRclick() {
        return rclickFlag;
    }

    public ClickTarget configureClick(int operationTimeout, ElementType2 recognition) {
        // The prefix match ignores case but strips by length, so "NClick:Login" becomes "Login".
        // An nclick prefix wins over rclick, and hybrid mode applies only when neither prefix is
        // present.
        if ((elementName != null) && (elementName.toLowerCase().startsWith("nclick:"))) {
            nclickFlag = true;
            elementName = elementName.substring("nclick:".length());
            Controller.log.debug("Will use nclick");
        } else if ((elementName != null) && (elementName.toLowerCase().startsWith("rclick:"))) {
            rclickFlag = true;
            elementName = elementName.substring("rclick:".length());
            Controller.log.debug("Will use rclick");
        } else if (controller.hybridClick) {
            nclickFlag = true;
            Controller.log.debug("Will use hybrid click");
        }

        // This is checked apart from the prefixes, so a Windows Phone device with native or
        // complex recognition and a timeout over 1000 can end up with both flags set.
        if ((operationTimeout > 1000) && ((recognition == ElementType2.NATIVE) || (recognition == ElementType2.COMPLEX)) && (controller.getUiHandler() instanceof com.torlelin.image.agent.wp.WindowsPhoneDevice)) {
            rclickFlag = true;
        }
        return this;
    }


}
