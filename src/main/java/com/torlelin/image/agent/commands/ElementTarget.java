/*
 * Bundles what locates a UI element with the controller to act through and a timeout. Commands
 * read it: PickerWheelCommand passes getTimeout() to its superclass and uses getElementName() and
 * getZone() in its failure messages.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.ElementType2;

/**
 * Holds what identifies an element (zone, name, locator, index), the controller to act through,
 * and the timeout for commands built from it.
 */
public class ElementTarget {
    private String zone;
    private String elementName;
    private String locator;
    private ElementType2 searchElement;
    private DeviceController uiHandler;
    private int index;
    /**
     * An int copied out when a command is built, so calling setTimeout afterwards does not change
     * a command already constructed from this target.
     */
    private int timeout;
    
    /**
     * Note the argument order: searchElement comes before locator. Values, null included, are
     * stored unchecked.
     */
    public ElementTarget(DeviceController uiHandler, String zone, String elementName, ElementType2 searchElement, String locator, int index, int timeout) {
        this.index = index;
        this.locator = locator;
        this.elementName = elementName;
        this.zone = zone;
        this.searchElement = searchElement;
        this.uiHandler = uiHandler;
        this.timeout = timeout;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public ElementType2 getSearchElement() {
        return searchElement;
    }

    public void setSearchElement(ElementType2 searchElement) {
        this.searchElement = searchElement;
    }

    public DeviceController getUiHandler() {
        return uiHandler;
    }

    /**
     * getDevice casts this field on every call, so a replacement controller that is not a Device
     * makes later getDevice calls throw.
     */
    public void setUiHandler(DeviceController uiHandler) {
        this.uiHandler = uiHandler;
    }

    public String getElementName() {
        return elementName;
    }
    
    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public int getIndex() {
        return index;
    }

    /**
     * No range check; negative values are stored as given.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Assumes the controller also implements Device; otherwise the cast throws ClassCastException.
     */
    public Device getDevice() {
        return (Device) getUiHandler();
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
