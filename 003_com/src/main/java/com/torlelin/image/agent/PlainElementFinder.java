package com.torlelin.image.agent;

import com.torlelin.device.dump.XmlDump;

import java.awt.Rectangle;

class PlainElementFinder
implements ElementFinder {
    final Controller controller;

    PlainElementFinder(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean findElement(String imageName, String zoneName, int rotation, Rectangle zone, XmlDump xmlSource) {
        return this.controller.isElementFoundInt(imageName, zoneName, rotation, xmlSource);
    }
}
